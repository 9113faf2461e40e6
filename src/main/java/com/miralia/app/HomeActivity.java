/*
 * Shows the result of each ticket scan over the barcode scanner and handles what the operator does
 * next. An onHit method first calls cancelTimersAndHandlers, then stores the scanned QRS as
 * DataManager's current QR and opens one panel: admitted, burned, canceled or unknown, or outside
 * the entry time. For an admitted scan, a background thread fills a progress bar, then posts a
 * slide-out animation and, 4000 ms later, clears the current QR. The UI thread and that worker
 * share mainHandler, the canceled flag and the timer field. Most close actions clear the current
 * QR and relaunch the barcode reader in QRCodeScannerActivity. The activity also starts and stops
 * DownloadOrdersService through the static intent in DataManager and shows connection state.
 */
package com.miralia.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.BackgroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.Manager;
import com.miralia.app.managers.UIManager;
import com.miralia.app.managers.Usermanager;
import com.miralia.app.managers.VersionManager;
import com.miralia.app.models.Events;
import com.miralia.app.models.QRS;
import com.miralia.app.view.CustomSeekBar;
import com.miralia.app.view.Round_Button;
import com.miralia.app.view.SliderCompleted;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONObject;

/**
 * Listens for long clicks (the connection icon) and for completion callbacks from Round_Button and
 * from the exit slider; onClick, drawer and shared base setup come from BasicActivity.
 */
public class HomeActivity extends BasicActivity implements  View.OnLongClickListener, Round_Button.ActionCompleted, SliderCompleted {
  
    //qr found
    CustomSeekBar seekBarView;
    /**
     * Number of progress-bar steps for an admitted scan; the worker stops at 395 of them.
     */
    public static final int BAR_COUNTER = 400;
    /**
     * Delay in ms between the slide-out of an admitted ticket and clearing the current QR, so the
     * same code stays the current one for 4 s.
     */
    public static final int TIME_BETWEENSCANS = 4000;
    /**
     * Total bar time in ms: 400 * 50 = 20000, so each of the 400 steps sleeps 20000 / 400 = 50 ms.
     */
    public static final int BAR_SHOW_TIME = (BAR_COUNTER * 50) ;


    private View v_show_qr_found;
    private RelativeLayout show_qr_found ;
    private LinearLayout show_qr_burnned_found ;
    private LinearLayout show_qr_canceled_found ;
    private LinearLayout  show_before_time, show_past_time ;
    private TextView ticket_holder_after, ticket_holder_before, ticket_holder_canceled,  enter_time;
    private TextView holder_name;
    private TicketDetailsView pinukViewData ;
    private TicketDetailsView regularTicketView ;
    private TextView numberOfTickets;
    private TextView ticket_amount;
    private TextView ticket_holder ;
    private View btn_enter_all ;

    private ProgressBar progress_bar_ticket_found;
    private TextView cancel_title;
    private TextView burned_title;
    private EnterAllPopupView enterAll;
    /**
     * Set when the enter-all popup opens from onClick; onBackPressed checks it first after the
     * drawer, so back closes the popup before any other panel.
     */
    public boolean enterAllIsShown;

    View progressBarHolder; //loader
    private LinearLayout rl_continue;
    /**
     * Event chosen before this screen opens; onCreate closes the activity when it or its title is
     * null, and onLongClick uses its eid in preference keys.
     */
    public static Events current_event;
    static ImageView connectionView;
    /**
     * False while an admitted scan's worker runs and set back to true when the server call in
     * onHitMade reports back.
     */
    public boolean allowReScan ;

    private static final int MY_CAMERA_REQUEST_CODE = 100;


    /**
     * Volatile because the worker thread compares itself to this field on every loop pass while
     * the UI thread replaces or nulls it; a stale read could keep an old worker running.
     */
    private volatile Thread timer;
    /**
     * Duration in ms of the green circular reveal; the hide check is posted GREEN_TIMER - 100 =
     * 900 ms after the reveal ends.
     */
    public static final long GREEN_TIMER = 1000;
    private boolean isGreenHoppaShown;
    private boolean isShowQRFoundShown;
    TextView updatingTime;
    public String event_url;
    public String user_url;

    public static final int STATE_LIST = 101;
    public static final int STATE_ORDER = 101;
    public static final int STATE_QR = 100;
    /**
     * Static screen state; onResume and showProgress relaunch the scanner only while it equals
     * STATE_QR.
     */
    public static int currentState = STATE_QR;

    private View greenView;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stop flag for the worker and the slide-out: cancellation paths set it true, and each new
     * worker run resets it to false when it starts.
     */
    boolean canceled = false;
    Animation mScaleAnimation;

    private ImageButton flashLight;

    ObjectAnimator animation;
    private RelativeLayout pinukView;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only when
     * DataManager has no events.
     */
    public static HomeActivity homeActivity;
    private Animator anim;
    private boolean isShowNoTicketShowen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks data as changed so the next connected update in updateInternetConnection also
        // refreshes the scanner's list.
        DataManager.getInstance().dataChanged = true  ;

        // finish only schedules closing and onCreate keeps running, which is why current_event is
        // checked again before its title and image are used.
        if (current_event == null || current_event.title == null){
            finish();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home );
        wv = findViewById(R.id.wv);

        super.onCreateBase();

        homeActivity = this;
        initDialogs(this);

