/*
 * A TextView that, outside the layout editor, enables autofit with a minimum text size of 12. It
 * then picks one of four Heebo font files from the layout's android:textStyle.
 */
package com.miralia.app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miralia.app.managers.FontManager;

import me.grantland.widget.AutofitHelper;

public class Heebo extends TextView {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    /**
     * Auto-fits the text to a single line using the autofit library.
     */
    private AutofitHelper helper;

    public Heebo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ignore view if on edit mode(inside activity editor)
        if (!isInEditMode())
            applyCustomFont(context, attrs);
    }

    public Heebo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ignore view if on edit mode
        if (!isInEditMode())
            applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
            Typeface customFont = selectTypeface(context, textStyle);
            setTypeface(customFont);
        }
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        // Autofit is set up in the same call that picks the font, so it is skipped in edit mode.
        helper = AutofitHelper.create(this);
        helper.setMinTextSize(12);

        // Styles map to files rather than to synthetic styling. For example, italic (2) loads the
        // thin file, bold|italic (3) loads the 300 file, and any other value loads the base face.
        switch (textStyle) {
            case Typeface.BOLD:
                return FontManager.getTypeface("fonts/heebo-bold.ttf", context);
            case Typeface.ITALIC:
                return FontManager.getTypeface("fonts/heebo-thin.ttf", context);
            case Typeface.BOLD_ITALIC:
                return FontManager.getTypeface("fonts/heebo-300.ttf", context);
            default:
                return FontManager.getTypeface("fonts/heebo.ttf", context);
        }
    }
}
