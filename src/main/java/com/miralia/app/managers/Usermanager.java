/*
 * Keeps the signed-in user's session token in one shared instance and drives login. Both
 * updateUser overloads call APImanager.login. On failure they report a no-server code to the
 * callback. On success they pass the response's user object and token to handleLogin. handleLogin
 * sets the token first and starts DataManager's event download with it. It then saves the profile
 * to the "default_preferences" file and replaces the cached row in the users table. getUser
 * restores a session from that table by email, and getToken falls back to the preferences copy
 * when the in-memory token is null.
 */
package com.miralia.app.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miralia.app.ICallback;
import com.miralia.app.SignInActivity;
import com.miralia.app.models.Users;
import com.miralia.app.miralia.data.LiCoreDBBuilder;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Usermanager implements Serializable {

    final String BASE_URL = "https://images.example/data/images/user_profile/";
    /**
     * In-memory token, null until a login, setToken, a getUser match or reloadToken fills it.
     */
    private String miralia_token;

    /**
     * Lazily reloads from preferences. It still returns null when nothing has been stored, and it
     * returns a stored "-1" fallback token unchanged.
     */
    public String getToken(Context cntx) {
        if (miralia_token == null)
            reloadToken(cntx);
        return miralia_token;
    }

    public void setToken(String token) {
        this.miralia_token = token;
    }

    protected static Usermanager instance;

    /**
     * Created on the first call and returned on every later call; the private constructor leaves
     * this as the only way to get an instance.
     */
    public static Usermanager getInstance() {
        if (instance == null) {
            instance = new Usermanager();
        }

        return instance;
    }

    private Usermanager() {

    }

    /**
     * Email and password login. On a network or server error the callback, if given, gets
     * LOGIN_USER_NO_SERVER. On success the "user" object and the "miralia_user_app" token go to
     * handleLogin.
     */
    public void updateUser(final Context context, String email, String password, final ICallback callback) {
        APImanager.getInstance().login(context, email, password, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("testingg", "user login" + error);

                // A null callback is allowed, and the failure is then only logged.
                if (callback != null) {
                    callback.onAPICompleted(ICallback.API_CALSS.LOGIN_USER_NO_SERVER, false, false, "");
                }
            }
        }, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The token falls back to "-1" when the response lacks "miralia_user_app".
                Usermanager.getInstance().handleLogin(context, response.optJSONObject("user"), response.optString("miralia_user_app", "-1"), callback);
            }
        });
    }

    /**
     * The token is stored before downloadMyEvents so that the download uses the new value. The
     * caller's callback is passed to that download and is never invoked directly here.
     */
    public void handleLogin(Context context, JSONObject user, String token, ICallback callback) {
        this.miralia_token = token;
        DataManager.getInstance().downloadMyEvents(context, miralia_token, callback);

        // A response without a user object still saves the token, with an empty profile.
        if (user == null) {
            user = new JSONObject();
        }
        String name = user.optString("firstName", "");
        String email = user.optString("email", "");
        String image = user.optString("profileImage", "");
        SharedPreferences.Editor editor = context.getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit();
        editor.putString("user_name", name);
        editor.putString("email", email);
        // Both login paths reach here, so either one records signin_type as "webview", while
        // getUser writes "miralia" instead.
        editor.putString("signin_type", "webview");
        editor.putString("user_token", miralia_token);
        editor.putString("user_picture", image);
        // commit writes synchronously, so the profile is saved before the database work starts.
        editor.commit();

        LiCoreDBmanager liCoreDBmanager = LiCoreDBmanager.getLiCoreDBmanager(context);
        liCoreDBmanager.openWritable(context);
        // Clears every cached user before the transaction opens, so afterwards the table holds at
        // most the row written below.
        LiCoreDBmanager.getDatabase().execSQL("delete from tbl_" + LiCoreDBBuilder.TABLE_USERS);

        liCoreDBmanager.beginTransaction();

        // Missing fields fall back to defaults. For example, an empty user object yields a row
        // with an empty name, image and email, uid "-1" and status "1".
        String uid = user.optString("uid", "-1");
        String status = user.optString("status", "1");

        ContentValues contentValues = new ContentValues();
        // The token goes into the tickchack_token column, which getUser reads back as the session
        // token.
        contentValues.put("tickchack_token", miralia_token);
        contentValues.put("uid", uid);
        contentValues.put("name", name);
        contentValues.put("image", image);
        contentValues.put("email", email);
        contentValues.put("status", status);
        liCoreDBmanager.replace(LiCoreDBBuilder.TABLE_USERS, null, contentValues);

        liCoreDBmanager.setTransactionSuccessful();
        liCoreDBmanager.endTransaction();
    }

    /**
     * Token-based login. An error with type APImanager.FB reports the FB failure code; any other type reports
     * the GL code.
     */
    public void updateUser(final Context context, String token, final int type, final ICallback callback) {
        APImanager.getInstance().login(context, token, type, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a type equal to APImanager.FB picks LOGIN_USER_FB_NO_SERVER; every other
                // value reports LOGIN_USER_GL_NO_SERVER.
                ICallback.API_CALSS api_calss = type == APImanager.FB ? ICallback.API_CALSS.LOGIN_USER_FB_NO_SERVER : ICallback.API_CALSS.LOGIN_USER_GL_NO_SERVER;
                if (callback != null) {
                    callback.onAPICompleted(api_calss, false, false, "");
                }
            }
        }, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Usermanager.getInstance().handleLogin(context, response.optJSONObject("user"), response.optString("miralia_user_app", "-1"), callback);
            }
        });
    }

    /**
     * Sets the token and starts the event download as handleLogin does, but writes nothing to
     * preferences or the database.
     */
    public void silentSignin(Context context, String token, String name, ICallback callback) {
        this.miralia_token = token;
        DataManager.getInstance().downloadMyEvents(context, miralia_token, callback);
    }

    /**
     * Looks up the cached user by email and returns the first match, or null when none. A match
     * becomes the current token, and its profile is written to preferences with signin_type
     * "miralia".
     */
    public Users getUser(Context cntx, String email) {
        // The returned manager is discarded, and the query runs on the static getDatabase()
        // handle.
        LiCoreDBmanager.getLiCoreDBmanager(cntx);
        StringBuilder sb = new StringBuilder();
        sb.append("select * from tbl_" + LiCoreDBBuilder.TABLE_USERS).
                append(" where " + LiCoreDBBuilder.COL_USER_EMAIL + "= ?");
        String query = sb.toString();
        // The email is bound as a parameter rather than joined into the SQL, and a null email
        // becomes the string "null" through String.valueOf.
        Cursor cursor = LiCoreDBmanager.getDatabase().rawQuery(query, new String[]{String.valueOf(email)});
        ArrayList<Users> items = new ArrayList<>();
        // Every matching row is read, but only the first is used below.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Users users = new Users();
            users.tickchack_token = cursor.getString(cursor.getColumnIndex("tickchack_token"));
            users.uid = cursor.getString(cursor.getColumnIndex("uid"));
            users.name = cursor.getString(cursor.getColumnIndex("name"));
            users.image = cursor.getString(cursor.getColumnIndex("image"));
            users.email = cursor.getString(cursor.getColumnIndex("email"));
            users.status = cursor.getString(cursor.getColumnIndex("status"));
            items.add(users);
        }
        // The cursor is closed before either of the returns below.
        closeCursor(cursor);

        if (items.size() == 0)
            return null;

        Users users = items.get(0);
        // A match also becomes the singleton's current token.
        getInstance().setToken(users.tickchack_token);

        // Writes through the static SignInActivity.signInActivity rather than cntx, so that field
        // must be set whenever a user is found.
        SharedPreferences.Editor editor = SignInActivity.signInActivity.getSharedPreferences("default_preferences", Context.MODE_PRIVATE).edit();
        editor.putString("user_name", users.name);
        editor.putString("user_token", users.tickchack_token);
        editor.putString("user_picture", users.image);
        editor.putString("signin_type", "miralia");
        // apply saves in the background, unlike the commit in handleLogin, and no email key is
        // written here.
        editor.apply();

        return users;
    }


    private void closeCursor(Cursor cursor) {
        cursor.close();
    }

    public void reloadToken(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
        // Null when "user_token" was never saved; handleLogin and getUser are the writers shown.
        miralia_token = preferences.getString("user_token", null);
    }
}