        // The top-level close button; the before and after panels each hold their own
        // btn_close_burned, registered below, and all of them reach the same onClick branch.
        findViewById(R.id.btn_close_burned).setOnClickListener(this );
        //qr found
        show_qr_found = findViewById(R.id.show_qr_found);
        v_show_qr_found = findViewById(R.id.v_show_qr_found);
        show_qr_burnned_found = findViewById(R.id.show_qr_burned_found);
        show_qr_canceled_found = findViewById(R.id.show_qr_canceled_found);
        show_before_time = findViewById(R.id.show_before_time);
        show_past_time = findViewById(R.id.show_after_time);
        // Both time panels use the same child IDs, so each lookup is scoped to its panel to give
        // both copies listeners and separate holder TextViews.
        show_before_time.findViewById(R.id.rl_hoppa_dont_enter).setOnClickListener(this);
        show_before_time.findViewById(R.id.rl_hoppa_enter).setOnClickListener(this);
        show_past_time.findViewById(R.id.rl_hoppa_dont_enter).setOnClickListener(this);
        show_past_time.findViewById(R.id.rl_hoppa_enter).setOnClickListener(this);
        show_past_time.findViewById(R.id.btn_close_burned).setOnClickListener(this);
        show_before_time.findViewById(R.id.btn_close_burned).setOnClickListener(this);
        ticket_holder_before = show_before_time.findViewById(R.id.ticket_holder);
        ticket_holder_after = show_past_time.findViewById(R.id.ticket_holder);


        cancel_title = findViewById(R.id.cancel_title);
        greenView = findViewById(R.id.green_screen);
        enterAll = findViewById(R.id.all_in_view);
        burned_title = findViewById(R.id.burned_title);
        ticket_holder  = findViewById(R.id.ticket_holder);
        ticket_holder_canceled = findViewById(R.id.ticket_holder_canceled);
        enter_time = findViewById(R.id.enter_time);
        seekBarView = findViewById(R.id.slider_exit);
        // Lets the exit slider call sliderExitCompleleted on this activity when the operator
        // completes it.
        seekBarView.callback = this;


        rl_continue = findViewById(R.id.rl_continue);
        findViewById(R.id.rl_info).setOnClickListener(this);
        rl_continue.setOnClickListener(this);
        findViewById(R.id.rl_continue_canceled).setOnClickListener(this);
        holder_name = findViewById(R.id.holder_name);
        ticket_amount = findViewById(R.id.ticket_amount);
        pinukView = findViewById( R.id.pinuk_view );
        pinukViewData = findViewById( R.id.pinuk_view_data);
        regularTicketView = findViewById( R.id.regular_ticket_view);
        numberOfTickets = findViewById(R.id.number_of_tickets);

        // All result panels start hidden; only the onHit methods make them visible.
        show_qr_burnned_found.setVisibility(View.GONE);
        show_qr_canceled_found.setVisibility(View.GONE);
        show_before_time.setVisibility(View.GONE);
        show_past_time.setVisibility(View.GONE);

        pinukView.setOnClickListener(this);
        regularTicketView.setOnClickListener(this);


        btn_enter_all = findViewById(R.id.btn_enter_all);
        btn_enter_all.setOnClickListener(this);

        progress_bar_ticket_found =  show_qr_found.findViewById(R.id.progress_bar_ticket_found );

        //logo
        RequestManager connectionGraphics = Glide.with(homeActivity);
        connectionView = findViewById(R.id.connection_imge);
        updatingTime = findViewById(R.id.update_time);
        connectionView.setOnLongClickListener( this);

        //end logo


        TextView eventTitleView = findViewById( R.id.event_title);
        ImageView backgroundImage = findViewById(R.id.header_bg);
        if (current_event!= null) {
            eventTitleView.setText(current_event.title);
            try {
                if (current_event.image != null){
                    // The event image is a relative path; BASE_URL is an instance field set before
                    // onCreate runs, so the prefix is always present here.
                    event_url = BASE_URL + current_event.image ;
                    RequestBuilder<Drawable> event_img = connectionGraphics.load(event_url);
                    // Blurs the header with radius 10 and sampling 1, shows the default image
                    // while loading, and caches both the source and the blurred result on disk.
                    event_img.apply(
                            RequestOptions.bitmapTransform(new BlurTransformation( 10, 1) )
                                    .placeholder(R.drawable.default_event_img)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    ).into(backgroundImage);
                }
            } catch (Exception e){

            }

        }
        else {
            finish();
        }

        flashLight = findViewById(R.id.btn_flash_light);
        flashLight.setOnClickListener(this);


       progressBarHolder = findViewById(R.id.progressBarHolder);
        ImageView user_imge_btn_nav = findViewById(R.id.user_imge_btn);
        ImageView user_imge_default_nav = findViewById(R.id.user_imge_default);
        //side menu
        SharedPreferences sharedPreferences =  getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
        // Profile picture URL saved earlier; when none is stored, the default icon is shown
        // instead of loading.
        user_url = sharedPreferences.getString( "user_picture", null);
        if (user_url != null){
            RequestOptions ops = new RequestOptions().circleCrop().dontAnimate();
            connectionGraphics.load(user_url ).apply(
                    ops.diskCacheStrategy(DiskCacheStrategy.ALL)
            ).into(user_imge_btn_nav);
        } else {
            user_imge_btn_nav.setVisibility(View.GONE);
            user_imge_default_nav.setVisibility(View.VISIBLE);
        }


