/*
 * Drives the app under Robolectric from launch to the sign-in screen and through each way of
 * signing in: password, SMS or e-mail code, a code on the clipboard, Google and the web page, plus
 * the offline and failure paths. Static helpers type into fields by view id, click and then step
 * the driver, and read the outbox file for the last code sent, so a test can run the code flow
 * from end to end. Google sign-in is steered through the static account field of the shadow named
 * in the config, which each Google test sets before launching. Results are read back from the top
 * activity, shared preferences, the local database, the latest alert dialog and the latest toast.
 */
package com.miralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.miralia.app.miralia.data.LiCoreDBmanager;
import com.miralia.stub.GoogleSignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Every way in, from SplashActivity to the sign-in screen and on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInStandIn.class)
public class SignInTest {

    /**
     * Every sign-in test starts here, so the splash routing has already run and the test fails at
     * once if the sign-in screen isn't reached within the limit.
     */
    static AppDriver atSignIn() throws Exception {
        AppDriver driver = new AppDriver().launch();
        assertTrue(driver.runUntilScreen(15, SignInActivity.class));
        return driver;
    }

    /**
     * Sets the text straight on the top activity's field with no step afterwards, so any text
     * watchers run but nothing else is advanced until the next click or run.
     */
    static void type(AppDriver driver, int id, String text) {
        ((EditText) driver.top().findViewById(id)).setText(text);
    }

    /**
     * performClick returns false when no click listener ran, which fails the test; the single step
     * then lets the click's follow-up work happen before the next assertion.
     */
    static void click(AppDriver driver, int id) {
        assertTrue(driver.top().findViewById(id).performClick());
        driver.step();
    }

    /**
     * The enter-password click comes between the email and the password, in the order the screen
     * asks for them, and the login click comes last.
     */
    static void signInWithPassword(AppDriver driver, String email, String password) {
        type(driver, R.id.email_or_phone, email);
        click(driver, R.id.enter_password);
        type(driver, R.id.password, password);
        click(driver, R.id.loginBtn);
    }

    /** Asks for a code by SMS for the user with two events and waits for the verification view. */
    static View askForCode(AppDriver driver) {
        type(driver, R.id.email_or_phone, "dana@example.com");
        click(driver, R.id.sms_code);
        View verification = driver.top().findViewById(R.id.sms_verification_view);
        // The view turns visible only after the reply arrives, so this polls rather than checking
        // once; the view is looked up before waiting, so the same reference is watched throughout.
        assertTrue(driver.runUntil(15, () -> verification.getVisibility() == View.VISIBLE));
        return verification;
    }

    static void typeCode(AppDriver driver, String code) {
        // Puts one character into each of the six boxes in order; a code shorter than six
        // characters makes substring throw.
        int[] boxes = {R.id.et_code_1, R.id.et_code_2, R.id.et_code_3, R.id.et_code_4, R.id.et_code_5, R.id.et_code_6};
        for (int i = 0; i < 6; i++) {
            type(driver, boxes[i], code.substring(i, i + 1));
        }
    }

    /**
     * The latest message is the last line of the outbox file, and the code is its last six
     * characters: a line ending in "…123456" gives "123456". An empty file makes get(-1) throw.
     */
    static String lastCode() throws Exception {
        List<String> lines = Files.readAllLines(new File("target/stub-outbox.txt").toPath());
        String last = lines.get(lines.size() - 1);
        return last.substring(last.length() - 6);
    }

