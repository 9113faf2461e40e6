/*
 * Keeps process-wide SQLite handles for two database files, a main one and an actions one, each
 * opened through its own LiSQLiteHelper, and wraps table writes and transactions on them. All
 * handles, helpers and the last Context are static fields, so every instance and every static
 * getter shares them. getLiCoreDBmanager creates the main helper and instance, then opens writable
 * handles on both files. The static getters reopen through that path when a handle is null and a
 * Context has been stored. Table operations prefix the given name with LiCoreDBBuilder.TABLE,
 * while the transaction methods read the static fields directly and so need an open handle first.
 */
package com.miralia.app.miralia.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.miralia.app.ICallback;
import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.IResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Manages interaction with the SQLite database, handling connections and CRUD operations.
 */
public final class LiCoreDBmanager {
  private static final String TAG = "LiCoreDBmanager";
    public static final String FIlePath = "filePath";
    public static final String FieldName = "fieldName";
    public static LiCoreDBmanager actionInstance;
    /**
     * Last Context passed to any getter or to openWritable; the static getters reopen a null
     * handle only when this is non-null, and endTransaction with a callback reads preferences
     * through it.
     */
    private static Context mContext;
    public static LiCoreDBmanager instance;
    public static SQLiteDatabase actionsDatabase;
    public static SQLiteDatabase database;
    public static SQLiteDatabase databaseReadable;
    public static LiSQLiteHelper dbHelper;
    public static LiSQLiteHelper dbActionHelper;
    public static String TEXT = "text";
    public static String LOCATION = "location";
    public static String REAL = "real";
    public static String BOOL = "bool";
    public static String TEXT_UNIQUE = "text unique";
    public static String PRIMARY_KEY = "primary";
    public static String PRIMARY_KEY_AUTO_INCREMENT = "primary_AutoIncrement";
    public static String FOREIGN_KEY = "foreignKey";

    public static String DATE = "datetime";
    public static String INTEGER = "integer";

    /**
     * Returns the application Context associated with the database manager.
     *
     * @return The application Context for this database manager
     */
    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Creates the actions helper and the action instance once each, but opens no handle;
     * actionsDatabase is only set later by openWritable, for example through getActionsDatabase.
     */
    public static synchronized LiCoreDBmanager getLiCoreActionDBmanager(Context context) {
        if (dbActionHelper == null) {
            dbActionHelper = new LiSQLiteHelper(context, true);
        }
        if (actionInstance == null) {
            // The constructor also makes the main database's helper when there is none yet.
            actionInstance = new LiCoreDBmanager(context);
        }

        // Stored on every call, so the lazy getters reopen with the newest Context.
        mContext = context;
        return actionInstance;
    }

    /**
     * Creates the helper and instance on the first call, then opens writable handles on every
     * call; SQLiteOpenHelper hands back its cached connection while it is still open.
     */
    public static synchronized LiCoreDBmanager getLiCoreDBmanager(Context context) {
        if (dbHelper == null) {
            dbHelper = new LiSQLiteHelper(context);
        }
        if (instance == null) {
            instance = new LiCoreDBmanager(context);
        }

        // openWritable also builds the actions helper when it is missing, so this one call readies
        // both files.
        instance.openWritable(context);

        mContext = context;
        return instance;
    }

    private LiCoreDBmanager(Context context) {
        // The main helper is shared; building the action manager must not replace it.
        if (dbHelper == null) {
            dbHelper = new LiSQLiteHelper(context);
        }
    }

    /**
     * The main handle is set first; getLiCoreActionDBmanager only creates objects and never calls
     * back into openWritable, so building the actions helper here cannot recurse.
     */
    public void openWritable(Context context) throws SQLException {

        setDatabase(dbHelper.getWritableDatabase());

        if (dbActionHelper == null) {
            getLiCoreActionDBmanager(context);
        }

        mContext = context;
        setActionDatabase(dbActionHelper.getWritableDatabase());

    }


    /**
     * Sets only databaseReadable and leaves both writable handles as they are.
     */
    public void openReadable() throws SQLException {

        setDatabaseReadable(dbHelper.getReadableDatabase());
    }


    /**
     * Goes through getDatabase, so after close() with a stored Context this reopens the database
     * and returns true.
     */
    public boolean isOpen() {
        return getDatabase().isOpen();
    }

    /**
     * Clears instance so that the next getLiCoreDBmanager() builds a new one. actionInstance is
     * kept. The readable handle is the same connection, so it is dropped too.
     */
    public void close() {
        getDatabase().close();
        setDatabase(null);
        setDatabaseReadable(null);
        // getActionsDatabase reopens the actions file first if its field was already null and a
        // Context is stored.
        getActionsDatabase().close();
        setActionDatabase(null);
        instance = null;

    }

    /**
     * Returns the number of rows removed; a null whereClause removes every row, as
     * SQLiteDatabase.delete does.
     */
    public int delete(String mTableName, String whereClause, String[] args) {
        return getDatabase().delete(LiCoreDBBuilder.TABLE + mTableName, whereClause, args);
    }



