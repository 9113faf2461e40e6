/*
 * Text field that passes each key event arriving before the input method to an optional listener,
 * without consuming it.
 */
package com.miralia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {


    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        // Returning false lets the key continue to the input method and normal handling, so the
        // listener only observes; for example, the back key still closes the keyboard.
        return false;
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
        keyImeChangeListener = listener;
    }

    private KeyImeChange keyImeChangeListener;

    public interface KeyImeChange {
        public void onKeyIme(int keyCode, KeyEvent event);
    }
}
