/*
 * Keeps the device's local SQLite copy of events, ticket types, orders and QR codes in step with
 * the server, and answers the scanner and search screens from that copy. downloadMyEvents and
 * downloadAllOrders fetch JSON through APImanager. The events reply is written here, while order
 * replies go to storeOrders, which flattens each order into order, QR and ticket rows inside one
 * transaction. getQRByCode and the count helpers run raw SQL over those tables, and parseData
 * turns the rows into QRS objects with a nested order, gift and ticket. EnterExitQR records each
 * entry or exit both as action rows in a separate database and as the enter flag on the QR rows.
 * State is held in one shared instance and in the "default_preferences" file, where per-event
 * last-update times drive incremental order downloads.
 */
package com.miralia.app.managers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miralia.app.BasicActivity;
import com.miralia.app.DownloadOrdersService;
import com.miralia.app.HomeActivity;
import com.miralia.app.ICallback;
import com.miralia.app.R;
import com.miralia.app.SplashActivity;
import com.miralia.app.models.Events;
import com.miralia.app.models.Gift;
import com.miralia.app.models.Orders;
import com.miralia.app.models.QRS;
import com.miralia.app.models.Tickets;
import com.miralia.app.models.TicketsType;
import com.miralia.app.miralia.data.LiCoreDBBuilder;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DataManager {

    public static int GROUP_ORDER_MINIMUM = 8;

    /**
     * Created lazily by getInstance. Every caller shares this one object, so flags such as
     * serverProblems and the current QR are seen across the whole app.
     */
    private static DataManager instance = null;
    /**
     * Hold the context and event of the most recent downloadAllOrders call and are overwritten by
     * every call.
     */
    private Context current_context;
    private Events current_event;
    /**
     * Becomes true when storeOrders receives an empty order list together with a callback, meaning
     * the server had nothing newer. Callers can also set it directly.
     */
    private boolean ordersDownloaded = false;
    /**
     * Reset to false at the start of downloadAllOrders. It is set to true on a network error, a
     * non-ok reply, or a storage failure, but only in the paths where a callback is present.
     */
    private boolean serverProblems = false;
    /**
     * Held statically so logout can stop the download service through it and then null it.
     */
    public static Intent downloadServiceIntent;
    /**
     * The QR the user has selected. Clearing it through setCurrentQR also resets ticli to an empty
     * string.
     */
    private QRS currentQr;
    private String ticli= "";
    /**
     * Cached event list. logout sets it to null.
     */
    public List<Events> events;
    public boolean dataChanged = false;


    /**
     * Private, so the only instance is the one handed out by getInstance.
     */
    private DataManager() {
        super();
    }

    /**
     * The first call builds the instance and later calls return the same object. There is no
     * locking around the check.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public boolean isOrdersDownloaded() {
        return this.ordersDownloaded;
    }

    public void setOrdersDownloaded(boolean value) {
        this.ordersDownloaded = value;
    }

    public boolean isServerProblems() {
        return this.serverProblems;
    }

    public void setServerProblems(boolean value) {
        this.serverProblems = value;
    }

    /**
     * Fetches the user's events and replaces the local event list. On a network error the callback
     * gets DOWNLOAD_EVENTS_NO_SERVER with the error message. Every other outcome reports
     * DOWNLOAD_EVENTS, and it succeeds only when the reply's result is "ok" and every event row is
     * written. A null callback is allowed and just suppresses the report.
     */
    public void    downloadMyEvents(final Context context, final String token, final ICallback callback) {
        APImanager.getInstance().getEvents(context, token, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The message comes from the Volley error and is passed to the callback unchanged.
                if (callback != null) {
                    callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_EVENTS_NO_SERVER, false, false, error.getMessage());
                }
            }
        }, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    // The cast requires the reply to be a JSONObject. Any other type throws into
                    // the outer catch, which reports a failure.
                    CustomJsonObject jsonObject = new CustomJsonObject((JSONObject) response);
                    // A missing result field defaults to "bad", so only an explicit "ok" in any
                    // letter case leads to touching the database.
                    if (jsonObject.optString("result", "bad").equalsIgnoreCase("ok")) {
                        // first delete all events
                        CustomJsonArray eventsArray = jsonObject.optJSONArray("events");
                        // The database must be writable before the transaction begins, because the
                        // replace calls below go through this manager.
                        LiCoreDBmanager dbManager = LiCoreDBmanager.getLiCoreDBmanager(context);
                        dbManager.openWritable(context);
                        // The delete is part of the transaction, so a failed reply keeps the old events.
                        dbManager.beginTransaction();
                        // Only the events table is emptied here. Ticket types are not deleted;
                        // they are overwritten row by row through replace, so types of events
                        // dropped by the server stay in their table.
                        LiCoreDBmanager.getDatabase().execSQL("delete from tbl_" + LiCoreDBBuilder.TABLE_EVENTS);
                        ContentValues contentValues;
                        for (int i = 0; i < eventsArray.length(); i++) {
                            CustomJsonObject currentEvent = null;
                            String eventID = null;
                            String currentEventTitle = null;
                            String eventStartTime = null;
                            String image = null;

                            // These four fields are read with getString, which throws when a field
                            // is missing, unlike the optString reads used for ticket types further
                            // down.
                            try {
                                currentEvent = eventsArray.getJSONObject(i);
                                eventID = currentEvent.getString("eid");
                                currentEventTitle = currentEvent.getString("title");
                                image = currentEvent.getString("image");
                                eventStartTime = currentEvent.getString("time_start");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Ends the transaction without marking it successful, so the
                                // delete and every row written so far roll back and the previous
                                // events remain. The callback then reports failure and the rest of
                                // the array is skipped.
                                dbManager.endTransaction();
                                if (callback != null) {
                                    callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_EVENTS, false, false, "");
                                }
                                // Returning here matters: falling through would try to write into
                                // a transaction that has already ended.
                                return;
                            }
                            contentValues = new ContentValues();
                            contentValues.put("id", eventID);
                            contentValues.put("title", currentEventTitle);
                            contentValues.put("image", image);
                            contentValues.put(LiCoreDBBuilder.COL_EVENTS_START, eventStartTime);
                            // Uses replace rather than insert, so a row whose key already exists
                            // is overwritten instead of making the insert fail.
                            dbManager.replace(LiCoreDBBuilder.TABLE_EVENTS, null, contentValues);
                            // These three arrays are required. If any is missing, the exception
                            // reaches the outer catch, which rolls the whole transaction back
                            // through endOpenTransaction.
                            CustomJsonArray ticketsArray = currentEvent.getJSONArray("tickets");
                            CustomJsonArray extraArray = currentEvent.getJSONArray("extras");
                            CustomJsonArray specialArray = currentEvent.getJSONArray("special");
                            // Ticket types are stored under their tid and flagged isExtra 0.
                            for (int j = 0; j < ticketsArray.length(); j++) {//add ticket types
                                currentEvent = ticketsArray.getJSONObject(j);
                                contentValues = new ContentValues();
                                contentValues.put("id", currentEvent.optString("tid", ""));
                                contentValues.put("title", currentEvent.optString("title", ""));
                                contentValues.put("eid", eventID);
                                contentValues.put("isExtra", 0);
                                dbManager.replace(LiCoreDBBuilder.TABLE_TICKETS_TYPES, null, contentValues);
                            }
                            // Extras use xid as their id. They are the only entries stored with
                            // isExtra 1, which getTicketsType turns into TicketsType.isExtra true.
                            for (int j = 0; j < extraArray.length(); j++) {//add extra types
                                currentEvent = extraArray.getJSONObject(j);
                                contentValues = new ContentValues();
                                contentValues.put("id", currentEvent.optString("xid", ""));
                                contentValues.put("title", currentEvent.optString("title", ""));
                                contentValues.put("eid", eventID);
                                contentValues.put("isExtra", 1);
                                dbManager.replace(LiCoreDBBuilder.TABLE_TICKETS_TYPES, null, contentValues);
                            }
                            // Specials use spid and share isExtra 0 with ordinary tickets, so
                            // getTicketsType returns them without a flag that separates them from
                            // tickets.
                            for (int j = 0; j < specialArray.length(); j++) {//add special types
                                currentEvent = specialArray.getJSONObject(j);
                                contentValues = new ContentValues();
                                contentValues.put("id", currentEvent.optString("spid", ""));
                                contentValues.put("title", currentEvent.optString("title", ""));
                                contentValues.put("eid", eventID);
                                contentValues.put("isExtra", 0);
                                dbManager.replace(LiCoreDBBuilder.TABLE_TICKETS_TYPES, null, contentValues);
                            }
                        }
                        // Commits only after every event and its types are written. The callback
                        // then reports success.
                        dbManager.setTransactionSuccessful();
                        dbManager.endTransaction();
                        if (callback != null) {
                            callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_EVENTS, true, false, "");
                        }
                    } else {
                        // A reply whose result isn't "ok" reports failure without opening the
                        // database, so the stored events stay untouched.
                        if (callback != null) {
                            callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_EVENTS, false, false, "");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Also reached when eventsArray is missing: its length() call throws after
                    // beginTransaction, so the open transaction is rolled back here.
                    endOpenTransaction();
                    if (callback != null) {
                        callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_EVENTS, false, false, "");
                    }
                }
            }
        });
    }

    /** After a failure past beginTransaction, rolls the transaction still open on this thread back. */
    private static void endOpenTransaction() {
        // The null and inTransaction checks make this do nothing when the failure happened before
        // any transaction began. Ending without setTransactionSuccessful makes SQLite discard the
        // pending changes.
        if (LiCoreDBmanager.getDatabase() != null && LiCoreDBmanager.getDatabase().inTransaction()) {
            LiCoreDBmanager.getDatabase().endTransaction();
        }
    }

    /**
     * Returns events whose start is after this moment minus one day, earliest first. Start times
     * are stored as epoch seconds, so the cutoff is divided down to seconds. For example, with now
     * at 1,000,000 s the cutoff is 1,000,000 − 86,400 = 913,600, so an event that began twelve
     * hours ago still counts as future. Rows whose title is the text "null" are left out.
     */
    public List<Events> getFutureEvents(Context c) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return getEvents(c, "select * from tbl_" + LiCoreDBBuilder.TABLE_EVENTS +
                " where " + LiCoreDBBuilder.COL_EVENTS_START + " > " + cal.getTimeInMillis() / 1000 +
                " and title <> 'null'" +
                " order by " + LiCoreDBBuilder.COL_EVENTS_START);
    }

    /**
     * Mirror of getFutureEvents with the same one-day cutoff, latest first. An event starting
     * exactly at the cutoff second appears in neither list, because both comparisons are strict.
     */
    public List<Events> getPastEvents(Context c) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return getEvents(c, "select * from tbl_" + LiCoreDBBuilder.TABLE_EVENTS +
                " where " + LiCoreDBBuilder.COL_EVENTS_START + " < " + cal.getTimeInMillis() / 1000 +
                " and title <> 'null' " +
                " order by " + LiCoreDBBuilder.COL_EVENTS_START + " DESC ");
    }

    /**
     * Runs the given query and maps each row to an Events object. getLiCoreDBmanager is called
     * before getDatabase so that the static database it returns has been prepared. The result is a
     * new list on every call.
     */
    private List<Events> getEvents(Context c, String query) {
        LiCoreDBmanager.getLiCoreDBmanager(c);
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, null);
        List<Events> events = new ArrayList<Events>();
        cursor.moveToFirst();
        // moveToFirst on an empty cursor leaves it after the last row, so the loop body never runs
        // and an empty list is returned.
        while (!cursor.isAfterLast()) {
            String eid = cursor.getString(cursor.getColumnIndex("id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String startText = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_EVENTS_START));
            // A missing start, stored as null or as the text "null", becomes 0. This yields the
            // epoch date instead of an exception from parseLong; any other non-numeric text still
            // throws.
            if (startText == null || startText.equalsIgnoreCase("null")) {
                startText = "0";
            }
            // The stored value is in seconds and Date takes milliseconds, so a stored 1,500
            // becomes 1,500,000 ms.
            Date startDate = new Date(Long.parseLong(startText) * 1000);
            Events currentEvent = new Events();
            currentEvent.eid = eid;
            currentEvent.title = title;
            currentEvent.image = image;
            currentEvent.startTime = startDate;
            events.add(currentEvent);
            cursor.moveToNext();
        }
        // The cursor is closed before returning, so the database resources are released on every
        // normal path.
        closeCursor(cursor);
        return events;
    }

    /**
     * Returns all stored events, earliest first, whatever their date or title.
     */
    public List<Events> getEvents(Context c) {
        return getEvents(c, "select * from tbl_" + LiCoreDBBuilder.TABLE_EVENTS +
                " order by " + LiCoreDBBuilder.COL_EVENTS_START + " ASC ");
    }


    /**
     * Returns the number of order rows stored for the event, with the eid bound as a parameter.
     * count() yields a single row, so the isFirst check only guards the read, and 0 is returned
     * when no orders match.
     */
    public int getOrderSize(Context context, String eid) {
        LiCoreDBmanager.getLiCoreDBmanager(context);
        String from = "from tbl_" + LiCoreDBBuilder.TABLE_ORDERS;
        String where = "where event_id=?";
        String query = "SELECT count(event_id) " + from + " " + where;

        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, new String[]{eid});
        cursor.moveToFirst();
        int orderTotal = 0;
        if (cursor.isFirst()) {
            orderTotal = cursor.getInt(0);
        }
        closeCursor(cursor);
        return orderTotal;
    }

    /**
     * Returns the ticket types saved for the event by downloadMyEvents, in query order. The list
     * is built fresh on each call.
     */
    public List<TicketsType> getTicketsType(Context c, Events event) {
        LiCoreDBmanager.getLiCoreDBmanager(c);
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery("select * from tbl_" + LiCoreDBBuilder.TABLE_TICKETS_TYPES + " where eid=?", new String[]{event.eid});
        List<TicketsType> events = new ArrayList<TicketsType>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String tid = cursor.getString(cursor.getColumnIndex("id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            // Only a stored 1 maps to true. That is the value downloadMyEvents writes for extras;
            // tickets and specials get 0.
            boolean isExtra = cursor.getInt(cursor.getColumnIndex("isExtra")) == 1;
            String eid = cursor.getString(cursor.getColumnIndex("eid"));
            TicketsType currentEvent = new TicketsType();
            currentEvent.id = tid;
            currentEvent.title = title;
            currentEvent.isExtra = isExtra;
            currentEvent.eid = eid;
            events.add(currentEvent);
            cursor.moveToNext();
        }
        closeCursor(cursor);
        return events;
    }

    /**
     * Writes one batch of downloaded orders for an event. A non-empty array is written inside one
     * transaction, and the result comes from dbManager.endTransaction, which also receives the
     * callback, event id and server timestamp. A null or empty array means nothing changed: the
     * timestamp is saved and success is reported. When a callback is given, the empty and failure
     * paths report through it and return null. Without a callback they return a Response instead.
     */
    public IResponse.Response storeOrders(final Context context, final CustomJsonArray array, final Events event, final long orders_last_updated, final ICallback callback) {
        Log.i("Benchmark", "Start updating");
        try {
            // Null and empty are handled alike. Both take the else branch, which only records the
            // update time.
            if (array != null && array.length() > 0) {
                LiCoreDBmanager dbManager = LiCoreDBmanager.getLiCoreDBmanager(context);
                dbManager.openWritable(context);
                dbManager.beginTransaction();
                // Each order is written fully (order row, QR rows, then ticket rows) before the
                // next one starts. All orders share the one transaction, so a failure in any order
                // discards the whole batch.
                for (int x = 0; x < array.length(); x++) {
                    CustomJsonObject object = array.getJSONObject(x);
                    // Missing fields fall back to defaults so an incomplete order doesn't abort
                    // the batch. oid defaults to "0".
                    String oid = object.optString("oid", "0");
                    String firstname = object.optString("name_first", "");
                    String lastname = object.optString("name_last", "");
                    String order_phone = object.optString("phone", "");
                    String order_status = object.optString("status", "");
                    String order_email = object.optString("email", "");
                    String order_tz = object.optString("tz", "");
                    String ticli = object.optString("ticli", "");
                    String custom_barcode = object.optString("custom_barcode", "");
                    // optString can return the text "null" for a JSON null. tz is therefore
                    // normalised to empty before it is stored and copied into each QR row, where
                    // the search query matches on it.
                    if (order_tz == null || order_tz.equalsIgnoreCase("null")) {
                        order_tz = "";
                    }
                    ContentValues orderCV = new ContentValues();
                    orderCV.put(LiCoreDBBuilder.COL_ID, oid);
                    orderCV.put(LiCoreDBBuilder.COL_ORDER_EMAIL, order_email);

                    orderCV.put(LiCoreDBBuilder.COL_ORDER_TZ, order_tz);

                    orderCV.put(LiCoreDBBuilder.COL_ORDER_NAME_FIRST, firstname);
                    orderCV.put(LiCoreDBBuilder.COL_ORDER_NAME_LAST, lastname);
                    orderCV.put(LiCoreDBBuilder.COL_ORDER_PHONE, order_phone);
                    orderCV.put(LiCoreDBBuilder.COL_ORDER_STATUS, order_status);

                    // Orders take their event id from the request's event rather than from the
                    // JSON, so every order in the batch is filed under that event.
                    orderCV.put(LiCoreDBBuilder.COL_ORDER_EID, event.eid);
                    orderCV.put(LiCoreDBBuilder.COL_ORDER_TICLI, ticli);
                    orderCV.put(LiCoreDBBuilder.COL_ORDER_CUSTOM_BARCODE, custom_barcode);

                    //insert order details
                    dbManager.replace(LiCoreDBBuilder.TABLE_ORDERS, null, orderCV);

                    //now store tickts types
                    CustomJsonArray array_ticket = object.getJSONArray("tickets");
                    // All five arrays are read with getJSONArray and are required. A missing one
                    // throws, and the outer catch rolls the whole batch back.
                    CustomJsonArray array_seats = object.getJSONArray("seats");
                    CustomJsonArray array_special = object.getJSONArray("special");
                    CustomJsonArray array_gift = object.getJSONArray("gifts");
                    CustomJsonArray array_qrs = object.getJSONArray("qrs");
                    // Maps each QR's "id" to its type string. The tickets loop looks up ticket
                    // tids in this map to decide which tickets get a row.
                    HashMap<String, String> qridToTicketsTypes = new HashMap<>();
                    // Maps QR qid strings to the gift that lists them, so each QR row can carry
                    // the gift holder's details.
                    HashMap<String, Gift> qrsToGift = new HashMap<>();
                    // Gifts are indexed before the QR loop because each QR row needs its gift at
                    // the moment it is written.
                    for (int q = 0; q < array_gift.length(); q++) {//pin
                        CustomJsonObject gift_object = array_gift.getJSONObject(q);
                        Gift g = new Gift();
                        g.description = gift_object.optString("description", "");
                        g.email = gift_object.optString("email", "");
                        g.name = gift_object.optString("name", "");
                        g.gid = gift_object.optInt("gid", 0);
                        g.phone = gift_object.optString("phone", "");

                        CustomJsonArray qrs = gift_object.optJSONArray("qrs");
                        // A QR listed by two gifts maps to whichever gift comes later in the
                        // array, because put overwrites the earlier entry.
                        for (int r = 0; r < qrs.length(); r++) {
                            qrsToGift.put(qrs.optString(r), g);
                        }
                    }
                    ContentValues qrcodeCV;
                    HashMap<String, CustomJsonObject> ticketsTypesMap;// will be used to relate the tickets types to "details" value
                    for (int q = 0; q < array_qrs.length(); q++) {// qrs to qidToTicketsTypes. qrs contains details about qrs tickets . "ticket, seat, timetable, extra, special"
                        CustomJsonObject qrs_object = array_qrs.getJSONObject(q);
                        qrcodeCV = new ContentValues();
                        // Every QR field falls back to "0", except date, which falls back to "-1".
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_ENTER, qrs_object.optString(LiCoreDBBuilder.COL_QR_ENTER, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_ID, qrs_object.optString("id", "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_OID, qrs_object.optString(LiCoreDBBuilder.COL_QR_OID, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_PRICE, qrs_object.optString(LiCoreDBBuilder.COL_QR_PRICE, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_PRICE_ORIGINAL, qrs_object.optString(LiCoreDBBuilder.COL_QR_PRICE_ORIGINAL, "0"));
                        // The QR's qid fills both the id column and the qid column. EnterExitQR
                        // and the count queries match on qid.
                        qrcodeCV.put(LiCoreDBBuilder.COL_ID, qrs_object.optString(LiCoreDBBuilder.COL_QR_QID, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_QID, qrs_object.optString(LiCoreDBBuilder.COL_QR_QID, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_STATUS, qrs_object.optString(LiCoreDBBuilder.COL_QR_STATUS, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_TICLI, qrs_object.optString(LiCoreDBBuilder.COL_QR_TICLI, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_CUSTOM_BARCODE, qrs_object.optString(LiCoreDBBuilder.COL_QR_CUSTOM_BARCODE, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_DATE, qrs_object.optString(LiCoreDBBuilder.COL_QR_DATE, "-1"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_TYPE, qrs_object.optString(LiCoreDBBuilder.COL_QR_TYPE, "0"));
                        qrcodeCV.put(LiCoreDBBuilder.COL_QR_TITLE, qrs_object.optString(LiCoreDBBuilder.COL_QR_TITLE, "0"));
                        // Keyed by the QR's "id", not its qid, because the tickets loop compares
                        // this key with ticket tids.
                        qridToTicketsTypes.put(qrs_object.optString("id", "0"), qrs_object.optString(LiCoreDBBuilder.COL_QR_TYPE, "0"));
                        //add orders data to columns
                        qrcodeCV.put(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_FIRST, firstname);
                        qrcodeCV.put(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_LAST, lastname);
                        qrcodeCV.put(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EMAIL, order_email);
                        qrcodeCV.put(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_PHONE, order_phone);
                        qrcodeCV.put(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_STATUS, order_status);
                        qrcodeCV.put(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_TZ, order_tz);
                        // Copying the order fields onto every QR row lets the search and count
                        // queries filter tbl_qrcode by name, phone, status or event without
                        // joining orders. These copies are refreshed only when the order is
                        // downloaded again.
                        qrcodeCV.put(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EID, event.eid);
                        // Default grouping key "0_<oid>" for a QR that belongs to no gift. The
                        // search query groups by this column, so all non-gift QRs of order 1234
                        // fall into group "0_1234".
                        qrcodeCV.put(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_GID
                                        + "_" + LiCoreDBBuilder.COL_QR_OID,
                                "0" + "_" + qrs_object.optString(LiCoreDBBuilder.COL_QR_OID, "0"));
                        // Gift matching uses the QR's qid, whereas qridToTicketsTypes above is
                        // keyed by its "id".
                        if (qrsToGift.containsKey(qrs_object.optString(LiCoreDBBuilder.COL_QR_QID, "0"))) {
                            //add pin object to QR for each
                            Gift g = qrsToGift.get(qrs_object.optString(LiCoreDBBuilder.COL_QR_QID, "0"));
                            qrcodeCV.put(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_GID, g.gid);
                            qrcodeCV.put(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_PHONE, g.phone);
                            qrcodeCV.put(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_EMAIL, g.email);
                            qrcodeCV.put(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_NAME, g.name);
                            qrcodeCV.put(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_DESCRIPTION, g.description);
                            // Gift QRs get the key "<gid>_<oid>". For example, gid 7 in order 1234
                            // gives "7_1234", so each gift holder forms a search group separate
                            // from the buyer's own QRs.
                            qrcodeCV.put(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_GID
                                    + "_" + LiCoreDBBuilder.COL_QR_OID, g.gid + "_" +
                                    qrs_object.optString(LiCoreDBBuilder.COL_QR_OID, "0"));
                        }

                        dbManager.replace(LiCoreDBBuilder.TABLE_QR_CODE, null, qrcodeCV);
                    }



                    //build HashMap to check if the ticket is extra or not and its details
                    ticketsTypesMap = new HashMap<String, CustomJsonObject>();
                    ContentValues ticketCV;
                    CustomJsonObject ticket;
                    // Every ticket goes into ticketsTypesMap first. The seat loop runs afterwards
                    // and reads details from this map, so the map must be complete before any seat
                    // is written.
                    for (int a = 0; a < array_ticket.length(); a++) {
                        ticket = array_ticket.getJSONObject(a);
                        ticketsTypesMap.put(ticket.optString("tid", "0"), ticket);
                        // A ticket row is written only when some QR of this order has an id equal
                        // to the ticket's tid and that QR's type is ticket or timetable. Seat rows
                        // are written by the seat loop instead.
                        if (qridToTicketsTypes.containsKey(ticket.optString("tid", "0"))) {
                            String qridType = qridToTicketsTypes.get(ticket.optString("tid", "0"));
                            if (qridType.equalsIgnoreCase("ticket") || qridType.equalsIgnoreCase("timetable")) {
                                ticketCV = new ContentValues();
                                // New rows start with enter and amount at 0. The entry state
                                // itself lives on the QR rows, which EnterExitQR updates.
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_ENTER, 0);
                                // The row id combines order, event and tid. For example, order
                                // 1234, event 55 and tid 9 give "1234_55_sid_9". Extra and seat
                                // rows use the same "_sid_" pattern, so they share this id space.
                                ticketCV.put(LiCoreDBBuilder.COL_ID, oid + "_" + event.eid + "_sid_" + ticket.optString("tid", "0"));
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_IS_EXTRA, false);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_EID, event.eid);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_SEAT, false);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_ORDER_ID, oid);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_ID, ticket.optString("tid", "0"));
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_AMOUNT, "0");
                                dbManager.replace(LiCoreDBBuilder.TABLE_TICKETS, null, ticketCV);
                            }
                        }
                        //Scenario when ticket has extras,
                        //if not null, will add its all extras to the db with some default data for each
                        //is_extra
                        //seat
                        if (ticket.optJSONArray("extras").length() > 0) {
                            CustomJsonArray extraData = ticket.optJSONArray("extras");
                            for (int f = 0; f < extraData.length(); f++) {
                                CustomJsonObject extra = extraData.optJSONObject(f);
                                ticketCV = new ContentValues();
                                ticketCV.put(LiCoreDBBuilder.COL_ID, oid + "_" + event.eid + "_sid_" + extra.optString("xid", "0"));
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_ENTER, 0);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_AMOUNT, 0);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_ID, extra.optString("xid", "0"));
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_XID, extra.optString("xid", "0"));
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_TYPE, extra.optString("xid", "0"));
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_IS_EXTRA, true);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_ORDER_ID, oid);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_EID, event.eid);
                                ticketCV.put(LiCoreDBBuilder.COL_TICKETS_SEAT, false);
                                dbManager.replace(LiCoreDBBuilder.TABLE_TICKETS, null, ticketCV);
                            }
                        }
                    }
                    //now store all tickets data in tickets table for seats
                    for (int b = 0; b < array_seats.length(); b++) {
                        CustomJsonObject seat = array_seats.getJSONObject(b);
                        //build the Cv
                        ContentValues seatCV = new ContentValues();
                        // Seat rows are keyed by the seat's sid, while type holds the seat's
                        // ticket tid. The queries use type to join ticket types when seat is 1.
                        seatCV.put(LiCoreDBBuilder.COL_ID, oid + "_" + event.eid + "_sid_" + seat.optString("sid", "0"));
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_ENTER, 0);
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_AMOUNT, 0);
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_ID, seat.optString("sid", "0"));
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_TYPE, seat.optString("tid", "0"));
                        ticket = ticketsTypesMap.get(seat.optString("tid", "0"));
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_ORDER_ID, oid);
                        // A seat whose tid isn't among this order's tickets is still stored, just
                        // without details.
                        if (ticket != null) {
                            seatCV.put(LiCoreDBBuilder.COL_TICKETS_DETAILS, ticket.optString("details", "0"));
                        }
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_EID, event.eid);
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_SEAT, true);
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_IS_EXTRA, false);
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_TITLE, seat.optString("title_ticket", "0"));
                        seatCV.put(LiCoreDBBuilder.COL_TICKETS_AREA, seat.optString("title_area", "0"));
                        dbManager.replace(LiCoreDBBuilder.TABLE_TICKETS, null, seatCV);
                    }

                    // Specials use the "_spid_" pattern, which keeps their ids apart from ticket,
                    // extra and seat rows with the same number.
                    for (int xx = 0; xx < array_special.length(); xx++) {
                        CustomJsonObject special = array_special.getJSONObject(xx);
                        //build the Cv
                        ContentValues specialCV = new ContentValues();
                        specialCV.put(LiCoreDBBuilder.COL_ID, oid + "_" + event.eid + "_spid_" + special.optString("spid", "0"));
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_ENTER, 0);
                        // Specials are the only rows given a real amount from the JSON; every
                        // other row stores 0.
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_AMOUNT, special.optInt("amount", 0));
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_ID, special.optString("spid", "0"));
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_TYPE, special.optString("spid", "0"));
                        // For specials, details, title and area are fixed literals. The seat flag
                        // is true, so these rows meet the seat condition of the type joins, where
                        // type holds the spid.
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_DETAILS, "SPECIAL3");
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_EID, event.eid);
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_SEAT, true);
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_IS_EXTRA, false);
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_TITLE, "SPECIAL1");
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_AREA, "SPECIAL2");
                        specialCV.put(LiCoreDBBuilder.COL_TICKETS_ORDER_ID, oid);
                        dbManager.replace(LiCoreDBBuilder.TABLE_TICKETS, null, specialCV);
                    }
                }

                // Marked successful only after every order is written. A throw at any earlier
                // point skips this line, and the outer catch rolls back.
                dbManager.setTransactionSuccessful();
                Log.i("Benchmark", "End updating");

                // The transaction is closed by this overload of endTransaction, which also takes
                // the callback, event id and timestamp. Its Response is returned unchanged.
                IResponse.Response response = dbManager.endTransaction(callback, event.eid, orders_last_updated);
                return response;
            } else {
                try {
                    // Pattern for the readable form saved next to the raw timestamp: two-digit
                    // day, month and year, then hours and minutes.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy | HH:mm");
                    SharedPreferences.Editor editor = context.getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit();
                    // A timestamp of 0 means the server sent none, so the previous values are
                    // kept. Otherwise the seconds are multiplied by 1000 for Date, and both the
                    // text and the raw value are saved for the event. downloadAllOrders reads the
                    // raw value back as the lastUpdated of its next request.
                    if (orders_last_updated != 0) {
                        Date resultdate = new Date(orders_last_updated * 1000);
                        editor.putString("ordersUpdatedString_" + event.eid, sdf.format(resultdate));
                        editor.putLong("ordersUpdated_" + event.eid, orders_last_updated);
                    }
                    editor.apply();
                    if (callback != null) {
                        // With a callback, an empty download sets ordersDownloaded and reports
                        // success. Without one, the caller gets a Response with success false even
                        // though nothing failed.
                        ordersDownloaded = true;
                        callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_ORDERS, true, true, "");
                        return null;
                    } else {
                        IResponse.Response response = new IResponse.Response();
                        response.apIcall = ICallback.API_CALSS.DOWNLOAD_ORDERS;
                        response.success = false;
                        response.ordersChanged = false;
                        return response;
                    }
                } catch (Exception e) {
                    // Only the preference write can fail in this branch, and that failure is
                    // reported the same way as a storage failure.
                    if (callback != null) {
                        callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_ORDERS, false, false, "");
                        serverProblems = true;
                        return null;
                    } else {
                        IResponse.Response response = new IResponse.Response();
                        response.apIcall = ICallback.API_CALSS.DOWNLOAD_ORDERS;
                        response.success = false;
                        response.ordersChanged = false;
                        return response;
                    }
                }
            }
        } catch (Exception e) {
            // Reached from any throw in the write branch, including JSON errors after
            // beginTransaction. Rolling back here means no order in the batch stays half-stored.
            endOpenTransaction();
            if (callback != null) {
                callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_ORDERS, false, false, "");
                serverProblems = true;
                return null;
            } else {
                IResponse.Response response = new IResponse.Response();
                response.apIcall = ICallback.API_CALSS.DOWNLOAD_ORDERS;
                response.success = false;
                response.ordersChanged = false;
                return response;
            }
        }
    }

    /**
     * Starts an order download for one event. The stored "ordersUpdated_<eid>" value is sent as
     * lastUpdated; it is 0 on the first run or after logout clears the preferences. serverProblems
     * is cleared first and set again on any failure where a callback is present.
     */
    public void downloadAllOrders(final Context context, final String token, final Events event, final ICallback callback) {
        this.current_context = context;
        this.current_event = event;
        serverProblems = false;
        SharedPreferences pref = context.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
        // The key matches the one storeOrders writes, so each event keeps its own download point.
        long lastUpdated = pref.getLong("ordersUpdated_" + event.eid, 0);
        APImanager.getInstance().getAllEventsOrders(context, token, event.eid, lastUpdated, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("testinggg", "in err response" + error);
                if (callback != null) {
                    // Network failures report DOWNLOAD_ORDERS_NO_SERVER with the error's text.
                    callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_ORDERS_NO_SERVER, false, false, error.toString());
                    serverProblems = true;
                }
            }
        }, new Response.Listener() {
            @Override
            public void onResponse(final Object response) {
                CustomJsonObject jsonObject = new CustomJsonObject((JSONObject) response);
                // Orders are stored only when result is "ok". Anything else, including a missing
                // result, is reported as a server problem.
                if (jsonObject.optString("result", "bad").equalsIgnoreCase("ok")) {
                    final CustomJsonArray array = jsonObject.optJSONArray("orders");
                    // This request's own event and context, not those of a later request.
                    if (context != null) {
                        // last_updated defaults to 0 when absent, which storeOrders treats as "no
                        // new timestamp". The value storeOrders returns is dropped here, so a
                        // caller that passes a null callback receives no result.
                        Manager.getInstance(context).storeOrders(context, array, event, jsonObject.optInt("last_updated", 0), callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_ORDERS_NO_SERVER, false, false, "unknown");
                        serverProblems = true;
                    }
                }
            }

        });
    }

    /**
     * Scan path: a code with no search text and order id 0.
     */
    public List<QRS> findOrdersByQRCodeString(Context context, Events event, String qr_code) {
        return findOrders(context, event, null, qr_code, 0);
    }

    /**
     * Search path: free text, plus an order id that only takes effect when search_string is null.
     */
    public List<QRS> findOrdersByString(Context context, Events event, String search_string, int order_id) {
        return findOrders(context, event, search_string, null, order_id);
    }

    //QueryParsers funcs
    private List<QRS> findOrders(Context c, Events event, String search_string, String qr_code, int order_id) {
        List<QRS> qrs = new ArrayList<QRS>();
        LiCoreDBmanager liCoreDBManager = LiCoreDBmanager.getLiCoreDBmanager(c);
        // A non-null qr_code takes precedence over any search text.
        if (qr_code != null) {
            // Only the text after the last "/" is kept. For example, "a/b/ABC123" becomes
            // "ABC123", and a code with no slash gives lastIndexOf −1 + 1 = 0, so it is used
            // whole.
            qr_code = qr_code.substring(qr_code.lastIndexOf("/") + 1);
            // Passing order_id −1 means getQRByCode never reaches its order branch from this call.
            qrs = getQRByCode(qr_code, null, -1, -1, liCoreDBManager);
        } else {
            // order_id is passed as both order_id and order_id_state. With a null search_string
            // and a positive id, this lists that order's QRs.
            qrs = getQRByCode(null, search_string, order_id, -1, liCoreDBManager, false, order_id);
        }
        return qrs;
    }


    /**
     * Overload that fixes return_one_object to false and order_id_state to 0.
     */
    public ArrayList<QRS> getQRByCode(String qr_code, String search_string, int order_id, int related_order_id, LiCoreDBmanager liCoreDBManager) {
        return getQRByCode(qr_code, search_string, order_id, related_order_id, liCoreDBManager, false, 0);
    }

    /**
     * Builds one of three raw SQL queries depending on which input is set, runs it on the main
     * database and parses the rows. The precedence is qr_code, then search_string, then a positive
     * order_id; the first two branches also need HomeActivity.current_event. When no branch
     * applies or the database isn't open, an empty list is returned.
     */
    public ArrayList<QRS> getQRByCode(String qr_code, String search_string, int order_id, int related_order_id, LiCoreDBmanager liCoreDBManager, boolean return_one_object, int order_id_state) {
        ArrayList<QRS> qrs = new ArrayList<QRS>();
        String query = null;
        String[] args = null;
        // The event is read from HomeActivity's static field rather than from a parameter, so
        // results follow whichever event that screen has selected.
        if (qr_code != null && HomeActivity.current_event != null) {
            String eid = HomeActivity.current_event.eid;
            // Eight arguments, four per half of the union: the event id for the special-type join,
            // the code twice (matched against ticli or custom_barcode), and the event id for the
            // event filter.
            args = new String[]{eid, qr_code, qr_code, eid, eid, qr_code, qr_code, eid};
            // The first select (main 2) aggregates every matching QR into one summary row with
            // entered and total counts. The second select (main 1) returns the individual QR rows
            // with zeroed counts. Sorting by main descending puts the summary row first, followed
            // by the QR rows by gift id. Only QRs with status above 0 and copied order status 2
            // are included. An extra OR lets a special QR join the ticket type whose id equals the
            // bound event id.
            query = "Select \n2 as main,\n" +
                    "sum(tbl_Tickets.isExtra) as extrasCount,\n" +
                    "SUM(CASE WHEN tbl_qrcode.type = 'extra' THEN tbl_qrcode.enter ELSE 0 END) extraEnter,\n" +
                    "SUM(CASE WHEN  tbl_qrcode.type = 'ticket' or tbl_qrcode.type = 'seat' or tbl_qrcode.type = 'timetable' THEN tbl_qrcode.enter ELSE 0 END) enteredQRS,\n" +
                    "count (tbl_qrcode.id) as totalQRS,\n" +
                    "pinuk_name,oid,qid,Orders_firstname,Orders_lastname,pinuk_gid,enter,tbl_qrcode.status as tbl_qrcode_status, tbl_TicketsTypes.id AS tbl_TicketsTypes_id, tbl_TicketsTypes.title AS tbl_TicketsTypes_title,\n" +
                    " tbl_Orders.status as order_status , tbl_Orders.event_id as Orders_event_id,  \n\n" +
                    "tbl_qrcode.date as tbl_qrcode_date\n" +
                    " from tbl_qrcode \n" +
                    " inner join tbl_Tickets ON tbl_Tickets.order_id = tbl_qrcode.oid  and tbl_Tickets.tid = tbl_qrcode.qr_id  \n" +
                    " inner join tbl_Orders on tbl_Orders.id = tbl_Tickets.order_id  inner join tbl_TicketsTypes ON (tbl_TicketsTypes.id = tbl_Tickets.tid and tbl_Tickets.isExtra=0 ) OR (tbl_TicketsTypes.id = tbl_Tickets.xid and tbl_Tickets.isExtra= 1 ) OR(tbl_TicketsTypes.id = tbl_Tickets.type and tbl_Tickets.seat= 1 )  OR(tbl_TicketsTypes.id = " +
                    "?" +
                    " and tbl_qrcode.type = 'special' )\n\n" +
                    "where  (tbl_qrcode.ticli=? or  tbl_qrcode.custom_barcode=?" +
                    ") and tbl_qrcode.status > 0 and tbl_qrcode.Orders_status = 2 and Orders_event_id=?" +
                    " \nunion  \n" +
                    "select 1 as main , 0 as extrasCount, 0 as extraEnter, 0 as enteredQRS, 0 as totalQRS,\n" +
                    "pinuk_name,oid,qid,Orders_firstname,Orders_lastname,pinuk_gid,enter,tbl_qrcode.status as tbl_qrcode_status, tbl_TicketsTypes.id AS tbl_TicketsTypes_id, tbl_TicketsTypes.title AS tbl_TicketsTypes_title ,\n" +
                    " 000 as order_status  , 111 as Orders_event_id,  \n" +
                    "tbl_qrcode.date as tbl_qrcode_date\n" +
                    "from tbl_qrcode \n" +
                    "inner join tbl_Tickets ON tbl_Tickets.order_id = tbl_qrcode.oid  and tbl_Tickets.tid = tbl_qrcode.qr_id  \n" +
                    "inner join tbl_TicketsTypes ON (tbl_TicketsTypes.id = tbl_Tickets.tid and tbl_Tickets.isExtra=0 ) OR (tbl_TicketsTypes.id = tbl_Tickets.xid and tbl_Tickets.isExtra= 1 ) OR(tbl_TicketsTypes.id = tbl_Tickets.type and tbl_Tickets.seat= 1 )  OR (tbl_TicketsTypes.id = " +
                    "?" +
                    " and tbl_qrcode.type = 'special' ) \n\n" +
                    " where  (tbl_qrcode.ticli=? or tbl_qrcode.custom_barcode=?" +
                    ") and tbl_qrcode.status > 0 and tbl_qrcode.Orders_status = 2 and tbl_Tickets.eid=?" +
                    "\n    order by  main desc, tbl_qrcode.pinuk_gid ASC  \n";
        } else if (search_string != null && HomeActivity.current_event != null) {//we will search by even ID and show the list
            // This is the only branch with a GROUP BY, so it returns one row per order or gift
            // holder instead of a single summary row.
            String eid = HomeActivity.current_event.eid;
            // Each of the nine LIKE conditions takes the search text. The argument list is
            // therefore eid, nine copies, eid, nine copies, eid: 21 values in placeholder order.
            int searchColumns = 9;
            List<String> searchArgs = new ArrayList<String>();
            searchArgs.add(eid);
            for (int i = 0; i < searchColumns; i++) {
                searchArgs.add(search_string);
            }
            searchArgs.add(eid);
            for (int i = 0; i < searchColumns; i++) {
                searchArgs.add(search_string);
            }
            searchArgs.add(eid);
            args = searchArgs.toArray(new String[0]);
            // The first select (main 1) groups matching QRs by pinuk_gid_oid, giving one row per
            // order or gift holder with counts. isBurned is 1 when the group's QR count equals its
            // entered ticket, seat and timetable QRs; for example, 3 QRs, all tickets and all
            // entered, give 1. The second select (main 0) adds QRs of orders whose status isn't 2,
            // using literal values in the ticket columns so both selects have equal column counts.
            // Sorting puts grouped rows first, with groups not yet fully entered ahead of burned
            // ones.
            query = "Select 1 as main ,sum(tbl_Tickets.isExtra) as extrasCount" +
                    ",SUM(CASE WHEN tbl_qrcode.type = 'extra' THEN tbl_qrcode.enter ELSE 0 END) extraEnter" +
                    ",SUM(CASE WHEN  tbl_qrcode.type = 'ticket' or tbl_qrcode.type = 'seat' or tbl_qrcode.type = 'timetable'  THEN tbl_qrcode.enter ELSE 0 END) enteredQRS" +
                    ",   count (tbl_qrcode.id) as totalQRS" +
                    ",(CASE WHEN count(tbl_qrcode.id) = SUM(CASE WHEN  tbl_qrcode.type = 'ticket' or tbl_qrcode.type = 'seat' or tbl_qrcode.type = 'timetable'  THEN tbl_qrcode.enter ELSE 0 END) THEN 1 ELSE 0 END) isBurned " +
                    ", " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + ".*, tbl_qrcode.status as tbl_qrcode_status" +
                    "," + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "." + LiCoreDBBuilder.COL_TICKET_TITLE + " AS " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "_" + LiCoreDBBuilder.COL_TICKET_TITLE +
                    ", " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "." + LiCoreDBBuilder.COL_ID + " AS " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "_" + LiCoreDBBuilder.COL_ID +
                    ",  " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + ".*" +
                    " ,\n" +
                    " tbl_Orders.status as order_status," +
                    "tbl_qrcode.date as tbl_qrcode_date\n" +
                    " from " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE +
                    " inner join " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + " ON " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + "." + LiCoreDBBuilder.COL_TICKETS_ID + " = " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.COL_QR_ID + " and tbl_Tickets.order_id = tbl_qrcode.oid" +
                    " inner join tbl_Orders on tbl_Orders.id = tbl_Tickets.order_id " +
                    " inner join " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + " ON " +
                    "(" + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "." + LiCoreDBBuilder.COL_ID + " = " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + "." + LiCoreDBBuilder.COL_TICKETS_ID + " and " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + "." + LiCoreDBBuilder.COL_TICKET_IS_EXTRA + "=0 )" +
                    " OR " +
                    "(" + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "." + LiCoreDBBuilder.COL_ID + " = " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + "." + LiCoreDBBuilder.COL_TICKETS_XID + " and " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + "." + LiCoreDBBuilder.COL_TICKET_IS_EXTRA + "= 1 )" +
                    " OR" +
                    "(" + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "." + LiCoreDBBuilder.COL_ID + " = " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + "." + LiCoreDBBuilder.COL_TICKETS_TYPE + " and " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS + "." + LiCoreDBBuilder.COL_TICKETS_SEAT + "= 1 ) " +
                    "  " +
                    " OR (tbl_TicketsTypes.id = ? and tbl_qrcode.type = 'special' ) " +
                    " where (" +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EMAIL + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_FIRST + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_LAST + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_PHONE + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_TZ + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_FIRST + "|| ' ' ||" + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_LAST + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_NAME + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_EMAIL + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_PHONE + " like '%' || ? || '%' )  " +
                    "and tbl_qrcode.type in ('seat','timetable','ticket','extra','special')  and " +
                    LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EID + "=?" +
                    "  group by pinuk_gid_oid " +
                    "  union \n" +
                    " select  0 as main" +
                    " , 0 as extrasCount, 0 as extraEnter, 0 as enteredQRS, 0 as totalQRS,0 as isBurned,\n" +
                    " tbl_qrcode.* ," +
                    "tbl_qrcode.status as tbl_qrcode_status," +
                    " '12' AS tbl_TicketsTypes_id," +
                    "'13' AS tbl_TicketsTypes_title,\n" +
                    "'0' as id, '1' as tid, '2' as type ,'3' as xid, '4' as eid, '5' as seat, '6' as title_area, '7' as title_ticket, '8' as amount,'9' as details,'10' as entered, '11' as isExtra,'12' as order_id,\n" +
                    " tbl_Orders.status as order_status," +
                    "\n\n" +
                    "tbl_qrcode.date as tbl_qrcode_date\n" +
                    " from tbl_qrcode \n" +
                    "inner join tbl_Orders on tbl_Orders.id = tbl_qrcode.oid\n" +
                    " where not Orders_status = 2 and ("
                    + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EMAIL + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_FIRST + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_LAST + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_PHONE + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_TZ + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_FIRST + "|| ' ' ||" + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_LAST + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_NAME + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_EMAIL + " like '%' || ? || '%' OR " +
                    LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE + "." + LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_PHONE + " like '%' || ? || '%' )  " +
                    "and tbl_qrcode.type in ('seat','timetable','ticket','extra','special')  and " +
                    LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EID + "=?" +
                    "  order by  main desc, isBurned asc   ";
        } else if (order_id > 0) {
            // Single select with no placeholders, so args stays null. There is no event filter, so
            // the order's QRs are matched in any event.
            if (return_one_object) {
                query = "select 0 as main , 0 as extrasCount, 0 as extraEnter, 0 as enteredQRS, 0 as totalQRS,\n" +
                        "tbl_Tickets.*, tbl_qrcode.*, tbl_qrcode.status as tbl_qrcode_status, tbl_TicketsTypes.id AS tbl_TicketsTypes_id, tbl_TicketsTypes.title AS tbl_TicketsTypes_title ,\n" +
                        " tbl_Orders.status as order_status\n" +
                        "from tbl_qrcode \n" +
                        "inner join tbl_Tickets ON tbl_Tickets.order_id = tbl_qrcode.oid  and tbl_Tickets.tid = tbl_qrcode.qr_id  \n" +
                        " inner join tbl_Orders on tbl_Orders.id = tbl_Tickets.order_id inner join tbl_TicketsTypes ON (tbl_TicketsTypes.id = tbl_Tickets.tid and tbl_Tickets.isExtra=0 ) OR (tbl_TicketsTypes.id = tbl_Tickets.xid and tbl_Tickets.isExtra= 1 ) OR(tbl_TicketsTypes.id = tbl_Tickets.type and tbl_Tickets.seat= 1 )   \n\n" +
                        " where tbl_qrcode.oid='" + order_id + "' order by  main desc, tbl_qrcode.pinuk_gid ASC \n ";
            } else {
                // This branch reads HomeActivity.current_event without the null check the other
                // branches make, so it needs an event to be selected. The two arguments fill the
                // special-join placeholders, one in each half.
                args = new String[]{HomeActivity.current_event.eid, HomeActivity.current_event.eid};
                // Same summary-plus-rows layout as the scan query. The main 1 select aggregates
                // the order's QRs into one row and the main 0 select lists them. A
                // related_order_id other than −1 narrows both halves to that gift id.
                query = "Select \n" +
                        "1 as main,\n" +
                        "sum(tbl_Tickets.isExtra) as extrasCount,\n" +
                        "SUM(CASE WHEN tbl_qrcode.type = 'extra' THEN tbl_qrcode.enter ELSE 0 END) extraEnter,\n" +
                        "SUM(CASE WHEN  tbl_qrcode.type = 'ticket' or tbl_qrcode.type = 'seat' or tbl_qrcode.type = 'timetable' THEN tbl_qrcode.enter ELSE 0 END) enteredQRS,\n" +
                        "count (tbl_qrcode.id) as totalQRS,\n" +
                        "tbl_Tickets.*, tbl_qrcode.*,tbl_qrcode.status as tbl_qrcode_status, tbl_TicketsTypes.id AS tbl_TicketsTypes_id, tbl_TicketsTypes.title AS tbl_TicketsTypes_title ,\n" +
                        "tbl_qrcode.date as tbl_qrcode_date,\n" +
                        " tbl_Orders.status as order_status\n" +
                        "\n" +
                        " from tbl_qrcode \n" +
                        " inner join tbl_Tickets ON tbl_Tickets.order_id = tbl_qrcode.oid  and tbl_Tickets.tid = tbl_qrcode.qr_id  \n" +
                        " inner join tbl_Orders on tbl_Orders.id = tbl_Tickets.order_id inner join tbl_TicketsTypes ON (tbl_TicketsTypes.id = tbl_Tickets.tid and tbl_Tickets.isExtra=0 ) OR (tbl_TicketsTypes.id = tbl_Tickets.xid and tbl_Tickets.isExtra= 1 ) OR(tbl_TicketsTypes.id = tbl_Tickets.type and tbl_Tickets.seat= 1 )  OR (tbl_TicketsTypes.id = " +
                        "?" +
                        " and tbl_qrcode.type = 'special' )  \n\n" +
                        "where tbl_qrcode.oid='" + order_id + "' " + (related_order_id != -1 ? " and tbl_qrcode.pinuk_gid='" + related_order_id + "' " : " ") +
                        "\nunion  \n" +
                        "select 0 as main , 0 as extrasCount, 0 as extraEnter, 0 as enteredQRS, 0 as totalQRS,\n" +
                        "tbl_Tickets.*, tbl_qrcode.*,tbl_qrcode.status as tbl_qrcode_status, tbl_TicketsTypes.id AS tbl_TicketsTypes_id, tbl_TicketsTypes.title AS tbl_TicketsTypes_title ,\n" +
                        "tbl_qrcode.date as tbl_qrcode_date,\n" +
                        " tbl_Orders.status as order_status\n" +
                        "from tbl_qrcode \n" +
                        "inner join tbl_Tickets ON tbl_Tickets.order_id = tbl_qrcode.oid  and tbl_Tickets.tid = tbl_qrcode.qr_id  \n" +
                        " inner join tbl_Orders on tbl_Orders.id = tbl_Tickets.order_id inner join tbl_TicketsTypes ON (tbl_TicketsTypes.id = tbl_Tickets.tid and tbl_Tickets.isExtra=0 ) OR (tbl_TicketsTypes.id = tbl_Tickets.xid and tbl_Tickets.isExtra= 1 ) OR(tbl_TicketsTypes.id = tbl_Tickets.type and tbl_Tickets.seat= 1 )  OR (tbl_TicketsTypes.id = " +
                        "?" +
                        " and tbl_qrcode.type = 'special' )  \n\n" +
                        " where tbl_qrcode.oid='" + order_id + "' " + (related_order_id != -1 ? " and tbl_qrcode.pinuk_gid='" + related_order_id + "' " : " ") +
                        " order by  main desc, tbl_qrcode.pinuk_gid ASC \n ";
            }
        }
        // getDatabase can be null when the main database hasn't been opened. In that case, as when
        // no query was built, the empty list is returned.
        if (query != null && LiCoreDBmanager.getDatabase() != null) {
            Log.i("QRSCANNE", "RUN QUERY");
            // args is null only in the return_one_object branch, whose query has no placeholders.
            Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, args);
            ArrayList<QRS> parsed = parseData(cursor);
            closeCursor(cursor);
            return parsed;
        }
        Log.i("QRSCANNE", "RETURNE BUILD QRS OBJECTS");
        return qrs;
    }

    /**
     * Turns each row into a QRS with its order, gift and ticket. Each column is read only if the
     * query produced it, because the branches of getQRByCode select different columns. Rows whose
     * oid reads as 0 are dropped.
     */
    private ArrayList<QRS> parseData(Cursor cursor) {
        ArrayList<QRS> qrs = new ArrayList<QRS>();
        cursor.moveToFirst();
        Log.i("QRSCANNE", "BUILD QRS");
        while (!cursor.isAfterLast()) {
            QRS qr = new QRS();
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_TICLI) > -1) {
                qr.ticli = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_TICLI));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_CUSTOM_BARCODE) > -1) {
                qr.custom_barcode = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_CUSTOM_BARCODE));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_OID) > -1) {
                qr.oid = cursor.getInt(cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_OID));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_QID) > -1) {
                qr.qid = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_QID));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_ENTER) > -1) {
                qr.enter = cursor.getInt(cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_ENTER));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_STATUS) > -1) {
                qr.status = cursor.getInt(cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_STATUS));
            }
            // The aliased tbl_qrcode_status is read second, so it wins over the plain status
            // column. This matters when joined tables also have a status column.
            if (cursor.getColumnIndex("tbl_qrcode_status") > -1) {
                qr.status = cursor.getInt(cursor.getColumnIndex("tbl_qrcode_status"));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_TYPE) > -1) {
                qr.type = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_TYPE));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_TITLE) > -1) {
                qr.title = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_QR_TITLE));
            }
            if (cursor.getColumnIndex("tbl_qrcode_date") > -1) {
                qr.date = cursor.getString(cursor.getColumnIndex("tbl_qrcode_date"));
            }


            // Gift fields come from the copied pinuk columns. gid stays 0 for a non-gift QR, and
            // that value decides isGift below.
            Gift gift = new Gift();
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_NAME) > -1) {
                gift.name = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_NAME));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_GID) > -1) {
                gift.gid = cursor.getInt(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_GID));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_PHONE) > -1) {
                gift.phone = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_PHONE));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_EMAIL) > -1) {
                gift.email = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_EMAIL));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_DESCRIPTION) > -1) {
                gift.description = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_PINUK + "_" + LiCoreDBBuilder.COL_PINUK_DESCRIPTION));
            }

            Orders order = new Orders();
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EID) > -1) {
                order.event_id = cursor.getInt(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EID));
            }
            // fullname starts as the first name and re_fullname as well. The last-name step below
            // turns them into "first last" and "last first", so first A and last B give "A B" and
            // "B A".
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_FIRST) > -1) {
                order.firstname = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_FIRST));
                order.fullname = order.firstname;
                order.re_fullname = order.firstname;
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_LAST) > -1) {
                order.lastname = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_NAME_LAST));
                // If either name is null, concat throws and the empty catch leaves both names as
                // they were set from the first name.
                try {
                    order.fullname = order.fullname.concat(" ").concat(order.lastname).replace("  ", " ");
                    order.re_fullname = order.lastname.concat(" ").concat(order.re_fullname).replace("  ", " ");
                } catch (Exception e) {
                }
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EMAIL) > -1) {
                order.email = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_EMAIL));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_PHONE) > -1) {
                order.phone = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_PHONE));
            }
            if (cursor.getColumnIndex("order_status") > -1) {
                order.status = cursor.getInt(cursor.getColumnIndex("order_status"));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_TZ) > -1) {
                order.tz = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE_ORDERS + "_" + LiCoreDBBuilder.COL_ORDER_TZ));
            }
            // The order id is taken from the QR's oid, not from a separate order column.
            order.id = qr.oid;

            if (cursor.getColumnIndex("extrasCount") > -1) {
                order.extrasQR = cursor.getInt(cursor.getColumnIndex("extrasCount"));
            }
            if (cursor.getColumnIndex("extraEnter") > -1) {
                order.extrasQRUsed = cursor.getInt(cursor.getColumnIndex("extraEnter"));
            }
            if (cursor.getColumnIndex("enteredQRS") > -1) {
                order.entered = cursor.getInt(cursor.getColumnIndex("enteredQRS"));
            }
            // total counts only non-extra QRs: totalQRS minus extrasCount, so 5 QRs with 2 extras
            // give 3. extrasCount is read first so that the subtraction uses this row's value.
            if (cursor.getColumnIndex("totalQRS") > -1) {
                order.total = cursor.getInt(cursor.getColumnIndex("totalQRS")) - order.extrasQR;
            }

            qr.order = order;
            qr.gift = gift;
            // Any non-zero gift id marks the QR as a gift, which getNumberOfFreeTicketForOrder
            // uses to choose its filter.
            if (qr.gift.gid != 0) {
                qr.isGift = true;
            }
            // ticket.id first takes the type column and is then overwritten by the aliased
            // ticket-type id when the query has one.
            qr.ticket = new Tickets();
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_TYPE) > -1) {
                qr.ticket.id = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_TYPE));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_ORDER_ID) > -1) {
                qr.ticket.order_id = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_ORDER_ID));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_AMOUNT) > -1) {
                qr.ticket.amount = Integer.parseInt(cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_AMOUNT)));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_ENTER) > -1) {
                qr.ticket.entered = Integer.parseInt(cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_ENTER)));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_IS_EXTRA) > -1) {
                qr.ticket.isExtra = (cursor.getInt(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_IS_EXTRA)) == 1);
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_DETAILS) > -1) {
                qr.ticket.details = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_DETAILS));
            }

            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "_" + LiCoreDBBuilder.COL_TICKET_TITLE) > -1) {
                qr.ticket.title = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "_" + LiCoreDBBuilder.COL_TICKET_TITLE));
            }
            if (cursor.getColumnIndex(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "_" + LiCoreDBBuilder.COL_ID) > -1) {
                ((TicketsType) qr.ticket).id = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS_TYPES + "_" + LiCoreDBBuilder.COL_ID));
            }
            // Extras take their numeric id from xid; every other ticket takes it from tid. Either
            // id string must be numeric for parseInt.
            if (qr.ticket.isExtra) {
                if (cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_XID)) != null) {
                    qr.ticket.xid = Integer.parseInt(cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_XID)));
                }
            } else {
                if (cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_ID) > -1) {
                    if (cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_ID)) != null) {
                        qr.ticket.tid = Integer.parseInt(cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_TICKETS_ID)));
                    }
                }
            }
            // Rows without an order, such as a summary row over no matches, are left out of the
            // result.
            if (qr.oid != 0) {
                qrs.add(qr);
            }
            cursor.moveToNext();
        }
        return qrs;
    }

    /**
     * Single place where cursors are closed, called after every query in this class.
     */
    private void closeCursor(Cursor cursor) {
        cursor.close();
    }

    static Cursor current_cursor = null;


    /**
     * Deletes the event's orders, tickets and QR rows with three separate statements outside any
     * transaction. Rows in the action database are not touched.
     */
    public void deleteOrdersAndTicketsByEID(String eid) {
        LiCoreDBmanager.getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ORDERS, "event_id=?", new String[]{eid});
        LiCoreDBmanager.getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_TICKETS, "eid=?", new String[]{eid});
        LiCoreDBmanager.getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_QR_CODE, "Orders_event_id=?", new String[]{eid});

    }

    /**
     * Turns a value into a quoted SQL string literal for WHERE clauses built by concatenation.
     * null becomes the bare keyword null, which matches nothing under = or IN.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "null" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Clearing the QR also clears the ticli string. Setting a non-null QR leaves ticli unchanged.
     */
    public void setCurrentQR(QRS qrs) {
        currentQr = qrs;

        if(qrs==null){
            setCurrentTicli("");
        }
    }
    public void setCurrentTicli(String ticli) {
        this.ticli = ticli;
    }

    public QRS getCurrentQr() {
        return currentQr;
    }

    /**
     * Returns the string last set through setCurrentTicli, or "" after the current QR was cleared.
     */
    public String getCurrentTiclie() {
        return this.ticli;
    }
    //check Orders logic stuff....
    public int getNumberOfFreeTicketForOrder(Context c, int orderID, QRS qrsOriginal) {
        LiCoreDBmanager.getLiCoreDBmanager(c);
        String where;
        if (qrsOriginal.isGift) {
            where = " and not pinuk_gid = 0 ";
        } else {
            where = " and  pinuk_gid = 0 ";
        }
        // orderID is an int, so the concatenated condition holds only its digits.
        String query = "SELECT count(oid) " +
                "from tbl_" + LiCoreDBBuilder.TABLE_QR_CODE +
                " where oid='" + orderID + "' and not type='extra' and not type='special' and not status='0' and enter=0  " + where;
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        int orderTotal = 0;
        if (cursor.isFirst()) {
            orderTotal = cursor.getInt(0);
        }
        closeCursor(cursor);
        return orderTotal;
    }

    /**
     * Totals for the QR's order, limited to the QR's own gift id (0 for the buyer): distinct
     * orders, QR count and how many entered, over ticket, seat and timetable QRs with non-zero
     * status. JSON put failures are swallowed, so the returned object may lack keys.
     */
    public JSONObject getNumberOfTicketForOrder(QRS qrsOriginal) {
        JSONObject object = new JSONObject();
        // Uses the application context held by LiCoreDBmanager, so this method can be called
        // without a Context argument.
        Context c = LiCoreDBmanager.getAppContext();
        String query = "select " +
                " count (distinct oid) as totalOrders" +
                ", count (qid) as totalTickets" +
                ", sum(enter) as totalEntered" +
                " from tbl_qrcode " +
                " where " +
                " type in " + "('seat','timetable','ticket')" +
                " and oid = '" + qrsOriginal.oid + "' and not status = 0 " + "and pinuk_gid='" + qrsOriginal.gift.gid + "'";
        LiCoreDBmanager.getLiCoreDBmanager(c);
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        try {
            if (cursor.isFirst()) {
                object.put("totalOrders", cursor.getInt(0));
                object.put("totalTickets", cursor.getInt(1));
                object.put("totalEntered", cursor.getInt(2));
            }
        } catch (Exception e) {
        }
        closeCursor(cursor);
        return object;
    }

    /**
     * Marks QRs as entered or exited. The action database gets one row per QR, tagged with the
     * first QR's event id and request id "0", and the main database gets enter set on every listed
     * qid. Only the actions for the first QR's qid are deleted beforehand. The list must not be
     * empty, because get(0) throws on an empty list; a null first element returns without changes.
     */
    public void EnterExitQR(ArrayList<QRS> qrs, boolean enter) {
        if (qrs.get(0) == null) {
            return;
        }
        Context c = LiCoreDBmanager.getAppContext();
        // Deleting all actions for this specific QRS
        LiCoreDBmanager liCoreDBManager = LiCoreDBmanager.getLiCoreActionDBmanager(c);
        liCoreDBManager.openWritable(c);
        liCoreDBManager.beginActionTransaction();//start transaction here
        LiCoreDBmanager liCoreDBManagerMain = LiCoreDBmanager.getLiCoreDBmanager(c);
        liCoreDBManagerMain.openWritable(c);
        liCoreDBManagerMain.beginTransaction();//start transaction here
        // The qid is quoted with sqlLiteral because this WHERE clause is built by concatenation
        // rather than bound.
        liCoreDBManager.delete(LiCoreDBBuilder.TABLE_ACTION,
                LiCoreDBBuilder.COL_ACTION_QRS + "=" + sqlLiteral(qrs.get(0).qid),
                null);
        StringBuilder qridsUpdates = new StringBuilder();
        for (int x = 0; x < qrs.size(); x++) {
            if (x > 0) {
                qridsUpdates.append(",");
            }
            // Builds a comma-separated list of quoted qids, for example 'A','B', for the IN clause
            // below.
            qridsUpdates.append(sqlLiteral(qrs.get(x).qid));
            ContentValues contentValues = new ContentValues();
            // The event id always comes from the first QR's order, so every QR in one call is
            // recorded under the same event.
            contentValues.put(LiCoreDBBuilder.COL_ACTION_EVENT_ID, qrs.get(0).order.event_id);
            contentValues.put(LiCoreDBBuilder.COL_ACTION_QRS, qrs.get(x).qid);
            contentValues.put(LiCoreDBBuilder.COL_ACTION_ENTER, enter ? 1 : 0);
            contentValues.put(LiCoreDBBuilder.COL_ACTION_REQUEST_ID, "0");
            long insert = liCoreDBManager.insert(LiCoreDBBuilder.TABLE_ACTION, null, contentValues);
            Log.i("DataManager", "Inserted Action on ID:" + insert);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(LiCoreDBBuilder.COL_QR_ENTER, enter ? 1 : 0);

        String where = "qid in (" + qridsUpdates.toString() + ")";
        // A single update sets enter to 1 or 0 on all listed qids at once. The logged count is the
        // number of rows changed.
        long val = liCoreDBManagerMain.update(LiCoreDBBuilder.TABLE_QR_CODE, contentValues, where, null);
        Log.i(DownloadOrdersService.class.getName(), "UPDATED = " + val);
        // The action transaction commits before the main one. Both were begun before any write.
        liCoreDBManager.setActionTransactionSuccessful();
        liCoreDBManager.endActionTransaction();
        liCoreDBManagerMain.setTransactionSuccessful();
        liCoreDBManagerMain.endTransaction();
    }

    /**
     * Like getNumberOfTicketForOrder, but restricted to QRs whose joined ticket type id equals the
     * QR's ticket id, which is bound as a parameter. All joined columns are also selected, but
     * only the first three aggregate columns are read.
     */
    public JSONObject getCurrentTicketsInfoData(QRS qrs) {
        JSONObject object = new JSONObject();
        Context c = LiCoreDBmanager.getAppContext();
        String query = "select count (distinct oid) as totalOrders" +
                ", count (qid) as totalTickets" +
                ", sum(enter) as totalEntered," +
                "\n                        tbl_Tickets.*, tbl_qrcode.*,tbl_TicketsTypes.id AS tbl_TicketsTypes_id, tbl_TicketsTypes.title AS tbl_TicketsTypes_title" +
                "\n                        from tbl_qrcode " +
                "\n                        inner join tbl_Tickets ON tbl_Tickets.order_id = tbl_qrcode.oid  and tbl_Tickets.tid = tbl_qrcode.qr_id " +
                "\n                        inner join tbl_TicketsTypes ON (tbl_TicketsTypes.id = tbl_Tickets.tid and tbl_Tickets.isExtra=0 ) OR (tbl_TicketsTypes.id = tbl_Tickets.xid and tbl_Tickets.isExtra= 1 ) OR(tbl_TicketsTypes.id = tbl_Tickets.type and tbl_Tickets.seat= 1 ) " +
                "\n     where   oid = '" + qrs.oid + "' and not status = 0 and tbl_TicketsTypes_id=?";
        LiCoreDBmanager.getLiCoreDBmanager(c);
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, new String[]{((TicketsType) qrs.ticket).id});
        cursor.moveToFirst();
        try {
            if (cursor.isFirst()) {
                object.put("totalOrders", cursor.getInt(0));
                object.put("totalTickets", cursor.getInt(1));
                object.put("totalEntered", cursor.getInt(2));
            }
        } catch (Exception e) {
        }
        closeCursor(cursor);
        return object;
    }

    /**
     * Event-wide entry totals over ticket, seat and timetable QRs whose copied order status is 2
     * and whose own status is non-zero. The query reads the copied Orders_ columns, so the results
     * reflect the last order download.
     */
    public JSONObject getTicketsData(String eid) {
        JSONObject object = new JSONObject();
        Context c = LiCoreDBmanager.getAppContext();
        String query = "select " +
                " count (distinct oid) as totalOrders" +
                ", count (qid) as totalTickets" +
                ", sum(enter) as totalEntered" +
                " from tbl_qrcode " +
                " where  type in " + "('seat','timetable','ticket') and Orders_event_id = ?" +
                "  and Orders_status = 2 " +
                "and not status = 0";
        LiCoreDBmanager.getLiCoreDBmanager(c);
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, new String[]{eid});
        cursor.moveToFirst();
        try {
            if (cursor.isFirst()) {
                object.put("totalOrders", cursor.getInt(0));
                object.put("totalTickets", cursor.getInt(1));
                object.put("totalEntered", cursor.getInt(2));
            }
        } catch (Exception e) {
        }
        closeCursor(cursor);
        return object;
    }

    /**
     * Extra totals for the event, with no status filters, so extras are counted whatever their
     * order or QR status.
     */
    public JSONObject getTicketsExtraData(String eid) {
        JSONObject object = new JSONObject();
        Context c = LiCoreDBmanager.getAppContext();
        String query = "select " +
                " count (qid) as totalTickets" +
                ", sum(enter) as totalEntered" +
                " from tbl_qrcode " +
                " where  type in " + "('extra') and Orders_event_id = ?";
        LiCoreDBmanager.getLiCoreDBmanager(c);
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, new String[]{eid});
        cursor.moveToFirst();
        try {
            if (cursor.isFirst()) {
                object.put("totalTickets", cursor.getInt(0));
                object.put("totalEntered", cursor.getInt(1));
            }
        } catch (Exception e) {
        }
        closeCursor(cursor);
        return object;
    }


    public void clearWebViewData(Activity mActivity) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setUrlBarHidingEnabled(true);
        builder.setToolbarColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.almostPrimary));
        builder.setShowTitle(false);
        builder.setCloseButtonIcon(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true);
        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true);
    }

    /**
     * Logs out by wiping the preferences, stopping background downloads and restarting at the
     * splash screen. The early removes are followed by clear, so every stored key is removed,
     * including the per-event ordersUpdated times and the refresh period. The next download of
     * each event therefore sends lastUpdated 0, and getSeconds falls back to its default.
     */
    public void logout(final BasicActivity mActivity) {
        final SharedPreferences prefs = mActivity.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("user_token").apply();
        editor.remove("user_picture").apply();
        // The in-memory token is cleared too, so requests made before the restart don't carry the
        // old token.
        Usermanager.getInstance().setToken("");
        editor.clear();
        editor.apply();

        // Only layouts that contain a drawer have one to close; others return null here.
        DrawerLayout drawer = mActivity.findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        // Dropping the cached events means they are loaded again for the next user.
        this.events = null;


        // cancelHandler runs before stopService so the running instance stops scheduling work. The
        // intent is then nulled so a later logout skips stopService.
        if(DownloadOrdersService.thisInstance!=null)
            DownloadOrdersService.thisInstance.cancelHandler();

        if(DataManager.downloadServiceIntent!=null)
            mActivity.stopService(DataManager.downloadServiceIntent);

        DataManager.downloadServiceIntent=null;

        // NEW_TASK plus CLEAR_TASK removes every existing activity, so back can't return to a
        // logged-in screen. The ACTION extra tells the splash screen that it follows a logout, and
        // finish closes the calling activity as well.
        Intent i = new Intent(mActivity, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("ACTION", "LOGOUT");
        mActivity.startActivity(i);
        mActivity.finish();
    }

    /**
     * Returns the stored "refresh" period, or 7 * 1000 = 7000 when it is unset or after logout has
     * cleared the preferences.
     */
    public long getSeconds(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
        return prefs.getLong("refresh", 7 * 1000);
    }

    /**
     * Saved with apply, which writes to disk in the background; a getSeconds call right after
     * still sees the new value through the shared preferences object.
     */
    public void setSeconds(Context c, long period) {
        SharedPreferences.Editor prefs = c.getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit();
        prefs.putLong("refresh", period);
        prefs.apply();
    }
}