    /**
     * Returns null while no alert dialog has been shown and otherwise the latest one's message as
     * a string, so runUntil can poll it with a simple null check.
     */
    static String alert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void passwordSignInSavesTheProfileAndRoutes() throws Exception {
        AppDriver driver = atSignIn();
        // A partial address keeps both the login and the SMS buttons disabled; the full address
        // then enables the SMS button.
        type(driver, R.id.email_or_phone, "dana@");
        assertFalse(driver.top().findViewById(R.id.loginBtn).isEnabled());
        assertFalse(driver.top().findViewById(R.id.sms_code).isEnabled());
        type(driver, R.id.email_or_phone, "dana@example.com");
        assertTrue(driver.top().findViewById(R.id.sms_code).isEnabled());
        click(driver, R.id.enter_password);
        type(driver, R.id.password, "door1234");
        click(driver, R.id.loginBtn);
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));
        // The saved profile is checked in two places: the name in shared preferences and the row
        // in tbl_Users found by email.
        assertEquals("דנה", driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE)
                .getString("user_name", null));
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery("select name from tbl_Users where email=?",
                new String[]{"dana@example.com"});
        assertTrue(cursor.moveToFirst());
        assertEquals("דנה", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void wrongPasswordShowsTheWrongCredentialsAlert() throws Exception {
        AppDriver driver = atSignIn();
        // A wrong password must leave the user on SignInActivity with the wrong-credentials alert.
        signInWithPassword(driver, "dana@example.com", "guess");
        assertTrue(driver.runUntil(15, () -> alert() != null));
        assertEquals(driver.app().getString(R.string.wrong_credentials), alert());
        assertTrue(driver.top() instanceof SignInActivity);
    }

    @Test
    public void offlineSignsInFromTheCachedUser() throws Exception {
        AppDriver driver = atSignIn();
        signInWithPassword(driver, "dana@example.com", "door1234");
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));

        // The next start finds no token but the cached user, with the network gone.
        driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit().remove("user_token").commit();
        // The second driver is created but not yet launched, so the network can be switched off
        // before its splash routing runs.
        AppDriver offline = new AppDriver();
        ConnectivityManager cm = (ConnectivityManager) offline.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        offline.launch();
        assertTrue(offline.runUntilScreen(15, SignInActivity.class));
        // With no network, a password the server would not accept still reaches the chooser for
        // the email that was cached by the first sign-in.
        signInWithPassword(offline, "dana@example.com", "anything");
        assertTrue(offline.runUntilScreen(15, ChooseEventActivity.class));
    }

    @Test
    public void offlineWithoutACachedUserShowsTheAlert() throws Exception {
        AppDriver driver = atSignIn();
        // No earlier sign-in has cached this user, so offline the right password still gets the
        // wrong-credentials alert, which is read straight after the click without waiting.
        ConnectivityManager cm = (ConnectivityManager) driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        signInWithPassword(driver, "dana@example.com", "door1234");
        assertEquals(driver.app().getString(R.string.wrong_credentials), alert());
    }

    @Test
    public void showPasswordSwitchesTheField() throws Exception {
        AppDriver driver = atSignIn();
        click(driver, R.id.enter_password);
        EditText password = driver.top().findViewById(R.id.password);
        click(driver, R.id.show_password);
        // The first toggle leaves only the visible-password variation, and the second restores the
        // text class combined with the password variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        click(driver, R.id.show_password);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void smsCodeSignsIn() throws Exception {
        AppDriver driver = atSignIn();
        askForCode(driver);
        // The number is shown masked down to its last four digits, and the timer text starts with
        // 0 while it counts.
        assertEquals("XXX-XXX4567", ((TextView) driver.top().findViewById(R.id.tv_phone_number)).getText().toString());
        assertTrue(((TextView) driver.top().findViewById(R.id.tv_timer)).getText().toString().startsWith("0"));
        // Filling all six boxes is enough to submit the code; no button is clicked.
        typeCode(driver, lastCode());
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndEmptiesTheBoxes() throws Exception {
        AppDriver driver = atSignIn();
        View verification = askForCode(driver);
        String code = lastCode();
        // Picks a code that surely differs from the one sent: if the real code is 000000, 111111
        // is typed instead.
        String wrong = code.equals("000000") ? "111111" : "000000";
        typeCode(driver, wrong);
        assertTrue(driver.runUntil(15, () -> "הקוד שגוי או שפג תוקפו".equals(ShadowToast.getTextOfLatestToast())));
        // After the rejection, the boxes are emptied, which is checked on the first one.
        assertEquals("", ((EditText) driver.top().findViewById(R.id.et_code_1)).getText().toString());

        click(driver, R.id.tv_send_again);
        // Waits until the outbox's last line carries a code different from the first one; a failed
        // read counts as not yet.
        assertTrue(driver.runUntil(15, () -> {
            try {
                return !lastCode().equals(code);
            } catch (Exception e) {
                return false;
            }
        }));
        // Checking send-by-email switches the shown destination to the email address; the result
        // of the toast wait isn't asserted, and the outbox's last line is checked instead.
        click(driver, R.id.cb_send_email);
        assertEquals("dana@example.com", ((TextView) driver.top().findViewById(R.id.tv_phone_number)).getText().toString());
        driver.runUntil(15, () -> "קוד נשלח גם למייל".equals(ShadowToast.getTextOfLatestToast()));
        List<String> outbox = Files.readAllLines(new File("target/stub-outbox.txt").toPath());
        assertTrue(outbox.get(outbox.size() - 1).startsWith("to dana@example.com"));
        click(driver, R.id.btn_goBack);
        // The go-back control hides the verification view again.
        assertEquals(View.GONE, verification.getVisibility());
    }

    @Test
    public void unknownEmailShowsTheNewUserAlert() throws Exception {
        AppDriver driver = atSignIn();
        type(driver, R.id.email_or_phone, "stranger@example.com");
        click(driver, R.id.sms_code);
        // Asking for a code for an unregistered email raises an alert, of which only a fragment of
        // the text is matched.
        assertTrue(driver.runUntil(15, () -> alert() != null));
        assertTrue(alert().contains("לא רשום"));
    }

    @Test
    public void googleSignInLogsInTheAccount() throws Exception {
        GoogleSignInStandIn.account = "omer@example.com";
        AppDriver driver = atSignIn();
        click(driver, R.id.google_signin_button);
        assertTrue(driver.runUntilScreen(15, HomeActivity.class));
    }

    @Test
    public void googleSignInWithNoAccountShowsTheCancelMessage() throws Exception {
        GoogleSignInStandIn.account = null;
        AppDriver driver = atSignIn();
        click(driver, R.id.google_signin_button);
        assertTrue(driver.runUntil(10, () -> "Sign-in canceled".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, driver.top().findViewById(R.id.progressBarHolder).getVisibility());
    }

    @Test
    public void forgotPasswordOpensAndClosesWithBack() throws Exception {
        // The screen is opened twice to cover both ways out: its own back control and the system
        // back.
        AppDriver driver = atSignIn();
        click(driver, R.id.forgot_pw);
        assertTrue(driver.runUntilScreen(5, ForgotPwActivity.class));
        click(driver, R.id.back_btn_wrapper);
        assertTrue(driver.runUntilScreen(5, SignInActivity.class));
        click(driver, R.id.forgot_pw);
        assertTrue(driver.runUntilScreen(5, ForgotPwActivity.class));
        driver.top().onBackPressed();
        assertTrue(driver.runUntilScreen(5, SignInActivity.class));
    }

    @Test
    public void aCodeOnTheClipboardSignsInOnceAndOnlyWhileTheCodeIsAskedFor() throws Exception {
        AppDriver driver = atSignIn();
        // The code is requested and the verification view closed again; a code put on the
        // clipboard in that state must be ignored, leaving the app on SignInActivity with empty
        // boxes.
        askForCode(driver);
        click(driver, R.id.btn_goBack);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                driver.app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("sms", "הקוד שלך: " + lastCode()));
        driver.run(6);
        assertTrue(driver.top() instanceof SignInActivity);
        assertEquals("", ((EditText) driver.top().findViewById(R.id.et_code_1)).getText().toString());

        clipboard.clearPrimaryClip();
        // This time the verification view is open, so the clipboard code alone reaches the
        // chooser.
        askForCode(driver);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("sms", "הקוד שלך: " + lastCode()));
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));
        // Running on after arriving checks the code was applied only once: a second attempt would
        // show the wrong-code toast.
        driver.run(2);
        assertFalse(ShadowToast.showedToast("הקוד שגוי או שפג תוקפו"));
    }

    @Test
    public void googleSignInWhoseEventsFailShowsTheServerAlert() throws Exception {
        GoogleSignInStandIn.account = "omer@example.com";
        // Event 103's ticket list is broken in the served data, so loading the Google account's
        // events fails and the no-server alert shows while the app stays on sign-in.
        AppDriver driver = new AppDriver(StartRoutingTest.withBrokenEvent("103")).launch();
        assertTrue(driver.runUntilScreen(15, SignInActivity.class));
        click(driver, R.id.google_signin_button);
        assertTrue(driver.runUntil(15, () -> alert() != null));
        assertEquals(driver.app().getString(R.string.no_server_error), alert());
    }

    /** Launches the web sign-in screen from its own launcher entry, found by its label. */
    static WebView atWebSignIn(AppDriver driver) {
        // Queries this package's launcher activities and launches the one whose label matches; if
        // none matches, nothing is launched and the instanceof check below fails.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(driver.app().getPackageName());
        for (android.content.pm.ResolveInfo entry : driver.app().getPackageManager().queryIntentActivities(main, 0)) {
            if ("כניסה דרך האתר".equals(entry.loadLabel(driver.app().getPackageManager()).toString())) {
                driver.launch(new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name));
            }
        }
        assertTrue(driver.top() instanceof SignInActivity_);
        return driver.top().findViewById(R.id.webView);
    }

    /** Plays the web page's part: it leaves its session cookie (when given a token) and finishes loading. */
    static void pageFinished(AppDriver driver, WebView web, String token) {
        // The cookie is set before onPageFinished is called with the last loaded URL, so it is
        // already there when the client handles the finished page; a null token sets no cookie.
        String site = "https://app.ticketing.example/";
        if (token != null) {
            android.webkit.CookieManager.getInstance().setCookie(site, "miralia_token=" + token);
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        driver.step();
    }

    @Test
    public void theWebPagesSessionCookieSignsInToTheChooserOrHome() throws Exception {
        AppDriver driver = new AppDriver();
        WebView web = atWebSignIn(driver);
        // A finished page with no session cookie must leave the user on the web sign-in screen.
        pageFinished(driver, web, null);
        driver.run(1);
        assertTrue(driver.top() instanceof SignInActivity_);
        // A real token from the server, left as the cookie, routes dana to the chooser.
        pageFinished(driver, web, driver.server.signIn("dana@example.com"));
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));

        // A second driver signed in as omer, with his single event, ends on HomeActivity showing
        // that event's title.
        AppDriver solo = new AppDriver();
        pageFinished(solo, atWebSignIn(solo), solo.server.signIn("omer@example.com"));
        assertTrue(solo.runUntilScreen(15, HomeActivity.class));
        assertEquals("הופעת סולו", ((TextView) solo.top().findViewById(R.id.event_title)).getText().toString());
    }

    @Test
    public void webSignInLoadsTheLoginPageAndHandsOutOtherHosts() throws Exception {
        AppDriver driver = new AppDriver();
        WebView web = atWebSignIn(driver);
        // The first page loaded is the login page; its address with /Login and everything after it
        // replaced by /events stands for a page of the same site.
        String login = shadowOf(web).getLastLoadedUrl();
        assertTrue(login.contains("/Login"));
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        String appUrl = login.replaceAll("/Login.*", "/events");
        // A page of the same site stays in the WebView (false), while another host is taken over
        // (true) and, after a step, handed out as an ACTION_VIEW intent that the driver records.
        assertFalse(client.shouldOverrideUrlLoading(web, appUrl));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
        driver.step();
        assertEquals("https://elsewhere.example/page", driver.handedOut.stream()
                .filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().get().getDataString());
    }
}
