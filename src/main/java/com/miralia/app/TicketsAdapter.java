/*
 * Builds one list row per Tickets entry of an order, for either entering or exiting guests. Each
 * getView call inflates a fresh entry or exit layout and wraps it in a RowViewHolder. It then
 * fills the counts and, unless an entry row is already fully inside, builds a wheel picker. The
 * picker's range is the remaining tickets on entry and the entered tickets on exit, and its
 * preselected value is written into ticket.now_entered. Taps on the picker and on the details area
 * open dialogs owned by the static OrderFragment.orderFragment.
 */
package com.miralia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miralia.app.models.Orders;
import com.miralia.app.models.Tickets;

import java.util.ArrayList;

public class TicketsAdapter extends ArrayAdapter<Tickets>  {

    /**
     * Holds one row's views and its ticket, and acts as that row's click and touch listener.
     */
    private static class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnTouchListener {

        public LinearLayout ticketDetails;
        public TextView totalEntered;
        public TextView totalEnteredBottom;
        public TextView totalAmount;
        public MiraliaWheelPicker miraliaWheelPicker;
        public TextView ticket_title;
        public TextView all_inside;
        public int ticketPosition;
        /**
         * Set by getView after construction; onClick hands this ticket to the details popup.
         */
        public Tickets ticket;
        public LinearLayout space;
        public LinearLayout toggleEnterExit;
        public LinearLayout remain_text;
        private boolean isEnter;
        private Orders orders;
        private void setTicketAmmountPicker(ArrayList<Tickets> ticketsArrayList) {

            ArrayList<Integer> values = new ArrayList<Integer>();

            int total_number;

            /**
             * if its a entrance
             */
            if(isEnter)
                total_number = ticket.amount - ticket.entered;

            else
                total_number = ticket.entered;

            // The values run from 0 to total_number inclusive, so each position equals its value.
            // For example, on entry with amount 4 and entered 1, the values are 0, 1, 2, 3.
            for(int i = 0; i <= total_number; i++)
                values.add(i);

            miraliaWheelPicker.setData(values);

            /**
             * when an order have one ticket only (not multi-ticket)
             * the picker will define the full number of tickets, to make the entrance faster
             */
            if(!ticket.isExtra && ticket.amount <= 5 && ticketsArrayList.size() <= 1) {
                // Preselection applies only to a single non-extra ticket line of at most 5
                // tickets. Entry selects the maximum (amount 4, entered 1 gives position 3 and
                // now_entered 3), and exit selects 0.
                miraliaWheelPicker.setSelectedItemPosition(isEnter ? total_number : 0);
                ticket.now_entered = !isEnter ? 0 : total_number;
            }
            else{ // set to zero
                // Every other case starts at zero, so now_entered always matches the shown
                // selection.
                miraliaWheelPicker.setSelectedItemPosition(0);
                ticket.now_entered = 0;
            }

            // An order with status 3 gets a disabled picker; the values and selection above are
            // still applied.
            if(orders.status == 3)
                miraliaWheelPicker.setEnabled(false);

        }
        public RowViewHolder(View view, boolean isEnter, Orders orders){
            super(view);
            this.orders = orders;
            this.isEnter = isEnter;
            // Both row layouts need ticket_details and numlist, because listeners are attached to
            // them unconditionally. all_inside and remain are read only on entry rows.
            ticketDetails = view.findViewById(R.id.ticket_details);
            ticketDetails.setOnClickListener(this);

            miraliaWheelPicker = view.findViewById(R.id.numlist);
            miraliaWheelPicker.setOnTouchListener(this);

            totalEntered = view.findViewById(R.id.entered_ticket_count);
            totalEnteredBottom = view.findViewById(R.id.entered_tickets);
            totalAmount = view.findViewById(R.id.tickets_sum);
            ticket_title = view.findViewById(R.id.ticket_type);
            all_inside = view.findViewById(R.id.all_inside);
            remain_text= view.findViewById(R.id.remain);
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.numlist) {
                // Every touch on the picker is consumed, so it never scrolls by touch. Lifting the
                // finger opens the amount dialog instead.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    OrderFragment.orderFragment.ticket_amountpicker_dialog.show();

                }
                return true;
            }
            return false;
        }
        @Override
        public void onClick(View view) {

            // The popup is filled for this row's ticket before it is shown.
            if (view.getId() == R.id.ticket_details) {
                OrderFragment.orderFragment.initTicketDetailsPopup(ticket);
                OrderFragment.orderFragment.ticket_details_dialog.show();
            }
        }
    }

    public Orders orders;
    /**
     * Overwritten on every getView call, so it refers only to the most recently built row.
     */
    RowViewHolder holder;
    private final Context context;
    private final ArrayList<Tickets> ticketsArrayList;
    private boolean isEnter;

    /**
     * The same list backs both the superclass and the per-row lookups in getView. isEnter picks
     * the layout and count logic for every row.
     */
    public TicketsAdapter(Context context, ArrayList<Tickets> ticketsArrayList, Orders orders,boolean isEnter) {
        super(context, R.layout.ticket_row, ticketsArrayList);
        this.context = context;
        this.ticketsArrayList = ticketsArrayList;
        this.orders = orders;
        this.isEnter = isEnter;
    }

    @Override
    public View getView(final int ticketPosition, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row and, when the picker is built,
        // resets ticket.now_entered to its default.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        if(isEnter)
            rowView = layoutInflater.inflate(R.layout.ticket_row, parent, false);
        else
            rowView= layoutInflater.inflate(R.layout.exit_ticket_row, parent, false);
        holder = new RowViewHolder(rowView, isEnter, orders);
        rowView.setTag(holder);
        holder.ticketPosition = ticketPosition;
        holder.ticket = ticketsArrayList.get(ticketPosition);

        /*
        Set order total fields
         */
        holder.totalEntered.setText(String.valueOf(isEnter ? holder.ticket.amount - holder.ticket.entered : holder.ticket.entered));
        holder.totalEnteredBottom.setText(String.valueOf(holder.ticket.entered));
        holder.totalAmount.setText(String.valueOf(holder.ticket.amount));
        holder.ticket_title.setText(holder.ticket.title);
        // The count line shows amount minus entered on entry and entered on exit; for example,
        // amount 5 and entered 2 give 3 and 2. A fully entered entry row shows only the all-inside
        // label, and its now_entered is left untouched.
        if(holder.ticket.entered == holder.ticket.amount && isEnter){
            holder.all_inside.setVisibility(View.VISIBLE);
            holder.miraliaWheelPicker.setVisibility(View.GONE);
            holder.remain_text.setVisibility(View.GONE);
        }else{
            // Exit rows never change the visibility of all_inside or remain.
            if(isEnter) {
                holder.all_inside.setVisibility(View.GONE);
                holder.remain_text.setVisibility(View.VISIBLE);
            }
            holder.miraliaWheelPicker.setVisibility(View.VISIBLE);
            holder.setTicketAmmountPicker(ticketsArrayList);
        }


        return rowView;

    }




}
