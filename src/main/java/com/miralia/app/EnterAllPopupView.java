/*
 * Slide-to-confirm popup that enters every ticket related to one QR at once. The caller sets qr
 * and type, then calls onCreate to fill in the holder name and the remaining-ticket count.
 * Releasing the slider at 80 or more enters the kept tickets through Manager and clears the
 * current QR. After 350 ms it hides the popup and reloads the order screen or relaunches the
 * scanner, depending on type.
 */
package com.miralia.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.Manager;
import com.miralia.app.models.QRS;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import java.util.ArrayList;

import org.json.JSONObject;

public class EnterAllPopupView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * Set by the caller before onCreate and before the slider is used.
     */
    QRS qr;
    /**
     * Chooses both the screen resumed afterwards and which tickets enterAll keeps; QR_SCANNER by
     * default.
     */
    public int type = QR_SCANNER;


    public EnterAllPopupView(Context context) {
        super(context);
    }

    public EnterAllPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    SeekBar seekBar;


    public EnterAllPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private TextView afterslide, beforeslide;

    public static final int ORDER_FRAGMENT = 200;
    public static final int QR_SCANNER = 100;

    /**
     * Looks up child views, so it must run after the layout has been inflated into this view; a
     * non-null drawable becomes the background of the blurry view.
     */
    @SuppressLint("NewApi")
    public void onCreate(Drawable drawable) {


        TextView holder_name = findViewById(R.id.holder_name);
        TextView ticket_amount = findViewById(R.id.ticket_amount);
        if (drawable != null)
            findViewById(R.id.blurry).setBackground(drawable);

        seekBar = findViewById(R.id.myseek);
        beforeslide = findViewById(R.id.slider_text);
        afterslide = findViewById(R.id.after_slider_text);

        seekBar.setOnSeekBarChangeListener(this);
        // The listener is attached even without a QR; the labels are then left unfilled and the
        // slider only snaps back.
        if (qr == null) {
            return;
        }
        if (qr.isGift) {
            holder_name.setText(qr.gift.name);
        } else {
            holder_name.setText(qr.order.fullname);


        }
        JSONObject jsonObject = null;
        // Extra tickets skip the order lookup, so total stays 1 and entered stays 0, which shows
        // one remaining ticket.
        if(!qr.ticket.isExtra)
        jsonObject = DataManager.getInstance().getNumberOfTicketForOrder(qr);
        int total = 1, entered = 0;
        if (jsonObject != null) {
            total = jsonObject.optInt("totalTickets", 0);
            entered = jsonObject.optInt("totalEntered", 0);
        }
        int remaining = total - entered;
        // burning always equals entered; for example, 5 total with 2 entered gives remaining 3,
        // and the burned label reads " | 2 " followed by the title string.
        int burning = total - remaining;

        // Nothing entered yet, so the burned-ticket row is hidden.
        if (remaining == total) {
            findViewById(R.id.has_burnned_ticket).setVisibility(View.GONE);
        } else {
            findViewById(R.id.has_burnned_ticket).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.burned_count)).setText(" | " + burning + " " + getResources().getString(R.string.going_to_enter_title_5));
        }
        ticket_amount.setText("" + remaining);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Past 95 the thumb turns into the check drawable while dragging; only resetSeekBar turns
        // it back into the go drawable.
        if (progress > 95) {
            seekBar.setThumb(getResources().getDrawable(R.drawable.v));
        }
    }

    /**
     * Returns the slider to its start position of 15 with the before-slide text showing.
     */
    public void resetSeekBar() {
        seekBar.setProgress(15);
        beforeslide.setVisibility(View.VISIBLE);
        afterslide.setVisibility(View.GONE);
        seekBar.setThumb(getResources().getDrawable(R.drawable.go));
    }

    @SuppressLint("NewApi")
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Released below 80, or with no QR to enter, the slider snaps back to 15. Otherwise it
        // locks at 85 and commits.
        if (seekBar.getProgress() < 80 || qr == null) {
            resetSeekBar();
            return;
        }
        seekBar.setProgress(85);
        beforeslide.setVisibility(View.GONE);
        afterslide.setVisibility(View.VISIBLE);
        this.seekBar.setThumb(getResources().getDrawable(R.drawable.v));

        // Tickets are entered before the delay; the Handler posts to the looper of the thread that
        // delivered the touch, then hides the popup and resets the slider for its next use.
        enterAll();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                setVisibility(View.GONE);
                if (ORDER_FRAGMENT == type) {
                    OrderFragment.getInstance().reload();
                } else {
                    QRCodeScannerActivity.getInstance().relaunchBarcodeWithDelay();
                }

                resetSeekBar();
            }
        }, 350);
    }

    /**
     * An extra ticket is entered alone. Otherwise every QR of the order (and of the gift, if any)
     * is fetched and filtered in place, stepping i back after each removal so that no element is
     * skipped.
     */
    private void enterAll() {
        ArrayList<QRS> allQRSrelatedToOrderArray =new ArrayList<QRS>();
        if(qr.ticket.isExtra){

            allQRSrelatedToOrderArray.add(qr);
        }else {
             allQRSrelatedToOrderArray = DataManager.getInstance().getQRByCode(null, null, qr.oid, (qr.isGift ? qr.gift.gid : -1), LiCoreDBmanager.getLiCoreDBmanager(getContext()), true,0);

            for (int i = 0; i < allQRSrelatedToOrderArray.size(); i++) {
                // For a gift QR, non-special entries survive only when they belong to the same
                // gift and either have xid 0 or the popup came from the order screen; special
                // entries reach the other branch and are dropped there.
                if (qr.isGift && !allQRSrelatedToOrderArray.get(i).type.equalsIgnoreCase("special")) {
                    if (allQRSrelatedToOrderArray.get(i).isGift && allQRSrelatedToOrderArray.get(i).gift.gid == qr.gift.gid && (allQRSrelatedToOrderArray.get(i).ticket.xid == 0 || ORDER_FRAGMENT == type)) {
                        // keep gift tickets of the same gift
                    } else {
                        allQRSrelatedToOrderArray.remove(i);
                        i--;

                    }

                } else {

                    // For a normal QR, special and gift entries are dropped, and so are entries
                    // with a nonzero xid unless type is ORDER_FRAGMENT.
                    if (allQRSrelatedToOrderArray.get(i).type.equalsIgnoreCase("special")||allQRSrelatedToOrderArray.get(i).isGift || (allQRSrelatedToOrderArray.get(i).ticket.xid != 0 && ORDER_FRAGMENT != type)) {
                        allQRSrelatedToOrderArray.remove(i);
                        i--;

                    }
                }

            }
        }
        // All kept QRs are entered in one call, where true selects entering rather than exiting.
        Manager.getInstance(getContext()).EnterExitQR(allQRSrelatedToOrderArray, true, null);

        DataManager.getInstance().setCurrentQR(null);
    }

    @SuppressLint("NewApi")
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

}
