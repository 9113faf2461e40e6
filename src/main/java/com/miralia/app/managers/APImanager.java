/*
 * Builds and queues HTTP requests for the backend through one shared Volley request queue. Each
 * public call packs its inputs into a JSON object, a parameter map or a hand-built form string. It
 * wraps them in a MultiPartRequest or TickStringRequest with a 60-second timeout and one retry,
 * then adds it to the queue from getRequestQueue. Responses and errors go straight to the caller's
 * listeners. Login calls go to the app host; the other calls go to the ajax host under terminal2
 * and always send the application token and the VersionManager version.
 */
package com.miralia.app.managers;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.miralia.app.requests.MultiPartRequest;
import com.miralia.app.requests.TickStringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APImanager {
    public static String dev = "";
    /**
     * These strings are built once, when the class is initialised, so assigning dev afterwards
     * does not change BASE_URL, BASE_APP_URL, PATH, LOGOUT_PATH or APP_PATH.
     */
    protected static final String BASE_URL = "https://my" + dev + ".eventgate.example/ajax/";
    protected static final String BASE_APP_URL = "https://app" + dev + ".eventgate.example/";
    private static final String TERMINAL = "terminal2/";
    /**
     * Single shared instance, created on the first getInstance call and returned on every later
     * one.
     */
    protected static APImanager instance = null;
    /**
     * Static so that every caller reuses one queue; it stays null until getRequestQueue first
     * creates it.
     */
    public static RequestQueue mRequestQueue;
    public static final int FB = 1;
    public static final int GOOGLE = 2;

    public static String PATH = "https://" + dev + "app.eventgate.example/Login?login_source=android";
    public static String LOGOUT_PATH = "https://" + dev + "app.eventgate.example/logout/?login_source=android";
    public static String APP_PATH = "https://" + dev + "app.eventgate.example";

    private APImanager() {

    }

    public static APImanager getInstance() {
        if (instance == null)
            instance = new APImanager();

        return instance;
    }

    /**
     * Password login: posts the email, the password and fixed flags as a JSON body to user/login
     * on the app host.
     */
    public void login(final Context context, String email,
                      String password,
                      Response.ErrorListener errorLisner, Response.Listener<JSONObject> callback
    ) {
        JSONObject object = new JSONObject();
        try {
            object.put("email", email);
            object.put("password", password);
            object.put("loginSource", "application");
            object.put("isLoginByPassword", true);
            object.put("handleError",true);
        } catch (JSONException ex) {

        }

        MultiPartRequest multiPartRequest = new MultiPartRequest(BASE_APP_URL + "user/login", errorLisner,
                callback, object);
        // DefaultRetryPolicy(60000, 1, 1.0f) gives a 60 s first timeout and one retry. Volley adds
        // timeout times multiplier before the retry, so the retry waits 60000 + 60000 = 120000 ms.
        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));

        getRequestQueue(context).add(multiPartRequest);
    }

    /**
     * Sends the url argument under the "email" key, together with sendTo, to user/loginEmail. If
     * building the JSON throws, nothing is queued and neither listener is called.
     */
    public void sendSMSToLogin(final Context context, String url, String sendTo,
                               Response.ErrorListener errorLisner, Response.Listener<JSONObject> callback
    ) {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("email", url);
            object.put("sendTo", sendTo);

            MultiPartRequest multiPartRequest = new MultiPartRequest(BASE_APP_URL + "user/loginEmail", errorLisner,
                    callback, object);
            multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    1,
                    1.0f));

            getRequestQueue(context).add(multiPartRequest);
        } catch (JSONException e) {
        }
    }

    /**
     * Overload told apart by its int parameter. It sends access_token as glAccessToken to
     * user/loginGoogle, and a JSONException is rethrown as a RuntimeException.
     */
    public void login(final Context context,
                      String access_token,
                      final int login_customer,
                      Response.ErrorListener errorLisner, Response.Listener<JSONObject> callback
    ) {
        JSONObject object = new JSONObject();
        try {
                object.put("loginSource", "application");
                object.put("glAccessToken", access_token);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        MultiPartRequest multiPartRequest = new MultiPartRequest(BASE_APP_URL + "user/loginGoogle", errorLisner,
                callback, object);
        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));

        getRequestQueue(context).add(multiPartRequest);
    }

    /**
     * token goes both into the parameter map and into MultiPartRequest's extra constructor
     * argument; how that argument is used is defined in MultiPartRequest.
     */
    public void getEvents(final Context context,String token, Response.ErrorListener errorLisner, Response.Listener<JSONObject> callback) {
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("applicationToken",token);
        mParams.put("version", VersionManager.getInstance().getVersion(context));

        MultiPartRequest multiPartRequest = new MultiPartRequest(
                BASE_URL + TERMINAL + "get_events", errorLisner,  callback, mParams,token);
        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));

        getRequestQueue(context).add(multiPartRequest);
    }

    /**
     * Posts fileData as a single string field "data", along with oid, the token and the version,
     * to terminal2/upload_recording.
     */
    public void uploadRecordfile(final Context context,String appToken, String oid,String fileData
            , Response.ErrorListener errorLisner, Response.Listener<JSONObject> callback
    ) {

        Map<String, Object> params = new HashMap<>();
        params.put("oid", oid);
        params.put("data", fileData);
        params.put("applicationToken",appToken);
        params.put("version", VersionManager.getInstance().getVersion(context));

        MultiPartRequest multiPartRequest = new MultiPartRequest(BASE_URL + TERMINAL + "upload_recording", errorLisner,
                callback, params);
        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));

        getRequestQueue(context).add(multiPartRequest);

    }

    public void getAllEventsOrders(final Context context, String appToken,String eventId,
                                   long updatedFrom, String orderId
            , Response.ErrorListener errorLisner, Response.Listener<JSONObject> callback
    ) {
        Map<String, Object> mParams = new HashMap<>();

        mParams.put("applicationToken",appToken);
        mParams.put("version", VersionManager.getInstance().getVersion(context));
        mParams.put("eid",eventId);
        // Sends a timestamp 10 lower than requested, so the fetched window overlaps the previous
        // one. For example, updatedFrom 1000 is sent as "990".
        mParams.put("updated", String.valueOf(updatedFrom - 10));

        MultiPartRequest multiPartRequest = new MultiPartRequest(BASE_URL + TERMINAL + "get_orders", errorLisner,callback, mParams);

        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));

        getRequestQueue(context).add(multiPartRequest);
    }

    /**
     * Posts the qrs array with the event id, version and token as a form body to terminal2/update;
     * TickStringRequest passes the reply to callback.
     */
    public void getUpdateOrder(final Context context, JSONArray qrs, long lastUpdated, String eventId, String appToken,final
            Response.ErrorListener errorLisner,final Response.Listener<JSONObject> callback
    ) {
        // The body is a hand-built form string in the order eid, version, applicationToken, qrs,
        // updated. qrs is sent as its JSON text.
        // Each value is percent-encoded, so '&', '+', '%' or '=' in it reach the server intact.
        String url = "eid"+ "=" + Uri.encode(eventId);
        url += "&version" + "=" + Uri.encode(VersionManager.getInstance().getVersion(context));
        url += "&applicationToken" + "=" + Uri.encode(appToken);
        url += "&qrs" + "=" + Uri.encode(qrs.toString());
        // A negative lastUpdated leaves out the updated field, while zero is still sent. With -1,
        // the body ends with the qrs value.
        if(lastUpdated >= 0) {
            url += "&updated" + "=" + lastUpdated;
        }

        TickStringRequest multiPartRequest = new TickStringRequest(Request.Method.POST,BASE_URL + TERMINAL  + "update",url,
                callback,errorLisner);

        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));

        getRequestQueue(context).add(multiPartRequest);
    }

    /**
     * Creates the queue on the first call from the given context; later calls ignore their context
     * and return that same queue.
     */
    public RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }
}
