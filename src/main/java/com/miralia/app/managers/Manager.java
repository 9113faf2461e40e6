/*
 * Runs data-layer work on a pool thread and reports back on the main thread. Each public method
 * fills a new AsyncTaskRunner with an action and its inputs, and execute starts it. doInBackground
 * calls DataManager for that action and builds an IResponse.Response, which onPostExecute hands to
 * the ICallback or the IResponse listener. Store and enter/exit report through ICallback, while
 * search, QR lookup and metadata use IResponse. A null result, as with GET_ORDERS, means no
 * callback runs.
 */
package com.miralia.app.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.miralia.app.HomeActivity;
import com.miralia.app.ICallback;
import com.miralia.app.models.Events;
import com.miralia.app.models.QRS;

import java.util.ArrayList;

import org.json.JSONObject;

public class Manager {

    /**
     * Singleton: the context passed on the first getInstance call is kept, and contexts passed
     * later are ignored.
     */
    private static Manager manager;
    Context context;
    /**
     * Limit on the number of tickets in one enter/exit batch.
     */
    public final int MAX_TICKET = 8;

    public static String APP_DOMAIN = "https://app.eventgate.example/Login?client=android&login_source=android&login_client=webview";

    public static Manager getInstance(Context context) {
        if (manager == null) {
            manager = new Manager();
            manager.context = context;
        }
        return manager;
    }

    public void storeOrders(Context current_context, CustomJsonArray orders, Events current_event
            , long lastupdate, ICallback callback) {


        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.action = ACTIONS.STORE_ORDERS;
        runner.current_context = current_context;
        runner.orders = orders;
        runner.current_event = current_event;
        runner.lastupdate = lastupdate;
        runner.callback = callback;
        execute(runner);
    }

    /**
     * Runs only while HomeActivity has a current event, and it uses that event's eid. Otherwise no
     * task starts and post_response is never called.
     */
    public void getSideMenuData(Events current_event, IResponse post_response) {

        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.action = ACTIONS.EVENT_METADATA;
        runner.current_event = current_event;
        runner.responseCallback = post_response;
        if (HomeActivity.current_event != null) {
            runner.event_id = HomeActivity.current_event.eid;
            execute(runner);
        }
    }

    public void EnterExitQR(ArrayList<QRS> qrss, boolean enter, ICallback callback) {
        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.action = ACTIONS.ENTER_EXIT;

        // Ten tickets send a copy of the first 8; the other 2 are dropped, not queued.
        if (qrss.size() > MAX_TICKET) {
            runner.qrs = new ArrayList<>(qrss.subList(0, MAX_TICKET));
        }else{
            runner.qrs = qrss;
        }
        runner.isEnter = enter;
        runner.callback = callback;
        execute(runner);
    }

    public void findOrdersByQRCodeString(Context context,
                                         Events current_event,
                                         String search_string,
                                         IResponse callback) {
        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.action = ACTIONS.QR_SCANNED;
        runner.current_event = current_event;
        runner.search_string = search_string;
        runner.responseCallback = callback;
        execute(runner);
    }

    public void findOrdersByString(Context current_context
            , Events current_event
            , String filter, int id
            , IResponse post_response) {

        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.action = ACTIONS.SEARCH;
        runner.current_context = current_context;
        runner.current_event = current_event;
        runner.search_string = filter;
        runner.offset = id;
        runner.responseCallback = post_response;
        execute(runner);
    }

    /**
     * Running on THREAD_POOL_EXECUTOR lets several runners work in parallel instead of one at a
     * time on AsyncTask's serial executor.
     */
    private void execute(AsyncTaskRunner runner) {
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public enum ACTIONS {
        STORE_ORDERS,
        GET_ORDERS,
        ENTER_EXIT,
        SEARCH,
        QR_SCANNED,
        EVENT_METADATA
    }

    /**
     * Holds one action's inputs and its result; each run needs a new instance, because an
     * AsyncTask executes only once.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, IResponse.Response> {
        private IResponse.Response result;
        private ACTIONS action;
        Context current_context;
        CustomJsonArray orders;
        Events current_event;
        public String event_id;
        public boolean isEnter;
        long lastupdate;
        ICallback callback;
        public IResponse responseCallback;
        public String search_string;
        int offset;
        public ArrayList<QRS> qrs;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected IResponse.Response doInBackground(String... params) {
            // one step more favorable than the standard background priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
                    + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            switch (action) {
                case STORE_ORDERS:

                    // The callback sets result. So result is non-null only if
                    // DataManager.storeOrders calls it before returning on this thread. An array
                    // of length 0, or -1 when it is null, counts as no change.
                    DataManager.getInstance().storeOrders(current_context, orders, current_event, lastupdate, new ICallback() {
                        @Override
                        public void onAPICompleted(API_CALSS api_calss, boolean success, boolean isWarning, String response) {
                            result = new IResponse.Response();
                            result.apIcall = api_calss;
                            result.success = success;
                            result.ordersChanged = orders.length() > 0;
                        }
                    });

                    break;
                case ENTER_EXIT:
                    // result is created before the call, so onPostExecute reports success whatever
                    // EnterExitQR does.
                    result = new IResponse.Response();
                    DataManager.getInstance().EnterExitQR(qrs, isEnter);

                    break;

                case EVENT_METADATA:
                    // Checks the current event again on the worker thread; breaking here leaves
                    // result null, so no callback runs.
                    if (HomeActivity.current_event == null || event_id == null) break;
                    JSONObject jsonObject = DataManager.getInstance().getTicketsData(event_id);
                    JSONObject singleTicket = DataManager.getInstance().getTicketsExtraData(event_id);
                    result = new IResponse.Response();
                    result.ticketData = jsonObject;
                    result.extraData = singleTicket;
                    break;
                case GET_ORDERS:

                    break;
                case SEARCH:
                    // offset carries the id passed to findOrdersByString into DataManager's
                    // search.
                    ArrayList<QRS> ordersResults = (ArrayList<QRS>) DataManager.getInstance().findOrdersByString(current_context, current_event, search_string, offset);
                    result = new IResponse.Response();
                    result.ordersResults = ordersResults;

                    break;
                case QR_SCANNED:
                    ordersResults = (ArrayList<QRS>) DataManager.getInstance().findOrdersByQRCodeString(current_context, current_event, search_string);
                    result = new IResponse.Response();
                    result.ordersResults = ordersResults;

                    break;
            }
            return result;

        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onPostExecute(IResponse.Response result) {
            // Covers GET_ORDERS, metadata with no event, and a store callback that never fired.
            if (result == null) return;


            switch (action) {
                case STORE_ORDERS:
                    // ordersChanged is passed in the isWarning position, with an empty response
                    // string.
                    if (callback != null)
                        callback.onAPICompleted(result.apIcall, result.success, result.ordersChanged, "");
                    break;
                case ENTER_EXIT:
                    if (callback != null)
                        callback.onAPICompleted(ICallback.API_CALSS.ENTER_EXIT, true, false, "");
                    break;
                case GET_ORDERS:

                    break;
                case SEARCH:

                    if (responseCallback != null) responseCallback.actionCompletedResponse(result);

                    break;
                case QR_SCANNED:
                    if (responseCallback != null) responseCallback.actionCompletedResponse(result);

                    break;

                case EVENT_METADATA:
                    if (responseCallback != null)
                        responseCallback.actionCompletedResponse(result);
                    break;
            }
        }
    }
}
