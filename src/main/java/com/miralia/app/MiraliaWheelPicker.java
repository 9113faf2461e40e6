/*
 * WheelPicker that draws its items in one bundled bold font, ignores touches while disabled, and
 * switches item alignment by the selected position.
 */
package com.miralia.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.aigestudio.wheelpicker.WheelPicker;
import com.miralia.app.managers.FontManager;

public class MiraliaWheelPicker extends WheelPicker{

    boolean enabled = true;
    public MiraliaWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typeface = FontManager.getTypeface("fonts/heebo-bold.ttf", context);
        this.setTypeface(typeface);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reach the picker only while enabled, yet the event is reported as consumed
        // either way.
        if(enabled)
            super.onTouchEvent(event);

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setSelectedItemPosition(int position) {
        super.setSelectedItemPosition(position);

        // Reads the position back after super stores it: positions 0 to 9 set alignment 0, and 10
        // and above set 1.
        if(getSelectedItemPosition() < 10) {
            setItemAlign(0);
        }else {
            setItemAlign(1);
        }
    }
}
