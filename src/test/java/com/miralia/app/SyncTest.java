/*
 * Drives the whole app under Robolectric against the stub server and checks each outcome in up to
 * three places: the server's own state through driver.server, the app's SQLite tables through
 * count, and the views of the top screen. Every test starts with syncingDoor. It then acts through
 * scans, menu actions or server edits, and waits with runUntil until a condition holds.
 * Server-side edits are made while holding the server instance's lock, which its request handling
 * also takes, so a sync round never reads a half-made change. The last test instead alters the
 * database and its version between two launches.
 */
package com.miralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Background sync with the stub, the side menu, and the database's upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** At the door on the festival with the sync service running at its shortest interval. */
    static AppDriver syncingDoor() throws Exception {
        // The refresh value is committed synchronously before the event is chosen, so it is
        // already stored when the screens after the chooser start.
        AppDriver driver = DoorTest.atChooser();
        driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit()
                .putLong("refresh", 7000).commit();
        return DoorTest.chooseFirstEvent(driver);
    }

    /**
     * Returns the enter count of ticket qid in order oid as the server holds it. A qid that is not
     * in the order throws an AssertionError naming it, and an unknown oid fails on the null order.
     */
    static int serverEnter(AppDriver driver, String oid, String qid) throws Exception {
        org.json.JSONArray qrs = driver.server.order(oid).getJSONArray("qrs");
        for (int i = 0; i < qrs.length(); i++) {
            if (qrs.getJSONObject(i).getString("qid").equals(qid)) {
                return qrs.getJSONObject(i).getInt("enter");
            }
        }
        throw new AssertionError(qid);
    }

    /**
     * Meant for one-row aggregates such as count(*): it reads the first column of the first row
     * from the app's shared database and closes the cursor before returning.
     */
    static int count(String sql, String... args) {
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    /**
     * Checked exceptions become IllegalStateException, so this fits a plain boolean condition. The
     * AssertionError for a missing qid is an Error, not an Exception, so it passes through the
     * catch unchanged.
     */
    static boolean serverHas(AppDriver driver, String oid, String qid, int enter) {
        try {
            return serverEnter(driver, oid, qid) == enter;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** How long until the sync service's next round, by the service's own handler. */
    static long nextRoundIn() {
        // This reads the static thisInstance, so the service must already have started. The result
        // is the earliest task time on the handler's looper minus the uptime clock; for example,
        // just after a round is posted at a 15000 ms interval it is about 15000.
        android.os.Handler handler = DownloadOrdersService.thisInstance.handler;
        return shadowOf(handler.getLooper()).getNextScheduledTaskTime().toMillis() - android.os.SystemClock.uptimeMillis();
    }

    static Menu menu(AppDriver driver) {
        return ((NavigationView) driver.top().findViewById(R.id.nav_view)).getMenu();
    }

    static View header(AppDriver driver) {
        // Index 0 is the navigation view's first header, which holds the user, event, count and
        // refresh controls these tests read.
        return ((NavigationView) driver.top().findViewById(R.id.nav_view)).getHeaderView(0);
    }

    @Test
    public void anEntryAtTheDoorReachesTheServerAndTheHomeScreenShowsTheSync() throws Exception {
        AppDriver driver = syncingDoor();
        // The scanned text is the ticket's ticli, T90020, while the server and tbl_Action key the
        // same ticket by its qid, 90020.
        DoorTest.scan(driver, "T90020");
        assertTrue(driver.runUntil(20, () -> serverHas(driver, "5003", "90020", 1)));
        assertTrue(driver.runUntil(5, () -> count("select count(*) from tbl_Action where qrs=?", "90020") == 0));
        TextView updated = driver.top().findViewById(R.id.update_time);
        // The pattern expects three dot-separated pairs of digits, a bar, then hours and minutes,
        // written once a round has succeeded.
        assertTrue(driver.runUntil(5, () -> updated.getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d\\d \\| \\d\\d:\\d\\d")));
        assertEquals(View.VISIBLE, updated.getVisibility());
        assertEquals(R.drawable.is_connected, shadowOf(driver.top().findViewById(R.id.connection_imge).getBackground()).getCreatedFromResId());
        TextView tickets = header(driver).findViewById(R.id.tickets_text);
        // Before any entry the header reads 5(0), as the side menu test shows; the one entry made
        // here raises the bracketed count to 5(1).
        assertTrue(driver.runUntil(5, () -> tickets.getText().toString().endsWith(" 5(1)")));
    }

    @Test
    public void anOrderChangedOnTheServerReachesTheDeviceAndCanBeScanned() throws Exception {
        AppDriver driver = syncingDoor();
        driver.run(1);
        JSONObject order = driver.server.order("5003");
        // Holding the server's lock, which request routing and touch also take, keeps the stub's
        // worker threads from answering a sync while the new ticket is added but not yet stamped.
        synchronized (driver.server) {
            // The first ticket is copied through its JSON text so the new entry is a separate
            // object. Only qid and ticli change, so the holder and amount asserted after the scan
            // come from the copied ticket.
            order.getJSONArray("qrs").put(new JSONObject(order.getJSONArray("qrs").getJSONObject(0).toString())
                    .put("qid", "90022").put("ticli", "T90022"));
            // touch stamps the order with the current time, so get_orders lists it as changed on
            // the device's next incremental fetch.
            driver.server.touch(order);
        }
        assertTrue(driver.runUntil(20, () -> count("select count(*) from tbl_qrcode where qid=?", "90022") == 1));
        DoorTest.scan(driver, "T90022");
        assertEquals("שרה מזרחי", DoorTest.text(driver, R.id.holder_name));
        assertEquals("1/3", DoorTest.text(driver, R.id.ticket_amount));
    }

    @Test
    public void aRejectedBatchGoesBackToTheQueue() throws Exception {
        AppDriver driver = syncingDoor();
        // Starting again reloads the data file and points the running listener at the new state.
        // That state knows none of the tokens handed out before, so the app's next upload is
        // answered with Invalid user, which the status view then shows.
        com.miralia.stub.StubServer restarted = com.miralia.stub.StubServer.start(new File("stubs/data.json"));
        DoorTest.scan(driver, "T90021");
        TextView status = driver.top().findViewById(R.id.update_time);
        assertTrue(driver.runUntil(20, () -> status.getText().toString().contains("Invalid user")));
        assertEquals("1", DoorTest.queued("90021"));
        assertEquals(0, serverEnter(driver, "5003", "90021"));
        assertEquals(0, restarted.order("5003").getJSONArray("qrs").getJSONObject(1).getInt("enter"));
    }

    @Test
    public void aFullSyncReplacesTheEventsOrders() throws Exception {
        AppDriver driver = syncingDoor();
        assertEquals(1, count("select count(*) from tbl_Orders where id=?", "5003"));
        // The order is moved to another event without touch, so an incremental fetch would not
        // list it. Only a full fetch that replaces the event's orders can drop it on the device.
        driver.server.order("5003").put("eid", "999");
        DoorTest.scan(driver, "T90001");
        // A long click on the connection icon resets the event's stored updated value to 0, as
        // asserted next, and that starts a full sync.
        driver.top().findViewById(R.id.connection_imge).performLongClick();
        assertEquals(0L, driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE)
                .getLong("ordersUpdated_101", -1));
        assertTrue(driver.runUntil(20, () -> count("select count(*) from tbl_Orders where id=?", "5003") == 0));
        // Order 5001 must survive the replacement.
        assertEquals(1, count("select count(*) from tbl_Orders where id=?", "5001"));
    }

    @Test
    public void theSideMenuShowsTheUserTheEventAndItsCounts() throws Exception {
        AppDriver driver = syncingDoor();
        View header = header(driver);
        assertEquals("שלום דנה", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        assertEquals("פסטיבל האביב", ((TextView) header.findViewById(R.id.event_text)).getText().toString());
        // The counts fill in after loading, so only the first one is waited for.
        assertTrue(driver.runUntil(5, () -> ((TextView) header.findViewById(R.id.deals_text)).getText().toString().endsWith(" 2")));
        assertTrue(((TextView) header.findViewById(R.id.tickets_text)).getText().toString().endsWith(" 5(0)"));
        assertTrue(((TextView) header.findViewById(R.id.textView_exTickets)).getText().toString().endsWith(" 1(0)"));
        assertEquals("גרסה 1.0", ((TextView) header.findViewById(R.id.version_text)).getText().toString());
        assertTrue(menu(driver).findItem(R.id.change_event).isVisible());
    }

    @Test
    public void theRefreshChoiceIsStoredAndCheckedOnTheNextStart() throws Exception {
        AppDriver driver = syncingDoor();
        ((RadioGroup) header(driver).findViewById(R.id.rgrp_sec)).check(R.id.sec_15);
        assertEquals(15000, driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).getLong("refresh", 0));
        // Once the service reschedules, the next round lies beyond the old 7000 ms interval but
        // within the new 15000 ms one.
        assertTrue(driver.runUntil(10, () -> nextRoundIn() > 7000));
        assertTrue(nextRoundIn() <= 15000);
        // The second driver gets a token put straight into preferences and registered with the
        // stub through signIn, so its launch skips sign-in and lands on the home screen.
        AppDriver again = new AppDriver();
        again.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit()
                .putString("user_token", again.server.signIn("omer@example.com")).commit();
        again.launch();
        assertTrue(again.runUntilScreen(15, HomeActivity.class));
        assertEquals(R.id.sec_15, ((RadioGroup) header(again).findViewById(R.id.rgrp_sec)).getCheckedRadioButtonId());
        // Signed in by token as a different user, the change_event item is hidden, unlike in the
        // side menu test.
        assertFalse(menu(again).findItem(R.id.change_event).isVisible());
    }

    @Test
    public void shareOffersTheStoreLink() throws Exception {
        AppDriver driver = syncingDoor();
        menu(driver).performIdentifierAction(R.id.share, 0);
        driver.step();
        // get throws if no chooser intent was handed out, which fails the test.
        Intent chooser = driver.handedOut.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst().get();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.miralia.app"));
    }

    @Test
    public void logoutReturnsThroughTheSplashToSignIn() throws Exception {
        AppDriver driver = syncingDoor();
        // The sync service is running before logout and must be stopped after it.
        assertFalse(driver.services.isEmpty());
        menu(driver).performIdentifierAction(R.id.logout, 0);
        assertTrue(driver.runUntilScreen(15, SignInActivity.class));
        // The screen before the last one is the splash, so logout passes through it on its way to
        // sign-in.
        assertEquals("SplashActivity", driver.screens.get(driver.screens.size() - 2));
        assertTrue(driver.services.isEmpty());
        assertEquals(null, driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).getString("user_token", null));
    }

    @Test
    public void changeEventOpensTheChooserAndExitClosesTheScreen() throws Exception {
        AppDriver driver = syncingDoor();
        menu(driver).performIdentifierAction(R.id.change_event, 0);
        assertTrue(driver.runUntilScreen(5, ChooseEventActivity.class));
        // Going back to the chooser stops the sync service.
        assertTrue(driver.services.isEmpty());
        DoorTest.chooseFirstEvent(driver);
        menu(driver).performIdentifierAction(R.id.exit, 0);
        assertTrue(driver.runUntilScreen(5, ChooseEventActivity.class));
    }

    @Test
    public void theDatabaseIsUpgradedInPlaceKeepingItsRows() throws Exception {
        AppDriver driver = new AppDriver().launch();
        assertTrue(driver.runUntilScreen(15, SignInActivity.class));
        SQLiteDatabase db = LiCoreDBmanager.getDatabase();
        // The table is rebuilt with an older three-column layout and one row, which the upgrade
        // must carry over.
        db.execSQL("drop table tbl_Events");
        db.execSQL("create table tbl_Events (id text primary key, title text, image text)");
        db.execSQL("insert into tbl_Events (id, title, image) values ('101', 'ערב ישן', '')");
        // A temp table left over from an earlier upgrade does not stop this one.
        db.execSQL("create table temp_tbl_Events (id text)");
        // Marking the file as version 30 makes the next open upgrade it; the second launch must
        // leave it at 31.
        db.setVersion(30);
        // This is a stored updated value for event 101 that the upgrade must remove, as checked at
        // the end.
        driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit()
                .putLong("ordersUpdated_101", 1700000000).commit();

        AppDriver again = new AppDriver().launch();
        assertTrue(again.runUntilScreen(15, SignInActivity.class));
        SQLiteDatabase upgraded = LiCoreDBmanager.getDatabase();
        assertEquals(31, upgraded.getVersion());
        Cursor cursor = upgraded.rawQuery("select * from tbl_Events", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("ערב ישן", cursor.getString(cursor.getColumnIndex("title")));
        // The upgraded table keeps the old row and gains the start column.
        assertTrue(cursor.getColumnIndex(com.miralia.app.miralia.data.LiCoreDBBuilder.COL_EVENTS_START) >= 0);
        cursor.close();
        assertFalse(again.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).contains("ordersUpdated_101"));
    }
}
