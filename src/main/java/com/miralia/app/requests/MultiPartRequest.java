/*
 * Volley POST request that sends either a multipart form body built from a map or a JSON body, and
 * parses the reply as a JSON object. The constructor chosen sets requestType, which getBody,
 * getBodyContentType and getHeaders all branch on, and an optional token goes out as a header. On
 * reply, parseNetworkResponse turns a result of "bad" with message "Invalid user" into an error
 * and copies a cookie value from Set-Cookie headers into the JSON. deliverResponse then hands the
 * object to the listener.
 */
package com.miralia.app.requests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiPartRequest extends Request<JSONObject> {
    public enum RequestType {
        MULTIPART_FORM_DATA, APPLICATION_JSON
    }
    private static final String FILE_PART_NAME = "file";
    private static final String STRING_PART_NAME = "text";
    private String token = null;
    private final Response.Listener<JSONObject> mListener;
    /**
     * Defaults to multipart, so the first two constructors send form data.
     */
    private RequestType requestType = RequestType.MULTIPART_FORM_DATA;
    /**
     * Read only when requestType is APPLICATION_JSON.
     */
    private JSONObject jsonBody = null;

    /**
     * Holds the caller's map itself, not a copy, and getBody adds a key to it.
     */
    private final Map<String, Object> mParams;

    /**
     * The same value has to appear in createPostBody, getBodyContentType and getHeaders so the
     * server can split the parts.
     */
    private static final String BOUNDARY = "jnvmwef";

    public MultiPartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<JSONObject> listener,
                            Map<String, Object> params) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    public MultiPartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<JSONObject> listener,
                            Map<String, Object> params, String token) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mParams = params;
        this.token = token;
    }

    public MultiPartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<JSONObject> listener,
                            Map<String, Object> params, String token,
                            RequestType requestType) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mParams = params;
        this.token = token;
        this.requestType = requestType;
    }

    // Constructor to handle both map parameters and JSON conversion
    public MultiPartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<JSONObject> listener,
                            Map<String, Object> params, String token,
                            boolean convertToJson) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        this.token = token;

        // If convertToJson is true, we'll use JSON request type
        if (convertToJson) {
            mParams = null;
            // mParams stays null on this path, so getBody never adds is_application_request to a
            // JSON body.
            this.jsonBody = mapToJsonObject(params);
            this.requestType = RequestType.APPLICATION_JSON;
        } else {
            mParams = params;
            this.requestType = RequestType.MULTIPART_FORM_DATA;
        }
    }

    public MultiPartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<JSONObject> listener,
                            JSONObject jsonBody) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        this.mParams = null;
        this.jsonBody = jsonBody;
        this.requestType = RequestType.APPLICATION_JSON;
    }

    public MultiPartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<JSONObject> listener,
                            JSONObject jsonBody, String token) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        this.mParams = null;
        this.jsonBody = jsonBody;
        this.token = token;
        this.requestType = RequestType.APPLICATION_JSON;
    }

    // Helper method to convert Map to JSONObject
    private JSONObject mapToJsonObject(Map<String, Object> params) {
        // A null map gives {}. Null values are left out, because JSONObject.put with null removes
        // the key. A value put rejects, such as a non-finite number, is logged and skipped while
        // the other entries are kept.
        JSONObject jsonObject = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    Log.e("MultiPartRequest", "Error converting map to JSON", e);
                }
            }
        }
        return jsonObject;
    }

    /**
     * Only non-null values become parts, and each value is written with its toString(). For {"a":
     * 1} the result is "\r\n--jnvmwef\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1", then
     * the closing delimiter "\r\n--jnvmwef--\r\n". An empty map gives an empty string.
     */
    private String createPostBody(Map<String, Object> map) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : map.keySet()) {
            if (map.get(key) != null) {
                stringBuilder.append("\r\n" + "--" + BOUNDARY + "\r\n");
                stringBuilder.append("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n");
                stringBuilder.append(map.get(key));
            }
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.append("\r\n--" + BOUNDARY + "--\r\n");
        }
        return stringBuilder.toString();
    }


    @Override
    public byte[] getBody() {
        // JSON is encoded as UTF-8, with the platform default charset as fallback. A JSON request
        // without a body sends none.
        if (requestType == RequestType.APPLICATION_JSON) {
            if (jsonBody != null) {
                try {
                    return jsonBody.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("MultiPartRequest", "Error encoding JSON body", e);
                    return jsonBody.toString().getBytes();
                }
            }
            return null;
        } else {
            // Multipart form data logic
            if (mParams != null) {
                // Runs each time the body is built and leaves the flag in the caller's map, so it
                // is also sent as a part; the map has to accept put.
                mParams.put("is_application_request", "true");
                // getBytes() without a charset uses the platform default, which on Android is
                // UTF-8.
                return createPostBody(mParams).getBytes();
            }
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        // Matches the Content-Type that getHeaders sets for the same requestType.
        if (requestType == RequestType.APPLICATION_JSON) {
            return "application/json; charset=utf-8";
        } else {
            return "multipart/form-data;boundary=" + BOUNDARY;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built fresh on each call.
        Map<String, String> header = new HashMap<>();

        if (requestType == RequestType.APPLICATION_JSON) {
            header.put("Content-Type", "application/json; charset=utf-8");
            // Add Origin and Referer headers
            header.put("Origin", "https://app.eventhub.example");
            header.put("Referer", "https://app.eventhub.example/login");
        } else {
            header.put("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        }

        // The token goes out only when a constructor that takes one received a non-null value.
        if (token != null) {
            header.put("applicationToken", token);
        }

        return header;
    }
    
    /**
     * Parse cookie value from Set-Cookie header
     * @param cookieHeader The Set-Cookie header value
     * @param cookieName The name of the cookie to extract
     * @return The value of the cookie, or null if not found
     */
    private String parseCookieValue(String cookieHeader, String cookieName) {
        // Match cookie name followed by = and capture value until ; or end of string
        Pattern pattern = Pattern.compile(cookieName + "=([^;]+)");
        // find() searches anywhere in the header text; for "sid=abc123; Path=/" with name "sid",
        // group 1 is "abc123".
        Matcher matcher = pattern.matcher(cookieHeader);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }
    
    /**
     * Extract cookie value from network response headers
     * @param response The network response
     * @return The cookie value, or null if not found
     */
    private String extractCookieValue(NetworkResponse response) {
        // Returns the value from the first Set-Cookie header that contains the cookie, or null
        // when no header has it.
        String cookieValue = null;
        // allHeaders keeps every Set-Cookie line; the single-valued map keeps only one of them.
        if (response.allHeaders != null) {
            for (Header header : response.allHeaders) {
                if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                    // Headers that lack the cookie are skipped, and the search continues with the
                    // next Set-Cookie line.
                    cookieValue = parseCookieValue(header.getValue(), "miralia_user_app");
                    if (cookieValue != null) {
                        break;
                    }
                }
            }
        } else if (response.headers != null) {
            // Get Set-Cookie header (case-insensitive check)
            for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                    String setCookieHeader = entry.getValue();
                    // Parse the miralia_user_app cookie value
                    cookieValue = parseCookieValue(setCookieHeader, "miralia_user_app");
                    if (cookieValue != null) {
                        break;
                    }
                }
            }
        }
        return cookieValue;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {

        JSONObject jsonObject = null;

        try {
            // Decoded as UTF-8 whatever charset the response headers name.
            String jsonString = new String(networkResponse.data, "UTF-8");

            try {
                jsonObject = new JSONObject(jsonString);
                
                // Check if response indicates an invalid user error
                String result = jsonObject.optString("result", "not error");
                // The defaults stop a missing key from matching, so a body without "result" never
                // becomes an error here.
                String message = jsonObject.optString("message", "unknown");

                // Both comparisons ignore case: {"result":"BAD","message":"invalid user"} becomes
                // an error, while {"result":"bad","message":"x"} is delivered as a success.
                if (result.equalsIgnoreCase("bad") && message.equalsIgnoreCase("Invalid user")) {
                    // Return an error response that will trigger onErrorResponse
                    return Response.error(new VolleyError("Invalid user"));
                }
                
                // Extract cookie value from Set-Cookie header and add to response
                String cookieValue = extractCookieValue(networkResponse);
                if (cookieValue != null) {
                    // Written under the cookie's own name, so it replaces any body field with that
                    // name.
                    jsonObject.put("miralia_user_app", cookieValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Bodies that are not a JSON object, an empty one included, become a VolleyError
                // carrying the parser message.
                return Response.error(new VolleyError(e.getMessage()));
            }

            Log.i("Benchmark", "End Parsing Json");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return Response.success(jsonObject, getCacheEntry());
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this on its delivery thread, by default the main thread, only for success
        // responses.
        mListener.onResponse(response);
    }
}
