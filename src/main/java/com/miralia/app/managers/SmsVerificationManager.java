/*
 * Drives a six-box one-time code screen. Showing it masks the phone number, starts a three-minute
 * countdown, focuses the first box and polls the clipboard for a six-digit code. Typed or pasted
 * digits move focus along the boxes, and filling the last box posts the joined code as the
 * password of a login request. Success hands the "user" object to Usermanager and notifies the
 * listener; failure shows the server message and clears the boxes. Resend and the email/phone
 * toggle post to a second endpoint, so setEmail (and setICallback for login) must be called before
 * the user acts; hideVerificationView and cleanup stop the timer and the polling.
 */
package com.miralia.app.managers;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.miralia.app.ICallback;
import com.miralia.app.R;
import com.miralia.app.fonts.AssistantTextView;
import com.miralia.app.requests.MultiPartRequest;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything runs on the thread that owns the views, since the watchers, timer, handler and Volley
 * callbacks all touch them directly.
 */
public class SmsVerificationManager {
    private Context context;
    private View verificationView;
    private TextView tvPhoneNumber, tvTimer, tvSendAgain;
    private Button btnGoback;
    private AssistantTextView cbSendEmail;
    private EditText[] codeInputs;
    private CountDownTimer countDownTimer;
    private String phoneNumber;
    private RequestQueue requestQueue;
    private SmsRetrieverClient smsRetrieverClient;
    private BroadcastReceiver smsVerificationReceiver;
    private OnVerificationCompleteListener verificationListener;
    private OnResendCodeListener resendListener;
    /**
     * Starts as "phone"; handleView flips it between "phone" and "email", and the value is sent in
     * the resend and toggle request bodies.
     */
    private String sendTo = "phone";
    private String email;
    private ICallback callback;
    // Runs the clipboard polling; emptied whenever the view is hidden or cleaned up.
    private final Handler clipboardHandler = new Handler();

