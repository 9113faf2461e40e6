/*
 * Shows a list of QRS orders, one row each, and keeps each row's holder in the view's tag so
 * recycled rows are reused. getView picks the item for the position, stores it on the holder and
 * calls setDataForOrder, which rewrites the row's texts and the visibility of its status and gift
 * views from that item. Tapping a row goes through the holder's onClick, which checks the ticket
 * total and the order status before passing the item to a static activity instance to open the
 * order page.
 */
package com.miralia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.miralia.app.models.QRS;

import java.util.List;

public class OrderAdapter extends ArrayAdapter<QRS> {
    private final Context context;
    private final List<QRS> ordersList;
    /**
     * Overwritten on every getView call, so it holds only the holder of the row bound last, not
     * one per row.
     */
    RowViewHolder holder;


    public OrderAdapter(Context context, List<QRS> ordersList) {
        super(context, R.layout.order_row, ordersList);
        this.context = context;
        this.ordersList = ordersList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means no row can be reused, so one is inflated and its new holder is
        // stored as the tag; otherwise the holder made with that view is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.order_row, parent,
                    false);
            holder = new RowViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }
        // The item must be set before binding, because both setDataForOrder and onClick read qr; a
        // reused holder would otherwise still point at the previous order.
        holder.qr = ordersList.get(position);
        holder.setDataForOrder(context);
        return convertView;
    }

    private static class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public QRS qr;

        public void setDataForOrder(Context context) {
            TextView orderName = itemView.findViewById(R.id.gift_giver);
            TextView clientName = itemView.findViewById(R.id.client_name);
            TextView clientPhone = itemView.findViewById(R.id.client_phone);
            TextView extras = itemView.findViewById(R.id.extras_sum);
            TextView total = itemView.findViewById(R.id.tickets_sum);
            TextView entered = itemView.findViewById(R.id.entered_tickets);
            RelativeLayout plain_isGift = itemView.findViewById(R.id.plain_isGift);

            // Gift rows overwrite this text with the gift's name further down.
            clientName.setText(qr.order.fullname);
            clientPhone.setText(qr.order.phone);
            // These defaults are reset on every bind so a reused row does not keep another order's
            // state.
            itemView.findViewById(R.id.cancel_view).setVisibility(View.GONE);
            itemView.findViewById(R.id.numbers).setVisibility(View.VISIBLE);


            entered.setText(qr.order.entered + "");
            // Any status other than 2 shows the cancel view and hides the counts (INVISIBLE keeps
            // their space); with status 2 the burned marker shows only when entered equals total,
            // e.g. 5 of 5.
            if (qr.order.status != 2) {
                itemView.findViewById(R.id.cancel_view).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.plain_isBurned).setVisibility(View.GONE);
                itemView.findViewById(R.id.numbers).setVisibility(View.INVISIBLE);
            } else {
                if (qr.order.entered == qr.order.total) {
                    itemView.findViewById(R.id.plain_isBurned).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.cancel_view).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.cancel_view).setVisibility(View.GONE);
                    itemView.findViewById(R.id.plain_isBurned).setVisibility(View.GONE);
                }
            }


            // For a gift, the client line shows the gift's name and the extra line shows the
            // orderer's fullname followed by the gifted string.
            if (qr.isGift) {
                plain_isGift.setVisibility(View.VISIBLE);
                orderName.setVisibility(View.VISIBLE);
                clientName.setText(qr.gift.name);
                orderName.setText(qr.order.fullname + " " + context.getResources().getString(R.string.gifted));
            } else {
                plain_isGift.setVisibility(View.GONE);
                orderName.setVisibility(View.GONE);
            }

            extras.setText(qr.order.extrasQR + "");
            total.setText(qr.order.total + "");
        }


        public RowViewHolder(View view) {
            super(view);

            // The listener is on the row's root view, so onClick acts only if that root has the
            // order_row id.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Orders with more than 200 tickets cannot be opened
            if (qr.order.total > 200) {
                Toast.makeText(HomeActivity.homeActivity, "לא ניתן להכנס להזמנה מעל 200 כרטיס", Toast.LENGTH_LONG).show();
                return;
            }
            if (view.getId() == R.id.order_row) {
                // An order whose status is not 2 opens the canceled pop-up instead of the order
                // page.
                if (qr.order.status != 2) {
                    HomeActivity.homeActivity.showCanceledPopUP(qr);
                    return;
                }
                // The second argument is false for gifts and true otherwise.
                if (qr.isGift){
                    QRCodeScannerActivity.qrCodeScannerActivity.goToOrderPage(qr,false);
                } else {
                    QRCodeScannerActivity.qrCodeScannerActivity.goToOrderPage(qr,true);
                }

            }
        }

    }

}
