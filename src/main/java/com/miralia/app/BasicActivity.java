/*
 * Base activity for the app's screens, which sets up the navigation drawer, its toolbar toggle and
 * the drawer menu actions (share, logout, switch event, close). The drawer header holds a radio
 * group that reads and writes DataManager's seconds setting. The class also builds three
 * panel-style dialogs, shows one error alert at a time and checks connectivity. It registers a
 * back handler that hides the subclass's web view before normal back handling runs. A subclass
 * sets its content view, assigns wv, then calls onCreateBase and setItemsClick; onClick relies on
 * drawer, which only onCreateBase assigns.
 */
package com.miralia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.navigation.NavigationView;
import com.miralia.app.managers.DataManager;
import com.miralia.app.models.Events;

import java.util.List;

public class BasicActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener , GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so one client reference is shared by every instance of this class and its
     * subclasses.
     */
    public static GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions gso;
    /**
     * The three dialogs below are built only by initDialogs and stay null until it runs.
     */
    public Dialog dialog_record;
    public Dialog dialog;
    public Dialog ticket_amountpicker_dialog;
    /**
     * Holds at most one alert at a time; showErrorAlert cancels the previous one before replacing
     * it.
     */
    public AlertDialog alertDialog;
    /**
     * Assigned by subclasses after setContentView; the back callback in onCreate hides it while it
     * is visible.
     */
    protected WebView wv;

    enum Action{Login,Logout,App}

    /**
     * Cancels and drops any earlier alert, so a second call replaces the first rather than
     * stacking dialogs; the new alert has a single OK button that dismisses it.
     */
    public void showErrorAlert(String title, String message) {
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        alertDialog = new AlertDialog.Builder(this).create();
        if (alertDialog.isShowing()) {
            return;
        }
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Needs a content view that contains nav_view, because its header is read before the null
     * check on drawer.
     */
    protected void onCreateBase(){
        drawer = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        LinearLayout headerView = (LinearLayout) navigationView.getHeaderView(0);
        RadioGroup rg = headerView.findViewById(R.id.rgrp_sec);
        if (rg != null) {
            // The stored value is cast to int and matched against two buttons: 30000 checks sec_30
            // and 15000 checks sec_15, while any other value, such as 7000, leaves no button
            // checked at start.
            long sec = DataManager.getInstance().getSeconds(this);
            switch ((int)sec){
                case 30000:
                    rg.check(R.id.sec_30);
                    break;
                case 15000:
                    rg.check(R.id.sec_15);
                    break;
            }
            // The listener is attached after the initial check, so restoring the saved value does
            // not fire it and write the same value back.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (i){
                        case R.id.sec_30:
                            DataManager.getInstance().setSeconds(BasicActivity.this,30000);
                            break;
                        case R.id.sec_15:
                            DataManager.getInstance().setSeconds(BasicActivity.this,15000);
                            break;
                        case R.id.sec_7:
                            DataManager.getInstance().setSeconds(BasicActivity.this,7000);
                            break;
                    }
                }
            });
        }

        // Without a drawer layout the toolbar and toggle are skipped, but the radio group above is
        // already wired.
        if (drawer == null) {
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Any drawer movement away from fully closed dismisses OrderFragment's ticket
                // amount picker if it is showing.
                if (slideOffset != 0){
                    if(OrderFragment.orderFragment != null && OrderFragment.orderFragment.ticket_amountpicker_dialog !=null && OrderFragment.orderFragment.ticket_amountpicker_dialog.isShowing()){
                        OrderFragment.orderFragment.ticket_amountpicker_dialog.dismiss();
                    }
                }
                // The superclass call keeps the toggle's indicator animation following the slide.
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        drawer.setDrawerListener(toggle);
        // Aligns the toolbar indicator with the drawer's current open or closed state.
        toggle.syncState();

        // Every screen built on this base starts with the drawer closed.
        drawer.closeDrawers();
    }

    @Override
    public void onClick(View v) {
        // Uses the drawer field, so this needs onCreateBase to have found a drawer layout.
        if (v.getId() == R.id.menu_btn_wrapper) {
            drawer.openDrawer(Gravity.START);
        }
    }

    /**
     * Keeps every link inside the same web view: shouldOverrideUrlLoading loads the URL itself and
     * returns true, so the system does not pass it to another app. On any certificate error the
     * load is cancelled.
     */
    private class TickWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("Webview","shouldOverrideUrlLoading");
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("Webview", "onPageFinished");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.i("Webview", "onReceivedSslError");
            handler.cancel();
        }
    }

    private class TickWebChromeClient extends WebChromeClient {

    }

    /**
     * Returns false so the touch is never consumed and normal view handling continues.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Builds three dialogs for the given context, each with the panel theme, a transparent window
     * background, full width and cancel on an outside touch.
     */
    public void initDialogs(Context context) {
        dialog_record = new Dialog(context,android.R.style.Theme_DeviceDefault_Panel);
        dialog_record.setContentView(R.layout.send_record_popup);

        dialog_record.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_record.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = dialog_record.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The record and not-found dialogs sit at the bottom of the screen.
        lp.gravity = Gravity.BOTTOM;
        dialog_record.getWindow().setAttributes(lp);

        dialog = new Dialog(context,android.R.style.Theme_DeviceDefault_Panel);
        ticket_amountpicker_dialog = new Dialog(context,android.R.style.Theme_DeviceDefault_Panel);

        dialog.setContentView(R.layout.order_not_found_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp1 = dialog.getWindow().getAttributes();
        lp1.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp1.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp1);

        ticket_amountpicker_dialog.setContentView(R.layout.pickamount_ticket_popup);
        ticket_amountpicker_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ticket_amountpicker_dialog.setCanceledOnTouchOutside(true);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the picker's window to the windows behind
        // it; no gravity is set here, so the picker keeps the theme's placement.
        ticket_amountpicker_dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL , WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        WindowManager.LayoutParams lp2 = ticket_amountpicker_dialog.getWindow().getAttributes();
        lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
        ticket_amountpicker_dialog.getWindow().setAttributes(lp2);
    }

    /**
     * Set by onCreateBase; null before it runs or when the layout has no drawer_layout.
     */
    DrawerLayout drawer;

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so both that case
        // and a network that is not yet connected count as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Enabled for the whole lifetime, so it sees every back press: a visible web view is
        // hidden, otherwise the press goes on to the usual back handling, which closes the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (wv!=null && wv.getVisibility()==View.VISIBLE){
                    wv.setVisibility(View.GONE);
                } else {
                    // The callback is switched off before re-dispatching, so the dispatcher passes
                    // this press to the default handling rather than back here, which would loop.
                    // It is switched on again afterwards so the next press is caught.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    /**
     * Actions are bound to menu positions, not item ids: 0 shares, 2 logs out, 3 switches event
     * and 4 closes the screen. Any other position only closes the drawer, so reordering the menu
     * changes which item does what.
     */
    public void setItemsClick(NavigationView nav_view)
    {
        LinearLayout menu_wrapper = findViewById(R.id.menu_btn_wrapper);
        if(menu_wrapper != null) menu_wrapper.setOnClickListener(this);
        final Menu menu = nav_view.getMenu();
        int pos = 0;
        List<Events> events= DataManager.getInstance().events;
        // With no event list loaded, or with exactly one event, the change-event item is hidden.
        if(events == null || DataManager.getInstance().events.size()==1){
            menu.findItem(R.id.change_event).setVisible(false);
            menu.setGroupVisible(nav_view.getMenu().size() - 1,false);
        }
        while (pos < menu.size())
        {
            // Final copy of the loop position, captured by the listener to pick its action.
            final int index = pos;
            menu.getItem(index).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    switch (index)
                    {
                        case 0:
                            // The shared link is built from this app's package name, so it follows
                            // the installed package.
                            String share_URL = "http://play.google.com/store/apps/details?id=" + getPackageName();
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "קישור לאפליקצית דוגמה");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, share_URL);
                            try
                            {
                                startActivity(Intent.createChooser(sharingIntent, "Share with"));
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // Raised when no installed app can receive the share intent.
                                showErrorAlert("Error","error while sharing");
                            }
                            break;
                        case 2:
                            DataManager.getInstance().logout(BasicActivity.this);
                            break;
                        case 3:
                            // With one event or fewer nothing happens here apart from the drawer
                            // closing below.
                            if (DataManager.getInstance().getEvents(getApplicationContext()).size() > 1) {
                                // Stops any running download first by cancelling the service's
                                // handler and stopping the service. The stored intent is cleared
                                // so goToNextPage in ChooseEventActivity starts a new service for
                                // the next event.
                                if (DownloadOrdersService.thisInstance != null)
                                    DownloadOrdersService.thisInstance.cancelHandler();
                                if (DataManager.downloadServiceIntent != null) {//Has something to stop
                                    stopService(DataManager.downloadServiceIntent);
                                }
                                DataManager.downloadServiceIntent = null;
                                Intent intent = new Intent(BasicActivity.this, ChooseEventActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes the current task's
                                // activities, so the event chooser becomes the only screen;
                                // finish() also ends this one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                            break;
                        case 4:
                            finish();
                            break;
                    }
                    // Looks the drawer up again instead of using the field; every item closes it
                    // and returns true to mark the click as handled.
                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    drawer.closeDrawer(Gravity.START);
                    return true;
                }
            });
            ++pos;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
