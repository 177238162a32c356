/*
 * Stand-in for the keyboard engine's keyboard description, which can't be had. KMManager's
 * stand-in reads the language name (the space bar's label) and the on-screen keyboard font, an
 * asset; the other values are taken and not used.
 */
package com.solroto.engine.data;

public final class Keyboard {
  public final String languageName;
  public final String oskFont;

  public Keyboard(String packageId, String keyboardId, String keyboardName, String languageId,
      String languageName, String version, String helpLink, String path, boolean isNew,
      String font, String oskFont) {
    this.languageName = languageName;
    this.oskFont = oskFont;
  }
}
