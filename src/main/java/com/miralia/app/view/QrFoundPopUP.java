/*
 * A RelativeLayout that offers the standard view constructors and a populateData entry point for a
 * QRS value.
 */
package com.miralia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.miralia.app.models.QRS;

public class QrFoundPopUP extends RelativeLayout {
    public QrFoundPopUP(Context context) {
        super(context);
    }

    public QrFoundPopUP(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrFoundPopUP(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QrFoundPopUP(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The body is empty, so passing a QRS, including null, leaves the view unchanged.
     */
    public void populateData(QRS in) {

    }
}
