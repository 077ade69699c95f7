/*
 * Dialpad that, after inflation, labels its twelve keys, attaches touch listeners and switches off
 * editing in its digits field. A touch down on a key reaches setKeyPressed, which calls sendKey.
 * sendKey reports the character and index to the OnKeypadListener, plays haptic feedback and feeds
 * a key-down event into the digits field. Releases are tracked in pressedViews, and the listener
 * hears once no key is held. digitsField is only set in onFinishInflate, so presses before
 * inflation finishes would fail.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.call.uc.dialpad.DialpadKeyButton;
import com.belrazo.mepsdk.R;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

public class KeypadView extends LinearLayout implements View.OnClickListener,
    View.OnKeyListener, View.OnLongClickListener, TextWatcher, DialpadKeyButton.OnPressedListener {

    /*
     * Ids of the dialpad keys; the index of a digit key is the digit it shows.
     */
    private final int[] buttonIds = new int[] {
        R.id.zero,
        R.id.one,
        R.id.two,
        R.id.three,
        R.id.four,
        R.id.five,
        R.id.six,
        R.id.seven,
        R.id.eight,
        R.id.nine,
        R.id.star,
        R.id.pound
    };

    /**
     * Set of dialpad keys that are currently being pressed
     */
    private final HashSet<View> pressedViews = new HashSet<>(12);
    /**
     * Digits display, filled only by the key events sendKey sends; the user cannot edit it
     * directly.
     */
    private EditText digitsField;
    /**
     * Holds the last value passed to setCanDigitsBeEdited.
     */
    private boolean canDigitsBeEdited;
    /**
     * May be null. Every callback site checks before calling it.
     */
    private OnKeypadListener keypadListener;
    /**
     * Looked up in onFinishInflate; null if the layout has no such view.
     */
    private Button hideButton;
    private FancyButton endButton;

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Attaches press and touch listeners to the dialpad keys, and long-click listeners to one and zero.
     */
    private void setupKeyListeners(View fragmentView) {
        // Same twelve keys as buttonIds but in on-screen order, because only membership matters
        // here.
        final int[] numberIds = {
                R.id.one, R.id.two, R.id.three,
                R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.nine,
                R.id.star, R.id.zero, R.id.pound
        };

        for (int id : numberIds) {
            // Each id must resolve to a DialpadKeyButton, or the next line throws.
            final DialpadKeyButton dialpadKey = fragmentView.findViewById(id);
            // Also registers this view as the key's OnPressedListener, which is the setKeyPressed
            // override below.
            dialpadKey.setOnPressedListener(this);
            // track presses and releases through touch events
            dialpadKey.setOnTouchListener((v, event) -> onKeypadTouch(v, event));
        }

        // Only one and zero get long-click listeners. onLongClick returns false, so the long click
        // is not consumed.
        final DialpadKeyButton one = fragmentView.findViewById(R.id.one);
        one.setOnLongClickListener(this);

        final DialpadKeyButton zero = fragmentView.findViewById(R.id.zero);
        zero.setOnLongClickListener(this);
    }

    /**
     * Notifies the listener of the key and forwards it to the digits field.
     * Ignored while the keypad is translated.
     *
     * @param keyCode the key pressed.
     */
    private void sendKey(int keyCode) {
        // While the keypad is translated vertically, presses are dropped completely: no callbacks,
        // no haptics and no digit.
        if (KeypadView.super.getTranslationY() != 0) {
            return;
        }

        // Maps the key code to its character and index. Star is 10 and pound is 11, matching their
        // positions in buttonIds.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("0");
                    // A tone duration of -1 is passed for every key.
                    keypadListener.onKeyPressed(0, -1);
                }
                break;
            case KeyEvent.KEYCODE_1:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("1");
                    keypadListener.onKeyPressed(1, -1);
                }
                break;
            case KeyEvent.KEYCODE_2:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("2");
                    keypadListener.onKeyPressed(2, -1);
                }
                break;
            case KeyEvent.KEYCODE_3:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("3");
                    keypadListener.onKeyPressed(3, -1);
                }
                break;
            case KeyEvent.KEYCODE_4:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("4");
                    keypadListener.onKeyPressed(4, -1);
                }
                break;
            case KeyEvent.KEYCODE_5:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("5");
                    keypadListener.onKeyPressed(5, -1);
                }
                break;
            case KeyEvent.KEYCODE_6:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("6");
                    keypadListener.onKeyPressed(6, -1);
                }
                break;
            case KeyEvent.KEYCODE_7:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("7");
                    keypadListener.onKeyPressed(7, -1);
                }
                break;
            case KeyEvent.KEYCODE_8:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("8");
                    keypadListener.onKeyPressed(8, -1);
                }
                break;
            case KeyEvent.KEYCODE_9:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("9");
                    keypadListener.onKeyPressed(9, -1);
                }
                break;
            case KeyEvent.KEYCODE_STAR:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("*");
                    keypadListener.onKeyPressed(10, -1);
                }
                break;
            case KeyEvent.KEYCODE_POUND:
                if(keypadListener!=null) {
                    keypadListener.onKeyInput("#");
                    keypadListener.onKeyPressed(11, -1);
                }
                break;
            // Unknown key codes send no callbacks but still reach the haptic feedback and the
            // digits field below.
            default:
                break;
        }

        // Haptics and field input run even when no listener is set.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // The digits field handles the key-down as if it came from the keyboard, which inserts the
        // character at the cursor.
        digitsField.onKeyDown(keyCode, event);

        // If the cursor is at the end of the text we hide it.
        final int length = digitsField.length();
        // For example, with "123" and the selection at 3..3, the cursor is hidden. With the
        // selection at 1..1 it stays as it is.
        if (length == digitsField.getSelectionStart() && length == digitsField.getSelectionEnd()) {
            digitsField.setCursorVisible(false);
        }
    }

    /**
     * Turns touch down and up into presses and releases.
     */
    private boolean onKeypadTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setKeyPressed(v, true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setKeyPressed(v, false);
        }
        // Returns false so the button still gets the event for its own pressed state and click
        // handling.
        return false;
    }

    /**
     * Sets the number labels and content descriptions of the keypad keys.
     */
    private void setupKeyLabels() {
        // Runs before the existence check on R.id.one, so it assumes all twelve keys are in the
        // layout.
        final Resources resources = this.getContext().getResources();

        final NumberFormat nf;
        final String language = resources.getConfiguration().locale.getLanguage();
        // Persian gets the device locale's digits, while every other language gets English digits.
        if ("fa".equals(language)) {
            // Persian uses its own digits for the keypad numbers.
            nf = NumberFormat.getInstance(resources.getConfiguration().locale);
        } else {
            // Always use English number format in all other languages.
            nf = NumberFormat.getInstance(Locale.ENGLISH);
        }

        // Relies on each digit key's index in buttonIds being the digit it shows.
        for (int buttonIndex = 0; buttonIndex < buttonIds.length; buttonIndex++) {
            final DialpadKeyButton dialpadKey =
                    findViewById(buttonIds[buttonIndex]);
            final TextView numberView = dialpadKey.findViewById(R.id.dialpad_key_number);

            final CharSequence numberString;
            if (buttonIds[buttonIndex] == R.id.pound) {
                numberString = resources.getString(R.string.dialpad_pound_number);
            } else if (buttonIds[buttonIndex] == R.id.star) {
                numberString = resources.getString(R.string.dialpad_star_number);
            } else {
                // For example, index 7 formats to "7" with the English format.
                numberString = nf.format(buttonIndex);
            }

            numberView.setText(numberString);
            numberView.setElegantTextHeight(false);
            // The content description matches the visible label, so accessibility services read
            // the same text.
            dialpadKey.setContentDescription(numberString);
        }
    }


    /**
     * Sets whether digits may be entered from the keyboard.
     */
    private void setCanDigitsBeEdited(boolean canBeEdited) {
        // Sets whether or not the digits above the dialer can be edited.
        digitsField.setClickable(canBeEdited);
        // With false, the field cannot be tapped, long-pressed or focused by touch.
        digitsField.setLongClickable(canBeEdited);
        digitsField.setFocusableInTouchMode(canBeEdited);
        // The cursor is hidden whatever the flag, and sendKey hides it again after each key.
        digitsField.setCursorVisible(false);

        // Stash away canBeEdited state for later reference
        canDigitsBeEdited = canBeEdited;

    }


    /**
     * Sends the pressed key and tracks which keys are held, notifying the listener
     * once all keys are released.
     */
    @Override
    public void setKeyPressed(View view, boolean pressed) {

        // Press branch: sends the key first, then records it as held.
        if (pressed) {
            final int viewId = view.getId();
            if (viewId == R.id.one) {
                sendKey(KeyEvent.KEYCODE_1);
            } else if (viewId == R.id.two) {
                sendKey(KeyEvent.KEYCODE_2);
            } else if (viewId == R.id.three) {
                sendKey(KeyEvent.KEYCODE_3);
            } else if (viewId == R.id.four) {
                sendKey(KeyEvent.KEYCODE_4);
            } else if (viewId == R.id.five) {
                sendKey(KeyEvent.KEYCODE_5);
            } else if (viewId == R.id.six) {
                sendKey(KeyEvent.KEYCODE_6);
            } else if (viewId == R.id.seven) {
                sendKey(KeyEvent.KEYCODE_7);
            } else if (viewId == R.id.eight) {
                sendKey(KeyEvent.KEYCODE_8);
            } else if (viewId == R.id.nine) {
                sendKey(KeyEvent.KEYCODE_9);
            } else if (viewId == R.id.zero) {
                sendKey(KeyEvent.KEYCODE_0);
            } else if (viewId == R.id.pound) {
                sendKey(KeyEvent.KEYCODE_POUND);
            } else if (viewId == R.id.star) {
                sendKey(KeyEvent.KEYCODE_STAR);
            }
            // A set, so pressing the same key again while it is held records it only once.
            pressedViews.add(view);
        } else {
            // Removing a key that was never recorded does nothing, but the empty check below still
            // runs.
            pressedViews.remove(view);
            // For example, holding one and two then releasing one leaves {two} and sends no
            // callback; releasing two then fires onAllKeysReleased.
            if (pressedViews.isEmpty()) {
                if(keypadListener!=null)
                    keypadListener.onAllKeysReleased();
            }
        }
    }

    public FancyButton getEndButton() {
        return endButton;
    }

    public Button getHideButton() {
        return hideButton;
    }

    //call when the view finish inflation
    @Override
    protected void onFinishInflate() {
        // Child views exist only from here on, so all lookups and listener setup happen in this
        // method.
        super.onFinishInflate();

        // Labels are set before the digits field is looked up, and do not depend on it.
        setupKeyLabels();
        /** Digits **/
        digitsField = super.findViewById(R.id.digits);
        // Locks the field against direct editing, so digits arrive only through sendKey.
        setCanDigitsBeEdited(false);
        // For accessibility purposes -> when the keypad is shown, select the text field.
        AccessibilityManager am = (AccessibilityManager) getContext().
                getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With accessibility on, the field is selected so the digits are announced when the keypad
        // appears.
        if (am.isEnabled()) {
            digitsField.setSelected(true);
        }

        // Registers this view's handlers. All four handler types below do nothing, and the key and
        // long-click handlers return false.
        digitsField.setOnClickListener(this);
        digitsField.setOnKeyListener(this);
        digitsField.setOnLongClickListener(this);
        digitsField.addTextChangedListener(this);

        /** Dialpad **/
        if (super.findViewById(R.id.one) != null) {
            // Key wiring is skipped when the layout has no key one.
            setupKeyListeners(this);
        }

        // Each of these is null if the layout lacks the id, and the getters then return null.
        hideButton = (Button) findViewById(R.id.hideKeypadButton);
        endButton = findViewById(R.id.dialpad_floating_action_button);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Callbacks for keypad input. They fire only for presses sendKey accepts, and for the final
     * release of all keys.
     */
    public interface OnKeypadListener {
        /**
         *  All keys release
         */
        void onAllKeysReleased();
        /**
         * An input key is pressed.
         *
         * @param keyChar key's character
         */
        void onKeyInput(java.lang.String keyChar);

        /**
         * A key is pressed.
         *
         * @param key The key's index: 0-9 for digits, 10 for star, 11 for pound
         * @param toneDuration The duration of tone
         */
        void onKeyPressed(int key, int toneDuration);
    }

    /**
     * Passing null stops all callbacks, while haptics and digit entry carry on.
     */
    public void setOnKeypadListener(OnKeypadListener keypadListener) {
        this.keypadListener = keypadListener;
    }
}
