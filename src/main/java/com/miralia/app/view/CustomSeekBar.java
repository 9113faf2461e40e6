/*
 * A LinearLayout base for slider controls whose inflated children include a label with id
 * slider_text and a SeekBar with id myseek. isGift swaps the label and thumb for gift versions and
 * disables the bar, and it saves the previous text and thumb in fields so reset can put them back.
 * Subclasses override onPopulate to wire the bar and report completions through the public
 * callback.
 */
package com.miralia.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miralia.app.R;

public class CustomSeekBar extends LinearLayout {

    /**
     * Subclasses invoke this when a slide completes; while it is null, completions are dropped.
     */
    public SliderCompleted callback;
    /**
     * Set only by isGift, so a null here tells reset there is no label to restore.
     */
    String original;
    Drawable originalDrawable;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Empty hook that subclasses override; it looks up children, so it must run after the layout
     * is inflated.
     */
    public void onPopulate(){}


    /**
     * Each call overwrites the saved text and thumb, so reset restores the values that were
     * showing at the most recent call.
     */
    public void isGift(){

        TextView textView = this.findViewById(R.id.slider_text);
        original = textView.getText().toString();
        textView.setText(R.string.gift);
        SeekBar seekBar = findViewById(R.id.myseek);
        originalDrawable = seekBar.getThumb();
        seekBar.setThumb(getResources().getDrawable(R.drawable.gift_image, null));
        seekBar.setEnabled(false);
    }

    public void reset(){

        if(original != null){
            TextView textView = this.findViewById(R.id.slider_text);
            textView.setText(original);
        }

        // The bar is re-enabled only when a thumb was saved, so before any isGift call reset
        // changes nothing.
        if(originalDrawable != null){
            SeekBar seekBar = findViewById(R.id.myseek);
            seekBar.setThumb(originalDrawable);
            seekBar.setEnabled(true);
        }
    }

}
