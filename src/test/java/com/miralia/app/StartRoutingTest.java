/*
 * Checks where the app lands after SplashActivity, depending on the token saved in preferences and
 * on the events the server returns for the user. Helpers sign a user in on the server before
 * launch by saving the token and a name, and build an edited copy of the data file so that one
 * event's reply comes back malformed. Each test launches a driver, waits for the target screen or
 * alert, and then reads views, preferences, DataManager or the database.
 */
package com.miralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.miralia.app.managers.DataManager;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Start routing: from SplashActivity, by the saved token and the user's events. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    static AppDriver signedIn(String email) throws Exception {
        return signedIn(email, new java.io.File("stubs/data.json"));
    }

    /**
     * Saves the server's token and a display name before the driver is launched, so the splash
     * finds a saved session; the caller launches it afterwards.
     */
    static AppDriver signedIn(String email, java.io.File data) throws Exception {
        AppDriver driver = new AppDriver(data);
        driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit()
                .putString("user_token", driver.server.signIn(email)).putString("user_name", "דנה").commit();
        return driver;
    }

    /** The stub's data, changed by the given edit and saved under target/ with the given name. */
    static java.io.File dataWith(String name, DataEdit edit) throws Exception {
        // Reads stubs/data.json afresh on each call, applies the edit and writes
        // target/<name>.json, replacing any earlier copy, so the original file is never changed by
        // a test.
        org.json.JSONObject data = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                new java.io.File("stubs/data.json").toPath()), "UTF-8"));
        edit.apply(data);
        java.io.File file = new java.io.File("target/" + name + ".json");
        java.nio.file.Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        return file;
    }

    interface DataEdit {
        void apply(org.json.JSONObject data) throws Exception;
    }

    /** The stub's data with the given event's ticket list holding a bare id instead of a ticket. */
    static java.io.File withBrokenEvent(String eid) throws Exception {
        // Only an event whose eid matches gets its tickets replaced by an array holding a bare id
        // instead of ticket objects; an unknown eid leaves the data unchanged.
        return dataWith("broken-" + eid, data -> {
            for (int i = 0; i < data.getJSONArray("events").length(); i++) {
                if (data.getJSONArray("events").getJSONObject(i).getString("eid").equals(eid)) {
                    data.getJSONArray("events").getJSONObject(i).put("tickets", new org.json.JSONArray().put("11"));
                }
            }
        });
    }

    /**
     * Unlike the alert helper in SignInTest, this one assumes an alert has already been shown, so
     * call it only after waiting for one.
     */
    static String alertMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void freshInstallShowsSplashThenSignIn() throws Exception {
        AppDriver driver = new AppDriver().launch();
        assertTrue(driver.runUntilScreen(15, SignInActivity.class));
        // A fresh install records exactly two screens, splash and then sign-in.
        assertEquals(Arrays.asList("SplashActivity", "SignInActivity"), driver.screens);
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.email_or_phone).getVisibility());
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.sms_code).getVisibility());
    }

    @Test
    public void savedTokenWithSeveralEventsOpensTheChooser() throws Exception {
        // dana has several events, so the chooser shows an event title and a greeting built from
        // the saved name.
        AppDriver driver = signedIn("dana@example.com").launch();
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));
        TextView selector = driver.top().findViewById(R.id.eventList);
        assertEquals("פסטיבל האביב", selector.getText().toString());
        assertEquals("שלום דנה", ((TextView) driver.top().findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void savedTokenWithOneEventOpensHomeWithItsScanner() throws Exception {
        AppDriver driver = signedIn("omer@example.com").launch();
        assertTrue(driver.runUntilScreen(15, HomeActivity.class));
        assertEquals("הופעת סולו", ((TextView) driver.top().findViewById(R.id.event_title)).getText().toString());
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.barcode_scanner).getVisibility());
    }

    @Test
    public void savedTokenWithNoEventsShowsTheAlert() throws Exception {
        AppDriver driver = signedIn("noa@example.com").launch();
        assertTrue(driver.runUntil(15, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(driver.app().getString(R.string.no_events), alertMessage());
    }

    @Test
    public void rejectedTokenLogsOutToSignIn() throws Exception {
        // A token the server doesn't know must be removed from preferences and end on sign-in,
        // allowed a longer limit of 20.
        AppDriver driver = new AppDriver();
        driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit()
                .putString("user_token", "no-such-token").commit();
        driver.launch();
        assertTrue(driver.runUntilScreen(20, SignInActivity.class));
        assertEquals(null, driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE)
                .getString("user_token", null));
    }

    @Test
    public void aMalformedEventsReplyKeepsTheCachedEventsAndNoOpenTransaction() throws Exception {
        // The first launch caches dana's two events; the second, with event 102 malformed, must
        // keep both cached events and leave no database transaction open.
        assertTrue(signedIn("dana@example.com").launch().runUntilScreen(15, ChooseEventActivity.class));
        AppDriver again = signedIn("dana@example.com", withBrokenEvent("102")).launch();
        assertTrue(again.runUntilScreen(15, ChooseEventActivity.class));
        assertEquals(2, DataManager.getInstance().getEvents(again.app()).size());
        assertFalse(LiCoreDBmanager.getDatabase().inTransaction());
    }

    @Test
    public void offlineUsesTheCachedEvents() throws Exception {
        AppDriver driver = signedIn("dana@example.com").launch();
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));
        // A new driver with an arbitrary token and no network still reaches the chooser from the
        // events cached by the first run.
        AppDriver again = new AppDriver();
        again.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit()
                .putString("user_token", "cached").commit();
        ConnectivityManager cm = (ConnectivityManager) again.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        again.launch();
        assertTrue(again.runUntilScreen(15, ChooseEventActivity.class));
    }
}
