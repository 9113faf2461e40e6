/*
 * A TextView that, outside the layout editor, shrinks its text to fit using AutofitHelper with a
 * minimum size of 12. It also sets the Assistant regular or bold typeface from the layout's
 * android:textStyle.
 */
package com.miralia.app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miralia.app.managers.FontManager;

import me.grantland.widget.AutofitHelper;

public class AssistantTextView extends TextView {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    /**
     * Auto-fits the text to a single line using the autofit library.
     */
    private AutofitHelper helper;

    public AssistantTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ignore view if on edit mode(inside activity editor)
        if (!isInEditMode())
            applyCustomFont(context, attrs);
    }

    public AssistantTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ignore view if on edit mode
        if (!isInEditMode())
            applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // This repeats the constructors' edit-mode check, so the method does nothing in the editor
        // whoever calls it.
        if (!isInEditMode()) {
            int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
            Typeface customFont = selectTypeface(context, textStyle);
            setTypeface(customFont);
        }
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        // The autofit helper is attached here, so a view in edit mode gets no autofit at all.
        helper = AutofitHelper.create(this);
        helper.setMinTextSize(12);
        // Only plain bold loads the bold file; for example, bold|italic (3) gets the regular face.
        return (textStyle != Typeface.BOLD) ? FontManager.getTypeface("fonts/assistant/Assistant-Regular.otf", context) : FontManager.getTypeface("fonts/assistant/Assistant-Bold.otf", context);
    }
}
