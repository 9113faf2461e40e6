/*
 * A slide-to-exit control that mirrors the enter slider. The bar is held at a floor of 15, and a
 * release at 85 or beyond pins it at 85 and reports an exit completion through the inherited
 * callback. An earlier release returns it to 15. onPopulate binds the seekBar field and registers
 * this object as the bar's listener, so it must come before any touch or resetSeekBar call.
 */
package com.miralia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.miralia.app.R;

public class ExitSeekBar extends CustomSeekBar implements SeekBar.OnSeekBarChangeListener {

    SeekBar seekBar;
    public ExitSeekBar(Context context) {
        super(context);
    }

    public ExitSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExitSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExitSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs for programmatic changes as well as drags, so any value under 15, such as 3, is raised
     * back to 15.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        if (i < 15) {
            seekBar.setProgress(15);
        }
    }

    /**
     * Progress is set to 15 before the maximum is raised to 100.
     */
    @Override
    public void onPopulate(){

        seekBar = findViewById(R.id.myseek);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(15);
        seekBar.setMax(100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Uses the field that onPopulate sets.
     */
    public void resetSeekBar() {
        seekBar.setProgress(15);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A release at 70 returns to 15, while a release at 88 is pinned at 85 and triggers the
        // exit callback.
        if (seekBar.getProgress() < 85) {
            resetSeekBar();
        } else {
            seekBar.setProgress(85);
            doAction();
        }
    }

    private void doAction() {
        // When no callback has been set, the bar is pinned and nothing else happens.
        if(callback != null){
            callback.sliderExitCompleleted();
        }
    }
}
