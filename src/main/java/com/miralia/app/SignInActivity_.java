/*
 * Hosts the web login page in a full-screen WebView and turns its session cookie into an app
 * sign-in. After a page finishes, the miralia_token cookie is read and, if present, handed to
 * Usermanager's silent sign-in, whose event-download result returns through eventsCallback into
 * getEvents. getEvents routes by event count: none shows an alert, several open
 * ChooseEventActivity, and exactly one becomes HomeActivity.current_event, after which
 * goToHomeActivity downloads its orders and callback opens HomeActivity. Links off the app host
 * are handed to other apps, so the WebView stays on the login site.
 */
package com.miralia.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.legacy.widget.Space;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.Usermanager;
import com.miralia.app.models.Events;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SignInActivity_ extends BasicActivity {
    private static final String TAG = "WebViewDebug"; // Tag for easy filtering in Logcat
    private static final String APP_HOST = "app.ticketing.example";
    public static GoogleApiClient mGoogleApiClient;
    public static SignInActivity_ signInActivity;
    private CustomEditText password;
    private Space keyboardOpen, keyboardClosed;
    Handler handler;
    String emailSt;
    private WebView webView;
    private static final int RC_SIGN_IN = 9001;
    public static final int FB = 1;
    public static final int GOOGLE = 2;
    // webview
    private CookieManager cookieManager;
    FrameLayout progressHolder;

    private GoogleSignInOptions gso;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_signin);

        // WebView init here
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();

        // JavaScript must be on for the page to reach the Android bridge registered below; DOM
        // storage lets the page keep web storage between its own pages.
        webSettings.setJavaScriptEnabled(true);

// Enable DOM storage
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowContentAccess(true);
        // Content-provider access stays allowed while file-system access is turned off.
        webSettings.setAllowFileAccess(false);

        // Standard cache mode; the clearCache call further down still empties the cache before the
        // first load.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

// Enable viewport settings for responsive web design
        webSettings.setUseWideViewPort(true);
        // With the wide viewport, this fits the page's full width onto the screen on first load.
        webSettings.setLoadWithOverviewMode(true);