        final NavigationView navigationView = findViewById(R.id.nav_view);
        // The navigation header is child 0; when it is missing, the whole side-menu setup below is
        // skipped.
        LinearLayout header = (LinearLayout) navigationView.getHeaderView(0) ;
        if (header != null) {
            TextView versionText = header.findViewById(R.id.version_text);
            if (versionText != null) {
                versionText.setText(getString(R.string.version) + " " + VersionManager.getInstance().getVersion(this));

            }



            // The UIManager singleton keeps these header TextViews so updateSideMenu can write
            // counts into them from other classes.
            UIManager.getInstance().textView_Deals = header.findViewById( R.id.deals_text );
            UIManager.getInstance().textView_Tickets = header.findViewById( R.id.tickets_text );
            UIManager.getInstance().textView_event = header.findViewById( R.id.event_text );
            UIManager.getInstance().textView_userName = header.findViewById( R.id.user_name );
            UIManager.getInstance().textView_exTickets = header.findViewById( R.id.textView_exTickets );
            UIManager.getInstance().updateSideMenu(true);
            //name
            if (UIManager.getInstance().textView_userName != null && current_event != null){
                String name = sharedPreferences.getString( "user_name", null);
                String helloStr = getResources().getString(R.string.hello );
                UIManager.getInstance().textView_userName.setText( helloStr + " " +name) ;
            }

            //side menu logo
            user_imge_btn_nav = header.findViewById(R.id.user_imge_btn_nav);
            ImageView user_imge_default_navMenu = header.findViewById(R.id.user_imge_default_nav);

            if (user_url != null){
                RequestOptions ops = new RequestOptions().circleCrop().dontAnimate();
                connectionGraphics.load(user_url ).apply(
                        ops.diskCacheStrategy(DiskCacheStrategy.ALL)
                ).into(user_imge_btn_nav);
            } else {
                user_imge_btn_nav.setVisibility(View.GONE);
                user_imge_default_navMenu.setVisibility(View.VISIBLE);
            }
        }

        setItemsClick(navigationView);

        //get camera permission
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                final String[] PERMISSIONS_STORAGE = {Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };

