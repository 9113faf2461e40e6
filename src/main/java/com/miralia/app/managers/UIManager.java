/*
 * Keeps one shared instance that holds side-menu TextViews, set by other code through its public
 * fields, and fills them with the current event's title and counts. updateSideMenu writes the
 * title from HomeActivity.current_event and, when asked, requests side-menu data from Manager;
 * iresponse then writes order and ticket counts. As a Round_Button.ActionCompleted it reloads the
 * current OrderFragment.
 */
package com.miralia.app.managers;

import android.widget.TextView;

import com.miralia.app.HomeActivity;
import com.miralia.app.OrderFragment;
import com.miralia.app.R;
import com.miralia.app.view.Round_Button;

public class UIManager implements Round_Button.ActionCompleted{
    public TextView textView_userName;
    public TextView textView_event;
    public TextView textView_Deals;
    public TextView textView_Tickets;
    public TextView textView_exTickets;

    private static UIManager ui;
    private boolean ordersDownloaded = false;
    private boolean serverProblems = false;
    private UIManager(){
    }

    /**
     * The instance is created on the first call and returned on every later one.
     */
    public static UIManager getInstance(){
        if (ui == null){
            ui = new UIManager();
        }
        return ui;
    }



    public void updateSideMenu(boolean download){
        if (textView_event != null && HomeActivity.current_event != null) {
            textView_event.setText(HomeActivity.current_event.title);
        }
        if (download){
            // The counts arrive later through iresponse; without download only the title changes.
            Manager.getInstance(HomeActivity.homeActivity).getSideMenuData(HomeActivity.current_event,iresponse);
        }
    }

    IResponse iresponse = new IResponse() {
        @Override
        public void actionCompletedResponse(Response response) {
            // optInt yields 0 for a missing key, so absent counts show as zero instead of failing.
            int totalOrders = response.ticketData.optInt("totalOrders");
            int totalTickets = response.ticketData.optInt("totalTickets");
            int totalEntered = response.ticketData.optInt("totalEntered");
            int extraTotalTickets = response.extraData.optInt("totalTickets");
            int extraTotalEntered = response.extraData.optInt("totalEntered");
            if (textView_Deals != null) {
                if (HomeActivity.current_event != null) {
                    textView_Deals.setText(textView_Deals.getContext().getString(R.string.downloaded_deals) + " " + totalOrders);
                }
            }
            if (textView_Tickets != null) {
                if (HomeActivity.current_event != null) {
                    // With totalTickets 120 and totalEntered 45 the label ends in " 120(45)".
                    textView_Tickets.setText(textView_Tickets.getContext().getString(R.string.downloaded_tickets) + " " + totalTickets + "(" + totalEntered + ")");
                }
            }

            if (textView_exTickets != null) {
                if (HomeActivity.current_event != null) {
                    textView_exTickets.setText(textView_exTickets.getContext().getString(R.string.downloaded_extickets) + " " + extraTotalTickets + "(" + extraTotalEntered + ")");
                }
            }
        }
    };

    @Override
    public void onActionCompleted() {
        // Does nothing when no OrderFragment is set.
        if (OrderFragment.orderFragment != null){
            OrderFragment.orderFragment.reload();
        }
    }
}