// Enable zooming
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false); // Hides the zoom controls

        // The custom client carries the cookie check and link routing, not only the logging.
        webView.setWebViewClient(new LoggingWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Remote debugging of the page is enabled only when the FLAG_DEBUGGABLE bit is set in the
        // app's own flags.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Add a JavaScript interface to use in your web application
        webView.addJavascriptInterface(new WebAppInterface(), "Android");


        webView.clearCache(true); //Clears cache to ensure fresh data is fetched

        cookieManager = CookieManager.getInstance();
        // Cookies must be accepted so the login page can set miralia_token, which loadToken reads
        // back through this same manager.
        cookieManager.setAcceptCookie(true);
        // The page is on APP_HOST over https, so isAppUrl keeps it and its same-host links inside
        // the WebView.
        webView.loadUrl("https://app.ticketing.example/Login?client=android");

        // Two spacers swapped by visibility; onResume and onBackPressed both reset them to the
        // keyboard-closed state.
        keyboardClosed = findViewById(R.id.closed_space);
        keyboardOpen = findViewById(R.id.open_space);

        // The request is made when any of the three permissions is missing.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // All three are requested together, even when only one of them is missing.
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, PERMISSIONS, 49374);
        }

    }



    /**
     * Returns the value of the miralia_token cookie for the app host, or "-1" when there are no
     * cookies or no such cookie. For example, "a=1; miralia_token=abc" gives "abc". A cookie with
     * an empty value gives "".
     */
    private String loadToken(){
        String result = "-1"; // Default value to indicate no token found
        // Retrieve cookies for the site's domain.
        String cookies = cookieManager.getCookie("https://app.ticketing.example/");

        if (cookies != null) {
            // The cookie string separates pairs with a semicolon and a space, so each element is
            // one name=value pair.
            String[] cookieList = cookies.split("; ");
            for (String cookie : cookieList) {
                // The prefix includes '=', so a cookie whose name only starts with miralia_token
                // does not match.
                if (cookie.startsWith("miralia_token=")) {
                    result = cookie.substring("miralia_token=".length());
                    break; // Found the token, no need to continue looping
                }
            }
        } else {
            Log.d("WebViewToken", "No cookies found for this URL.");
        }
        return result;
    }

    /**
     * True only for https on exactly APP_HOST, compared case-insensitively; a null uri, http,
     * other schemes and any subdomain in front of the host all give false.
     */
    private boolean isAppUrl(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && APP_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Returns whether the WebView should skip loading the uri. App-host URLs return false so the
     * WebView loads them; anything else goes to an ACTION_VIEW intent and returns true even when
     * no app can open it, in which case the URL is only logged and the page stays where it is.
     */
    private boolean openOutsideApp(Uri uri) {
        if (isAppUrl(uri)) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No application can handle URL: " + uri);
        }
        return true;
    }

    // Custom WebViewClient to log loading process
    private class LoggingWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "Page started loading: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "Page finished loading: " + url);
            // The page's session cookie signs the user in, as SplashActivity does with a saved token.
            String token = loadToken();
            // Checked after every finished page, so the sign-in starts on the first page load that
            // finds the cookie set.
            if (!token.equals("-1")) {
                // No picture is passed, and the result comes back through eventsCallback rather
                // than through this activity.
                Usermanager.getInstance().silentSignin(SignInActivity_.this, token, null, eventsCallback);
            }
        }

        /**
         * Both overloads route through openOutsideApp; Android calls the WebResourceRequest one on
         * newer versions and the String one on older versions.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d(TAG, "Navigating to URL: " + request.getUrl().toString());
            return openOutsideApp(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Navigating to URL: " + url);
            return openOutsideApp(Uri.parse(url));
        }
    }

    /**
     * Lets the activity handle back first, then puts the spacers into their keyboard-closed state.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        keyboardClosed.setVisibility(View.VISIBLE);
        keyboardOpen.setVisibility(View.GONE);
    }

    Intent eventIntent;
    /**
     * Runs when the order download started by goToHomeActivity completes, whether or not it
     * succeeded, and depends on eventIntent having been set there before that download began.
     */
    ICallback callback = new ICallback() {
        @Override
        public void onAPICompleted(API_CALSS apiCall, boolean success, boolean dataChanged, String message) {
            findViewById(R.id.progressBarHolder).setVisibility(View.GONE);
            startActivity(eventIntent);
            finish();
        }
    };

    /**
     * Ignores every result except the two event downloads; getEvents runs through runOnUiThread
     * because it shows alerts and starts activities, and success is forwarded so it can pick which
     * alert to show.
     */
    ICallback eventsCallback = new ICallback() {
        @Override
        public void onAPICompleted(API_CALSS apiCall, boolean success, boolean dataChanged, String message) {
            if (apiCall == API_CALSS.DOWNLOAD_EVENTS || apiCall == API_CALSS.DOWNLOAD_EVENTS_NO_SERVER) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getEvents(success);
                    }
                });
            }
        }
    };

    /**
     * eventIntent is assigned before the download so callback has an activity to start; the event
     * passed is the one getEvents stored in HomeActivity.current_event.
     */
    public void goToHomeActivity(){
        eventIntent = new Intent(this, HomeActivity.class);
        DataManager.getInstance().downloadAllOrders(this, Usermanager.getInstance().getToken(getApplicationContext()), HomeActivity.current_event, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardClosed.setVisibility(View.VISIBLE);
        keyboardOpen.setVisibility(View.GONE);
    }

    List<Events> events;
    /**
     * Routes by how many events DataManager returns. With none, the spinner is hidden and success
     * picks the alert: true means the call worked but returned no events, false shows the
     * no-internet message. With several, the list is left in DataManager.events for
     * ChooseEventActivity. With exactly one, it becomes the current event and its orders are
     * downloaded before HomeActivity opens.
     */
    public void getEvents(boolean success){
        events = DataManager.getInstance().getEvents(this);
        if(events.size() == 0){
            findViewById(R.id.progressBarHolder).setVisibility(View.GONE);
            if(success)
                showErrorAlert("שים לב", getResources().getString(R.string.no_events));
            else
                showErrorAlert("Error", getResources().getString(R.string.no_internet_error));
        }else {
            if (events.size() > 1) {
                eventIntent = new Intent(this, ChooseEventActivity.class);
                DataManager.getInstance().events = events;
                startActivity(eventIntent);
                finish();
            } else {
                HomeActivity.current_event = events.get(0);

                SharedPreferences prefs = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
                // The "0" default makes a first run count as an event change unless the event id
                // is itself "0".
                String current_event_id = prefs.getString("current event", "0");

                // The static intent makes the download service start at most once while it stays
                // set, whichever activity gets here first.
                if (DataManager.downloadServiceIntent == null) {
                    DataManager.downloadServiceIntent = new Intent(this, DownloadOrdersService.class);
                    DataManager.downloadServiceIntent.putExtra("token", Usermanager.getInstance().getToken(getApplicationContext()));
                    startService(DataManager.downloadServiceIntent);
                }
                // Switching to a different event id, compared case-insensitively, resets that
                // event's order-update markers and the downloaded flag.
                if(!current_event_id.equalsIgnoreCase(events.get(0).eid)){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("current event", events.get(0).eid);
                    editor.apply();

                    SharedPreferences.Editor editor2 = prefs.edit();
                    // The numeric marker becomes 0 and its display string is that same epoch
                    // instant formatted in the device time zone, so both stored values agree.
                    editor2.putLong("ordersUpdated_" + events.get(0).eid, 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy | HH:mm");
                    String currentDateandTime = sdf.format(new Date(0));
                    editor2.putString("ordersUpdatedString_" + events.get(0).eid, currentDateandTime);
                    editor2.apply();
                    DataManager.getInstance().setOrdersDownloaded(false);
                }
                handler = new Handler();
                goToHomeActivity();
            }
        }
    }
}
