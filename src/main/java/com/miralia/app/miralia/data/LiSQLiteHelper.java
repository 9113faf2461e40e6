package com.miralia.app.miralia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Locale;
import java.util.Set;

/**
 * Basic Helper for managing database connections
 */
public final class LiSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_CREATE = "create table IF NOT EXISTS ";
    private static final String DATABASE_NAME = "ticket_database.db";
    private static final String DATABASE_NAME_ACTION = "actionsDatabase";

    public static String TEXT = "text";

    public static String REAL = "real";
    public static String INTEGER = "integer";
    public static String BOOL = "bool";

    public static String FOREIGN_KEY = "foreignKey";

    public static String DATE = "date";

    public static final String TAG = "LiSQLiteHelper";

    /**
     * Both files share this version, so raising it runs onUpgrade on each of them.
     */
    private static final int DATABASE_VERSION = 31;

    private final Context context;

    /**
     * Constructor for the {@link LiSQLiteHelper} class for the actions database.
     *
     * @param context Android system context
     * @param isTx    selects the actions database file
     */
    public LiSQLiteHelper(Context context, boolean isTx) {
        // isTx only selects this constructor; its value is not read.
        super(context, "actions.db", null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Constructor for the {@link LiSQLiteHelper} class.
     *
     * @param context Android system context
     */
    public LiSQLiteHelper(Context context) {
        super(context, "database.db", null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Collation follows the device locale in effect each time the database opens.
        db.setLocale(Locale.getDefault());
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            // The exception is passed on, so the helper rolls back, records no version and runs
            // onCreate again on the next open.
            LiCoreDBBuilder.onCreate(database);
        } catch (Exception e) {
            Log.e(TAG, "Failed Building DB" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clear stored order update times so orders are downloaded again
            Set<String> keySetToIterate = sharedPreferences.getAll().keySet();
            // Removing the keys through the editor leaves the map being iterated untouched.
            for (String key: keySetToIterate) {
                if (key.startsWith("ordersUpdated_")) {
                    editor.remove(key);
                }
            }
            // apply() is asynchronous. The removal is queued before LiCoreDBBuilder.onUpgrade
            // runs, so it happens even if that call throws.
            editor.apply();
            LiCoreDBBuilder.onUpgrade(db);

        } catch (Exception e) {
            // Passed on, so the version stays and the upgrade runs again on the next open.
            Log.e(TAG, "Failed updating database", e);
            throw new RuntimeException(e);
        }
    }
}
