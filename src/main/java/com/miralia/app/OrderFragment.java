/*
 * Builds one order's page from the static list qr, which the caller fills before the view is
 * created. onCreateView inflates the layout, prepares the ticket-details dialog and calls bind,
 * which fills the header, hands every row to a PlainTicketsAdapter and sets the enter-all button.
 * reload queries the same order again through DataManager and binds it anew. orderFragment holds
 * the page made by getInstance and is cleared in onDestroy, so a null value means no page is open.
 */
package com.miralia.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miralia.app.managers.DataManager;
import com.miralia.app.models.QRS;
import com.miralia.app.models.Tickets;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import java.util.ArrayList;

/**
 * The order page, shown over the scanner in fragment_place: the order's holder and deal number,
 * its tickets with their enter and exit sliders, and the enter-all popup. Row 0 of qr sums up the
 * order; the other rows are its tickets.
 */
public class OrderFragment extends Fragment implements View.OnClickListener {

    /**
     * Created lazily by getInstance; onDestroy clears it only while it still points at the
     * instance being destroyed.
     */
    public static OrderFragment orderFragment;
    /**
     * Must hold at least row 0 before onCreateView, since bind, showHideEnterAllBtn and reload all
     * read qr.get(0).
     */
    public static ArrayList<QRS> qr;
    /**
     * When true, the header names the buyer even for a gift order, and reload asks with gid -1
     * instead of the gift's gid.
     */
    public boolean isGiftBlocked;
    public View view;
    public Dialog ticket_details_dialog;
    public Dialog ticket_amountpicker_dialog;
    private EnterAllPopupView enterAll;
    private ListView ticketsList;

    public static OrderFragment getInstance() {
        if (orderFragment == null) {
            orderFragment = new OrderFragment();
        }
        return orderFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_order, container, false);
        ticketsList = view.findViewById(R.id.ticketslist);
        enterAll = view.findViewById(R.id.all_in_view);
        enterAll.type = EnterAllPopupView.ORDER_FRAGMENT;
        view.findViewById(R.id.btn_enter_all).setOnClickListener(this);
        // The cast needs the hosting activity to implement View.OnClickListener, which then
        // handles the back button's clicks.
        view.findViewById(R.id.back_btn_wrapper).setOnClickListener((View.OnClickListener) getActivity());

        // The amount picker is the one BasicActivity.initDialogs built for the hosting screen.
        ticket_amountpicker_dialog = ((BasicActivity) getActivity()).ticket_amountpicker_dialog;
        // A panel-themed dialog with a transparent window background, widened to MATCH_PARENT
        // through its window attributes after setContentView.
        ticket_details_dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Panel);
        ticket_details_dialog.setContentView(R.layout.ticket_details_popup);
        ticket_details_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ticket_details_dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = ticket_details_dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        ticket_details_dialog.getWindow().setAttributes(lp);
        bind();
        return view;
    }

    private void bind() {
        // The header names the gift only for a gift order while gifts are not blocked; otherwise
        // it names the buyer's fullname.
        QRS order = qr.get(0);
        ((TextView) view.findViewById(R.id.holder_name)).setText(order.isGift && !isGiftBlocked ? order.gift.name : order.order.fullname);
        ((TextView) view.findViewById(R.id.deal_number)).setText(" עסקה: " + order.oid);
        ticketsList.setAdapter(new PlainTicketsAdapter(getActivity(), qr, true, isGiftBlocked));
        showHideEnterAllBtn();
    }

    /**
     * Queries the order again, as goToOrderPage did, and rebinds its list.
     */
    public void reload() {
        QRS order = qr.get(0);
        qr = DataManager.getInstance().getQRByCode(null, null, order.oid, isGiftBlocked ? -1 : order.gift.gid,
                LiCoreDBmanager.getLiCoreDBmanager(getActivity()));
        // bind is skipped before the view exists or when the query finds nothing, yet qr still
        // takes the new, possibly empty, list.
        if (view != null && !qr.isEmpty()) {
            bind();
        }
    }

    /**
     * Shows the order's entered count, and the enter-all button while one of its tickets is not in,
     * in an order smaller than GROUP_ORDER_MINIMUM, as the scanner's card does.
     */
    public void showHideEnterAllBtn() {
        boolean someOut = false;
        // Ticket rows start at 1; a row counts as out when its status is not 0 and its enter is 0,
        // so tickets entered 1 and 0, both status 1, give someOut true.
        for (int i = 1; i < qr.size(); i++) {
            if (qr.get(i).status != 0 && qr.get(i).enter == 0) {
                someOut = true;
            }
        }
        ((TextView) view.findViewById(R.id.ticket_amount)).setText(qr.get(0).order.entered + "/" + qr.get(0).order.total);
        boolean small = qr.get(0).order.total < DataManager.GROUP_ORDER_MINIMUM;
        // Shown only when a ticket is out and the order's total is under GROUP_ORDER_MINIMUM;
        // otherwise GONE, so it takes no space.
        view.findViewById(R.id.btn_enter_all).setVisibility(someOut && small ? View.VISIBLE : View.GONE);
    }

    /**
     * A QRS ticket shows the gift's name whenever it is a gift, regardless of isGiftBlocked, and
     * its title as the info line.
     */
    public void initTicketDetailsPopup(QRS ticket) {
        fillTicketDetails(ticket.ticket.title, ticket.isGift ? ticket.gift.name : ticket.order.fullname,
                ticket.qid, ticket.title);
    }

    /**
     * A Tickets entry always names the buyer from row 0, with its id as number and its details as
     * info.
     */
    public void initTicketDetailsPopup(Tickets ticket) {
        fillTicketDetails(ticket.title, qr.get(0).order.fullname, ticket.id, ticket.details);
    }

    private void fillTicketDetails(String type, String holder, String number, String info) {
        ((TextView) ticket_details_dialog.findViewById(R.id.ticket_type)).setText(type);
        ((TextView) ticket_details_dialog.findViewById(R.id.holder_name)).setText(holder);
        ((TextView) ticket_details_dialog.findViewById(R.id.plain_ticket_number)).setText(
                getString(R.string.ticketNumber) + " " + number);
        TextView infoView = ticket_details_dialog.findViewById(R.id.plain_ticket_additional_info);
        infoView.setText(info);
        // The info line is hidden when info is null or the string "0", which rows without
        // additional info carry.
        infoView.setVisibility(info == null || info.equals("0") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_enter_all) {
            QRS ticket = qr.get(0);
            // Walks from the last row down to 1, overwriting as it goes, so it keeps the
            // lowest-index non-extra ticket: rows [order, extra, A, B] end on A, and all extras
            // leave row 0.
            for (int i = qr.size() - 1; i > 0; i--) {
                if (!qr.get(i).ticket.isExtra) {
                    ticket = qr.get(i);
                }
            }
            enterAll.qr = ticket;
            enterAll.setVisibility(View.VISIBLE);
            enterAll.onCreate(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ticket_details_dialog.dismiss();
        if (orderFragment == this) {
            orderFragment = null;
        }
    }
}
