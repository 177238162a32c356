/*
 * Stand-in for the keyboard engine's KeyboardEventHandler, which can't be had: only the listener
 * interface that SystemKeyboard implements. KMManager's stand-in calls it.
 */
package com.solroto.engine;

public final class KeyboardEventHandler {
  private KeyboardEventHandler() {}

  public interface OnKeyboardEventListener {
    void onKeyboardLoaded(KMManager.KeyboardType keyboardType);

    void onKeyboardChanged(String newKeyboard);

    void onKeyboardShown();

    void onKeyboardDismissed();
  }
}
