/*
 * A vertical text picker that draws the selected item and its neighbours, and moves the selection
 * by one item each time a drag covers one row height.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WheelPicker library, which no registry here serves: a vertical picker that
 * draws its items around the selected one and moves the selection as it is dragged. Only the
 * members MiraliaWheelPicker and TicketsAdapter call are here.
 */
public class WheelPicker extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> data = new ArrayList<>();
    private int selected;
    private int itemAlign;
    private float lastY;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List data) {
        this.data = data;
        selected = 0;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        selected = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selected;
    }

    /** 0 centres the items, 1 puts them at the start of the row. */
    public void setItemAlign(int align) {
        itemAlign = align;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = paint.getTextSize() * 1.5f;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) >= itemHeight) {
            setSelectedItemPosition(selected + (event.getY() < lastY ? 1 : -1));
            lastY = event.getY();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = paint.getTextSize() * 1.5f;
        paint.setTextAlign(itemAlign == 0 ? Paint.Align.CENTER : Paint.Align.LEFT);
        float x = itemAlign == 0 ? getWidth() / 2f : getPaddingLeft();
        // Only the selected row and one row on each side are drawn, with no curve or fling, unlike
        // the library's WheelPicker, which shows more visible items and scrolls smoothly.
        for (int i = Math.max(0, selected - 1); i <= Math.min(data.size() - 1, selected + 1); i++) {
            paint.setAlpha(i == selected ? 255 : 96);
            canvas.drawText(String.valueOf(data.get(i)), x, getHeight() / 2f + (i - selected) * itemHeight + paint.getTextSize() / 3, paint);
        }
    }
}
