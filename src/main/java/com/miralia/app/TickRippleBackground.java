/*
 * Adds nothing to RippleBackground; the three constructors pass straight through, so the view can
 * be built in code or inflated from a layout with attributes and a default style.
 */
package com.miralia.app;

import android.content.Context;
import android.util.AttributeSet;

import com.skyfishjy.library.RippleBackground;

/**
 * The ripple behind the record button of the recording popup.
 */
public class TickRippleBackground extends RippleBackground {

    public TickRippleBackground(Context context) {
        super(context);
    }

    public TickRippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TickRippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
