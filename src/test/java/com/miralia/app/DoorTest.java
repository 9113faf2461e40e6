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
        return atChooser(new java.io.File("stubs/data.json"));
    }

    static AppDriver atChooser(java.io.File data) throws Exception {
        AppDriver driver = StartRoutingTest.signedIn("dana@example.com", data);
        // Written with commit, which writes synchronously, before launch, so the value is in place
        // when the app starts.
        driver.app().getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit()
                .putLong("refresh", 600000).commit();
        driver.launch();
        // The budget is wall-clock seconds, as for every runUntil here.
        assertTrue(driver.runUntilScreen(15, ChooseEventActivity.class));
        return driver;
    }

    static RecyclerView openEventList(AppDriver driver) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // selector has one.
        assertTrue(driver.top().findViewById(R.id.eventList).performClick());
        View decor = driver.top().getWindow().getDecorView();
        // The list is searched from the decor view, and row 0's view holder appears only after the
        // list has bound and laid out its first row.
        assertTrue(driver.runUntil(5, () -> {
            RecyclerView list = decor.findViewById(R.id.events_list_view_rc);
            return list != null && list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null;
        }));
        return decor.findViewById(R.id.events_list_view_rc);
    }

    static AppDriver atDoor() throws Exception {
        return chooseFirstEvent(atChooser());
    }

    /** Chooses the first coming event from the list and waits for the home screen and its orders. */
    static AppDriver chooseFirstEvent(AppDriver driver) {
        openEventList(driver).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(driver.runUntilScreen(15, HomeActivity.class));
        // The static scanner instance must already exist here, or the lambda throws
        // NullPointerException instead of returning false.
        assertTrue(driver.runUntil(10, () -> QRCodeScannerActivity.qrCodeScannerActivity.original != null));
        return driver;
    }

    static void scan(AppDriver driver, String code) throws Exception {
        // show is retried each step until it returns true; checked exceptions are wrapped because
        // a BooleanSupplier cannot throw them.
        assertTrue(driver.runUntil(5, () -> {
            try {
                return CameraStandIn.show(QRCodeScannerActivity.qrCodeScannerActivity.barcodeView.getBarcodeView(), code);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        View home = driver.top().getWindow().getDecorView();
        // A scan ends on one of three panels: found, burned for a ticket already in, or canceled,
        // which also answers unknown codes.
        assertTrue(driver.runUntil(5, () -> home.findViewById(R.id.show_qr_found).getVisibility() == View.VISIBLE
                || home.findViewById(R.id.show_qr_burned_found).getVisibility() == View.VISIBLE
                || home.findViewById(R.id.show_qr_canceled_found).getVisibility() == View.VISIBLE));
    }

    static String text(AppDriver driver, int id) {
        // Throws ClassCastException when the id is not a TextView.
        return ((TextView) driver.top().findViewById(id)).getText().toString();
    }

    static int enterOf(String qid) {
        // Expects a row with that qid; on an empty cursor getInt throws.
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
        // At first only one event is listed; load_more brings in the second.
        assertEquals(1, list.getAdapter().getItemCount());
        View decor = driver.top().getWindow().getDecorView();
        TextView loadMore = decor.findViewById(R.id.load_more);
        loadMore.performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) decor.findViewById(R.id.search_str)).setText("102");
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) decor.findViewById(R.id.search_str)).setText("");
        // A short run before clicking lets the list settle after the filter is cleared.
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
        View card = driver.top().findViewById(R.id.regular_ticket_view);
        // The deal text is found by its tag inside the found card.
        assertEquals(" עסקה: 5001", ((TextView) card.findViewWithTag("200")).getText().toString());
        // One of the order's two tickets is now in, so the count reads 1/2 and enter-all is
        // offered.
        assertEquals("1/2", text(driver, R.id.ticket_amount));
        assertEquals("עוד 1 כרטיסים", text(driver, R.id.number_of_tickets));
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.btn_enter_all).getVisibility());
        // The entry reaches the database after the scan, so it is waited for; the queued action
        // then carries "1".
        assertTrue(driver.runUntil(5, () -> enterOf("90001") == 1));
        assertEquals("1", queued("90001"));

        // Leaving the screen right after a scan: the queued relaunch does not resume the camera.
        scan(driver, "T90020");
        // Only the top controller is paused, outside the driver, so the activity stays on the
        // stack.
        driver.stack.get(driver.stack.size() - 1).pause();
        driver.run(2);
        assertFalse(QRCodeScannerActivity.cameraState);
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
        // The first scan lets the ticket in; the second, after a pause, finds it already in and
        // shows the burned panel.
        assertTrue(driver.runUntil(5, () -> enterOf("90002") == 1));
        driver.run(1.5);
        scan(driver, "T90002");
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.show_qr_burned_found).getVisibility());
        assertEquals(driver.app().getString(R.string.hoppa_burned), text(driver, R.id.burned_title));
        assertEquals("יוסי לוי", text(driver, R.id.ticket_holder));
        // The exit slider's inner SeekBar is dragged; the ticket goes back out in the database at
        // once, an exit is queued, and the camera then comes back.
        slide(driver, driver.top().findViewById(R.id.slider_exit).findViewById(R.id.myseek));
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
        // Tapped through the window with real touch events rather than performClick.
        tap(driver, driver.top().findViewById(R.id.rl_continue));
        assertEquals(View.GONE, driver.top().findViewById(R.id.show_qr_burned_found).getVisibility());
        // Continuing from the burned panel leaves no order page open.
        assertEquals(null, OrderFragment.orderFragment);
        // A code the data does not hold ends on the canceled panel with the not_exist title.
        scan(driver, "NO-SUCH-CODE");
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.show_qr_canceled_found).getVisibility());
        assertEquals(driver.app().getString(R.string.not_exist), text(driver, R.id.cancel_title));
    }

    /** A finger's tap at the view's on-screen centre, dispatched to the activity's window. */
    static void tap(AppDriver driver, View view) {
        int[] at = new int[2];
        // Window coordinates of the view's top-left corner; a view at (100, 200) of size 80 by 40
        // is tapped at (140, 220).
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        driver.top().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP share one down time and lie 50 ms apart; the short run afterwards lets any
        // posted click handling happen.
        driver.top().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        driver.run(0.3);
    }

    /** Drags a slider's thumb from its start to its end, as a finger would. */
    static void slide(AppDriver driver, android.widget.SeekBar bar) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Coordinates are local to the bar: the drag starts 15% of its width past the left
        // padding.
        float start = bar.getPaddingLeft() + bar.getWidth() * 0.15f;
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, start, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves each cover a tenth of the way to the right edge; for a bar 1000 wide with
            // no padding, x goes 235, 320 and so on to 1000.
            float x = start + (bar.getWidth() - start) * i / 10f;
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts one pixel inside the right edge, and one step then runs what the
        // release set off.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
        driver.step();
    }

    static android.widget.ListView orderList(AppDriver driver) {
        EditText search = driver.top().findViewById(R.id.search_str);
        // Focusing the search field brings up the order list, which is awaited until it has an
        // adapter and is visible.
        search.requestFocus();
        android.widget.ListView list = driver.top().findViewById(R.id.ticketslist);
        assertTrue(driver.runUntil(5, () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE));
        return list;
    }

    static java.util.List<String> names(android.widget.ListView list) {
        // A TreeSet sorts the names and keeps each once, so an order listed over several rows
        // appears a single time.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            com.miralia.app.models.QRS qr = (com.miralia.app.models.QRS) list.getAdapter().getItem(i);
            // A gift row is named by gift.name and any other by the order's fullname, as the order
            // page's header does.
            names.add(qr.isGift ? qr.gift.name : qr.order.fullname);
        }
        return new java.util.ArrayList<>(names);
    }

    /** Binds a row that matches into the view of one that does not, as a scrolled list reuses rows. */
    static View reusedFor(android.widget.ListView list, java.util.function.Predicate<com.miralia.app.models.QRS> matches) {
        int match = -1, other = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            boolean matched = matches.test((com.miralia.app.models.QRS) list.getAdapter().getItem(i));
            // Both indices end on the last row of their kind; the list must hold at least one of
            // each, or getView is called with -1.
            match = matched ? i : match;
            other = matched ? other : i;
        }
        // The row built fresh for the other item is passed back as convertView, so the adapter
        // rebinds it for the match.
        return list.getAdapter().getView(match, list.getAdapter().getView(other, null, list), list);
    }

    static void openOrder(AppDriver driver, android.widget.ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            com.miralia.app.models.QRS qr = (com.miralia.app.models.QRS) list.getAdapter().getItem(i);
            if (name.equals(qr.isGift ? qr.gift.name : qr.order.fullname)) {
                // The click goes to a row view the adapter builds fresh, not one attached to the
                // list, so it relies on getView setting the listener.
                list.getAdapter().getView(i, null, list).performClick();
                driver.run(0.3);
                return;
            }
        }
        throw new AssertionError("no order " + name);
    }

    @Test
    public void enterAllEntersTheRestOfTheOrderButItsGiftAndExtra() throws Exception {
        AppDriver driver = atDoor();
        scan(driver, "T90001");
        // The scanned ticket's order offers enter-all on the scanner's card, and its popup names
        // the holder.
        driver.top().findViewById(R.id.btn_enter_all).performClick();
        EnterAllPopupView popup = driver.top().findViewById(R.id.all_in_view);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("יוסי לוי", ((TextView) popup.findViewById(R.id.holder_name)).getText().toString());
        driver.run(0.3);
        // The popup's SeekBar is dragged after a short run; the other plain ticket enters, while
        // the two excluded tickets, 90003 and 90004, stay at 0.
        slide(driver, popup.findViewById(R.id.myseek));
        assertTrue(driver.runUntil(5, () -> enterOf("90002") == 1));
        assertEquals(0, enterOf("90003"));
        assertEquals(0, enterOf("90004"));
        // The popup hides itself, and a later scan of another order shows that order's holder, so
        // the scanner keeps working.
        assertTrue(driver.runUntil(5, () -> popup.getVisibility() == View.GONE));
        scan(driver, "T90020");
        assertEquals("שרה מזרחי", text(driver, R.id.holder_name));
    }

    @Test
    public void searchNarrowsTheOrdersByEachWord() throws Exception {
        AppDriver driver = atDoor();
        android.widget.ListView list = orderList(driver);
        // All four orders, sorted, before any search.
        assertEquals(java.util.Arrays.asList("יוסי לוי", "מיכל ברק", "רון אבן", "שרה מזרחי"), names(list));
        EditText search = driver.top().findViewById(R.id.search_str);
        search.setText("מזרחי");
        assertEquals(java.util.Arrays.asList("שרה מזרחי"), names(list));
        // A phone number, and then two words that must both match, each leave the same two orders;
        // a deal number finds its one order.
        search.setText("0541112233");
        assertEquals(java.util.Arrays.asList("יוסי לוי", "מיכל ברק"), names(list));
        search.setText("yossi@ 123456789");
        assertEquals(java.util.Arrays.asList("יוסי לוי", "מיכל ברק"), names(list));
        search.setText("מיכל");
        assertEquals(java.util.Arrays.asList("מיכל ברק"), names(list));
        search.setText("5003");
        assertEquals(java.util.Arrays.asList("שרה מזרחי"), names(list));

        // A row that showed a plain order, reused for a gift, shows the buyer's line again.
        search.setText("");
        View row = reusedFor(list, qr -> qr.isGift);
        assertEquals(View.VISIBLE, row.findViewById(R.id.gift_giver).getVisibility());
    }

    @Test
    public void anOrderOpensWithItsTicketsAndItsSlidersLetThemInAndOut() throws Exception {
        AppDriver driver = atDoor();
        openOrder(driver, orderList(driver), "שרה מזרחי");
        OrderFragment page = OrderFragment.orderFragment;
        assertNotNull(page);
        assertEquals("שרה מזרחי", ((TextView) page.view.findViewById(R.id.holder_name)).getText().toString());
        assertTrue(((TextView) page.view.findViewById(R.id.deal_number)).getText().toString().contains("5003"));
        android.widget.ListView tickets = page.view.findViewById(R.id.ticketslist);
        // The order page lists two ticket rows, none of them in yet.
        assertEquals(2, tickets.getAdapter().getCount());
        assertEquals("0/2", ((TextView) page.view.findViewById(R.id.ticket_amount)).getText().toString());
        driver.run(0.3);
        View row = tickets.getChildAt(0);
        slide(driver, row.findViewById(R.id.slider_enter).findViewById(R.id.myseek));
        // The entered row is read back by its qid through the adapter, and the header count
        // follows to 1/2.
        assertTrue(driver.runUntil(5, () -> enterOf(((com.miralia.app.models.QRS) tickets.getAdapter().getItem(0)).qid) == 1));
        assertEquals("1/2", ((TextView) page.view.findViewById(R.id.ticket_amount)).getText().toString());
        // A pause before the exit slider; afterwards the count returns to 0/2.
        driver.run(1.2);
        slide(driver, row.findViewById(R.id.slider_exit).findViewById(R.id.myseek));
        assertTrue(driver.runUntil(5, () -> enterOf(((com.miralia.app.models.QRS) tickets.getAdapter().getItem(0)).qid) == 0));
        assertEquals("0/2", ((TextView) page.view.findViewById(R.id.ticket_amount)).getText().toString());

        driver.top().onBackPressed();
        // Back removes the page: the static clears, fragment_place is empty and the camera view
        // shows again, so another order can be opened.
        assertTrue(driver.runUntil(5, () -> OrderFragment.orderFragment == null));
        assertEquals(0, ((android.view.ViewGroup) driver.top().findViewById(R.id.fragment_place)).getChildCount());
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.qrcamera).getVisibility());
        openOrder(driver, orderList(driver), "יוסי לוי");
        assertEquals("יוסי לוי", ((TextView) OrderFragment.orderFragment.view.findViewById(R.id.holder_name)).getText().toString());

        // A row that showed a ticket without additional info, reused for the parking extra, shows it.
        View reused = reusedFor(OrderFragment.orderFragment.view.findViewById(R.id.ticketslist), qr -> !qr.title.equals("0"));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.plain_ticket_additional_info).getVisibility());
        assertEquals("חניה", ((TextView) reused.findViewById(R.id.plain_ticket_additional_info)).getText().toString());
    }

    @Test
    public void aCanceledOrderOpensTheCanceledPanel() throws Exception {
        AppDriver driver = atDoor();
        openOrder(driver, orderList(driver), "רון אבן");
        // A canceled order does not open the page but shows the canceled panel with its holder.
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.show_qr_canceled_found).getVisibility());
        assertEquals("רון אבן", text(driver, R.id.ticket_holder_canceled));
        assertEquals(null, OrderFragment.orderFragment);
    }

    @Test
    public void backOnTheScannerAsksBeforeLeaving() throws Exception {
        AppDriver driver = atDoor();
        driver.top().onBackPressed();
        // Back asks with the sure_exit message; the negative button keeps the scanner and its
        // camera, the positive one returns to the chooser.
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(driver.app().getString(R.string.sure_exit), String.valueOf(org.robolectric.Shadows.shadowOf(ask).getMessage()));
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(driver.runUntil(5, () -> QRCodeScannerActivity.cameraState));
        assertTrue(driver.top() instanceof HomeActivity);
        driver.top().onBackPressed();
        ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.runUntilScreen(5, ChooseEventActivity.class));
    }

    @Test
    public void theFlashlightButtonTurnsTheTorchOnAndOff() throws Exception {
        AppDriver driver = atDoor();
        // The torch state is read from CameraPreview's private torchOn field by reflection.
        java.lang.reflect.Field torch = com.journeyapps.barcodescanner.CameraPreview.class.getDeclaredField("torchOn");
        torch.setAccessible(true);
        Object preview = QRCodeScannerActivity.qrCodeScannerActivity.barcodeView.getBarcodeView();
        driver.top().findViewById(R.id.btn_flash_light).performClick();
        assertEquals(true, torch.get(preview));
        driver.top().findViewById(R.id.btn_flash_light).performClick();
        assertEquals(false, torch.get(preview));
    }

    /** The stub's data with one more order on event 101: a group of the given size, "קבוצת ענק". */
    static java.io.File withGroupOrder(int size) throws Exception {
        return StartRoutingTest.dataWith("group-" + size, data -> {
            org.json.JSONArray qrs = new org.json.JSONArray();
            // One QR row per ticket, all of ticket id 11, not entered and status 1, with qids
            // counting from 70000; size 3 gives 70000, 70001 and 70002 and codes G0 to G2.
            for (int i = 0; i < size; i++) {
                qrs.put(new org.json.JSONObject().put("id", "11").put("oid", "5009").put("qid", String.valueOf(70000 + i))
                        .put("enter", 0).put("status", 1).put("ticli", "G" + i).put("type", "ticket").put("title", "0"));
            }
            // The order has status "2" and empty seats, special and gifts arrays.
            data.getJSONArray("orders").put(new org.json.JSONObject().put("eid", "101").put("oid", "5009")
                    .put("name_first", "קבוצת").put("name_last", "ענק").put("status", "2")
                    .put("tickets", new org.json.JSONArray().put(new org.json.JSONObject().put("tid", "11").put("extras", new org.json.JSONArray())))
                    .put("seats", new org.json.JSONArray()).put("special", new org.json.JSONArray())
                    .put("gifts", new org.json.JSONArray()).put("qrs", qrs));
        });
    }

    @Test
    public void anOrderOfOver200TicketsShowsItsMessage() throws Exception {
        // With 201 tickets the order page refuses with a toast and never opens.
        AppDriver driver = atChooser(withGroupOrder(201));
        chooseFirstEvent(driver);
        openOrder(driver, orderList(driver), "קבוצת ענק");
        assertEquals("לא ניתן להכנס להזמנה מעל 200 כרטיס", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, OrderFragment.orderFragment);
    }

    @Test
    public void theOrderPageOffersEnterAllOnlyUnderTheGroupSize() throws Exception {
        AppDriver driver = atChooser(withGroupOrder(10));
        chooseFirstEvent(driver);
        openOrder(driver, orderList(driver), "שרה מזרחי");
        // The small order offers enter-all on its page, while the 10-ticket group shows 0/10 and
        // hides it.
        assertEquals(View.VISIBLE, OrderFragment.orderFragment.view.findViewById(R.id.btn_enter_all).getVisibility());
        driver.top().onBackPressed();
        assertTrue(driver.runUntil(5, () -> OrderFragment.orderFragment == null));
        openOrder(driver, orderList(driver), "קבוצת ענק");
        assertEquals("0/10", ((TextView) OrderFragment.orderFragment.view.findViewById(R.id.ticket_amount)).getText().toString());
        assertEquals(View.GONE, OrderFragment.orderFragment.view.findViewById(R.id.btn_enter_all).getVisibility());
    }

    @Test
    public void theEventListShowsEightAtATimeAndMoreOnScrolling() throws Exception {
        AppDriver driver = atChooser(StartRoutingTest.dataWith("many-events", data -> {
            org.json.JSONArray mine = data.getJSONArray("users").getJSONObject(0).getJSONArray("events");
            // Thirty more events, ids 200 to 229, start one day (86400 seconds) apart, and all are
            // added to the first user's events.
            for (int i = 0; i < 30; i++) {
                data.getJSONArray("events").put(new org.json.JSONObject().put("eid", String.valueOf(200 + i))
                        .put("title", "מופע " + i).put("image", "").put("time_start", 1925000000 + i * 86400)
                        .put("tickets", new org.json.JSONArray()).put("extras", new org.json.JSONArray())
                        .put("special", new org.json.JSONArray()));
                mine.put(String.valueOf(200 + i));
            }
        }));
        RecyclerView list = openEventList(driver);
        driver.run(0.5);
        int shown = list.getAdapter().getItemCount();
        // The first load is a whole number of pages of eight and stays under 31.
        assertTrue(shown % 8 == 0 && shown < 31);
        // Scrolling far past the end loads exactly one more page of eight.
        list.scrollBy(0, 5000);
        assertTrue(driver.runUntil(3, () -> list.getAdapter().getItemCount() == shown + 8));
    }

    @Test
    public void theEventSearchIgnoresCaseAndClearingItLeavesNoLoadMoreWithoutPastEvents() throws Exception {
        AppDriver driver = atChooser(StartRoutingTest.dataWith("no-past-events", data -> {
            // Only the second event changes, taking a Latin title and a new start time; after that
            // the list shows two events and no load_more.
            data.getJSONArray("events").getJSONObject(1).put("title", "Jazz Night").put("time_start", 1925000000);
        }));
        RecyclerView list = openEventList(driver);
        View sheet = list;
        // load_more and search_str are looked up inside the EventListTopSheet, so the list's
        // parents are climbed until it is found.
        while (!(sheet instanceof com.miralia.app.view.EventListTopSheet)) {
            sheet = (View) sheet.getParent();
        }
        assertEquals(View.GONE, sheet.findViewById(R.id.load_more).getVisibility());
        EditText search = sheet.findViewById(R.id.search_str);
        // An upper-case query matches the mixed-case title.
        search.setText("JAZZ");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, sheet.findViewById(R.id.load_more).getVisibility());
    }

    @Test
    public void withNoEventsTheSelectorSaysSoAndIsDisabled() throws Exception {
        // A fresh driver with no sign-in launches the chooser directly; with no events, the
        // selector shows no_events and is disabled.
        AppDriver driver = new AppDriver();
        driver.launch(new android.content.Intent(driver.app(), ChooseEventActivity.class));
        assertEquals(driver.app().getString(R.string.no_events), text(driver, R.id.eventList));
        assertFalse(driver.top().findViewById(R.id.eventList).isEnabled());
    }
}
