/*
 * Spinner subclass whose three constructors forward to the matching Spinner constructors, adding
 * only a stored context.
 */
package com.miralia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MiraliaSpinner extends Spinner {
    /**
     * Set only by the one-argument constructor; the two attribute-based constructors leave it
     * null.
     */
    Context context = null;
    public MiraliaSpinner(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public MiraliaSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MiraliaSpinner(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
