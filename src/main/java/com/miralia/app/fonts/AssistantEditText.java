/*
 * An EditText that sets the Assistant typeface from the layout's android:textStyle, choosing the
 * bold file for bold and the regular file for everything else. It also reports back-key releases,
 * seen before the keyboard handles them, to an optional listener. Both constructors read the
 * typeface choice from the XML attributes.
 */
package com.miralia.app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.miralia.app.managers.FontManager;

public class AssistantEditText extends EditText {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public AssistantEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public AssistantEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
        Typeface customFont = selectTypeface(context, textStyle);
        setTypeface(customFont);
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        // Only plain bold selects the bold file. For example, bold|italic is 3, which is not BOLD
        // (1), so it gets the regular face.
        return (textStyle != Typeface.BOLD) ? FontManager.getTypeface("fonts/assistant/Assistant-Regular.otf", context) : FontManager.getTypeface("fonts/assistant/Assistant-Bold.otf", context);
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // The listener runs only on the key's release, giving one call per press. The event is
        // then passed to dispatchKeyEvent and that result is returned.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
                this.mOnImeBack.onImeBack(this);
        }
        return super.dispatchKeyEvent(event);
    }

    // *******************************************************
    // BackPress intercept

    private BackPressedListener mOnImeBack;
    /**
     * Holds at most one listener; passing null stops the callbacks.
     */
    public void setBackPressedListener(BackPressedListener listener) {
        this.mOnImeBack = listener;
    }

    public interface BackPressedListener {
        public void onImeBack(AssistantEditText ctrl);
    }


}