                // The camera and storage permissions are requested together in one dialog; the
                // camera comes first, as onRequestPermissionsResult reads the first result.
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, MY_CAMERA_REQUEST_CODE);
            }

          // The static intent in DataManager marks that the download service was started; onStop
          // and onDestroy null it, so only one start happens per cycle.
          if (DataManager.downloadServiceIntent == null) {
              DataManager.downloadServiceIntent = new Intent(HomeActivity.this, DownloadOrdersService.class);
              DataManager.downloadServiceIntent.putExtra("token", Usermanager.getInstance().getToken(this.getApplicationContext()));
              startService(DataManager.downloadServiceIntent);
          }


    }



    /**
     * Hides every result panel and the green overlay and restores the enter-all button's alpha,
     * which the slide-out faded to 0.
     */
    Runnable hideViewRunnable = new Runnable() {
        @Override
        public void run() {

            show_qr_found.setVisibility(View.GONE);
            isShowQRFoundShown= false;
            show_qr_burnned_found.setVisibility(View.GONE);
            show_qr_canceled_found.setVisibility(View.GONE);
            show_before_time.setVisibility(View.GONE);
            show_past_time.setVisibility(View.GONE);
            greenView.setVisibility(View.GONE);
            btn_enter_all.setAlpha( 1 );
        }
    };

    /**
     * Goes through runOnUiThread so it can be called from the worker thread and animator
     * callbacks; on the UI thread it runs at once.
     */
    public void hideViewes(){
        runOnUiThread(hideViewRunnable);
    }


    private int i;
    private int progress = 0;
    final String BASE_URL = "https://portal.example";
    final long SHOW_TICKET_INFO = 100;

    /**
     * Posted to the main thread when the bar runs out; slides the visible ticket card, the gift
     * card if shown, otherwise the regular one, 10000 px to the left over 800 ms.
     */
    Runnable myAnimationRunnable = new Runnable() {
        @Override
        public void run() {
          if (!canceled) {
              btn_enter_all.setVisibility( View.GONE );
              btn_enter_all.animate().alpha(0).setDuration(800);
              View target = null;
              if (pinukView.getVisibility() == View.VISIBLE) {
                  target = pinukView;
                  animation = ObjectAnimator.ofFloat(target, "translationX", -10000);
                  animation.setDuration(800);
                  animation.start();
                  // Added after start, the listener still receives the end or cancel of this run,
                  // which hides the panels and resets the card.
                  animation.addListener(shiftLeftAnimation);
              } else {
                  target = regularTicketView;
                  animation = ObjectAnimator.ofFloat(target, "translationX", -10000);
                  animation.setDuration(800);
                  animation.start();
                  animation.addListener(shiftLeftAnimation);

              }
          }
        }
    };


    /**
     * On end or cancel, it hides the panels and then replays the animator with zero duration and
     * ReverseInterpolator, whose fraction is 1 - input, so the card jumps back to the start of its
     * range for the next scan.
     */
    Animator.AnimatorListener shiftLeftAnimation = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            hideViewes();
            // Removed before the replay; otherwise the zero-length replay would end, call this
            // listener again and loop forever.
            animation.removeListener(shiftLeftAnimation);
            animation.setDuration(0);
            animation.setInterpolator(new ReverseInterpolator());
            animation.start();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            hideViewes();
            animation.removeListener(shiftLeftAnimation);
            animation.setDuration(0);
            animation.setInterpolator(new ReverseInterpolator());
            animation.start();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Hides the panels unless a cancellation set the flag; cancellation paths remove it from
     * mainHandler by name.
     */
    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if (!canceled) {
             hideViewes();
            }
        }
    };

    /**
     * Body of the timer thread for an admitted scan: fills the progress bar, then hands the
     * slide-out back to the main thread.
     */
    Runnable qrFoundMainRunnable = new Runnable() {
        @Override
        public void run() {

            // Blocks a rescan until the server call started in onHitMade reports back.
            allowReScan = false;

            progress = 0;
            canceled = false;
            // Stops at 395 of 400: about 395 steps of 50 ms, which is roughly 19.75 s.
            // A newer scan's thread replaces this one as timer, and this one then stops.
            while(progress < BAR_COUNTER -5 && !canceled && timer == Thread.currentThread()){
                try {
                    Thread.sleep(BAR_SHOW_TIME / BAR_COUNTER);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progress_bar_ticket_found.setProgress(progress++);
                // A cancel seen after the step jumps the bar to full, 400, before the loop exits.
                if (canceled){
                    progress = BAR_COUNTER;
                    progress_bar_ticket_found.setProgress(progress++);
                }
            }
            // Only a worker that is still the current timer and was not canceled posts the
            // slide-out and schedules clearQR 4000 ms later.
            if (!canceled && timer == Thread.currentThread()) {
                mainHandler.post(myAnimationRunnable);
                mainHandler.postDelayed(clearQR,TIME_BETWEENSCANS);
            }
        }
    };

    /**
     * Drops the current QR once the admitted ticket has left the screen, so taps on the card stop
     * opening the order page.
     */
    Runnable clearQR = new Runnable() {
        @Override
        public void run() {
            DataManager.getInstance().setCurrentQR(null);

        }
    };

    /**
     * Resets the bar to 0 of 400 and replaces any running worker; in onHitMade the timer is
     * already null after cancelTimersAndHandlers, so the replacement branch is skipped there.
     */
    public void startTimer(){

        progress_bar_ticket_found.setMax(BAR_COUNTER);
        progress_bar_ticket_found.setProgress(0);
        if (timer != null) {
            timer.interrupt();
            timer = null;
            hideViewes();
        }
        timer = new Thread( qrFoundMainRunnable);
        timer.start();

    }


    /**
     * Shows the before or after time panel for a scan outside the entry time, named by the gift
     * name or the order's full name; the QR is stored so rl_hoppa_enter can still submit an entry.
     */
    public void onHitBeforeAfterTime(QRS qrs, boolean beforeTime) {
        cancelTimersAndHandlers();
        DataManager.getInstance().setCurrentQR(qrs);
        if (beforeTime){
            show_before_time.setVisibility(View.VISIBLE);
        } else {
            show_past_time.setVisibility(View.VISIBLE);
        }
        TextView holder;
        if (beforeTime){
            holder = ticket_holder_before;
        } else {
            holder = ticket_holder_after;
        }
        if (qrs.isGift){
            holder.setText(qrs.gift.name);
        } else{
            holder.setText(qrs.order.fullname);
        }
    }

    /**
     * Picks the panel for a scan that was not admitted: status not 0 with enter 1 gives the burned
     * panel; status 0 gives the canceled panel; null gives not_exist; any other combination only
     * clears the screen.
     */
    public void onHitBurnedQRMade(QRS qrs) {
        cancelTimersAndHandlers();
        // Default canceled title; the status-0 branch overwrites it when the order status is 3.
        cancel_title.setText(getResources().getString(R.string.ticket_was_canceled));
        enter_time.setVisibility(View.GONE);
        seekBarView.onPopulate();

        if (qrs!= null && qrs.status!= 0 && qrs.enter ==1) {
             // showQRDetails makes progress_bar_view and the details visible, so the bar and
             // enter-all button are hidden again right after it.
             showQRDetails(qrs);
            btn_enter_all.setVisibility(View.GONE);
            v_show_qr_found.findViewById(R.id.btn_enter_all).setVisibility(View.GONE);
            findViewById(R.id.progress_bar_view).setVisibility(View.GONE);

            show_qr_burnned_found.setVisibility(View.VISIBLE);
            // Stored so sliderExitCompleleted can submit an exit for this same QR.
            DataManager.getInstance().setCurrentQR(qrs);

            String alreadyBurnedTitleText = getResources().getString(R.string.hoppa_burned );
            burned_title.setText(alreadyBurnedTitleText);
            if (qrs.isGift){
                ticket_holder.setText(qrs.gift.name);
            } else{
                ticket_holder.setText(qrs.order.fullname);
            }
        } else  if (qrs!= null && qrs.status== 0) {
            if (qrs.order.status == 3 ){
                cancel_title.setText(getResources().getString(R.string.order_was_canceled ));
            }
            showCanceledPopUP(qrs);
        } else if (qrs == null) {
            show_qr_canceled_found.setVisibility(View.VISIBLE);
            cancel_title.setText(getResources().getString(R.string.not_exist));
            ticket_holder_canceled.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the admitted-ticket panel, filling the gift card when isGift is set and the regular
     * card otherwise, with one of them hidden.
     */
    private void showQRDetails(QRS qrs) {
        show_qr_found.setVisibility(View.VISIBLE);
        btn_enter_all.setVisibility(View.GONE);
        findViewById(R.id.progress_bar_view).setVisibility(View.VISIBLE);
        if (qrs.isGift ){
            pinukViewData.setData(qrs);
            pinukView .setVisibility(View.VISIBLE);
            regularTicketView.setVisibility(View.GONE);

        } else{
            regularTicketView.setData(qrs);
            pinukView .setVisibility(View.GONE);
            regularTicketView.setVisibility(View.VISIBLE);

        }

        if (qrs.isGift){
            holder_name.setText(qrs.gift.name);
        } else{
            holder_name.setText(qrs.order.fullname);
        }
    }

    /**
     * Shows the canceled panel with the holder's name, which the null case in onHitBurnedQRMade
     * hides.
     */
    public void showCanceledPopUP(QRS qrs) {
        show_qr_canceled_found.setVisibility(View.VISIBLE);
        ticket_holder_canceled.setVisibility(View.VISIBLE);
        if (qrs.isGift){
            ticket_holder_canceled.setText(qrs.gift.name);
        } else {
            ticket_holder_canceled.setText(qrs.order.fullname);
        }
    }

    /**
     * Called first by every onHit method: stops the worker, removes all pending main-thread posts,
     * including clearQR, the slide-out and the green hide, and hides all panels, so a previous
     * scan's delayed clearQR cannot wipe the new QR.
     */
    private void cancelTimersAndHandlers(){
        if (timer != null) {
            // The flag is raised only when a worker exists; a new worker resets it to false when
            // it starts.
            canceled = true ;
            timer.interrupt();
            timer = null;
        }
        mainHandler.removeCallbacks(myRunnable);
        mainHandler.removeCallbacks(null);
        mainHandler.removeCallbacksAndMessages(null);
        greenView.setVisibility(View.GONE);
        isGreenHoppaShown = false ;
        show_qr_canceled_found.setVisibility(View.GONE);
        show_qr_burnned_found.setVisibility(View.GONE);
        show_before_time.setVisibility(View.GONE);
        show_past_time.setVisibility(View.GONE);
        hideViewes();
    }
    
    /**
     * Handles an admitted scan in this order: clear old state, store the QR, start the bar, send
     * the entry to the server, fill the counts and run the green reveal.
     */
    public void onHitMade(QRS qr) {
        cancelTimersAndHandlers();
        DataManager.getInstance().setCurrentQR(qr);
        startTimer();

        ArrayList<QRS> list = new ArrayList<>();
        // The list is read back from DataManager right after setCurrentQR, so it holds the scanned
        // QR.
        list.add(DataManager.getInstance().getCurrentQr());
        // Local count of entries on the order, raised before the server call so the order view
        // shows this entry at once.
        qr.order.entered++;

        // Screen size in pixels for the reveal; the longer side is the reveal's end radius.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int maxWidth = Math.max(width, height);

        // Counts for this QR's order; missing keys become 0.
        JSONObject numberOfTicketsJson = DataManager.getInstance().getNumberOfTicketForOrder(qr);

        int totalTickets = numberOfTicketsJson.optInt("totalTickets", 0);
        // Adds 1 for this scan: 5 tickets with 2 entered shows 3/5 and 2 remaining; with no data
        // it shows 1/0 and remaining -1.
        int totalEntered = numberOfTicketsJson.optInt("totalEntered", 0) + 1;
        int remainingTickets = totalTickets - totalEntered;


        // The callback runs however the call ends, re-enabling rescans and resetting the stored
        // ticli value.
        Manager.getInstance(this).EnterExitQR(list, true, new ICallback() {
            @Override
            public void onAPICompleted(API_CALSS type, boolean success, boolean isPartial, String description) {
                allowReScan = true ;
                DataManager.getInstance().setCurrentTicli("");
            }

        });



        showQRDetails(qr);




            // Offers enter-all only for non-extra tickets with remaining not 0 on an order below
            // GROUP_ORDER_MINIMUM tickets; for example, 3 of 5 entered shows it when the minimum
            // is above 5.
            if (!qr.ticket.isExtra && remainingTickets != 0 && totalTickets < DataManager.GROUP_ORDER_MINIMUM) {
                btn_enter_all.setVisibility(View.VISIBLE);
                v_show_qr_found.findViewById(R.id.btn_enter_all).setVisibility(View.VISIBLE);
            } else {
                btn_enter_all.setVisibility(View.GONE);
                v_show_qr_found.findViewById(R.id.btn_enter_all).setVisibility(View.GONE);

            }

            ticket_amount.setText(totalEntered + "/" + totalTickets);
            this.numberOfTickets.setText(getResources().getText(R.string.more) + " " + remainingTickets + " " + getResources().getText(R.string.tickets));
            isShowQRFoundShown = true ;
        //show circle
        // Reveal from the screen centre with radius equal to the longer side. The corner distance
        // is at most about 0.71 of that side, so the whole screen is covered.
        anim = android.view.ViewAnimationUtils.createCircularReveal(greenView, width / 2, height / 2, 0, maxWidth);
        greenView.setVisibility(View.VISIBLE);
        isGreenHoppaShown = true;
        // greenAnimation schedules the overlay to hide 900 ms after the reveal ends.
        anim.addListener(greenAnimation);
        anim.setDuration(GREEN_TIMER);
        anim.start();

    }
    


    /**
     * Only the first result is checked, which is the camera, since it is first in the request; a
     * denial or empty result shows the notice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {

                showErrorAlert("Notice", getResources().getString(R.string.camera_permission_required));
            }
        }
    }

    /**
     * Updates the connection icon: downloading hides the time, connected shows the last-update
     * time when given and refreshes the side menu, and not connected shows the offline icon.
     */
    public void updateInternetConnection(boolean connected, String time, boolean isDownloading) {

        if (connected) {

            if (isDownloading) {
                connectionView.setBackgroundResource(R.drawable.downloading);
                updatingTime.setVisibility(View.INVISIBLE );
            } else {
                connectionView.setBackgroundResource(R.drawable.is_connected);
                if (time != null) {
                    updatingTime.setText(time);
                    updatingTime.setVisibility(View.VISIBLE);
                } else {
                    updatingTime.setVisibility(View.INVISIBLE);
                }
                UIManager.getInstance().updateSideMenu(DataManager.getInstance().dataChanged);
                // The scanner's list is rebuilt only when data changed and the scanner activity is
                // alive.
                if (QRCodeScannerActivity.qrCodeScannerActivity != null && DataManager.getInstance().dataChanged){
                    QRCodeScannerActivity.qrCodeScannerActivity.updateList();
                    }
                }

        }  else {
            connectionView.setBackgroundResource(R.drawable.not_connected);
            updatingTime.setVisibility(View.INVISIBLE);
        }
        // Hides the loader started by the long press, which also relaunches the scanner when the
        // state is STATE_QR.
        if (progressBarHolder.getVisibility() == View.VISIBLE) {
            showProgress(false);
        }

    }

    /**
     * Back closes the topmost thing in this order: drawer, enter-all popup, burned, canceled,
     * after-time and before-time panels, then the green overlay and admitted panel, and otherwise
     * returns to the previous page.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Makes the camera preview visible before any branch runs.
        if (QRCodeScannerActivity.getInstance().barcodeView != null){
            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().setVisibility(View.VISIBLE);
        }

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);

        }  else {
            Log.d("HomeActivity","onBackPress" );
            // handle a back press
            if (enterAllIsShown) {
                if (timer != null) {
                    canceled = true;
                    timer.interrupt();
                    timer = null;
                }
                DataManager.getInstance().setCurrentQR(null);
                enterAll.setVisibility(View.GONE);
                QRCodeScannerActivity.cameraState = false;
                enterAllIsShown = false;
                enterAll.qr = null;
                QRCodeScannerActivity.qrCodeScannerActivity.relaunchBarcodeWithDelay();
                return;
            } else if (show_qr_burnned_found.getVisibility() == View.VISIBLE) {
                show_qr_burnned_found.setVisibility(View.GONE);
                hideViewes();
                QRCodeScannerActivity.qrCodeScannerActivity.relaunchBarcodeWithDelay();
                DataManager.getInstance().setCurrentQR(null);
                return;
            } else if (show_qr_canceled_found.getVisibility() == View.VISIBLE) {
                show_qr_canceled_found.setVisibility(View.GONE);
                QRCodeScannerActivity.qrCodeScannerActivity.relaunchBarcodeWithDelay();
                DataManager.getInstance().setCurrentQR(null);
                return;
            } else if (show_past_time.getVisibility() == View.VISIBLE) {
                show_past_time.setVisibility(View.GONE);
                QRCodeScannerActivity.qrCodeScannerActivity.relaunchBarcodeWithDelay();
                DataManager.getInstance().setCurrentQR(null);
                return;
            } else if (show_before_time.getVisibility() == View.VISIBLE) {
                show_before_time.setVisibility(View.GONE);
                QRCodeScannerActivity.qrCodeScannerActivity.relaunchBarcodeWithDelay();
                DataManager.getInstance().setCurrentQR(null);
                return;
            }

            // Hides the green overlay; the check for the admitted panel is a separate if, so one
            // press can close both.
            if (isGreenHoppaShown) {
                mainHandler.removeCallbacks(greenViewRunnable);
                greenView.clearAnimation();
                greenView.setVisibility(View.GONE);
                isGreenHoppaShown = false;

            } if (isShowQRFoundShown) {

                show_qr_found.setVisibility(View.GONE);
                isShowQRFoundShown = false;

                if (timer != null) {
                    canceled = true;
                    timer.interrupt();
                    timer = null;
                }

                mainHandler.removeCallbacks(myRunnable);
                mainHandler.removeCallbacksAndMessages(null);
                DataManager.getInstance().setCurrentQR(null);
                return;
            }
            else {

                    // No admitted panel was open: stop any worker before leaving the page.
                    if (timer != null) {
                        canceled = true;
                        timer.interrupt();
                        timer = null;

                    }
                }


            // Nothing was open, so everything is cleared and pending posts removed before going
            // back to the previous page.
            show_qr_found.setVisibility(View.GONE);
            greenView.setVisibility(View.GONE);
            show_qr_burnned_found.setVisibility(View.GONE);
            hideViewes();
            mainHandler.removeCallbacks(myRunnable);
            mainHandler.removeCallbacksAndMessages(null);
            QRCodeScannerActivity.qrCodeScannerActivity.showPrevPage();
        }


    }


    /**
     * Posted by greenAnimation 900 ms after the reveal ends and hops to the UI thread for the hide
     * check.
     */
    Runnable greenViewRunnable = new Runnable() {
        @Override
        public void run() {

            runOnUiThread(animUIRunnable);
        }
    };

    Runnable animUIRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the overlay only if the current reveal is not running; a later scan reassigns
            // anim, so a new reveal keeps the overlay up.
            if (!anim.isRunning()) {
                greenView.setVisibility(View.GONE);
                isGreenHoppaShown = false ;
            }
        }
    };

    /**
     * Handles only the end of the reveal; start, cancel and repeat do nothing.
     */
    Animator.AnimatorListener greenAnimation = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The ended reveal's listeners are cleared so each scan's greenAnimation fires only once.
            animator.removeAllListeners();
          mainHandler.postDelayed(greenViewRunnable, GREEN_TIMER - 100 );
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Same reset pattern as shiftLeftAnimation, for mScaleAnimation: detach the listener, then
     * replay at zero duration reversed to return to the start.
     */
    Animation.AnimationListener scaleAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mScaleAnimation.setAnimationListener(null);
            mScaleAnimation.setDuration(0);
            mScaleAnimation.setInterpolator(new ReverseInterpolator());
            mScaleAnimation.start();

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };




    /**
     * Stops the download service and clears the intent marker; the static event and instance are
     * dropped only when DataManager has no events left.
     */
    @Override
    public void onDestroy(){
        if (DataManager.downloadServiceIntent != null) {
            stopService(DataManager.downloadServiceIntent);
            DataManager.downloadServiceIntent = null;
        }
        if (DataManager.getInstance().events == null){
            current_event = null;
            homeActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Coming back to the scan state resets cameraState before relaunching the barcode reader.
     */
    @Override
    public void onResume() {
        super.onResume();


        if(currentState == STATE_QR) {
              QRCodeScannerActivity.cameraState = false ;
              QRCodeScannerActivity.getInstance().reLaunchBarcode(); }

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Routes all clicks by view ID; most close actions clear the current QR and relaunch the
     * scanner.
     */
    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.back_btn_wrapper){
            QRCodeScannerActivity.qrCodeScannerActivity.showPrevPage();

        } else if(v.getId() == R.id.go_to_scanner){
            QRCodeScannerActivity.qrCodeScannerActivity.showPrevPage();

        } else if(v.getId() == R.id.menu_btn_wrapper) {
            drawer.openDrawer(GravityCompat.START);

        } else if(v.getId() == R.id.btn_close_burned) {
            hideViewes();
            mainHandler.removeCallbacksAndMessages(null);
            QRCodeScannerActivity.cameraState = false ;
            show_qr_burnned_found.setVisibility(View.GONE);
            show_qr_canceled_found.setVisibility(View.GONE);
            DataManager.getInstance().setCurrentQR(null);
            QRCodeScannerActivity.getInstance().reLaunchBarcode();
            hideViewes();
        }
        else if(v.getId() == R.id.btn_flash_light) {
            // Sets the torch to the opposite of the button's selected state, then flips the button
            // so the two stay in step.
            QRCodeScannerActivity.getInstance().setTourch(!flashLight.isSelected() );
            flashLight.setSelected(!flashLight.isSelected() );
        } else if( v.getId() ==R.id.pinuk_view  || v.getId() ==R.id.regular_ticket_view || v.getId() == R.id.rl_info) {
            mainHandler.removeCallbacksAndMessages(null);
            if (DataManager.getInstance().getCurrentQr() != null) {
                // Camera decoding is paused before leaving for the order page.
                QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().pause();
                QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().stopDecoding();
                QRCodeScannerActivity.cameraState = false;

                if (DataManager.getInstance().getCurrentQr().isGift) {
                    QRCodeScannerActivity.getInstance().goToOrderPage(DataManager.getInstance().getCurrentQr(), false);
                } else {
                    QRCodeScannerActivity.getInstance().goToOrderPage(DataManager.getInstance().getCurrentQr(), true);
                }
                if (timer != null) {
                    canceled = true;
                    timer.interrupt();
                    timer = null;
                }
                hideViewes();
            }
        } else  if( v.getId() ==R.id.btn_enter_all) {
            mainHandler.removeCallbacksAndMessages(null);
            if (timer != null) {
                canceled = true ;
                timer.interrupt();
                timer = null;
            }
            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().pause();
            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().stopDecoding();
            QRCodeScannerActivity.cameraState = true ;
            greenView.setVisibility(View.GONE);
            enterAll.qr = DataManager.getInstance().getCurrentQr() ;
            enterAll.setVisibility(View.VISIBLE);
            enterAllIsShown = true;
            enterAll.onCreate( null);
            hideViewes();
        } else  if( v.getId() ==R.id.rl_continue || v.getId() ==R.id.rl_continue_canceled) {
            mainHandler.removeCallbacksAndMessages(null);
            QRCodeScannerActivity.cameraState = false ;
            show_qr_burnned_found.setVisibility(View.GONE);
            show_qr_canceled_found.setVisibility(View.GONE);
            DataManager.getInstance().setCurrentQR(null);
            QRCodeScannerActivity.getInstance().reLaunchBarcode();
            hideViewes();
        } else  if( v.getId() ==R.id.rl_hoppa_dont_enter
                || v.getId() == R.id.rl_hoppa_enter) {
            mainHandler.removeCallbacksAndMessages(null);
            QRCodeScannerActivity.cameraState = false ;
            show_before_time.setVisibility( View.GONE);
            show_past_time.setVisibility( View.GONE);
            if (v.getId() == R.id.rl_hoppa_enter) {
                ArrayList<QRS> list = new ArrayList<>();
                list.add(DataManager.getInstance().getCurrentQr());
                DataManager.getInstance().EnterExitQR(list, true);
            }
            DataManager.getInstance().setCurrentQR(null);
            QRCodeScannerActivity.getInstance().reLaunchBarcode();
            hideViewes();
        }

    }

    /**
     * A touch down outside a focused EditText clears its focus and hides the keyboard; the raw
     * touch point and the global rect both use screen coordinates.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    // Returns true if a service of the given class is currently running.
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Long press on the connection icon forces a reload: starts the service if needed, shows the
     * loader and sets this event's stored update time to epoch 0.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.connection_imge){

            startService();
            showProgress(true);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy | HH:mm");

            SharedPreferences sharedPref = getSharedPreferences(
                    "default_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // new Date(0) is the epoch, formatted in the device time zone as dd.MM.yy | HH:mm.
            String dateStr = simpleDateFormat.format(new Date(0));
            editor.putString("ordersUpdatedString_" + HomeActivity.current_event.eid, dateStr);
            editor.putLong("ordersUpdated_" + HomeActivity.current_event.eid, 0);
            editor.apply();
            UIManager.getInstance().updateSideMenu(true);
        }
        // Returns false, so the long click is not reported as consumed.
        return false;
    }

    /**
     * true pauses decoding and shows the loader with an empty time; false hides the loader and
     * relaunches the scanner when in STATE_QR and a barcode view exists.
     */
    private void showProgress(boolean flag) {

        if (flag){
            if (QRCodeScannerActivity.getInstance().barcodeView != null){
                QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().stopDecoding();
                QRCodeScannerActivity.cameraState = false ;
            }
            progressBarHolder.setVisibility(View.VISIBLE);

            updatingTime.setText("");
        } else {
            // The unbraced if covers the next if, so the relaunch needs both conditions while the
            // loader is always hidden.
            if (currentState == STATE_QR )
            if (QRCodeScannerActivity.getInstance().barcodeView != null){
                QRCodeScannerActivity.getInstance().reLaunchBarcode();
            }
            progressBarHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Runs another interpolator backwards: input 0.25 with the default linear one gives 0.75, and
     * input 1 gives 0.
     */
    public class ReverseInterpolator implements Interpolator {

        private final Interpolator delegate;

        public ReverseInterpolator(Interpolator delegate) {
            this.delegate = delegate;
        }

        public ReverseInterpolator() {
            this(new LinearInterpolator());
        }

        @Override
        public float getInterpolation(float input) {
            return delegate.getInterpolation(1 - input);
        }
    }
    /**
     * Short confirmation message anchored to the drawer layout.
     */
    public void showSnackBar() {
        Snackbar.make(findViewById(R.id.drawer_layout), R.string.done, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void sliderEnterCompleleted() {

    }

    /**
     * Round_Button completion closes the burned panel and returns to scanning.
     */
    @Override
    public void onActionCompleted() {
        show_qr_burnned_found.setVisibility(View.GONE);
        hideViewes();
        QRCodeScannerActivity.cameraState = false ;
        QRCodeScannerActivity.getInstance().reLaunchBarcode();
    }

    /**
     * Exit slider completion submits an exit, false, for the current QR, clears it and returns to
     * scanning.
     */
    @Override
    public void sliderExitCompleleted() {
        ArrayList<QRS> list = new ArrayList<>();
        list.add(DataManager.getInstance().getCurrentQr());
        DataManager.getInstance().EnterExitQR(list, false);
        DataManager.getInstance().setCurrentQR(null);
        show_qr_burnned_found.setVisibility(View.GONE);
        hideViewes();
        QRCodeScannerActivity.cameraState = false;
        QRCodeScannerActivity.getInstance().reLaunchBarcode();
    }

    /**
     * Starts the download service only while the app is in the foreground and not yet started; the
     * marker is set before startService, so a rejected start leaves it set.
     */
    private void startService(){
        try {
            if (TickApplication.isAppInForeground() && DataManager.downloadServiceIntent == null) {
                DataManager.downloadServiceIntent = new Intent(HomeActivity.this, DownloadOrdersService.class);
                DataManager.downloadServiceIntent.putExtra("token", Usermanager.getInstance().getToken(this.getApplicationContext()));
                startService(DataManager.downloadServiceIntent);
            }
        } catch (BackgroundServiceStartNotAllowedException e) {
            // App is not in a proper state to start a service: caught the exception
            Log.e("ServiceStart",
                    "Caught BackgroundServiceStartNotAllowedException: " +
                            e.getMessage());
        }



    }

    /**
     * Starts the download service each time the screen becomes visible, after onStop stopped it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startService() ;
    }


    /**
     * Leaving the screen pauses the camera and stops the download service, clearing the marker so
     * onStart can start it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (QRCodeScannerActivity.getInstance().barcodeView != null) {
            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().setVisibility(View.VISIBLE);

            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().pause();
            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().stopDecoding();
        }

                if (DataManager.downloadServiceIntent != null) {
                    stopService(DataManager.downloadServiceIntent);
                    DataManager.downloadServiceIntent = null;
                }


    }
    /**
     * On low memory, pauses the camera and closes the activity, but only when a barcode view
     * exists.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (QRCodeScannerActivity.getInstance().barcodeView != null){
            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().pause();
            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().stopDecoding();
            QRCodeScannerActivity.getInstance().barcodeView.getBarcodeView().setVisibility(View.VISIBLE);

            finish();
        }

    }

}
