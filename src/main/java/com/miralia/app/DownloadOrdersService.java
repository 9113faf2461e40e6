/*
 * Runs a repeating background sync for the current event: each round claims the event's pending
 * action rows, uploads them, and then stores or downloads the event's orders. A round starts from
 * onStartCommand or from a message on the handler thread. Each completion reported through
 * onAPICompleted arms the next round after the delay DataManager gives. Rows are claimed by
 * stamping them with a fresh UUID, so rows queued during an upload stay at '0' for a later round.
 * requestCount, thisInstance and handler together decide whether a completion may schedule another
 * round.
 */
package com.miralia.app;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miralia.app.managers.APImanager;
import com.miralia.app.managers.CustomJsonArray;
import com.miralia.app.managers.CustomJsonObject;
import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.UIManager;
import com.miralia.app.managers.Usermanager;
import com.miralia.app.miralia.data.LiCoreDBBuilder;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadOrdersService extends Service implements ICallback, Response.ErrorListener, Response.Listener {
    /**
     * Both are set to the service itself in onCreate, so completions from DataManager come back to
     * onAPICompleted here.
     */
    Context context;
    ICallback iCallback;
    SharedPreferences prefs;
    /**
     * Action-table helper; each write below opens it, runs inside its action transaction and ends
     * that transaction before any query or network call.
     */
    final LiCoreDBmanager dbAction = LiCoreDBmanager.getLiCoreActionDBmanager(this);
    /**
     * Request id stamped on the rows claimed in the current round.
     */
    String random_uuid;
    /**
     * Rounds started minus completions reported; a completion builds a new handler only when this
     * is 0 and no handler exists.
     */
    private int requestCount;
    /**
     * Latest created instance; completions on any other instance return before scheduling, and
     * onDestroy clears it only if it still points here.
     */
    public static DownloadOrdersService thisInstance;
    private HandlerThread ht;
    Handler handler;
    /**
     * Per-event server timestamp read at the start of a round; 0 means no earlier download.
     */
    long last_updated;
    long updated;
    /**
     * WHERE clause for the current round's request id; onResponse and onErrorResponse act on the
     * rows it matches, which are those of the most recently started round.
     */
    private String query;
    /**
     * The loop is driven by handler messages; cancelHandler and createHandler also remove this
     * runnable from the queue.
     */
    Runnable operationHandler = new Runnable() {
        @Override
        public void run() {
            performActions();
        }
    };

    /**
     * Drops every queued round and forgets the handler without quitting its thread; a later
     * completion with requestCount at 0 then builds a new handler thread.
     */
    public void cancelHandler() {
        if (handler != null) {
            handler.removeCallbacks(operationHandler);
            handler.removeCallbacksAndMessages(null);
            handler.removeMessages(1);
            handler = null;
        }
    }

    public DownloadOrdersService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        iCallback = this;
        thisInstance = this;
        prefs = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending rounds are dropped, and the handler thread quit, so no performActions runs after
        // the service is gone; a result still in flight then arms nothing.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeCallbacksAndMessages(null);
        }
        if (ht != null) {
            ht.quit();
        }
        if (thisInstance == this) {
            thisInstance = null;
        }
    }

    /**
     * One sync round. With no event or home screen it reports NO_EVENT straight to onAPICompleted,
     * whose decrement cancels the increment here and which still schedules the next try.
     */
    public void performActions() {
        if (Usermanager.getInstance().getToken(getApplicationContext()) == null) {
            Usermanager.getInstance().reloadToken(this);
        }
        requestCount++;
        if (HomeActivity.current_event != null && HomeActivity.homeActivity != null) {
            // Views may only be touched on the main thread, while this runs on the handler thread
            // or the thread that started the service.
            HomeActivity.homeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    HomeActivity.homeActivity.updateInternetConnection(isNetworkAvailable(), null, true);
                }
            });
            sendOrdersToUpdate();
        } else {
            iCallback.onAPICompleted(ICallback.API_CALSS.NO_EVENT, false, false, "");
        }


    }

    /**
     * Replaces any earlier handler thread with a new one whose looper runs performActions for each
     * message; 1 is the only message code sent to it.
     */
    private void createHandler() {
        if (ht != null && ht.isAlive()) {
            ht.quit();
            ht = null;
        }
        if (handler != null) {
            handler.removeCallbacks(operationHandler);
            handler = null;
        }
        ht = new HandlerThread("MiraliaHandlerThread");
        ht.start();
        handler = new Handler(ht.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(DownloadOrdersService.class.getName(), "Performing action");
                performActions();

            }
        };
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // A start command rebuilds the handler thread, then runs the first round at once on the
        // calling thread instead of waiting for a message.
        createHandler();
        performActions();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: with three rows at request id '0' for the event, all three get the new UUID, the
     * log shows 3, and the cursor yields three {qid, enter} objects to upload. Rows added after
     * the update keep '0' and are sent in a later round.
     */
    private void sendOrdersToUpdate() {
        // Cleared per round; onAPICompleted sets it to true when the side menu has to be
        // refreshed.
        DataManager.getInstance().dataChanged = false;
        last_updated = prefs.getLong("ordersUpdated_" + HomeActivity.current_event.eid, 0);
        random_uuid = UUID.randomUUID().toString();
        query = LiCoreDBBuilder.COL_ACTION_REQUEST_ID + "='" + random_uuid + "'";
        dbAction.openWritable(getApplicationContext());
        dbAction.beginActionTransaction();
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_ACTION_REQUEST_ID, random_uuid);
        // This local count is only logged; the field of the same name is left untouched.
        long updated = dbAction.update(LiCoreDBBuilder.TABLE_ACTION, values, LiCoreDBBuilder.COL_ACTION_REQUEST_ID + "='0' and eid=" + HomeActivity.current_event.eid, null);
        Log.i("DataManager " + DownloadOrdersService.class.getName(), "UPDATED = " + updated);
        dbAction.setActionTransactionSuccessful();
        dbAction.endActionTransaction();

        // Reads back exactly the claimed rows through the shared database handle, after the
        // claiming transaction has ended.
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery("select * from tbl_" + LiCoreDBBuilder.TABLE_ACTION + " where " + query, null);
        cursor.moveToFirst();
        JSONArray arrayUpdatedQRS = new JSONArray();
        try {

            Log.i("DataManager", "Number of actions on ID:" + cursor.getCount());
            while (!cursor.isAfterLast()) {
                JSONObject eachAction = new JSONObject();
                eachAction.put("qid", cursor.getInt(cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_QRS)));
                eachAction.put("enter", cursor.getInt(cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ENTER)));

                arrayUpdatedQRS.put(eachAction);
                cursor.moveToNext();
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        closeCursor(cursor);

        // With nothing claimed there is no upload: the orders are downloaded directly and the
        // result arrives through iCallback.
        if (arrayUpdatedQRS.length() > 0) {
            // The service is both the response and the error listener, so exactly one of
            // onResponse or onErrorResponse follows.
            APImanager.getInstance().getUpdateOrder(context, arrayUpdatedQRS,last_updated,HomeActivity.current_event.eid, Usermanager.getInstance().getToken(getApplicationContext()), this, this);
        } else if (iCallback != null) {
            DataManager.getInstance().downloadAllOrders(context, Usermanager.getInstance().getToken(getApplicationContext()), HomeActivity.current_event, iCallback);
        }
    }

    private void closeCursor(Cursor cursor) {
        cursor.close();
    }

    /**
     * Called once for each round's outcome; it updates the status label, refreshes the menu when
     * asked, then arms the next round.
     */
    @Override
    public void onAPICompleted(API_CALSS event, boolean orders_updated, boolean refresh_menu, final String errorMessage) {
        requestCount--;
        if (HomeActivity.homeActivity != null && HomeActivity.current_event != null) {
            if (orders_updated) {
                //orders updated showing time is updated
                HomeActivity.homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the label shows the update text saved in preferences for this
                        // event, or an empty string if none was saved.
                        HomeActivity.homeActivity.updateInternetConnection(isNetworkAvailable(), prefs.getString("ordersUpdatedString_" + HomeActivity.current_event.eid, ""), false);

                    }
                });
            } else {
                //orders were not updated, show the error information
                HomeActivity.homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.homeActivity.updateInternetConnection(isNetworkAvailable(), errorMessage, false);

                    }
                });
            }
        }
        if (refresh_menu) {
            UIManager.getInstance().updateSideMenu(refresh_menu);
            DataManager.getInstance().dataChanged = true;
        }
        if (thisInstance != this) {
            return;
        }
        // A cancelled handler is rebuilt only when no other round is still counted as outstanding.
        if (requestCount == 0 && handler == null) {
            createHandler();
        }
        Log.i(DownloadOrdersService.class.getName(), "Sending request");
        // Removing first leaves a single pending round even if several completions arrive;
        // sendEmptyMessageDelayed takes its delay in milliseconds.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, DataManager.getInstance().getSeconds(getBaseContext()));
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // Upload failed, so the claimed rows go back to '0' and the next round, armed by the one
        // report below, sends them again and downloads the orders.
        dbAction.openWritable(getApplicationContext());
        dbAction.beginActionTransaction();
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_ACTION_REQUEST_ID, "0");
        dbAction.update(LiCoreDBBuilder.TABLE_ACTION, values, query, null);
        dbAction.setActionTransactionSuccessful();
        dbAction.endActionTransaction();

        if (iCallback != null) {
            iCallback.onAPICompleted(ICallback.API_CALSS.UPDATE_DATABASE, false, false, error.getMessage());
        }
    }

    @Override
    public void onResponse(Object response) {
        CustomJsonObject jsonObject = new CustomJsonObject((JSONObject) response);

        String result = jsonObject.optString("result", "bad");
        if (result.equalsIgnoreCase("ok")) {
            if (last_updated == 0) {
                // For the first download of this event, local orders and tickets are cleared so
                // that storeOrders rebuilds them from the response.
                DataManager.getInstance().deleteOrdersAndTicketsByEID(HomeActivity.current_event.eid);
            }
            dbAction.openWritable(getApplicationContext());
            dbAction.beginActionTransaction();
            // Uploaded rows are removed only after the server has accepted them.
            dbAction.delete(LiCoreDBBuilder.TABLE_ACTION, query, null);
            dbAction.setActionTransactionSuccessful();
            dbAction.endActionTransaction();
            CustomJsonArray orders = jsonObject.optJSONArray("orders");

            // The server's last_updated is passed on, or 0 if it is absent; storeOrders reports
            // back through iCallback, which arms the next round.
            DataManager.getInstance().storeOrders(context, orders, HomeActivity.current_event, jsonObject.optInt("last_updated", 0), iCallback);


        } else {

            // Refused by the server: the claimed rows return to '0', and the orders are downloaded
            // anyway, with the result reported through iCallback.
            dbAction.openWritable(getApplicationContext());
            dbAction.beginActionTransaction();
            ContentValues values = new ContentValues();
            values.put(LiCoreDBBuilder.COL_ACTION_REQUEST_ID, "0");
            dbAction.update(LiCoreDBBuilder.TABLE_ACTION, values, query, null);
            dbAction.setActionTransactionSuccessful();
            dbAction.endActionTransaction();


            if (iCallback != null) {
                DataManager.getInstance().downloadAllOrders(context, Usermanager.getInstance().getToken(getApplicationContext()), HomeActivity.current_event, iCallback);
            }
        }


    }

}