    /**
     * The key column is the table name followed by "ID"; for table "Order" and id "7" this deletes
     * where OrderID equals "7".
     */
    public int delete(String mTableName, String id) {
        return getDatabase().delete(LiCoreDBBuilder.TABLE + mTableName, mTableName + "ID=?", new String[]{id});
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insert(String mTableName, String nullColumnHack, ContentValues values) {
        return getDatabase().insert(LiCoreDBBuilder.TABLE + mTableName, nullColumnHack, values);
    }

    public long update(String mTableName, ContentValues values, String whereClause, String[] whereArgs) {
        return getDatabase().update(LiCoreDBBuilder.TABLE + mTableName, values, whereClause, whereArgs);

    }


    /**
     * Inserts, or replaces the row whose unique or primary key conflicts; returns the row id, or
     * -1 on error.
     */
    public long replace(String mTableName, String nullColumnHack, ContentValues values) {
        return getDatabase().replace(LiCoreDBBuilder.TABLE + mTableName, nullColumnHack, values);

    }

    /**
     * When the handle is null and a Context is stored, getLiCoreDBmanager already calls
     * openWritable, so openWritable runs twice and gets the same open connection. Returns null
     * when no Context was ever stored.
     */
    public static SQLiteDatabase getDatabase() {
        if (database == null) {
            if (getAppContext() != null)
                getLiCoreDBmanager(getAppContext()).openWritable(getAppContext());
        }
        return LiCoreDBmanager.database;
    }

    /**
     * getLiCoreActionDBmanager opens nothing, so the openWritable call is what sets
     * actionsDatabase; it refreshes the main handle as well.
     */
    public static SQLiteDatabase getActionsDatabase() {
        if (actionsDatabase == null) {
            if (getAppContext() != null)
                getLiCoreActionDBmanager(getAppContext()).openWritable(getAppContext());
        }
        return LiCoreDBmanager.actionsDatabase;
    }

    /**
     * Reopening goes through getLiCoreDBmanager, which also opens writable handles on both files
     * before the readable one is set.
     */
    public synchronized static SQLiteDatabase getReadable() {
        if (databaseReadable == null) {
            if (getAppContext() != null) {
                getLiCoreDBmanager(getAppContext()).openReadable();
            }
        }
        return LiCoreDBmanager.databaseReadable;
    }

    /**
     * Sets the SQLiteDatabase generated.
     *
     * @param database Database to set
     */
    public static void setDatabase(SQLiteDatabase database) {
        LiCoreDBmanager.database = database;
    }

    public static void setActionDatabase(SQLiteDatabase database) {
        LiCoreDBmanager.actionsDatabase = database;
    }


    /**
     * Sets the readable SQLiteDatabase generated
     *
     * @param database database to set
     */
    public static void setDatabaseReadable(SQLiteDatabase database) {
        LiCoreDBmanager.databaseReadable = database;
    }

    /**
     * Uses the field without a lazy reopen, so the main database must already be open. Without
     * setTransactionSuccessful before endTransaction, the work rolls back.
     */
    public void beginTransaction() {
        LiCoreDBmanager.database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        LiCoreDBmanager.database.setTransactionSuccessful();
    }

    public void endTransaction() {
        LiCoreDBmanager.database.endTransaction();
    }
    /**
     * Ends the main transaction, then stores updatedTime under keys ending in suffix, both as
     * formatted text and as a raw long. With a callback it marks orders downloaded, reports
     * success and returns null. Without one it returns a Response with success and ordersChanged
     * both false.
     */
    public IResponse.Response endTransaction(ICallback callback, String suffix, Long updatedTime) {
        LiCoreDBmanager.database.endTransaction();
        Log.i("TimeCheck", "Completed Transactions");

        // Uses the default Locale and time zone; updatedTime 0 formats as "01.01.70 | 00:00" when
        // the zone is UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy | HH:mm");

        // LiSQLiteHelper.onUpgrade removes keys starting with "ordersUpdated_" from this same
        // file, which matches the long key written below but not the "ordersUpdatedString_" one.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // updatedTime is in seconds
        editor.putString("ordersUpdatedString_"+suffix, dateFormat.format(new Date(updatedTime * 1000L)));

        editor.putLong("ordersUpdated_"+suffix, updatedTime);
        // commit writes synchronously, so the stored time is on disk before the callback runs.
        editor.commit();
        if (callback != null) {
            Log.d("testingg", "saving data in database" + updatedTime);
            DataManager.getInstance().setOrdersDownloaded(true);
            callback.onAPICompleted(ICallback.API_CALSS.DOWNLOAD_ORDERS, true, false, "");
        } else {
            IResponse.Response response = new IResponse.Response();
            response.apIcall = ICallback.API_CALSS.DOWNLOAD_ORDERS;
            response.success = false;
            response.ordersChanged = false;
            return response;

        }
        return null;
    }

    /**
     * Like the main transaction methods, these use actionsDatabase directly and need it open, with
     * the same begin, successful, end order.
     */
    public void beginActionTransaction() {
        LiCoreDBmanager.actionsDatabase.beginTransaction();
    }

    public void setActionTransactionSuccessful() {
        LiCoreDBmanager.actionsDatabase.setTransactionSuccessful();
    }

    public void endActionTransaction() {
        LiCoreDBmanager.actionsDatabase.endTransaction();
    }
}
