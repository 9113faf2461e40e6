/*
 * Fills a ticket-details layout with the ticket holder, the gift giver and the deal number taken
 * from a QRS code. setData first reads this view's own tag to set the pinuk flag. It then finds
 * each target TextView among the descendants by its string tag, using a depth-first search, and
 * writes text from the code's order and gift data. Nothing is written unless
 * HomeActivity.homeActivity and the code are both non-null.
 */
package com.miralia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miralia.app.models.QRS;

public class TicketDetailsView extends LinearLayout {

    //types on the xml
    static final String TICKET_HOLDER = "100";
    /**
     * Each child's tag is compared with equals, so a child is found only if its tag is a String
     * equal to one of these values.
     */
    static final String THE_GIVER = "300";
    static final String DEAL = "200";
    static final String PINUK_TYPE = "400";

    private boolean isPinuk;

    public TicketDetailsView(Context context) {
        super(context);
    }

    public TicketDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TicketDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only this constructor checks the tag at build time; setData repeats the check for views
        // made by the other two constructors.
        checkType();
    }

    private void checkType() {
        // Expects any tag on this view to be a String. Once the flag is set to true, nothing here
        // sets it back to false.
        if (getTag() != null && ((String) getTag()).equalsIgnoreCase(PINUK_TYPE))
            this.isPinuk = true;
    }

    public void setData(QRS code) {
        checkType();

        if (HomeActivity.homeActivity == null || code == null)
            return;

        // The layout must contain a child tagged TICKET_HOLDER, because the lookup result is used
        // without a null check.
        TextView sender = (TextView) getViewsByTag(this, TICKET_HOLDER);

        // For a gift, the giver line shows the buyer's name followed by the gifted string, and the
        // holder line shows the gift's name. Otherwise the holder line shows the buyer's name.
        if (code.isGift) {
            TextView giveTicket = (TextView) getViewsByTag(this, THE_GIVER);
            giveTicket.setText(code.order.fullname + " " + getResources().getString(R.string.gifted));
            sender.setText(code.gift.name);
        }
        else {
            sender.setText(code.order.fullname);
        }
        TextView textView = (TextView) getViewsByTag(this, DEAL);
        textView.setText(" עסקה: " + code.order.id);


    }


    /*
    Finds a descendant view by its tag
     */

    private static View getViewsByTag(ViewGroup root, String tag) {

        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {

            final View child = root.getChildAt(i);
            // The children of a nested group are searched before that group's own tag is checked,
            // so the deepest match in the earliest branch wins. The root's own tag is never
            // tested.
            if (child instanceof ViewGroup) {
                View v = getViewsByTag((ViewGroup) child, tag);
                if (v != null)
                    return v;
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                return child;
            }
        }
        // Returned when no descendant carries the tag.
        return null;
    }

}
