/*
 * Stand-in for the keyboard engine's KMManager, which can't be had: a plain button keyboard with
 * only the members that SystemKeyboard calls. Its keys type through the service's InputConnection;
 * the scan and action buttons call the listeners that SystemKeyboard registers.
 */
package com.solroto.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solroto.engine.data.Keyboard;

import java.util.ArrayList;
import java.util.List;

public final class KMManager {
  public enum KeyboardType { KEYBOARD_TYPE_SYSTEM }

  public enum SuggestionType { PREDICTIONS_WITH_AUTO_CORRECT }

  /** Called with MotionEvent.ACTION_UP and the button's bounds on screen. */
  public interface ButtonEventListener {
    void onButtonEvent(int eventType, Rect bounds);
  }

  private static final String[] ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};

  private static final List<KeyboardEventHandler.OnKeyboardEventListener> keyboardEventListeners = new ArrayList<>();
  private static final List<ButtonEventListener> extraButtonEventListeners = new ArrayList<>();
  private static final List<ButtonEventListener> actionButtonEventListeners = new ArrayList<>();
  private static InputMethodService service;
  private static Keyboard keyboard;
  private static int enterImeOptions;

  private KMManager() {}

  // Nothing to load: the stand-in's only keyboard is built in createInputView.
  public static void initialize(Context context, KeyboardType type) {}

  public static void addKeyboard(Context context, Keyboard newKeyboard) {
    keyboard = newKeyboard;
  }

  // The stand-in makes no suggestions.
  public static void setMaySuggest(String languageId, SuggestionType type) {}

  public static void addKeyboardEventListener(KeyboardEventHandler.OnKeyboardEventListener listener) {
    keyboardEventListeners.add(listener);
  }

  public static void removeKeyboardEventListener(KeyboardEventHandler.OnKeyboardEventListener listener) {
    keyboardEventListeners.remove(listener);
  }

  public static void addExtraButtonEventListener(ButtonEventListener listener) {
    extraButtonEventListeners.add(listener);
  }

  public static void addActionButtonEventListener(ButtonEventListener listener) {
    actionButtonEventListeners.add(listener);
  }

  /** Rows of letter and digit keys, then Scan, Action, space, Del, Enter and Hide. */
  public static View createInputView(InputMethodService ims) {
    service = ims;
    Typeface typeface = Typeface.createFromAsset(ims.getAssets(), keyboard.oskFont);
    LinearLayout view = new LinearLayout(ims);
    view.setOrientation(LinearLayout.VERTICAL);
    for (String row : ROWS) {
      LinearLayout line = addRow(view);
      for (char c : row.toCharArray()) {
        String text = String.valueOf(c);
        addKey(line, text, typeface, 1, v -> commitText(text));
      }
    }
    LinearLayout line = addRow(view);
    addKey(line, "Scan", typeface, 2, v -> callButtonListeners(extraButtonEventListeners, v));
    addKey(line, "Action", typeface, 2, v -> callButtonListeners(actionButtonEventListeners, v));
    addKey(line, keyboard.languageName, typeface, 4, v -> commitText(" "));
    addKey(line, "Del", typeface, 2, v -> backspace());
    addKey(line, "Enter", typeface, 2, v -> enter());
    addKey(line, "Hide", typeface, 2, v -> hideSystemKeyboard());
    for (KeyboardEventHandler.OnKeyboardEventListener listener : keyboardEventListeners) {
      listener.onKeyboardLoaded(KeyboardType.KEYBOARD_TYPE_SYSTEM);
      listener.onKeyboardShown();
    }
    return view;
  }

  private static LinearLayout addRow(LinearLayout parent) {
    LinearLayout row = new LinearLayout(parent.getContext());
    parent.addView(row);
    return row;
  }

  private static void addKey(LinearLayout row, String text, Typeface typeface, float weight, View.OnClickListener onClick) {
    Button key = new Button(row.getContext());
    key.setText(text);
    key.setAllCaps(false);
    key.setTypeface(typeface);
    key.setMinWidth(0);
    key.setMinimumWidth(0);
    key.setPadding(0, 0, 0, 0);
    key.setOnClickListener(onClick);
    row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
  }

  private static void callButtonListeners(List<ButtonEventListener> listeners, View button) {
    Rect bounds = new Rect();
    button.getGlobalVisibleRect(bounds);
    for (ButtonEventListener listener : new ArrayList<>(listeners)) {
      listener.onButtonEvent(MotionEvent.ACTION_UP, bounds);
    }
  }

  private static void commitText(String text) {
    InputConnection ic = service.getCurrentInputConnection();
    if (ic != null) ic.commitText(text, 1);
  }

  // Backspace deletes the selection, or else the character before the cursor.
  private static void backspace() {
    InputConnection ic = service.getCurrentInputConnection();
    if (ic == null) return;
    if (TextUtils.isEmpty(ic.getSelectedText(0))) {
      ic.deleteSurroundingText(1, 0);
    } else {
      ic.commitText("", 1);
    }
  }

  // Enter runs the editor's action unless the editor has none or asks for no enter action.
  private static void enter() {
    InputConnection ic = service.getCurrentInputConnection();
    if (ic == null) return;
    int action = enterImeOptions & EditorInfo.IME_MASK_ACTION;
    if ((enterImeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0 && action > EditorInfo.IME_ACTION_NONE) {
      ic.performEditorAction(action);
    } else {
      ic.commitText("\n", 1);
    }
  }

  public static void setEnterMode(int imeOptions, int inputType) {
    enterImeOptions = imeOptions;
  }

  // The stand-in keeps no text context: these have nothing to update.
  public static void onStartInput(EditorInfo attribute, boolean restarting) {}

  public static void resetContext(KeyboardType type) {}

  public static void updateText(KeyboardType type, String text) {}

  public static void updateSelectionRange(KeyboardType type) {}

  public static void onConfigurationChanged(Configuration newConfig) {}

  public static Point getWindowSize(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return new Point(metrics.widthPixels, metrics.heightPixels);
  }

  /** Limits the IME window's content and touchable area to the keyboard at the bottom. */
  public static void applySystemKeyboardInsets(InputMethodService ims, InputMethodService.Insets insets, int keyboardHeight, Point windowSize) {
    int top = Math.max(0, windowSize.y - keyboardHeight);
    insets.contentTopInsets = top;
    insets.visibleTopInsets = top;
    insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_CONTENT;
  }

  public static void hideSystemKeyboard() {
    service.requestHideSelf(0);
    for (KeyboardEventHandler.OnKeyboardEventListener listener : keyboardEventListeners) {
      listener.onKeyboardDismissed();
    }
  }

  public static void onDestroy() {
    keyboardEventListeners.clear();
    extraButtonEventListeners.clear();
    actionButtonEventListeners.clear();
    service = null;
    keyboard = null;
  }
}
