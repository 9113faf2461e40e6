/*
 * A slide-to-enter control: the bar runs from 0 to 100 and is held at a floor of 15, and a release
 * at 85 or beyond pins it at 85 and reports an enter completion through the inherited callback.
 * Any earlier release springs it back to 15. onPopulate must run before any touch or resetSeekBar
 * call, because it binds the seekBar field and registers this object as the bar's listener.
 */
package com.miralia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.miralia.app.R;

public class EnterSeekBar extends CustomSeekBar implements SeekBar.OnSeekBarChangeListener {

    SeekBar seekBar;
    public EnterSeekBar(Context context) {
        super(context);
    }

    public EnterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EnterSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onPopulate(){

        seekBar = findViewById(R.id.myseek);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(100);
        seekBar.setProgress(15);
    }

    /**
     * Fires for both user and programmatic changes, so the floor of 15 holds either way; a drag to
     * 7 is put back at 15.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        if (i < 15) {
            seekBar.setProgress(15);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Relies on the field that onPopulate sets, so it cannot be called before onPopulate.
     */
    public void resetSeekBar() {
        seekBar.setProgress(15);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // For example, a release at 60 springs back to 15, while a release at 92 is pinned at 85
        // and fires the callback.
        if (seekBar.getProgress() < 85) {
            resetSeekBar();
        } else {
            seekBar.setProgress(85);
            doAction();
        }
    }

    private void doAction() {
        // Without a callback, reaching the end only pins the bar.
        if(callback != null){
            callback.sliderEnterCompleleted();
        }
    }
}
