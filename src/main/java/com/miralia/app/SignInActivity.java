/*
 * Runs the sign-in screen, which offers four ways in: email and password, an SMS code sent to the
 * account's phone, a Google ID token from Credential Manager (falling back to the older Google
 * Sign-In intent), and an offline check against locally stored data. Each online attempt passes
 * the credentials to Usermanager.updateUser with this activity as the ICallback, and the result
 * returns through onAPICompleted. A successful event download records the entered email in
 * "default_preferences" and calls getEvents, which opens ChooseEventActivity for several events,
 * or selects the only event and reaches HomeActivity through goToHomeActivity. The fields emailSt
 * and fl (the progress overlay) are shared across all of these paths, and two Space views are
 * swapped to stand in for the keyboard being open or closed.
 */
package com.miralia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.legacy.widget.Space;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.miralia.app.managers.APImanager;
import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.SmsVerificationManager;
import com.miralia.app.managers.Usermanager;
import com.miralia.app.models.Events;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for every button, as the failure listener for the legacy
 * GoogleApiClient, and as the ICallback that Usermanager reports login and download results to.
 */
public class SignInActivity extends BasicActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        ICallback {

    /**
     * Request code that onActivityResult checks to recognise the legacy Google Sign-In result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Progress overlay (progressBarHolder). Its visibility also tells onBackPressed whether a
     * sign-in is in progress, so every failure path must hide it again.
     */
    FrameLayout fl;
    /**
     * Destination of the next navigation. getEvents or goToHomeActivity sets it before the
     * download callback starts it.
     */
    Intent eventIntent;
    /**
     * Login type passed to updateUser along with a Google ID token.
     */
    public final static int GOOGLE = 2;
    public final static int FB = 1;

    // Credential Manager
    private CredentialManager credentialManager;
    private GoogleApiClient googleApiClient;
    /**
     * Static handle that onCreate sets and onDestroy clears. It is passed to Usermanager both as
     * the context and as the callback.
     */
    public static SignInActivity signInActivity;

    private View smsVerificationView;
    private SmsVerificationManager verificationManager;

    private CustomEditText password;
    private Button enter_password;

    /**
     * Stands in for the layout's keyboard-closed spacing. Every handler that closes the keyboard
     * shows this one and hides keyboardOpen.
     */
    private Space keyboardClosed;
    private Space keyboardOpen;
    Handler handler;
    List<Events> events;

    /**
     * Trimmed email captured at each attempt. onAPICompleted saves it and signinThroughDB compares
     * it, so it must be set before those callbacks run.
     */
    String emailSt;
    /**
     * Cancels the pending Credential Manager request. signInWithGoogle replaces it on every call,
     * so a back press cancels only the latest request.
     */
    CancellationSignal signal = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is added before setContentView, so the layout is inflated into the
        // fullscreen window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_signin);

        // Initialize Credential Manager
        credentialManager = CredentialManager.create(this);

        fl = findViewById(R.id.progressBarHolder);

        // Initialize SMS verification view and manager
        smsVerificationView = findViewById(R.id.sms_verification_view);
        // The manager drives the SMS view found just above, and it receives this activity as its
        // ICallback for the API calls it makes.
        verificationManager = new SmsVerificationManager(this, smsVerificationView);
        verificationManager.setICallback(this);
        
        // Set up SMS verification callbacks
        verificationManager.setOnVerificationCompleteListener(new SmsVerificationManager.OnVerificationCompleteListener() {
            @Override
            public void onVerificationSuccess(String phoneNumber) {
                // Handle successful verification
                Toast.makeText(SignInActivity.this, "התחברות הושלמה בהצלחה!", Toast.LENGTH_SHORT).show();
                handleLogin();
            }

            @Override
            public void onVerificationFailed(String error) {
                // Handle verification failure
                Toast.makeText(SignInActivity.this, "אימות נכשל: " + error, Toast.LENGTH_LONG).show();
            }
        });
        
        verificationManager.setOnResendCodeListener(new SmsVerificationManager.OnResendCodeListener() {
            @Override
            public void onResendRequested() {
                // Handle resend request
                Toast.makeText(SignInActivity.this, "קוד חדש נשלח", Toast.LENGTH_SHORT).show();
            }
        });

