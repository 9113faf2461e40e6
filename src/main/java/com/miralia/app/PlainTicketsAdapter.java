/*
 * Shows the tickets of one order, one row each, skipping the list's first entry, and lets each row
 * be marked as entered or exited with a pair of sliders. getView reuses rows through a holder kept
 * in the view tag, resets both sliders on reused rows and calls setContent, which rebinds the
 * texts, the visibility and the slider callbacks from the item. When a slider completes, the
 * holder sends that one item to Manager.EnterExitQR, updates the item's enter fields, adjusts the
 * counters on element 0 of OrderFragment.qr for non-extra tickets, swaps the sliders with fades
 * and asks the fragment to refresh its enter-all button.
 */
package com.miralia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miralia.app.managers.Manager;
import com.miralia.app.models.QRS;
import com.miralia.app.models.Tickets;
import com.miralia.app.view.CustomSeekBar;
import com.miralia.app.view.Round_Button;
import com.miralia.app.view.SliderCompleted;

import java.util.ArrayList;
import java.util.List;

public class PlainTicketsAdapter extends ArrayAdapter<QRS> {
    private final Context context;
    public List<QRS> qrArrayList;
    RowViewHolder holder;
    private boolean isEnter;
    boolean isGiftBlocked;

    /**
     * subList(1, size) throws on an empty list, so at least one entry is needed; with 4 entries
     * the rows show entries 1 to 3 at positions 0 to 2, and both views read the same backing list.
     */
    public PlainTicketsAdapter(Context context, ArrayList<QRS> ticketsNames, boolean isEnter, boolean isGiftBlocked ) {
        // The first entry of the list is not shown
        super(context, R.layout.plain_ticket_row, ticketsNames.subList(1,ticketsNames.size()));
        this.context = context;
        this.qrArrayList = ticketsNames.subList(1,ticketsNames.size());
        this.isEnter = isEnter;
        this.isGiftBlocked = isGiftBlocked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.plain_ticket_row, parent,
                    false);
            // The running number is position + 1 and the length is the number of shown rows, so
            // with 4 entries the rows read 1 to 3 out of 3.
            holder = new RowViewHolder(convertView, isEnter, qrArrayList.get(position), position + 1, qrArrayList.size(), isGiftBlocked);
            holder.setContent(isEnter, qrArrayList.get(position), position + 1, qrArrayList.size(), isGiftBlocked);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
            // Both sliders are reset before rebinding so a slider moved for a previous item does
            // not carry over to this one.
            holder.sliderEnter.reset();
            holder.sliderExit.reset();
            holder.setContent(isEnter, qrArrayList.get(position), position + 1, qrArrayList.size(), isGiftBlocked);
        }
        // Set after either branch from the ticketNumber string and the item's qid.
        holder.ticket_number.setText(context.getResources().getString(R.string.ticketNumber) + " " + qrArrayList.get(position).qid);

        return convertView;
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SliderCompleted {
        public LinearLayout ticketDetails;
        public LinearLayout space;
        private TextView runningId;
        public TextView total_number;
        public TextView ticket_number;
        private QRS qr;
        public Tickets ticket;
        public int ticketPosition;
        public TextView ticket_title;
        public TextView additionalInfo;
        public TextView totalAmount;

        Round_Button BTN_enter;
        Round_Button BTN_exit;

        CustomSeekBar sliderEnter;
        CustomSeekBar sliderExit;
        public LinearLayout toggleEnterExit;


        private boolean isEnter = true;
        private ImageView alreadyEntered;


        /**
         * Only the view is used here; all binding happens in setContent, which getView calls in
         * both branches before the holder is used.
         */
        public RowViewHolder(View view , boolean isEnter, QRS ticket, int ticketPosition, int length, boolean isGiftBlocked) {
            super(view);
        }

        /**
         * Views are looked up again on every call, and this holder becomes the callback of both
         * sliders.
         */
        public void setContent(boolean isEnter, QRS qr, int ticketPosition, int length, boolean isGiftBlocked) {
            itemView.setOnClickListener(this);
            this.qr = qr;

            this.isEnter = isEnter;
            this.BTN_enter = itemView.findViewById(R.id.plain_btn_enter);

            this.sliderEnter = itemView.findViewById(R.id.slider_enter);
            this.sliderExit = itemView.findViewById(R.id.slider_exit);

            sliderEnter.callback = this;
            sliderExit.callback = this;

            this.runningId = itemView.findViewById(R.id.plain_running_number);
            this.ticket_number = itemView.findViewById(R.id.plain_ticket_number);
            this.totalAmount = itemView.findViewById(R.id.plain_total_number);
            this.ticket_title = itemView.findViewById(R.id.plain_ticket_holder);
            this.additionalInfo = itemView.findViewById(R.id.plain_ticket_additional_info);
            this.alreadyEntered = itemView.findViewById(R.id.alreadyEntered);

            runningId.setText("" + ticketPosition);
            totalAmount.setText("" + length);
            ticket_title.setText(qr.ticket.title);

            // A title of "0" hides the additional-info line; any other title is shown there.
            if (qr.title.equalsIgnoreCase("0")) {
                additionalInfo.setVisibility(View.GONE);
            } else {
                additionalInfo.setVisibility(View.VISIBLE);
                additionalInfo.setText(qr.title);
            }

            // The gift, blocked and already-entered views are hidden first because rows are
            // reused.
            View blocked = itemView.findViewById(R.id.blocked);
            View plainIsGift = itemView.findViewById(R.id.plain_isGift);
            plainIsGift.setVisibility(View.GONE);
            blocked.setVisibility(View.GONE);
            alreadyEntered.setVisibility(View.GONE);

            // Status 0 hides the slider area, shows blocked and disables both sliders; otherwise
            // enter 0 shows the enter slider and enter 1 the exit slider. Any other enter value
            // leaves the sliders as the previous bind left them.
            if (qr.status == 0) {
                itemView.findViewById(R.id.enterexitviewslider).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.blocked).setVisibility(View.VISIBLE);

                sliderEnter.setEnabled(false);
                sliderExit.setEnabled(false);
            }else if (qr.enter==0){
                itemView.findViewById(R.id.enterexitviewslider).setVisibility(View.VISIBLE);
                sliderEnter.setVisibility(View.VISIBLE);
                sliderExit.setVisibility(View.GONE);
                sliderEnter.onPopulate();
                sliderEnter.callback = this;
            }
            else if (qr.enter==1){
                itemView.findViewById(R.id.enterexitviewslider).setVisibility(View.VISIBLE);
                sliderEnter.setVisibility(View.GONE);
                sliderExit.setVisibility(View.VISIBLE);
                sliderExit.onPopulate();
                sliderEnter.callback = this;
            }
            // This is checked apart from the status branch, so it applies to blocked rows too.
            if (qr.isGift && isGiftBlocked) {
                sliderEnter.isGift();
                sliderExit.isGift();
            }

        }


        @Override
        public void onClick(View view) {
            // The details popup is built for this item before the dialog is shown.
            OrderFragment.orderFragment.view.findViewById(R.id.btn_enter_all).setVisibility(View.GONE);
            OrderFragment.orderFragment.initTicketDetailsPopup(qr);
            OrderFragment.orderFragment.ticket_details_dialog.show();
        }

        /**
         * Attached to the exit slider's fade-in; when it ends, exit stays visible and enter is
         * hidden.
         */
        Animation.AnimationListener EnterAnimation = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sliderEnter.setVisibility(View.GONE);
                sliderExit.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        /**
         * Mirror of EnterAnimation, attached to the enter slider's fade-in in fadeExitShowEnter.
         */
        Animation.AnimationListener ExitAnimation = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sliderEnter.setVisibility(View.VISIBLE);
                sliderExit.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        /**
         * Both one-second fades start together; only the fade-in has a listener, and it sets the
         * final visibility.
         */
        private void fadeEnterShowExit(){
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.f);

            fadeOut.setDuration(1000);
            sliderEnter.startAnimation(fadeOut);

            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

            fadeIn.setDuration(1000);
            fadeIn.setAnimationListener(EnterAnimation);
            sliderExit.startAnimation(fadeIn);

        }

        private void fadeExitShowEnter(){
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.f);

            fadeOut.setDuration(1000);
            sliderExit.startAnimation(fadeOut);

            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

            fadeIn.setDuration(1000);
            fadeIn.setAnimationListener(ExitAnimation);
            sliderEnter.startAnimation(fadeIn);

        }

        @Override
        public void sliderEnterCompleleted() {
            // EnterExitQR takes a list, so the single item is wrapped in one.
            ArrayList<QRS> qrs = new ArrayList<>();
            qrs.add(qr);
            Manager.getInstance(QRCodeScannerActivity.getInstance().getActivity()).EnterExitQR(qrs,true,null);
            qr.enter = 1;
            qr.order.entered = 1;
            if(!qr.ticket.isExtra){
                // Only non-extra tickets count toward the order summary on element 0 of
                // OrderFragment.qr, e.g. entered 2 becomes 3; extras leave it unchanged.
                OrderFragment.qr.get(0).enter += 1;
                OrderFragment.qr.get(0).order.entered += 1;
            }
            // Visibility is switched at once and the fade then runs over it; the callbacks are
            // swapped so that only the exit slider reports next.
            sliderEnter.setVisibility(View.GONE);
            sliderExit.setVisibility(View.VISIBLE);
            fadeEnterShowExit();
            sliderExit.onPopulate();
            sliderExit.callback = this;
            sliderEnter.callback = null;
            // Called after the counters change so the enter-all button reflects the new counts.
            OrderFragment.getInstance().showHideEnterAllBtn();
        }

        @Override
        public void sliderExitCompleleted() {
            ArrayList<QRS> qrs = new ArrayList<>();
            qrs.add(qr);
            Manager.getInstance(QRCodeScannerActivity.getInstance().getActivity()).EnterExitQR(qrs,false,null);
            sliderEnter.setVisibility(View.VISIBLE);
            qr.enter = 0;
            qr.order.entered = 0;
            // Mirror of the enter case: non-extra tickets lower the summary counters by one, e.g.
            // 3 becomes 2.
            if(!qr.ticket.isExtra){
                OrderFragment.qr.get(0).enter -= 1;
                OrderFragment.qr.get(0).order.entered -= 1;
            }
            sliderEnter.onPopulate();
            fadeExitShowEnter();
            // The callbacks are swapped back so that only the enter slider reports next.
            sliderEnter.callback = this;
            sliderExit.callback = null;
            OrderFragment.getInstance().showHideEnterAllBtn();
        }

    }
}