    /**
     * All views are looked up once here, so verificationView must already contain every id used in
     * initializeViews. Each manager builds its own Volley queue.
     */
    public SmsVerificationManager(Context context, View verificationView) {
        this.context = context;
        this.verificationView = verificationView;
        this.requestQueue = Volley.newRequestQueue(context);
        initializeViews();
        setupCodeInputs();
        setupClickListeners();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setICallback(ICallback callback) {
        this.callback = callback;
    }

    /**
     * Polls the primary clip every 2000 ms on the looper of the thread that built this manager.
     * It stops at a six-digit match, or when the view is hidden or cleaned up; a new start drops
     * an earlier loop first.
     */
    private void startClipboardMonitoring() {
        // The clipboard reference is captured by the runnable and reused on every poll.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Drops any loop still pending from an earlier show, so only one polling chain exists.
        clipboardHandler.removeCallbacksAndMessages(null);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (clipboard.hasPrimaryClip()) {
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        CharSequence clipText = clipData.getItemAt(0).getText();
                        if (clipText != null) {
                            String clipboardText = clipText.toString();

                            // Check if clipboard contains a 6-digit code
                            Pattern pattern = Pattern.compile("\\b\\d{6}\\b");
                            // The word boundaries on both sides mean "code 123456." matches, but a
                            // seven-digit run such as "1234567" does not.
                            Matcher matcher = pattern.matcher(clipboardText);

                            if (matcher.find()) {
                                String code = matcher.group();
                                fillCodeInputs(code);
                                return; // Stop monitoring once we found a code
                            }
                        }
                    }
                }
                // Reached only when no code was found, so the chain keeps rescheduling itself
                // until a match or until the handler is emptied.
                clipboardHandler.postDelayed(this, 2000); // Check every 2 seconds
            }
        };

        // The first check runs at once instead of after the first two-second wait.
        clipboardHandler.post(runnable);
    }

    private void fillCodeInputs(String code) {
        // The length guard keeps charAt() in range. Each box gets exactly one character, so each
        // box's TextWatcher fires and moves focus forward as it would when typing; the last box's
        // watcher then verifies the code, once.
        if (code.length() == 6) {
            for (int i = 0; i < 6; i++) {
                codeInputs[i].setText(String.valueOf(code.charAt(i)));
            }
        }
    }

    // Interfaces for callbacks

    public interface OnVerificationCompleteListener {
        void onVerificationSuccess(String code);
        void onVerificationFailed(String error);
    }

    public interface OnResendCodeListener {
        void onResendRequested();
    }

    private void initializeViews() {
        tvPhoneNumber = verificationView.findViewById(R.id.tv_phone_number);
        tvTimer = verificationView.findViewById(R.id.tv_timer);
        tvSendAgain = verificationView.findViewById(R.id.tv_send_again);
        btnGoback = verificationView.findViewById(R.id.btn_goBack);
        cbSendEmail = verificationView.findViewById(R.id.cb_send_email);

        // Initialize 6 code input EditTexts
        codeInputs = new EditText[6];
        codeInputs[0] = verificationView.findViewById(R.id.et_code_1);
        codeInputs[1] = verificationView.findViewById(R.id.et_code_2);
        codeInputs[2] = verificationView.findViewById(R.id.et_code_3);
        codeInputs[3] = verificationView.findViewById(R.id.et_code_4);
        codeInputs[4] = verificationView.findViewById(R.id.et_code_5);
        codeInputs[5] = verificationView.findViewById(R.id.et_code_6);

        // Forcing left-to-right keeps box 0 on the left and digits in reading order even inside a
        // right-to-left layout.
        for (EditText editText : codeInputs
        ) {
            editText.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            editText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    private void setupCodeInputs() {
        for (int i = 0; i < codeInputs.length; i++) {
            final int index = i;

            codeInputs[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.i("asd", "asd");
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A box that now holds one character hands focus to the next box; only the
                    // last box asks for verification. A box emptied by delete hands focus back,
                    // except the first box, which has nowhere to go.
                    if (s.length() == 1) {
                        // Move to next input
                        if (index < codeInputs.length - 1) {
                            codeInputs[index + 1].requestFocus();
                        } else {
                            // This is the last input, check if complete
                            checkCodeComplete();
                        }
                    } else if (s.length() == 0 && index > 0) {
                        // Move to previous input on delete
                        codeInputs[index - 1].requestFocus();
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Handle backspace
            codeInputs[i].setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Delete on an already empty box changes no text, so the TextWatcher never
                    // fires. This listener clears the previous box and steps back to it; the focus
                    // comes last, after that box's watcher has moved it one box further back.
                    // Returning true consumes the key event.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        EditText currentEditText = (EditText) v;
                        if (currentEditText.getText().toString().isEmpty() && index > 0) {
                            codeInputs[index - 1].setText("");
                            codeInputs[index - 1].requestFocus();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Verification has no button; it starts from the last box's TextWatcher.
     */
    private void setupClickListeners() {
        // Resend code
        tvSendAgain.setOnClickListener(v -> resendCode());

        // Go back
        btnGoback.setOnClickListener(v -> goBack());

        cbSendEmail.setOnClickListener(v -> sendCodeViaEmail());

        // Auto-verify when 6th digit is entered (handled in TextWatcher)
    }

    /**
     * The number is stored because handleView needs it to restore the masked number when toggling
     * back from email.
     */
    public void showVerificationView(String phoneNumber) {
        this.phoneNumber = phoneNumber;

        // Update phone number display
        String maskedNumber = maskPhoneNumber(phoneNumber);
        tvPhoneNumber.setText(maskedNumber);

        // Start countdown timer
        startCountdownTimer();

        // Show the verification view
        verificationView.setVisibility(View.VISIBLE);

        // Focus on first input
        codeInputs[0].requestFocus();

        startClipboardMonitoring();
    }

    /**
     * phoneNumber must not be null, since length() is called on it. For "0521234567" the result is
     * "XXX-XXX4567"; a string shorter than four characters is returned unmasked.
     */
    private String maskPhoneNumber(String phoneNumber) {
        if (phoneNumber.length() >= 4) {
            return "XXX-XXX" + phoneNumber.substring(phoneNumber.length() - 4);
        }
        return phoneNumber;
    }

    private void startCountdownTimer() {
        // Cancelling first keeps an older timer from firing onFinish over a fresh countdown after
        // a resend.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Runs for 180000 ms with a tick each 1000 ms.
        countDownTimer = new CountDownTimer(180000, 1000) { // 3 minutes = 180 seconds
            @Override
            public void onTick(long millisUntilFinished) {
                // For 125400 ms left: seconds = 125, minutes = 2, seconds = 5, shown as "02:05".
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                tvTimer.setText(String.format("%02d:%02d", minutes, seconds));
            }

            @Override
            public void onFinish() {
                // Expiry disables every box; only a successful resend turns them back on.
                tvTimer.setText("תוקף הקוד פג. אנא בקשו קוד חדש.");
                tvSendAgain.setVisibility(View.VISIBLE);
                enableCodeInputs(false);
            }
        }.start();
    }

    /**
     * Called only from the last box's watcher, so a code is sent only when the joined text reaches
     * six characters; with box 3 empty the length is 5 and nothing happens.
     */
    private void checkCodeComplete() {
        String code = getEnteredCode();
        if (code.length() == 6) {
            verifyCode();
        }
    }

    private String getEnteredCode() {
        StringBuilder code = new StringBuilder();
        for (EditText editText : codeInputs) {
            code.append(editText.getText().toString());
        }
        return code.toString();
    }

    private void goBack() {
        clipboardHandler.removeCallbacksAndMessages(null);
        verificationView.setVisibility(View.GONE);
    }

    /**
     * The same code is read again here and captured by the success callback for the listener.
     */
    private void verifyCode() {
        String code = getEnteredCode();

        // Validate code length
        if (code.length() != 6) {
            Toast.makeText(context, "אנא הזינו קוד בן 6 ספרות", Toast.LENGTH_SHORT).show();
            return;
        }


        // Show loading state
        btnGoback.setEnabled(false);
        btnGoback.setText("מאמת...");
        String url = "https://app.ticketapp.example/user/login/";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            // The code travels in the password field, with isLoginByPassword false telling the
            // server it is a one-time code.
            jsonBody.put("password", code);
            jsonBody.put("isLoginByPassword", false);
            jsonBody.put("handleError", true);
            jsonBody.put("loginSource", "application");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultiPartRequest jsonObjectRequest = new MultiPartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The raw error body, when there is one, is logged before it is parsed.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String json = null;
                    try {
                        json = new String(volleyError.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    Log.i("Error:", json);
                }
                btnGoback.setEnabled(true);
                btnGoback.setText("חזרה אחורה");
                NetworkResponse networkResponse = volleyError.networkResponse;
                // This default stays unless the error body parses as JSON and carries a "message"
                // field; a non-JSON body lands in the catch and keeps it.
                String errorMessage = "שגיאה באימות הקוד";
                if (networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        String errorData = new String(volleyError.networkResponse.data, "UTF-8");
                        JSONObject jsonError = new JSONObject(errorData);
                        errorMessage = jsonError.optString("message", errorMessage);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (verificationListener != null) {
                    verificationListener.onVerificationFailed(errorMessage);
                }
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

                // Clearing lets the user type a new attempt into empty boxes starting from the
                // first.
                clearCodeInputs();

            }
        }, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // optJSONObject returns null when "user" is absent. A missing "miralia_user_app"
                // is passed on as "-1".
                JSONObject user = jsonObject.optJSONObject("user");
                String miraliaUserApp = jsonObject.optString("miralia_user_app", "-1");
                // user may be null here, and the callback stored by setICallback is passed on as
                // it stands.
                Usermanager.getInstance().handleLogin(context, user, miraliaUserApp, callback);
                btnGoback.setEnabled(true);
                btnGoback.setText("חזרה אחורה");
                // Stopping the countdown keeps its expiry from disabling the boxes after a
                // successful login.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                if (verificationListener != null) {
                    verificationListener.onVerificationSuccess(code);
                }

                Toast.makeText(context, "האימות הושלם בהצלחה!", Toast.LENGTH_SHORT).show();
            }
        }, jsonBody);

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * The label stays disabled until a response arrives, blocking repeated taps. On success the
     * countdown restarts, the boxes are re-enabled and cleared, and the resend listener is told.
     */
    private void resendCode() {
        tvSendAgain.setEnabled(false);
        tvSendAgain.setText("שולח...");

        String url = "https://app.ticketapp.example/user/loginEmail";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("sendTo", sendTo);
            jsonBody.put("loginSource", "application");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultiPartRequest jsonObjectRequest = new MultiPartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                tvSendAgain.setEnabled(true);
                tvSendAgain.setText("שלח שוב");
                Toast.makeText(context, "שגיאה בשליחת הקוד", Toast.LENGTH_SHORT).show();
            }
        }, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                tvSendAgain.setEnabled(true);
                tvSendAgain.setText("שלח שוב");
                startCountdownTimer();
                enableCodeInputs(true);
                clearCodeInputs();
                Toast.makeText(context, "הקוד נשלח שוב", Toast.LENGTH_SHORT).show();

                if (resendListener != null) {
                    resendListener.onResendRequested();
                }
            }
        }, jsonBody) ;

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Each call flips sendTo and relabels the screen to match: the contact line shows the email
     * address or the masked phone, and the toggle button offers the other channel. The labels are
     * looked up by id on every call.
     */
    private void handleView() {
        if (sendTo.equalsIgnoreCase("phone")) {
            sendTo = "email";
            tvPhoneNumber.setText(email);
            AssistantTextView emailButton = verificationView.findViewById(R.id.cb_send_email);
            emailButton.setText("קוד לנייד");
            AssistantTextView title = verificationView.findViewById(R.id.title);
            title.setText("הטסנו אליכם הודעה");
            AssistantTextView subtitle = verificationView.findViewById(R.id.subtitle);
            subtitle.setText("תציצו רגע בדואר אלקטרוני");
            AssistantTextView verificationExplanatory = verificationView.findViewById(R.id.verficatoin_explanatory);
            verificationExplanatory.setText("בדקות אלו נשלח אליכם מייל ל-");
        } else {
            sendTo = "phone";
            String maskedPhone = maskPhoneNumber(phoneNumber);
            tvPhoneNumber.setText(maskedPhone);
            AssistantTextView emailButton = verificationView.findViewById(R.id.cb_send_email);
            emailButton.setText("קוד למייל");
            AssistantTextView title = verificationView.findViewById(R.id.title);
            title.setText("הטסנו אליכם מסרון");
            AssistantTextView subtitle = verificationView.findViewById(R.id.subtitle);
            subtitle.setText("תציצו רגע בנייד");
            AssistantTextView verificationExplanatory = verificationView.findViewById(R.id.verficatoin_explanatory);
            verificationExplanatory.setText("בדקות אלו נשלח אליכם מסרון ל-");
        }
    }

    private void sendCodeViaEmail() {
        // The flip happens before the body is built, so the first tap sends "email" and the next
        // tap sends "phone".
        handleView();

        String url = "https://app.ticketapp.example/user/loginEmail";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("sendTo", sendTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultiPartRequest jsonObjectRequest = new MultiPartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, "שגיאה בשליחת קוד למייל", Toast.LENGTH_SHORT).show();
            }
        }, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Toast.makeText(context, "קוד נשלח גם למייל", Toast.LENGTH_SHORT).show();
            }
        }, jsonBody) ;

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Each setText("") fires that box's watcher, which moves focus back; the final requestFocus
     * puts it on the first box regardless.
     */
    private void clearCodeInputs() {
        for (EditText editText : codeInputs) {
            editText.setText("");
        }
        codeInputs[0].requestFocus();
    }

    private void enableCodeInputs(boolean enabled) {
        for (EditText editText : codeInputs) {
            editText.setEnabled(enabled);
        }
    }

    /**
     * Unlike goBack, this also cancels the countdown, so no expiry runs while the screen is
     * hidden.
     */
    public void hideVerificationView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        clipboardHandler.removeCallbacksAndMessages(null);
        verificationView.setVisibility(View.GONE);
    }


    // Public methods to set listeners
    public void setOnVerificationCompleteListener(OnVerificationCompleteListener listener) {
        this.verificationListener = listener;
    }

    public void setOnResendCodeListener(OnResendCodeListener listener) {
        this.resendListener = listener;
    }

    // Clean up resources
    public void cleanup() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        clipboardHandler.removeCallbacksAndMessages(null);

        if (requestQueue != null) {
            requestQueue.cancelAll(this);
        }
    }
}