        // Every clickable view registers this activity, and onClick dispatches on the view id.
        findViewById(R.id.forgot_pw).setOnClickListener(this);
        signInActivity = this;
        findViewById(R.id.show_password).setOnClickListener(this);

        keyboardClosed = findViewById(R.id.closed_space);
        keyboardOpen = findViewById(R.id.open_space);

        CustomEditText emailEditText = findViewById(R.id.email_or_phone);
        password = findViewById(R.id.password);

        enter_password = findViewById(R.id.enter_password);
        enter_password.setOnClickListener(this);

        emailEditText.setOnClickListener(this);
        findViewById(R.id.sms_code).setOnClickListener(this);

        // Add TextWatcher to validate email and update button states
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validate email and update buttons
                validateEmailAndUpdateButtons(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also validate here to ensure buttons are updated after text changes
                validateEmailAndUpdateButtons(s.toString().trim());
            }
        });

        // A back key seen through the IME means the keyboard is closing, so the closed-keyboard
        // spacing is restored.
        emailEditText.setKeyImeChangeListener(new CustomEditText.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                    keyboardClosed.setVisibility(View.VISIBLE);
                    keyboardOpen.setVisibility(View.GONE);
                }
            }
        });
        password.setKeyImeChangeListener(new CustomEditText.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                    keyboardClosed.setVisibility(View.VISIBLE);
                    keyboardOpen.setVisibility(View.GONE);

                }
            }
        });
        // Only ACTION_DOWN is handled, so one Enter press moves focus to the password field once,
        // not again on key-up.
        emailEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    password.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // Enter on the password field submits, the same as the login button.
        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    tickchackSignin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.loginBtn).setOnClickListener(this);

        Button google_signin_button = findViewById(R.id.google_signin_button);
        google_signin_button.setOnClickListener(this);

        // Permissions are requested when any one of the three is missing, and all three are asked
        // for together.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 49374);
        }

    }

    /**
     * Validates email and updates button states
     * If email is valid, keeps buttons enabled; if invalid, disables them
     */
    private void validateEmailAndUpdateButtons(String email) {
        // The input is trimmed by the watcher before it arrives, so leading or trailing spaces
        // never make an otherwise valid address fail.
        boolean isValidEmail = isValidEmail(email);
        
        if (isValidEmail) {
            // If email is valid, ensure buttons are enabled
            setButtonsEnabled(true);
        } else {
            // If email is invalid, disable buttons
            setButtonsEnabled(false);
        }
    }

    /**
     * Simple email validation
     */
    private boolean isValidEmail(String email) {
        // Empty input fails before the pattern is tried.
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Enables or disables buttons based on validation
     */
    private void setButtonsEnabled(boolean enabled) {
        // Only the SMS and login buttons are toggled. The password-entry and Google buttons stay
        // usable whatever the input is.
        findViewById(R.id.sms_code).setEnabled(enabled);
        findViewById(R.id.loginBtn).setEnabled(enabled);
        if (enabled) {
            findViewById(R.id.loginBtn).setAlpha(1.0f);
            findViewById(R.id.sms_code).setAlpha(1.0f);
        } else {
            findViewById(R.id.loginBtn).setAlpha(0.5f);
            findViewById(R.id.sms_code).setAlpha(0.5f);
        }
    }

    /**
     * Re-reads the field rather than relying on the value sent with the request, because the user
     * may have edited it while the request was in flight. The manager then receives both the email
     * and the phone number returned by the server.
     */
    private void onSmsApiSuccess(String phoneNumber) {
        // Show SMS verification view instead of current layout
        emailSt = ((EditText) findViewById(R.id.email_or_phone)).getText().toString().trim();
        verificationManager.setEmail(emailSt);
        verificationManager.showVerificationView(phoneNumber);

    }

    /**
     * The close decision is made before anything else changes state, so a single press either
     * finishes the screen or undoes one step. For example, with the password section open, the
     * press returns to the SMS-or-password choice and the screen stays.
     */
    @Override
    public void onBackPressed() {
        // The screen closes only when back has no section or sign-in in progress to leave.
        if (findViewById(R.id.password_wrapper).getVisibility() != View.VISIBLE && fl.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
        if (findViewById(R.id.password_wrapper).getVisibility() == View.VISIBLE) {
            findViewById(R.id.password_sms_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.password_wrapper).setVisibility(View.GONE);
        }
        if (fl.getVisibility() == View.VISIBLE) {
            fl.setVisibility(View.GONE);
        }
        // Cancelling fires the listener set in signInWithGoogle, which would hide the overlay. The
        // overlay is already hidden here.
        if ((signal != null) && (!signal.isCanceled())) {
            signal.cancel();
        }
        keyboardClosed.setVisibility(View.VISIBLE);
        keyboardOpen.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            fl.setVisibility(View.VISIBLE);
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * progressBarHolder is the same view as fl. On success, the ID token goes to updateUser with
     * the GOOGLE type, and the outcome arrives later in onAPICompleted.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        FrameLayout progressBarHolder = findViewById(R.id.progressBarHolder);
        if (result.isSuccess()) {
            String idToken = result.getSignInAccount().getIdToken();
            Usermanager.getInstance().updateUser(signInActivity, idToken, GOOGLE, signInActivity);

        } else {
            progressBarHolder.setVisibility(View.GONE);
            // Signed out, show unauthenticated UI.
            showErrorAlert("Error", getResources().getString(R.string.check_login_details));
        }
    }

    /**
     * The email is trimmed but the password is sent exactly as typed. Offline, the attempt goes
     * straight to signinThroughDB without showing the overlay.
     */
    private void tickchackSignin() {
        keyboardClosed.setVisibility(View.VISIBLE);
        keyboardOpen.setVisibility(View.GONE);
        EditText email_or_phone_et = findViewById(R.id.email_or_phone);
        EditText password_et = findViewById(R.id.password);

        emailSt = email_or_phone_et.getText().toString().trim();
        String passwordSt = password_et.getText().toString();
        if (!isNetworkAvailable()) {
            signinThroughDB();
            return;
        }
        fl.setVisibility(View.VISIBLE);
        // The overlay stays visible until onAPICompleted hides it for this call or a later one.
        Usermanager.getInstance().updateUser(signInActivity, emailSt, passwordSt, signInActivity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fb_login_button:
                if (!isNetworkAvailable()) {
                    fl.setVisibility(View.GONE);
                    showErrorAlert("Error", getResources().getString(R.string.no_internet_error));
                    return;
                }

                break;

            // The overlay is shown before the Credential Manager flow starts. Each outcome of the
            // callback in signInWithGoogle either hides it or hands off to a path that does.
            case R.id.google_signin_button:
                if (!isNetworkAvailable()) {
                    fl.setVisibility(View.GONE);
                    showErrorAlert("Error", getResources().getString(R.string.no_internet_error));
                    return;
                }
                fl.setVisibility(View.VISIBLE);
                // Launch Credential Manager sign-in flow
                signInWithGoogle();
                break;

            case R.id.loginBtn:
                tickchackSignin();
                break;
            // Compares the whole input type with the bare visible-password variation. A layout
            // type that combines the text class with the password variation never equals it, so
            // the first press reveals the password and the next press masks it again.
            case R.id.show_password:
                password.clearFocus();
                if (password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                } else {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                break;
            case R.id.forgot_pw:
                Intent intent2 = new Intent(signInActivity, ForgotPwActivity.class);
                startActivity(intent2);

                break;

            // Sends the trimmed entry with the "phone" type. Failures show one generic server
            // message, and the response body is decoded as UTF-8 only for the log.
            case R.id.sms_code:
                emailSt = ((EditText) findViewById(R.id.email_or_phone)).getText().toString().trim();
                APImanager.getInstance().sendSMSToLogin(this, emailSt, "phone", new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //NO INTERNET OR SERVER ERROR
                        String errorString = "";
                        if (error.networkResponse != null) {
                            try {
                                errorString = new String(error.networkResponse.data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        Log.i("t", errorString);
                        showErrorAlert("Error", getResources().getString(R.string.no_server_error));
                    }
                }, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only the presence of the "isNewUser" key is checked, not its value. Any
                        // response that carries it stops the flow with the registration message.
                        if (response.has("isNewUser")) {
                            showErrorAlert("היי ", "אנחנו רואים שאת/ה לא רשום, יש להירשם למערכת דרך הדפדפן ");
                            return;
                        }
                        // optString returns an empty string when "phone" is absent, so the
                        // verification view is still shown.
                        String phone = response.optString("phone");
                        onSmsApiSuccess(phone);

                    }
                });


                break;


            // Swaps the SMS-or-password choice for the password section. onBackPressed performs
            // the reverse swap.
            case R.id.enter_password:
                findViewById(R.id.password_sms_wrapper).setVisibility(View.GONE);
                findViewById(R.id.password_wrapper).setVisibility(View.VISIBLE);

                break;
            // Tapping the email field shows the open-keyboard spacing. The closed spacing comes
            // back through the back key, an outside tap or onResume.
            case R.id.email_or_phone:
                keyboardClosed.setVisibility(View.GONE);
                keyboardOpen.setVisibility(View.VISIBLE);
                break;

            // any other registered views can go here
        }
    }

    /**
     * A tap outside the focused CustomEditText clears focus, hides the keyboard and restores the
     * closed spacing. The raw touch point is checked against the field's global visible rectangle.
     * The event is always passed on, so the tap still reaches whatever view was hit.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof CustomEditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    keyboardClosed.setVisibility(View.VISIBLE);
                    keyboardOpen.setVisibility(View.GONE);

                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fallback to legacy Google Sign-In if Credential Manager fails
     */
    private void tryLegacyGoogleSignIn() {
        try {
            // Configure sign-in to request the user's ID token and email address
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.web_client_id))
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with access to GoogleSignIn.API, once per screen: a second
            // auto-managed client would be refused.
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
            }

            // Launch the sign-in intent
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // The flow continues in onActivityResult, and the overlay stays up until
            // handleSignInResult or onAPICompleted hides it.
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } catch (Exception e) {
            Log.e("Auth", "Legacy sign-in also failed: " + e.getMessage());
            fl.setVisibility(View.GONE);
            showErrorAlert("Error", "Unable to open Google sign-in. Please ensure Google Play Services is updated.");
        }
    }

    /**
     * Offers every Google account on the device, with no automatic selection. The result callback
     * runs on the main executor, so it may touch views directly.
     */
    private void signInWithGoogle() {
        // Create Google ID option
        // Don't filter by authorized accounts to show all available accounts
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(getString(R.string.web_client_id))
                .setAutoSelectEnabled(false)
                .setNonce("asdb" + System.currentTimeMillis())
                .build();

        // Create Get Credential Request with only the Google ID option
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // Cancellation Signal
        signal = new CancellationSignal();
        // Runs when onBackPressed cancels the request, and hides the overlay that the Google
        // button showed.
        signal.setOnCancelListener(() -> {
            if (fl.getVisibility() == View.VISIBLE) {
                fl.setVisibility(View.GONE);
            }
        });

        // Create the callback for credential request
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback = new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse result) {
                handleSignIn(result);
            }

            @Override
            public void onError(GetCredentialException e) {
                // No stored credential falls back to the intent-based flow with the overlay still
                // visible. A user cancel only hides the overlay and shows a toast, and any other
                // error shows an alert with the exception's message.
                if (e instanceof NoCredentialException) {
                    // Credential Manager failed - try legacy Google Sign-In
                    tryLegacyGoogleSignIn();
                } else if (e instanceof GetCredentialCancellationException) {
                    fl.setVisibility(View.GONE);
                    Toast.makeText(SignInActivity.this, "Sign-in canceled", Toast.LENGTH_SHORT).show();
                } else {
                    fl.setVisibility(View.GONE);
                    showErrorAlert("Error", "Google sign-in failed: " + e.getMessage());
                }
            }
        };

        // Request credential async with callback
        credentialManager.getCredentialAsync(this, request,
                signal,
                ContextCompat.getMainExecutor(this),
                callback);
    }

    /**
     * The request carried only the Google ID option, so the returned credential's data is read as
     * a Google ID token. The token is then sent with the GOOGLE type.
     */
    private void handleSignIn(GetCredentialResponse result) {
        // Extract Google ID token from the credential
        GoogleIdTokenCredential googleIdToken = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
        String idToken = googleIdToken.getIdToken();


        Usermanager.getInstance().updateUser(signInActivity, idToken, GOOGLE, signInActivity);
    }


    /**
     * The overlay is hidden first for every reported call. A successful call other than the event
     * download needs no further action here.
     */
    @Override
    public void onAPICompleted(API_CALSS call, boolean success, boolean hasData, String message) {
        fl.setVisibility(View.GONE);

        // After a successful download, the entered email is stored as "user_email".
        // signinThroughDB and the failure branch below later compare against this value to allow
        // use of cached events.
        if (call == API_CALSS.DOWNLOAD_EVENTS && success) {
            SharedPreferences defaultPrefs = getSharedPreferences("default_preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putString("user_email", emailSt);
            editor.apply();
            runOnUiThread(new Runnable() {
                public void run() {
                    fl.setVisibility(View.GONE);
                    getEvents(true);
                }
            });
            return;

        }

        if (!success) {
            if (call == API_CALSS.LOGIN_USER_GL) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                return;
            }
            if (call == API_CALSS.LOGIN_USER_FB) {
                return;
            }
            // The server could not be reached for a password login, so the local check decides
            // instead.
            if (call == API_CALSS.LOGIN_USER_NO_SERVER) {
                signinThroughDB();
                return;
            }
            if (call == API_CALSS.LOGIN_USER) {
                fl.setVisibility(View.GONE);
                showErrorAlert("Error", getResources().getString(R.string.check_login_details));
                return;
            }
            if (call == API_CALSS.LOGIN_USER_GL_NO_SERVER || call == API_CALSS.LOGIN_USER_FB_NO_SERVER) {
                showErrorAlert(getResources().getString(R.string.auth_failed), getResources().getString(R.string.try_tickchack_login));
                return;
            }
            if (call == API_CALSS.DOWNLOAD_EVENTS_NO_SERVER || call == API_CALSS.DOWNLOAD_EVENTS) {

                SharedPreferences defaultPrefs = getSharedPreferences("default_preferences", MODE_PRIVATE);
                String user_email = defaultPrefs.getString("user_email", "");


                if (user_email.equalsIgnoreCase(emailSt)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            getEvents(true);
                        }
                    });
                    return;
                }
                fl.setVisibility(View.GONE);
                showErrorAlert("Error", getResources().getString(R.string.no_server_error));
            }
            return;
        }

    }
    /**
     * eventIntent is set before the download starts because the callback below only starts it. The
     * orders are downloaded for whatever HomeActivity.current_event holds.
     */
    public void goToHomeActivity() {
        eventIntent = new Intent(this, HomeActivity.class);
        // call the api - in callback navigate to HomeActivity
        DataManager.getInstance().downloadAllOrders(this, Usermanager.getInstance().getToken(getApplicationContext()), HomeActivity.current_event, callback);
    }

    /**
     * Ignores the success flag. Once the order download reports back, it always opens the prepared
     * intent and finishes this screen.
     */
    ICallback callback = new ICallback() {
        @Override
        public void onAPICompleted(API_CALSS call, boolean success, boolean isJson, String message) {
            FrameLayout progressBarHolder = findViewById(R.id.progressBarHolder);
            progressBarHolder.setVisibility(View.GONE);
            startActivity(eventIntent);
            finish();
        }
    };

    /**
     * Returning to the screen starts with the keyboard closed, so the closed spacing is restored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        keyboardClosed.setVisibility(View.VISIBLE);
        keyboardOpen.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static field is cleared only if it still points to this instance, so a newer
        // instance's reference is not wiped.
        if (signInActivity == this) {
            signInActivity = null;
        }
    }

    private void handleLogin(){
    }

    /**
     * Offline login needs two things: a local user record for the entered email, and a match with
     * the last email saved after a successful download. Only then is getEvents(false) run from
     * cached data. Either failure shows the wrong-credentials alert.
     */
    public void signinThroughDB() {
        if (Usermanager.getInstance().getUser(this, emailSt) == null) {
            FrameLayout progressBarHolder = findViewById(R.id.progressBarHolder);
            progressBarHolder.setVisibility(View.GONE);
            showErrorAlert("היי", getResources().getString(R.string.wrong_credentials));
            return;
        }
        FrameLayout progressBarHolder = findViewById(R.id.progressBarHolder);
        progressBarHolder.setVisibility(View.GONE);
        SharedPreferences defaultPrefs = getSharedPreferences("default_preferences", MODE_PRIVATE);
        String user_email = defaultPrefs.getString("user_email", "");
        if (emailSt.equalsIgnoreCase(user_email)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    getEvents(false);
                }
            });
            return;
        }
        progressBarHolder.setVisibility(View.GONE);
        showErrorAlert("היי", getResources().getString(R.string.wrong_credentials));
    }

    /**
     * Repeats the login-button path using whatever is currently in the fields.
     */
    private void autosignin() {
        tickchackSignin();
    }

    //get users events
    public void getEvents(boolean fromDownload) {
        events = DataManager.getInstance().getEvents(this);
        if (events.size() == 0) {
            FrameLayout progressBarHolder = findViewById(R.id.progressBarHolder);
            progressBarHolder.setVisibility(View.GONE);
            if (fromDownload) {
                showErrorAlert("שים לב", getResources().getString(R.string.no_events));
            } else {
                showErrorAlert("Error", getResources().getString(R.string.no_internet_error));
            }
        } else if (events.size() > 1) {
            // Several events: the list is handed to DataManager for ChooseEventActivity, and this
            // screen finishes.
            eventIntent = new Intent(this, ChooseEventActivity.class);
            DataManager.getInstance().events = events;

            startActivity(eventIntent);
            finish();
        } else {
            // Exactly one event becomes the current event.
            HomeActivity.current_event = events.get(0);
            SharedPreferences defaultPrefs = this.getSharedPreferences("default_preferences", MODE_PRIVATE);
            // The stored current event id defaults to "0" when none has been saved.
            String current_event_id = defaultPrefs.getString("current event", "0");
            // The static intent doubles as a guard, so the download service is started at most
            // once while that intent stays set.
            if( DataManager.downloadServiceIntent == null ) {
                DataManager.downloadServiceIntent = new Intent(this, DownloadOrdersService.class);
                DataManager.downloadServiceIntent.putExtra("token", Usermanager.getInstance().getToken(this.getApplicationContext()));
                this.startService(DataManager.downloadServiceIntent);
            }
            // Order bookkeeping is reset only when the single event differs from the stored one.
            // For example, stored "0" and event eid "17" differ, so the update time becomes 0 and
            // orders are marked as not downloaded.
            if(!current_event_id.equalsIgnoreCase(HomeActivity.current_event.eid)){
                // change in default preferences- current_event
                SharedPreferences.Editor currEvents = defaultPrefs.edit();
                currEvents.putString("current event",HomeActivity.current_event.eid);
                currEvents.apply();
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putLong("ordersUpdated_"+HomeActivity.current_event.eid, 0);
                // Formatting Date(0) gives the epoch in the device's time zone, for example
                // "01.01.70 | 02:00" on a device two hours ahead of UTC.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy | HH:mm");
                editor.putString("ordersUpdatedString_"+HomeActivity.current_event.eid, format.format(new Date(0)));
                editor.apply();
                DataManager.getInstance().setOrdersDownloaded(false);
            }
            handler = new Handler();
            goToHomeActivity();

        }

    }


    public class WebAppInterface {

        @JavascriptInterface
        public void loginToken(String userId, String token) {
            Toast.makeText(SignInActivity.this, "Data from web: " + token,Toast.LENGTH_LONG).show();
            runOnUiThread(new Runnable() {
                public void run() {
                    getEvents(true);

                }
            });
        }
    }
}
