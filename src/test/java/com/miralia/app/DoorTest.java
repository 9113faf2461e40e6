package com.miralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miralia.app.miralia.data.LiCoreDBmanager;
import com.miralia.stub.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The door: choose an event, scan tickets in and out, enter all, search and open orders. */
@RunWith(RobolectricTestRunner.class)
public class DoorTest {

    /** Signs in as the user with two events and opens the chooser; rounds of sync are held off. */
    static AppDriver atChooser() throws Exception {
        AppDriver driver = StartRoutingTest.signedIn("dana@example.com");
        driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit()
                .putLong("refresh", 600000).commit();
        driver.launch();
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));
        return driver;
    }

    static RecyclerView openEventList(AppDriver driver) {
        assertTrue(driver.top().findViewById(R.id.eventList).performClick());
        View decor = driver.top().getWindow().getDecorView();
        assertTrue(driver.runUntil(5, () -> {
            RecyclerView list = decor.findViewById(R.id.events_list_view_rc);
            return list != null && list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null;
        }));
        return decor.findViewById(R.id.events_list_view_rc);
    }

    /** Chooses the festival event from the list and waits for the home screen. */
    static AppDriver atDoor() throws Exception {
        AppDriver driver = atChooser();
        RecyclerView list = openEventList(driver);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(driver.runUntilScreen(15, HomeActivity.class));
        assertTrue(driver.runUntil(10, () -> QRCodeScannerActivity.qrCodeScannerActivity.original != null));
        return driver;
    }

    static void scan(AppDriver driver, String code) throws Exception {
        assertTrue(driver.runUntil(5, () -> {
            try {
                return CameraStandIn.show(QRCodeScannerActivity.qrCodeScannerActivity.barcodeView.getBarcodeView(), code);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        View home = driver.top().getWindow().getDecorView();
        assertTrue(driver.runUntil(5, () -> home.findViewById(R.id.show_qr_found).getVisibility() == View.VISIBLE
                || home.findViewById(R.id.show_qr_burned_found).getVisibility() == View.VISIBLE
                || home.findViewById(R.id.show_qr_canceled_found).getVisibility() == View.VISIBLE));
    }

    static String text(AppDriver driver, int id) {
        return ((TextView) driver.top().findViewById(id)).getText().toString();
    }

    static int enterOf(String qid) {
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery("select enter from tbl_qrcode where qid=?", new String[]{qid});
        cursor.moveToFirst();
        int enter = cursor.getInt(0);
        cursor.close();
        return enter;
    }

    static String queued(String qid) {
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(
                "select enter from tbl_Action where qrs=? and requestId='0'", new String[]{qid});
        String enter = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return enter;
    }

    @Test
    public void chooseAnEventOpensHomeOnIt() throws Exception {
        AppDriver driver = atChooser();
        assertEquals("שלום דנה", text(driver, R.id.user_name));
        assertEquals("פסטיבל האביב", text(driver, R.id.eventList));
        RecyclerView list = openEventList(driver);
        assertEquals(1, list.getAdapter().getItemCount());
        View decor = driver.top().getWindow().getDecorView();
        TextView loadMore = decor.findViewById(R.id.load_more);
        loadMore.performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) decor.findViewById(R.id.search_str)).setText("102");
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) decor.findViewById(R.id.search_str)).setText("");
        driver.run(0.5);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(driver.runUntilScreen(15, HomeActivity.class));
        assertEquals("101", HomeActivity.current_event.eid);
        assertEquals("פסטיבל האביב", text(driver, R.id.event_title));
    }

    @Test
    public void scanningAValidTicketLetsItIn() throws Exception {
        AppDriver driver = atDoor();
        scan(driver, "T90001");
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.show_qr_found).getVisibility());
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.green_screen).getVisibility());
        assertEquals("יוסי לוי", text(driver, R.id.holder_name));
        assertEquals("1/2", text(driver, R.id.ticket_amount));
        assertEquals("עוד 1 כרטיסים", text(driver, R.id.number_of_tickets));
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.btn_enter_all).getVisibility());
        assertTrue(driver.runUntil(5, () -> enterOf("90001") == 1));
        assertEquals("1", queued("90001"));
    }

    @Test
    public void aCodeGivenAsAUrlIsLookedUpByItsLastSegment() throws Exception {
        AppDriver driver = atDoor();
        scan(driver, "https://tickets.example/t/T90020");
        assertEquals("שרה מזרחי", text(driver, R.id.holder_name));
        assertTrue(driver.runUntil(5, () -> enterOf("90020") == 1));
    }

    @Test
    public void aTicketAlreadyInShowsTheBurnedPanelAndTheExitSliderLetsItOut() throws Exception {
        AppDriver driver = atDoor();
        scan(driver, "T90002");
        assertTrue(driver.runUntil(5, () -> enterOf("90002") == 1));
        driver.run(1.5);
        scan(driver, "T90002");
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.show_qr_burned_found).getVisibility());
        assertEquals(driver.app().getString(R.string.hoppa_burned), text(driver, R.id.burned_title));
        assertEquals("יוסי לוי", text(driver, R.id.ticket_holder));
        android.widget.SeekBar slider = driver.top().findViewById(R.id.slider_exit).findViewById(R.id.myseek);
        slider.setProgress(90);
        ((HomeActivity) driver.top()).sliderExitCompleleted();
        assertEquals(View.GONE, driver.top().findViewById(R.id.show_qr_burned_found).getVisibility());
        assertEquals(0, enterOf("90002"));
        assertEquals("0", queued("90002"));
        assertTrue(driver.runUntil(5, () -> QRCodeScannerActivity.cameraState));
    }

    @Test
    public void continueClosesTheBurnedPanelAndAnUnknownCodeShowsNotExist() throws Exception {
        AppDriver driver = atDoor();
        scan(driver, "T90021");
        driver.run(1.5);
        scan(driver, "T90021");
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.show_qr_burned_found).getVisibility());
        driver.top().findViewById(R.id.rl_continue).performClick();
        assertEquals(View.GONE, driver.top().findViewById(R.id.show_qr_burned_found).getVisibility());
        scan(driver, "NO-SUCH-CODE");
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.show_qr_canceled_found).getVisibility());
        assertEquals(driver.app().getString(R.string.not_exist), text(driver, R.id.cancel_title));
    }
}
