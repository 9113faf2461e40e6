/*
 * Sends the body string as UTF-8 bytes under a form content type. Volley calls
 * parseNetworkResponse to turn the reply into a JSONObject, with cache entries taken from the
 * reply's headers, and then deliverResponse hands the result to the success listener.
 */
package com.miralia.app.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that sends a ready-made form body (application/x-www-form-urlencoded) and
 * delivers the answer parsed as a JSONObject. An answer that is not JSON goes to the error
 * listener.
 */
public class TickStringRequest extends Request<JSONObject> {

    private final String body;
    private final Response.Listener<JSONObject> listener;

    public TickStringRequest(int method, String url, String body,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        // body must not be null, or getBytes throws when Volley builds the request.
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The reply is decoded as UTF-8, whatever charset its headers name.
            JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // A JSONException becomes a ParseError, so Volley calls the error listener instead of
            // deliverResponse.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
