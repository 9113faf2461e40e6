/*
 * Screen where the user picks an event, reached after login or from the change-event menu item. On
 * creation it builds the base drawer and shows the user's name and picture from
 * "default_preferences". It labels the event selector with the first event. Tapping the label
 * opens a top sheet of past and future events, and a choice is stored in
 * HomeActivity.current_event before goToNextPage runs. That method requires camera permission,
 * starts the download service once, resets the event's saved order times when the event changes,
 * and downloads orders; the callback then opens HomeActivity. A static field points at the live
 * instance, and onDestroy stops the service unless the home screen was opened.
 */
package com.miralia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.miralia.app.fonts.AssistantTextView;
import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.ISelectedItemListener;
import com.miralia.app.managers.Usermanager;
import com.miralia.app.managers.VersionManager;
import com.miralia.app.models.Events;
import com.miralia.app.view.EventListTopSheet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChooseEventActivity extends BasicActivity {

    /**
     * Request code that onRequestPermissionsResult matches to retry goToNextPage.
     */
    private final static int MY_CAMERA_REQUEST_CODE= 100;
    private DialogPlus dialogPlus;
    private List<Events> events;
    private List<Events> pastEvents;
    public String user_url;
    private AssistantTextView event_list;
    Handler handler;
    ImageView user_picture;
    ImageView default_image;
    /**
     * Set to true once the download callback opens HomeActivity, so onDestroy leaves the download
     * service running; reset to false on each creation.
     */
    boolean dontStopService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_choose_event);
        // Assigned before the base setup so the back callback registered in BasicActivity can hide
        // this web view.
        wv = findViewById(R.id.wv);
        // Runs after setContentView because it looks up the drawer, nav view and toolbar in this
        // layout.
        onCreateBase();
        final NavigationView nav_view = findViewById(R.id.nav_view);
        LinearLayout headerView = (LinearLayout) nav_view.getHeaderView(0);
        // These header entries are hidden by default and shown again below only when no user
        // picture URL is stored.
        int[] nav_delIds_choose =new int[]{R.id.deals_text,R.id.tickets_text,R.id.event_text,R.id.textView_exTickets};
        for(int id:nav_delIds_choose) {
            View particularView = headerView.findViewById(id);
            if(particularView != null) particularView.setVisibility(View.GONE);
        }

        TextView versionText = headerView.findViewById(R.id.version_text);
        if (versionText != null) versionText.setText(getString(R.string.version)+" " + VersionManager.getInstance().getVersion(this));
        // Runs before the events are loaded further down, so if DataManager holds no list yet, the
        // change-event item is hidden.
        setItemsClick(nav_view);

        // Static reference to the live screen, also used as the Glide context below; onDestroy
        // clears it only if it still points at this instance.
        chooseEventActivity = this;
        dontStopService = false;

        RelativeLayout back_btn = findViewById(R.id.back_btn_wrapper);
        TextView userNameText = findViewById(R.id.user_name);
        user_picture = findViewById(R.id.user_imge_btn_choose);
        default_image = findViewById(R.id.user_imge_default_choose);
        user_picture = findViewById(R.id.user_imge_btn);
        default_image = findViewById(R.id.user_imge_default);
        int[] nav_arrayIds = new int[]{R.id.bottom_bar,R.id.update_wrapper,R.id.connection_wrapper,R.id.drawer_btn_wrapper};
        for(int id:nav_arrayIds){
            View particularView = findViewById(id);
            if (particularView != null) particularView.setVisibility(View.GONE);
        }

        // Same private preferences file that goToNextPage uses for the current event and order
        // timestamps.
        SharedPreferences prefs = getSharedPreferences("default_preferences", MODE_PRIVATE);
        String user_name = prefs.getString("user_name",null);
        user_url = prefs.getString("user_picture", null);
        // With no stored name the greeting keeps its layout text.
        if(user_name!=null) userNameText.setText(getResources().getString(R.string.hello) +" "+user_name );

        if(user_url != null && headerView != null){
            // The same URL is loaded into three image views, each circle-cropped without
            // animation; DiskCacheStrategy.ALL caches both the source data and the transformed
            // result, so the later loads can reuse the cache.
            Glide.with(chooseEventActivity)
                    .load(user_url)
                    .apply(new RequestOptions().circleCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into((ImageView) findViewById(R.id.user_imge_btn_choose));
            Glide.with(chooseEventActivity)
                    .load(user_url)
                    .apply(new RequestOptions().circleCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into((ImageView) findViewById(R.id.user_imge_btn));
            Glide.with(chooseEventActivity)
                    .load(user_url)
                    .apply(new RequestOptions().circleCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into((ImageView) headerView.findViewById(R.id.user_imge_btn_nav));

        }
        else
        {
            // With no picture URL all three picture views are hidden and the header text entries
            // hidden earlier are shown.
            int[] nav_imagesIds = new int[]{R.id.user_imge_btn_choose,R.id.user_imge_btn,R.id.user_imge_btn_nav};
            for (int imageId:nav_imagesIds){
                View particularImageView = findViewById(imageId);
                if (particularImageView != null) particularImageView.setVisibility(View.GONE);
            }
            for(int id:nav_delIds_choose){
                View particularView = findViewById(id);
                if(particularView != null) particularView.setVisibility(View.VISIBLE);
            }
        }

        back_btn.setOnClickListener(this);

        event_list = findViewById(R.id.eventList);
        event_list.setOnClickListener(this);
        // The event list is read through getEvents only when DataManager has none yet, and is then
        // kept on the shared DataManager.
        if(DataManager.getInstance().events ==null)
                DataManager.getInstance().events = DataManager.getInstance().getEvents(this);
        if (event_list != null && DataManager.getInstance().events != null)
        {
            // An empty list gets a placeholder event with eid "-1" and the no-events title, so the
            // label has text; the selector is disabled so the placeholder cannot be chosen.
            if(DataManager.getInstance().events.size() == 0){
                Events e = new Events();
                e.title = getResources().getString(R.string.no_events) ;
                e.eid = "-1";
                DataManager.getInstance().events.add(e);
                disableListViewer();
            }
            // The label shows the first event in the shared list.
            event_list.setText(DataManager.getInstance().events.get(0).title);
        }

        onResume();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Both lists are fetched again on each resume, so the label tracks the first future event.
        // The selector is enabled when either list has entries: for example, 0 future and 2 past
        // events leave the label text unchanged but make it clickable.
        events = DataManager.getInstance().getFutureEvents(getApplicationContext());
        pastEvents = DataManager.getInstance().getPastEvents(getApplicationContext());
        if (event_list != null){
            if (events.size() > 0) {
                event_list.setText(events.get(0).title);
            }
            if (events.size() > 0 || pastEvents.size() > 0) enableListViewer();
        }

    }

    /**
     * Clickable, enabled and activated are always switched together, so the label's drawable
     * states match whether taps are accepted.
     */
    private void enableListViewer() {
        event_list.setClickable(true);
        event_list.setEnabled(true);
        event_list.setActivated(true);
    }
    private void disableListViewer() {
        event_list.setClickable(false);
        event_list.setEnabled(false);
        event_list.setActivated(false);
    }


    @Override
    public void onClick(View v)
    {
        // The base handler runs first, so the menu button still opens the drawer.
        super.onClick(v);
        switch(v.getId()){
            case R.id.eventList:
                Log.i("Open list","Open event selection");
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with the content root's first child as parent only for layout
                // parameters; attach is false because DialogPlus hosts the view.
                EventListTopSheet new_view = (EventListTopSheet)inflater.inflate(R.layout.event_list_layout,(ViewGroup) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0),false);
                // Past events are passed first, then future ones, matching the parameter order of
                // setEvents.
                new_view.setEvents(pastEvents,events);
                new_view.setOnEventSelectedListener(new ISelectedItemListener() {
                    @Override
                    public void onSelectedEvent(Events current_event) {
                        Log.i("Choose Activity ", "Selected Event ");
                        // The choice is stored in the static HomeActivity.current_event, which
                        // goToNextPage reads for the event id.
                        dialogPlus.dismiss();
                        event_list.setText(current_event.title);
                        HomeActivity.current_event = current_event;
                        goToNextPage();
                    }

                    @Override
                    public void dismiss() {
                        dialogPlus.dismiss();
                    }
                });
                ViewHolder holder = new ViewHolder(new_view);

                // The sheet drops from the top, expanded with 1000 as its default content height;
                // the cancel listener does nothing, so cancelling only closes the sheet.
                dialogPlus = DialogPlus.newDialog(this)
                        .setContentHolder(holder)
                        .setGravity(Gravity.TOP)
                        .setExpanded(true, 1000).setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogPlus dialog) {
                            }
                        })
                        .create();
                dialogPlus.show();
        }
    }

    public void goToNextPage() {
        // Continues only when camera permission is granted; otherwise it asks for it, and
        // onRequestPermissionsResult calls this method again on success.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // All permissions are ok
            disableListViewer();
            // The service starts only when no intent is stored. The intent is kept in DataManager
            // so the change-event item in BasicActivity can stop the service and clear it.
            if( DataManager.downloadServiceIntent == null)
            {
                DataManager.downloadServiceIntent = new Intent(this,DownloadOrdersService.class);
                DataManager.downloadServiceIntent.putExtra("token", Usermanager.getInstance().getToken(getApplicationContext()));
                startService(DataManager.downloadServiceIntent);
            }
            findViewById(R.id.down_arrow).setEnabled(false);
            FrameLayout progressBarHolder = findViewById(R.id.progressBarHolder);
            progressBarHolder.setVisibility(View.VISIBLE);
            SharedPreferences prefs = getSharedPreferences(
                    "default_preferences", MODE_PRIVATE);
            // With no stored event the default "0" is compared, so choosing any event whose eid is
            // not "0" counts as a change.
            String active_event_id = prefs.getString("current event","0");

            // On a change, the new eid is saved and that event's last-update time is reset to 0.
            // Its display string becomes the epoch instant formatted as "dd.MM.yy | HH:mm" in the
            // device time zone, and the orders are marked as not downloaded. The comparison
            // ignores case.
            if (!active_event_id.equalsIgnoreCase(HomeActivity.current_event.eid))
            {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("current event", HomeActivity.current_event.eid);
                edit.apply();

                SharedPreferences.Editor editor_all = prefs.edit();
                editor_all.putLong("ordersUpdated_" + HomeActivity.current_event.eid, 0);
                SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yy | HH:mm");
                Date now = new Date (0);
                editor_all.putString("ordersUpdatedString_" + HomeActivity.current_event.eid, formatter.format(now));
                editor_all.apply();
                DataManager.getInstance().setOrdersDownloaded(false);
            }

            // The callback opens the home screen once the orders are downloaded
            DataManager.getInstance().downloadAllOrders(ChooseEventActivity.this,Usermanager.getInstance().getToken(getApplicationContext()),
                    HomeActivity.current_event, callback);

        }
        else
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},MY_CAMERA_REQUEST_CODE);
    }

    /**
     * Runs on every completion, whatever the success flag says: it hides the progress overlay,
     * marks the service to be kept and opens HomeActivity. This screen is not finished here.
     */
    ICallback callback = new ICallback() {
        @Override
        public void onAPICompleted(API_CALSS refer, boolean success,boolean isempty,String message) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            FrameLayout progressBarHolder = findViewById(R.id.progressBarHolder);
            progressBarHolder.setVisibility(View.GONE);
            dontStopService = true;
            startActivity(intent);
        }
    };

    @Override
    public void onBackPressed() {
        // The superclass call passes the press through the dispatcher callback registered in
        // BasicActivity; finish() then runs whichever branch that callback took.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case MY_CAMERA_REQUEST_CODE:
                // An empty result array, as when the request is interrupted, is treated the same
                // as a denial and shows the notice.
                if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Permission results arrive on the main thread, so runOnUiThread runs
                    // goToNextPage right away.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goToNextPage();
                        }
                    });

                }
                else{
                    showErrorAlert("Notice",getResources().getString(R.string.camera_permission_required));
                }
        }
    }

    /**
     * Stops the download service only when more than one event is held (the placeholder counts as
     * one) and no home screen was opened on the downloaded orders.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(!dontStopService && DataManager.getInstance().events != null && DataManager.getInstance().events.size() > 1){
            stopService(new Intent(this, DownloadOrdersService.class));
        }
        // Cleared only if the field still points at this instance, so destroying an older screen
        // does not wipe a newer one that set it in onCreate.
        if (chooseEventActivity == this) {
            chooseEventActivity = null;
        }
    }

    /**
     * Static pointer to the current screen, set in onCreate and cleared in onDestroy.
     */
    public static ChooseEventActivity chooseEventActivity;
}
