/*
 * Shows a splash progress bar while deciding where to send the user. A Timer task advances the bar
 * every 100 ms and polls two flags: moveToLogin, set when no token is saved, and completedAPI, set
 * by getEvents once events exist. On either flag it fills the bar, stops the timer and posts the
 * next step to mainHandler. A saved token starts silent sign-in when online, returning to
 * onAPICompleted, or an offline getEvents otherwise. Routing leads to sign-in after the permission
 * check, to ChooseEventActivity, or to HomeActivity.
 */
package com.miralia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.Usermanager;
import com.miralia.app.managers.VersionManager;
import com.miralia.app.models.Events;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BasicActivity implements ICallback {
    private static final int REQUEST_PERMISSION = 786;
    private static final String TAG = "WebViewDebug"; // Tag for easy filtering in Logcat
    protected String intentAction;
    private CookieManager cookieManager;
    private int progressCounter = 0;
    private ProgressBar progressBar;
    private boolean moveToLogin = false;
    private boolean completedAPI = false;
    private LinearLayout login_layout;
    /**
     * Created along with the activity on the main thread, so runnables the timer thread posts here
     * run on the UI thread.
     */
    final Handler mainHandler = new Handler();
    private Timer timer;
    /**
     * Set only in the moveToLogin branch; gotoNextPage opens sign-in only once this is true.
     */
    private boolean loadingFinished = false;
    private boolean shouldShowLogin = false;
    private Thread.UncaughtExceptionHandler mDefaultUEH;
    SplashActivity splashActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LiCoreDBmanager.getLiCoreActionDBmanager(this);
        LiCoreDBmanager.getLiCoreDBmanager(this);

        setContentView(R.layout.activity_splash);
        splashActivity = this;
        TextView version = findViewById(R.id.version);
        String versionData = getString(R.string.version) + " " + VersionManager.getInstance().getVersion(this);
        version.setText(versionData);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        timer = new Timer();

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // Counts 0 to 99, one step per tick; at 100, about ten seconds after start, the
                // timer stops and gotoNextPage runs, which navigates only when no token is saved
                // and loadingFinished is already set.
                if (progressCounter < 100) {
                    progressBar.setProgress(progressCounter);
                    progressCounter++;
                } else {
                    timer.cancel();

                    gotoNextPage();


                }

                // Clearing the flag first keeps this branch from running twice; requestPermission
                // is posted 100 ms later to the main thread, where it may show a permission
                // dialog.
                if (moveToLogin) {
                    moveToLogin = false;
                    loadingFinished = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progressBar.setProgress(100, true);
                    } else {
                        progressBar.setProgress(100);
                    }

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestPermission();
                        }
                    }, 100);
                    timer.cancel();
                    timer = null;

                }

                // Several events were already sent to ChooseEventActivity by getEvents, so the
                // repeat call here is dropped by its eventIntent guard; a single event has no
                // navigation yet and goes on to goToHomeActivity.
                if (completedAPI) {
                    completedAPI = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progressBar.setProgress(100, true);
                    } else {
                        progressBar.setProgress(100);
                    }

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (events.size() > 1 || events.size() == 0) {
                                goToChooseEventActivity(events);
                            } else {
                                goToHomeActivity();
                            }
                        }
                    }, 100);
                    timer.cancel();
                    timer = null;


                }
            }
        };
        // First tick runs at once, then every 100 ms, on the Timer's own background thread.
        timer.schedule(doAsynchronousTask, 0, 100); // runs every 100 ms

        SharedPreferences prefs = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
        String token = prefs.getString("user_token", null);
        String image = prefs.getString("user_picture", null);

        // Without a token the next timer tick starts the login path. With one, a network check
        // picks silent sign-in, whose result arrives in onAPICompleted, or stores the token in
        // Usermanager and loads events with success false.
        if (token == null) {
            moveToLogin = true;
        } else {
            if (isNetworkAvailable()) {
                Usermanager.getInstance().silentSignin(splashActivity, token, image, splashActivity);
            } else {
                Usermanager.getInstance().setToken(token);
                // Already on the UI thread here, so runOnUiThread runs getEvents at once instead
                // of queuing it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        getEvents(false);

                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void requestPermission() {
        // Only when none of the three is denied does routing continue without a prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED) {
            gotoNextPage();

        } else {
            // CAMERA is first in this array, and onRequestPermissionsResult checks only that first
            // result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_PERMISSION);
        }
    }

    /**
     * Acts only when no token is saved: it records that login is due and opens sign-in once
     * loadingFinished is set; with a token it does nothing and routing is left to completedAPI.
     */
    private void gotoNextPage() {
        boolean isSavedData = checkForSavedData();

        if (!isSavedData) {

            shouldShowLogin = true;
            if (loadingFinished) {
                goToSignInActivity();
            }
        }
    }

    /**
     * Reads the preference again on each call, so it reflects the token as stored at that moment,
     * not when onCreate ran.
     */
    private boolean checkForSavedData() {
        SharedPreferences prefs = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
        String token = prefs.getString("user_token", null);

        return token != null;
    }

    Intent eventIntent;
    List<Events> events;

    /**
     * Unlike the sign-in screen's version, a single event does not navigate here: the event is
     * selected, the download service starts if no intent exists, markers reset when the saved id
     * differs, and completedAPI lets the timer route. An empty list hides the spinner and shows
     * no_events on success or no_server_error otherwise, leaving completedAPI false.
     */
    public void getEvents(boolean success) {
        events = DataManager.getInstance().getEvents(this);
        if (events.size() == 0) {
            findViewById(R.id.progressBarHolder).setVisibility(View.GONE);
            if (success)
                showErrorAlert("שים לב", getResources().getString(R.string.no_events));
            else
                showErrorAlert("Error", getResources().getString(R.string.no_server_error));
        } else {
            completedAPI = true;
            if (events.size() > 1) {
                goToChooseEventActivity(events);
            } else {
                if (DataManager.downloadServiceIntent == null) {
                    DataManager.downloadServiceIntent = new Intent(this, DownloadOrdersService.class);
                    DataManager.downloadServiceIntent.putExtra("token", Usermanager.getInstance().getToken(getApplicationContext()));
                    startService(DataManager.downloadServiceIntent);
                }
                HomeActivity.current_event = events.get(0);
                SharedPreferences prefs = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
                String current_event_id = prefs.getString("current event", "0");

                if (!current_event_id.equalsIgnoreCase(HomeActivity.current_event.eid)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("current event", HomeActivity.current_event.eid);
                    editor.apply();

                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.putLong("ordersUpdated_" + HomeActivity.current_event.eid, 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy | HH:mm");
                    // Both the numeric marker and its display string are set to the epoch instant
                    // for the newly chosen event.
                    String currentDateandTime = sdf.format(new Date(0));
                    editor2.putString("ordersUpdatedString_" + HomeActivity.current_event.eid, currentDateandTime);
                    editor2.apply();
                    DataManager.getInstance().setOrdersDownloaded(false);

                }
                handler = new Handler();

            }
        }
    }

    Handler handler;

    /**
     * Starts the order download and opens HomeActivity at once without waiting, so callback
     * handles the result after this activity has finished.
     */
    private void goToHomeActivity() {
        DataManager.getInstance().downloadAllOrders(this, Usermanager.getInstance().getToken(getApplicationContext()), HomeActivity.current_event, callback);
        eventIntent = new Intent(this, HomeActivity.class);
        startActivity(eventIntent);
        finish();
    }

    /**
     * An events-download result reloads events and tries ChooseEventActivity, which does nothing
     * once goToHomeActivity has set eventIntent; any result reporting changed data sets the shared
     * dataChanged flag.
     */
    ICallback callback = new ICallback() {
        @Override
        public void onAPICompleted(API_CALSS apiCall, boolean success, boolean dataChanged, String message) {
            if (apiCall == API_CALSS.DOWNLOAD_EVENTS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        getEvents(false);
                        goToChooseEventActivity(events);
                    }
                });
            }
            if (dataChanged) {
                DataManager.getInstance().dataChanged = true;
            }
        }
    };
    /**
     * Stores the current events field in DataManager, then opens SignInActivity and closes the
     * splash.
     */
    private void goToSignInActivity() {
        eventIntent = new Intent(this, SignInActivity.class);
        DataManager.getInstance().events = events;
        startActivity(eventIntent);
        finish();
    }

    /**
     * eventIntent doubles as a run-once guard: after any earlier call here, or after
     * goToHomeActivity or goToSignInActivity, it is set and this call does nothing.
     */
    private void goToChooseEventActivity(List<Events> events) {
        if (eventIntent == null) {
            eventIntent = new Intent(this, ChooseEventActivity.class);
            DataManager.getInstance().events = events;
            startActivity(eventIntent);
            finish();
        }
    }


    /**
     * Silent sign-in reports here. A no-server result whose message equals "Invalid user",
     * ignoring case, logs out first; both event results then run getEvents with the success flag
     * on the UI thread.
     */
    @Override
    public void onAPICompleted(API_CALSS apiCall, boolean success, boolean dataChanged, String message) {
        if (apiCall == API_CALSS.DOWNLOAD_EVENTS_NO_SERVER) {
            if (message != null && message.equalsIgnoreCase("Invalid user")) {
                DataManager.getInstance().logout(splashActivity);
            }
        }


        if (apiCall == API_CALSS.DOWNLOAD_EVENTS || apiCall == API_CALSS.DOWNLOAD_EVENTS_NO_SERVER) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getEvents(success);
                }
            });


        }
    }

    /**
     * Only the first grant result, CAMERA, is checked. If events were already loaded, routing
     * follows the timer's count rule; gotoNextPage then also runs, which opens sign-in only when
     * no token is saved. A denial or an empty result shows a notice and leaves the user here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (completedAPI) {
                if (events.size() > 1 || events.size() == 0) {
                    goToChooseEventActivity(events);
                } else {
                    goToHomeActivity();
                }
            }
            gotoNextPage();
        } else {
            showErrorAlert("Notice", getResources().getString(R.string.external_storage_permission_required));
        }
    }

}
