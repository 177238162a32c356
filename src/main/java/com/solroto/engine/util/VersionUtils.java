package com.solroto.engine.util;

public final class VersionUtils {
  public static final String TAG = "VersionUtils";

  // The build environment is fixed when the library is compiled
  public static boolean isLocalBuild() {
    String buildType = "local";

    return "local".equalsIgnoreCase(buildType);
  }

  public static boolean isTestBuild() {
    // With buildType fixed at "local", this always returns false.
    String buildType = "local";

    return "test".equalsIgnoreCase(buildType);
  }

  public static boolean isLocalOrTestBuild() {
    // Currently always true, since isLocalBuild always returns true.
    return isLocalBuild() || isTestBuild();
  }
}
