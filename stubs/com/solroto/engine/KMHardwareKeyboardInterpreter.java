/*
 * Stand-in for the keyboard engine's hardware keyboard interpreter, which can't be had: it maps
 * no keys, so every hardware key is passed on to the app unchanged.
 */
package com.solroto.engine;

import android.content.Context;
import android.view.KeyEvent;

public final class KMHardwareKeyboardInterpreter {
  public KMHardwareKeyboardInterpreter(Context context, KMManager.KeyboardType keyboardType) {}

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return false;
  }

  public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
    return false;
  }

  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    return false;
  }
}
