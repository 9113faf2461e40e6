/*
 * Defines the SQLite schema for the app's local tables, and creates or migrates those tables. Each
 * create...Table method returns a LiDbObject. Its first entry, keyed "LiClassName", carries the
 * table name in its type slot, and the other entries carry a column name, a type constant from
 * LiCoreDBmanager and a default. buildSchema turns one such object into a CREATE TABLE IF NOT
 * EXISTS statement on a "tbl_"-prefixed table. onCreate builds every table in a fixed order, and
 * onUpgrade rebuilds a subset, copying over the columns the old and new layouts share; both then
 * notify the one static listener, if set.
 */
package com.miralia.app.miralia.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LiCoreDBBuilder
{
	/**
	 * Single process-wide listener shared by onCreate and onUpgrade; while it is null, completion
	 * simply goes unreported.
	 */
	private static LiDataBaseBuilder databaseCallback;

	/**
	 * Replaces any earlier listener; it must be set before a create or upgrade runs for that run
	 * to be reported.
	 */
	public static void setDatabaseCallback(LiDataBaseBuilder callback)
	{
		databaseCallback = callback;
	}


	private static String Tag = "LiCoreDBBuilder";
	/**
	 * Prefix joined to every table name, so TABLE_USERS becomes the physical table tbl_Users;
	 * buildSchema, onUpgrade and the index helpers all apply it.
	 */
	public static String TABLE = "tbl_";
	public static String COL_UID = "uid";
	public static String COL_ID = "id";

	/**
	 * Column names such as "image", "email" and "status" repeat across tables; each is unique only
	 * within its own table.
	 */
	public static String COL_USER_IMAGE = "image";
	public static String COL_USER_NAME = "name";
	public static String COL_USER_EMAIL = "email";
	public static String COL_USER_STATUS = "status";
	public static String COL_TICKCHACK_TOKEN = "tickchack_token";

	public static String COL_TICKET_EVENT_ID = "eid";

	public static String COL_EVENTS_TITLE     = "title";
	public static String COL_EVENTS_IMAGE     = "image";
	public static String COL_EVENTS_START     = "start";


	//orders
	public static String COL_ORDER_NAME_FIRST = "firstname";
	public static String COL_ORDER_TICLI = "ticli";
	public static String COL_ORDER_CUSTOM_BARCODE = "custom_barcode";
	public static String COL_ORDER_EID = "event_id";
	public static String COL_ORDER_NAME_LAST = "lastname";
	public static String COL_ORDER_EMAIL = "email";
	public static String COL_ORDER_PHONE = "phone";
	public static String COL_ORDER_STATUS = "status";
	public static String COL_ORDER_TZ = "tz";

	//tickets
	public static String COL_TICKETS_ID = "tid";
	public static String COL_TICKETS_TYPE = "type";
	public static String COL_TICKETS_XID = "xid";
	public static String COL_TICKETS_EID = "eid";
	public static String COL_TICKETS_SEAT = "seat";
	public static String COL_TICKETS_AREA = "title_area";
	public static String COL_TICKETS_TITLE = "title_ticket";
	public static String COL_TICKETS_AMOUNT = "amount";
	public static String COL_TICKETS_DETAILS = "details";
	public static String COL_TICKETS_ENTER = "entered";
	public static String COL_TICKETS_IS_EXTRA = "isExtra";
	public static String COL_TICKETS_ORDER_ID = "order_id";

	//qr
	public static String COL_QR_ID = "qr_id";
	public static String COL_QR_OID = "oid";
	public static String COL_QR_QID = "qid";
	public static String COL_QR_PRICE = "price";
	public static String COL_QR_PRICE_ORIGINAL = "price_original";
	public static String COL_QR_STATUS = "status";
	public static String COL_QR_CUSTOM_BARCODE = "custom_barcode";
	public static String COL_QR_TICLI = "ticli";
	public static String COL_QR_DATE = "date";
	public static String COL_QR_TYPE = "type";
	public static String COL_QR_ENTER  = "enter";
	public static String COL_QR_TITLE = "title";

	//Pinuk Info
	public static String COL_PINUK_GID = "gid";
	public static String COL_PINUK_OID = "oid";
	public static String COL_PINUK_PHONE = "phone";
	public static String COL_PINUK_EMAIL = "email";
	public static String COL_PINUK_NAME = "name";
	public static String COL_PINUK_DESCRIPTION = "description";
	public static String COL_PINUK_QRS = "qrs";

	//tickets types
	public static String COL_TICKET_TITLE = "title";
	public static String COL_TICKET_IS_EXTRA = "isExtra";

	/**
	 * Logical table names, each stored with the TABLE prefix. TABLE_PINUK gets no table in
	 * onCreate; it only prefixes columns folded into the qrcode table.
	 */
	public static String TABLE_QR_CODE  = "qrcode";
	public static String TABLE_PINUK = "pinuk";
	public static String TABLE_TICKETS = "Tickets";
	public static String TABLE_EVENTS = "Events";
	public static String TABLE_USERS   = "Users";
	public static String TABLE_ORDERS = "Orders";
	public static String TABLE_TICKETS_TYPES = "TicketsTypes";

	public static String TABLE_ACTION = "Action";

	public static String COL_ACTION_QRS = "qrs";
	public static String COL_ACTION_ENTER = "enter";
	public static String COL_ACTION_REQUEST_ID = "requestId";
	public static String COL_ACTION_EVENT_ID = "eid";

	static final String basic = " integer primary key autoincrement, ";
	
	
	/**
	 * Because of IF NOT EXISTS, onCreate over a database that already holds some of these tables
	 * skips them without error and keeps their current columns.
	 */
	private static final String DATABASE_CREATE = "create table IF NOT EXISTS ";


	/**
	 * Creates all seven tables through buildSchema, then fires the completion callback. A
	 * JSONException from building a schema object, or an SQLException from execSQL, propagates and
	 * the callback is not reached.
	 */
	static void onCreate(SQLiteDatabase db) throws Exception
	{

        dropIndexs(db);
		buildSchema(db, createUsersTable());
        buildSchema(db, createEventsTable());
        buildSchema(db, createOrdersTable());
        buildSchema(db, createTicketsTable());
        buildSchema(db, createDBAction());
        buildSchema(db, createTikectsTypeTable());
		buildSchema(db, createQRTable());
        databaseConstructionCompleted();
		
	}

	/**
	 * id is PRIMARY_KEY, which buildSchema renders as a unique text primary key; every other
	 * column is text defaulting to an empty string.
	 */
	public static LiDbObject createUsersTable() throws  JSONException {
		LiDbObject objUsers = new LiDbObject();
		objUsers.put("LiClassName", TABLE_USERS);
		objUsers.put(COL_ID, LiCoreDBmanager.PRIMARY_KEY, 0);
		objUsers.put(COL_TICKCHACK_TOKEN, LiCoreDBmanager.TEXT, "");
		objUsers.put(COL_UID, LiCoreDBmanager.TEXT, "");
		objUsers.put(COL_USER_NAME, LiCoreDBmanager.TEXT, "");
		objUsers.put(COL_USER_IMAGE, LiCoreDBmanager.TEXT, "");
		objUsers.put(COL_USER_EMAIL,LiCoreDBmanager.TEXT, "");
		objUsers.put(COL_USER_STATUS,LiCoreDBmanager.TEXT, "");
		return objUsers;
	}

	/**
	 * The event id here is the column "eid" stored as text, whereas Orders names its event column
	 * event_id.
	 */
	public static LiDbObject createTikectsTypeTable() throws  JSONException {
		LiDbObject objTikectsTypeTable = new LiDbObject();
		objTikectsTypeTable.put("LiClassName", TABLE_TICKETS_TYPES);
		objTikectsTypeTable.put(COL_ID, LiCoreDBmanager.PRIMARY_KEY, 0);
		objTikectsTypeTable.put(COL_TICKET_TITLE, LiCoreDBmanager.TEXT, "");
		objTikectsTypeTable.put(COL_TICKET_EVENT_ID, LiCoreDBmanager.TEXT, "");
		objTikectsTypeTable.put(COL_TICKET_IS_EXTRA, LiCoreDBmanager.TEXT, "");

		return objTikectsTypeTable;
	}

	/**
	 * start is declared TEXT with an int default, so buildSchema quotes it and the column defaults
	 * to the string '0'.
	 */
	public static LiDbObject createEventsTable() throws  JSONException{
        LiDbObject objEvents = new LiDbObject();
        objEvents.put("LiClassName", TABLE_EVENTS);
        objEvents.put(COL_ID, LiCoreDBmanager.PRIMARY_KEY, 0);
        objEvents.put(COL_EVENTS_TITLE,LiCoreDBmanager.TEXT, "");
        objEvents.put(COL_EVENTS_IMAGE,LiCoreDBmanager.TEXT, "");
        objEvents.put(COL_EVENTS_START,LiCoreDBmanager.TEXT, 0);

        return objEvents;
    }
	/**
	 * Every column after id is text with an empty-string default, so inserts may omit any of them.
	 */
	public static LiDbObject createOrdersTable() throws  JSONException
	{
		LiDbObject objOrders = new LiDbObject();
		objOrders.put("LiClassName", TABLE_ORDERS);
		objOrders.put(COL_ID, LiCoreDBmanager.PRIMARY_KEY, 0);
		objOrders.put(COL_ORDER_NAME_FIRST, LiCoreDBmanager.TEXT, "");
		objOrders.put(COL_ORDER_TICLI, LiCoreDBmanager.TEXT, "");
		objOrders.put(COL_ORDER_CUSTOM_BARCODE, LiCoreDBmanager.TEXT, "");
		objOrders.put(COL_ORDER_EID,LiCoreDBmanager.TEXT, "");
		objOrders.put(COL_ORDER_NAME_LAST,LiCoreDBmanager.TEXT, "");
		objOrders.put(COL_ORDER_EMAIL,LiCoreDBmanager.TEXT, "");
		objOrders.put(COL_ORDER_PHONE,LiCoreDBmanager.TEXT, "");
		objOrders.put(COL_ORDER_STATUS,LiCoreDBmanager.TEXT, "");
		objOrders.put(COL_ORDER_TZ,LiCoreDBmanager.TEXT, "");
		return objOrders;
	}
	/**
	 * Most columns are TEXT with int default 0, stored as '0'; seat alone is BOOL, giving "seat
	 * BOOLEAN not null default 0".
	 */
	public static LiDbObject createTicketsTable() throws  JSONException
	{
		LiDbObject objTickets = new LiDbObject();
		objTickets.put("LiClassName", TABLE_TICKETS);
		objTickets.put(COL_ID, LiCoreDBmanager.PRIMARY_KEY, 0);
		objTickets.put(COL_TICKETS_ID, LiCoreDBmanager.TEXT, 0);
		objTickets.put(COL_TICKETS_TYPE, LiCoreDBmanager.TEXT, 0);
		objTickets.put(COL_TICKETS_XID,LiCoreDBmanager.TEXT, 0);
        objTickets.put(COL_TICKETS_EID, LiCoreDBmanager.TEXT, 0);
        objTickets.put(COL_TICKETS_SEAT, LiCoreDBmanager.BOOL, 0);
        objTickets.put(COL_TICKETS_AREA, LiCoreDBmanager.TEXT, 0);
        objTickets.put(COL_TICKETS_TITLE, LiCoreDBmanager.TEXT, 0);
        objTickets.put(COL_TICKETS_AMOUNT, LiCoreDBmanager.TEXT, "");
        objTickets.put(COL_TICKETS_DETAILS, LiCoreDBmanager.TEXT, "");
        objTickets.put(COL_TICKETS_ENTER, LiCoreDBmanager.TEXT, "");
        objTickets.put(COL_TICKETS_IS_EXTRA, LiCoreDBmanager.TEXT, "");
		objTickets.put(COL_TICKETS_ORDER_ID, LiCoreDBmanager.TEXT, "");

		return objTickets;
	}

	/**
	 * The qrcode table also carries flattened pinuk and order fields named "<table>_<column>",
	 * e.g. pinuk_gid, pinuk_gid_oid and Orders_event_id, so one row holds the code with its group
	 * and buyer data. id auto-increments and takes no default. qid is TEXT_UNIQUE, rendered as
	 * "qid text not null UNIQUE" with no default, so every insert must supply a qid and a repeated
	 * one is rejected.
	 */
	public static LiDbObject createQRTable() throws JSONException {
		LiDbObject objPinuk = new LiDbObject();
		objPinuk.put("LiClassName", TABLE_QR_CODE);
		objPinuk.put(COL_ID, LiCoreDBmanager.PRIMARY_KEY_AUTO_INCREMENT);
		objPinuk.put(COL_QR_ENTER,	LiCoreDBmanager.INTEGER,	0);
		objPinuk.put(COL_QR_ID,		LiCoreDBmanager.TEXT,		0);
		objPinuk.put(COL_QR_OID,	LiCoreDBmanager.TEXT,		0);
		objPinuk.put(COL_QR_QID,	LiCoreDBmanager.TEXT_UNIQUE,0);
		objPinuk.put(COL_QR_PRICE,	LiCoreDBmanager.TEXT, 		"0");
		objPinuk.put(COL_QR_PRICE_ORIGINAL,	LiCoreDBmanager.TEXT, 		"0");
		objPinuk.put(COL_QR_STATUS, LiCoreDBmanager.INTEGER,	0);
		objPinuk.put(COL_QR_CUSTOM_BARCODE,	LiCoreDBmanager.TEXT, "0");
		objPinuk.put(COL_QR_DATE,	LiCoreDBmanager.TEXT, "-1");
		objPinuk.put(COL_QR_TICLI,	LiCoreDBmanager.TEXT, "0");
		objPinuk.put(COL_QR_TYPE,	LiCoreDBmanager.TEXT, "0");
		objPinuk.put(COL_QR_TITLE,	LiCoreDBmanager.TEXT, "0");

		//Pinuk data
		objPinuk.put(TABLE_PINUK + "_" + COL_PINUK_GID,		LiCoreDBmanager.INTEGER,	0);
		objPinuk.put(TABLE_PINUK + "_" + COL_PINUK_PHONE,	LiCoreDBmanager.TEXT, 	0);
		objPinuk.put(TABLE_PINUK + "_" + COL_PINUK_EMAIL,	LiCoreDBmanager.TEXT, 	"");
		objPinuk.put(TABLE_PINUK + "_" + COL_PINUK_NAME,    LiCoreDBmanager.TEXT, 	"");
		objPinuk.put(TABLE_PINUK + "_" + COL_PINUK_DESCRIPTION,    LiCoreDBmanager.TEXT, 	"0");
		objPinuk.put(TABLE_PINUK + "_" + COL_PINUK_GID+ "_" + COL_QR_OID,    LiCoreDBmanager.TEXT, 	"0");

		objPinuk.put(TABLE_ORDERS + "_" + COL_ORDER_EID,LiCoreDBmanager.INTEGER, 0);
		objPinuk.put(TABLE_ORDERS + "_" + COL_ORDER_NAME_FIRST, LiCoreDBmanager.TEXT, "");
		objPinuk.put(TABLE_ORDERS + "_" + COL_ORDER_NAME_LAST,LiCoreDBmanager.TEXT, "");
		objPinuk.put(TABLE_ORDERS + "_" + COL_ORDER_EMAIL,LiCoreDBmanager.TEXT, "");
		objPinuk.put(TABLE_ORDERS + "_" + COL_ORDER_PHONE,LiCoreDBmanager.TEXT, "");
		objPinuk.put(TABLE_ORDERS + "_" + COL_ORDER_STATUS,LiCoreDBmanager.TEXT, "");
		objPinuk.put(TABLE_ORDERS + "_" + COL_ORDER_TZ,LiCoreDBmanager.TEXT, "");


		return objPinuk;
	}
    /**
     * Auto-increment id, integer qrs, enter and eid columns defaulting to 0, and a text requestId
     * defaulting to '0'.
     */
    public static LiDbObject createDBAction() throws JSONException {
        LiDbObject objActionTable = new LiDbObject();
        objActionTable.put("LiClassName", TABLE_ACTION);
        objActionTable.put(COL_ID, LiCoreDBmanager.PRIMARY_KEY_AUTO_INCREMENT);
        objActionTable.put(COL_ACTION_QRS, LiCoreDBmanager.INTEGER, 0);
        objActionTable.put(COL_ACTION_ENTER, LiCoreDBmanager.INTEGER, 0);
        objActionTable.put(COL_ACTION_REQUEST_ID, LiCoreDBmanager.TEXT, 0);
        objActionTable.put(COL_ACTION_EVENT_ID, LiCoreDBmanager.INTEGER, 0);

        return  objActionTable;
    }


    /**
     * Builds one CREATE statement from jObj, runs it, and returns the column names in declaration
     * order; the LiClassName entry is left out. For Events it runs "create table IF NOT EXISTS
     * tbl_Events(id text UNIQUE primary key, title text not null default '', image text not null
     * default '', start text not null default '0')".
     */
    protected static List<String> buildSchema(SQLiteDatabase db, LiDbObject jObj)
			throws JSONException {
		StringBuilder fieldBuilder = new StringBuilder("(");
        List<String> fields = new ArrayList<String>();
		String table = null;

		for (LiDbObject field:jObj.fields) {
            String name = field.mFieldName;
            String type = field.mType;
            String defaultValue = field.mDefaultValue;
            // The name test comes first, so the LiClassName entry never becomes a column whatever
            // its type slot holds.
            if (name.equalsIgnoreCase("LiClassName")) {
                table = type;
            }
			else if (type.equalsIgnoreCase(LiCoreDBmanager.PRIMARY_KEY)) {
                fields.add(name);
                // The default passed for a primary key is not used, and the text type means ids
                // are compared as strings.
                fieldBuilder.append(name + " text UNIQUE primary key, ");
            }
			else if (type.equalsIgnoreCase(LiCoreDBmanager.PRIMARY_KEY_AUTO_INCREMENT)) {
                fields.add(name);
                fieldBuilder.append(name + " integer primary key autoincrement, ");
            }
			else if (type.startsWith(LiCoreDBmanager.BOOL)) {
                fieldBuilder.append(name + " BOOLEAN not null default " + defaultValue + ", ");
                fields.add(name);
            }
			else  if (type.equalsIgnoreCase(LiCoreDBmanager.TEXT_UNIQUE)) {
				// No default clause is emitted here, so an insert must supply this column.
				fieldBuilder.append(name + " text " + " not null UNIQUE " + ", ");
				fields.add(name);
			}
			else  if (type.equalsIgnoreCase(LiCoreDBmanager.TEXT)) {
				// Text defaults are wrapped in single quotes; an int default such as 0 becomes
				// '0'.
				fieldBuilder.append(name + " text not null default '"
						+ defaultValue + "', ");
				fields.add(name);
			}
			else if (type.startsWith(LiCoreDBmanager.INTEGER)) {
				// Integer, date and real defaults go in unquoted, so they must already be valid
				// SQL literals.
				fieldBuilder.append(name + " integer not null default "
						+ defaultValue + ", ");
                fields.add(name);
			}
			else if (type.startsWith(LiCoreDBmanager.DATE)) {
				fieldBuilder.append(name + " " + LiCoreDBmanager.DATE + " not null default "
						+ defaultValue + ", ");
                fields.add(name);
			}
			else if (type.startsWith(LiCoreDBmanager.REAL)) {
				fieldBuilder.append(name + " " + LiCoreDBmanager.REAL
						+ " not null default " + defaultValue + ", ");
                fields.add(name);
			}
			else if (name.equalsIgnoreCase("VirtualGoodUserInventory")) {
				fieldBuilder.append(name + " " + LiCoreDBmanager.INTEGER + " not null default 0, ");
				fields.add(name);
			}
			else {
				// Remaining types go through getFieldType and getDefaultValue, so a FOREIGN_KEY or
				// unrecognised type becomes a text column.
				fieldBuilder.append(name + " " + getFieldType(type)
						+ " not null default " + getDefaultValue(type) + ", ");

                fields.add(name);
			}
		}
		// Strips the trailing ", " left by the last column and closes the list. At least one
		// column besides LiClassName is needed: with none, the builder holds only "(" and
		// substring gets an end of -1 and throws.
		String fieldsStatements = fieldBuilder.substring(0,
				fieldBuilder.length() - 2)
				+ ")";
		db.execSQL(DATABASE_CREATE + TABLE + table + fieldsStatements);

        return fields;
	}

	/**
	 * Rebuilds Events, Action, Orders, Tickets and qrcode from their current definitions. Users
	 * and TicketsTypes are not in the list, so an upgrade leaves them as they are. The method is
	 * synchronized on the class, so two upgrade calls cannot interleave.
	 */
	static synchronized void onUpgrade(SQLiteDatabase db) throws Exception {
		Log.w(LiCoreDBBuilder.class.getName(), "onUpgrade DB");
		JSONArray tablesArray = new JSONArray();

		tablesArray.put(createEventsTable());
        tablesArray.put(createDBAction());
		tablesArray.put(createOrdersTable());
		tablesArray.put(createTicketsTable());
		tablesArray.put(createQRTable());

		List<String> tables =  new ArrayList<String>();

		for (int i = 0, len = tablesArray.length(); i < len; i++) {
			LiDbObject objTable = (LiDbObject) tablesArray.get(i);
            // An object with no entries has no table name to read, so it is skipped.
            if (objTable.fields.size() == 0)
                continue;
            // Relies on the LiClassName entry being first, as it is in each create method here;
            // its type slot holds the table name.
            String tblName = objTable.fields.get(0).mType;
			tables.add(tblName);
			List<String> oldColumns = GetColumns(db, TABLE + tblName);
			// GetColumns returns null when its select fails, which happens when the table is
			// missing, so a plain create is enough.
			if (oldColumns == null) {
				buildSchema(db, objTable);
			} else {
				// The old table is renamed first because buildSchema uses CREATE TABLE IF NOT
				// EXISTS, which would otherwise leave the existing table in place. A temp table left
				// from an earlier upgrade is dropped first; a failed rename stops the upgrade.
				try {
					db.execSQL("DROP TABLE IF EXISTS 'temp_" + TABLE + tblName + "'");
					db.execSQL("ALTER table " + TABLE + tblName
							+ " RENAME TO 'temp_" + TABLE + tblName + "'");
				} catch (RuntimeException e) {
					Log.w("onUpgrade", "Exception during alter"+e.getMessage());
					throw e;
				}
				// The new table is built empty under the real name while the old rows wait in the
				// temp_ table.
				List<String> newColumns = buildSchema(db, objTable);
				// Column sets are compared ignoring order, so [id,title] and [title,id] count as
				// equal.
				if (!compareColumns(oldColumns, newColumns)) {
					// Before copying, deletes old rows whose id column, named after the table plus
					// "ID" (e.g. OrdersID) or with a "Db" prefix (DbOrdersID), holds "0". The
					// delete runs only when the old table has such a column.
					String definedVal = "0";
					String idColumn = tblName + "ID";
					String[] whereArgs = { definedVal };
					if (oldColumns.contains(idColumn)) {
						db.delete("temp_" + TABLE + tblName, idColumn + "=?",
								whereArgs);
					} else if (oldColumns.contains("Db"+idColumn)) {
						db.delete("temp_" + TABLE + tblName, "Db"+idColumn + "=?",
							whereArgs);
					}
					// Only columns present in both layouts are copied. Old Events [id,title,image]
					// against new [id,title,image,start] gives "INSERT INTO tbl_Events
					// (id,title,image) SELECT id,title,image from temp_tbl_Events", and start
					// takes its default '0'.
					oldColumns.retainAll(newColumns);
					String cols = join(oldColumns, ",");
					db.execSQL(String.format(
							"INSERT INTO %s (%s) SELECT %s from temp_%s", TABLE
									+ tblName, cols, cols, TABLE + tblName));
					db.execSQL("DROP table 'temp_" + TABLE + tblName + "'");
				} else {
					// With identical columns, the fresh empty table is dropped and the old one is
					// renamed back, so its rows and original column constraints stay as they were.
					db.execSQL("DROP table '" + TABLE + tblName + "'");
					db.execSQL("ALTER table temp_" + TABLE + tblName
							+ " RENAME TO '" + TABLE + tblName + "'");
				}
			}
		}
        // Reported after the loop, so the listener hears once per upgrade, not once per table.
        databaseConstructionCompleted();

	}

    private static void addIndexs(SQLiteDatabase db)
    {
        //Tickets types
        db.execSQL("CREATE INDEX ticketType_ID_index ON " + TABLE + TABLE_TICKETS_TYPES + " (" + COL_ID + ")");

        //Tickets table
        db.execSQL("CREATE INDEX ticket_ID_index ON " + TABLE + TABLE_TICKETS + " (" + COL_TICKETS_ORDER_ID + ")");
        db.execSQL("CREATE INDEX ticket_ID_index ON " + TABLE + TABLE_TICKETS + " (" + COL_TICKETS_IS_EXTRA + ")");
        db.execSQL("CREATE INDEX ticket_ID_index ON " + TABLE + TABLE_TICKETS + " (" + COL_TICKETS_ID + ")");
        db.execSQL("CREATE INDEX ticket_OID_index ON " + TABLE + TABLE_TICKETS + " (" + COL_QR_OID + ")");
        db.execSQL("CREATE INDEX tickets_tid_index ON " + TABLE + TABLE_TICKETS + " (" + COL_TICKETS_ID + ")");
        db.execSQL("CREATE INDEX tickets_tid_index ON " + TABLE + TABLE_TICKETS + " (" + COL_TICKETS_XID + ")");

        //QR table
        db.execSQL("CREATE INDEX qrcode_qr_id_index ON " + TABLE + TABLE_QR_CODE + " (" + COL_QR_ID + ")");
        db.execSQL("CREATE INDEX qrcode_qr_id_index ON " + TABLE + TABLE_QR_CODE + " (" + COL_QR_OID + ")");
        db.execSQL("CREATE INDEX qrcode_qr_id_index ON " + TABLE + TABLE_QR_CODE + " (" + TABLE_PINUK + "_" + COL_PINUK_GID + ")");
        db.execSQL("CREATE INDEX qrcode_tickli_index ON " + TABLE + TABLE_QR_CODE + " (" + COL_QR_TICLI + ")");
        db.execSQL("CREATE INDEX qrcode_tickli_index ON " + TABLE + TABLE_QR_CODE + " (" + COL_QR_ID + ")");

        //Orders table
        db.execSQL("CREATE INDEX Orders_Id_index ON " + TABLE + TABLE_ORDERS + " (" + COL_ID + ")");
        db.execSQL("CREATE INDEX Orders_Id_index_Orders_event_id ON " + TABLE + TABLE_ORDERS + " (" + TABLE_ORDERS + "_" + COL_ORDER_EID + ")");

        //Composite indexes
        db.execSQL("CREATE INDEX qrcode_qr_id_index_pinuk_email ON " + TABLE + TABLE_QR_CODE + " (" + TABLE_PINUK + "_" + COL_PINUK_EMAIL + ", " + TABLE_PINUK + "_" + COL_PINUK_PHONE + ")");
        db.execSQL("CREATE INDEX qrcode_qr_id_index1 ON " + TABLE + TABLE_QR_CODE + " (" + COL_QR_OID + ", " + TABLE_PINUK + "_" + COL_PINUK_GID +")");
        db.execSQL("CREATE INDEX qrcode_qr_id_index2 ON " + TABLE + TABLE_QR_CODE + " (" + COL_QR_OID + ", " + COL_QR_ID +")");
        db.execSQL("CREATE INDEX tickets_tid_index1 ON " + TABLE + TABLE_TICKETS + " (" + COL_TICKETS_ID + ", " + COL_TICKETS_IS_EXTRA +")");
        db.execSQL("CREATE INDEX tickets_tid_index2 ON " + TABLE + TABLE_TICKETS + " (" + COL_TICKETS_ORDER_ID + ", " + COL_TICKETS_ID +")");

        db.execSQL("CREATE INDEX tickets_tid_indexOrders_email ON " + TABLE + TABLE_QR_CODE + " (" + COL_QR_TYPE + ", " + TABLE_ORDERS + "_" + COL_ORDER_EMAIL + "," +
                TABLE_ORDERS + "_" + COL_ORDER_NAME_FIRST + "," +
                TABLE_ORDERS + "_" + COL_ORDER_NAME_LAST + "," +
                TABLE_ORDERS + "_" + COL_ORDER_PHONE + ", " +
                TABLE_ORDERS + "_" + COL_ORDER_TZ + ")");
    }

    private static boolean compareColumns(List<String> oldColumns,
			List<String> newColumns) {
		// Two-way containsAll amounts to set equality, so order and duplicates are ignored.
		return (oldColumns.containsAll(newColumns) && newColumns
				.containsAll(oldColumns));
	}

	/**
	 * Example: ["id","title"] with "," gives "id,title"; an empty list gives "".
	 */
	private static String join(List<String> list, String delim) {
		StringBuilder buf = new StringBuilder();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (i != 0) {
				buf.append(delim);
			}
			buf.append(list.get(i));
		}
		return buf.toString();
	}

	// Returns the table's column names, or null when the table can't be read
	private static List<String> GetColumns(SQLiteDatabase db, String table) {
		List<String> ar = null;
		Cursor c = null;
		try {
			// Only the cursor's column names are read, not its rows, so one row is enough.
			c = db.rawQuery("select * from " + table + " limit 1", null);
			if (c != null) {
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		} catch (Exception e) {
			Log.v(table, e.getMessage(), e);
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return ar;
	}

	/**
	 * Maps a type constant to the SQL type word for buildSchema's fallback branch: INTEGER and
	 * TEXT pass through as given, BOOL becomes INTEGER, REAL and DATE map to themselves, and
	 * FOREIGN_KEY or anything else becomes TEXT.
	 */
	private static String getFieldType(String fType) {
		String fieldType = "";
		if (fType.equalsIgnoreCase(LiCoreDBmanager.INTEGER))
			fieldType = fType;
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.TEXT))
			fieldType = fType;
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.BOOL))
			fieldType = LiCoreDBmanager.INTEGER;
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.REAL))
			fieldType = LiCoreDBmanager.REAL;
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.DATE))
			fieldType = LiCoreDBmanager.DATE;
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.FOREIGN_KEY))
			fieldType = LiCoreDBmanager.TEXT;
		else
			fieldType = LiCoreDBmanager.TEXT;
		return fieldType;
	}

	/**
	 * Default literal for buildSchema's fallback branch. INTEGER gives "-2147483648" from
	 * Integer.MIN_VALUE, REAL gives the float text "-2.14748365E9", and BOOL gives "-1"; TEXT and
	 * unknown types give a pair of double quotes.
	 */
	private static String getDefaultValue(String fType) {
		String sValue = "";
		if (fType.equalsIgnoreCase(LiCoreDBmanager.INTEGER)) {
			sValue = String.valueOf(Integer.MIN_VALUE);
		}
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.TEXT)) {
			sValue = "\"\"";
		}
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.REAL)) {
			sValue = String.valueOf(-2147483648F);
		}	
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.DATE)) {
			sValue = String.valueOf(-2208951648000L);
		}	
		else if (fType.equalsIgnoreCase(LiCoreDBmanager.BOOL)) {
			sValue = String.valueOf(-1);
		}			
		else {
			sValue = "\"\"";
		}
		return sValue;
	}


	/**
	 * Runs "CREATE INDEX <indexName> ON tbl_<tblName> (<colName>);" on the manager's database,
	 * e.g. ("Orders","email","idx") gives "CREATE INDEX idx ON tbl_Orders (email);". Without IF
	 * NOT EXISTS, a name already in use makes SQLite fail and execSQL throw.
	 */
	public static void setSingleColumneIndex(String tblName, String colName, String indexName)
	{
        LiCoreDBmanager.getDatabase().execSQL("CREATE INDEX " + indexName+ " ON " + TABLE + tblName + " (" + colName + ");");
	}

    /**
     * Same statement with UNIQUE, so creation also fails if rows already hold duplicate values in
     * that column.
     */
    public static void setUniqueSingleColumneIndex(String tblName, String colName, String indexName)
    {
        LiCoreDBmanager.getDatabase().execSQL("CREATE UNIQUE INDEX " + indexName+ " ON " + TABLE + tblName + " (" + colName + ");");
    }


    /**
     * A null or empty list does nothing. Otherwise columns are joined with commas in list order,
     * which sets the index key order: ["oid","qr_id"] on "qrcode" gives "CREATE  INDEX name ON
     * tbl_qrcode (oid,qr_id);".
     */
    public static void setCompositeColumneIndex(String tblName, List<String> columns, String indexName)
	{
		if (columns == null || columns.size() == 0) {
			return;
		}

		StringBuilder cols = null;
		for (String col : columns) {
			if (cols == null) cols = new StringBuilder();
			else cols.append(",");
			cols.append(col);
			}

		if (cols != null)
        	LiCoreDBmanager.getDatabase().execSQL("CREATE  INDEX " + indexName+ " ON " + TABLE + tblName + " (" + cols.toString() + ");");

	}

    private static void databaseConstructionCompleted()
    {
        // The null check lets creation and upgrade run when no listener was ever set.
        if (databaseCallback != null)
            databaseCallback.onDatabaseConstructionCompleted();
    }


	private static void dropIndexs(SQLiteDatabase db)
    {
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
    {
        throw (T)x;
    }

    public static interface LiDataBaseBuilder
    {
        /**
         * Called after onCreate or onUpgrade has handled all its tables, on whichever thread ran
         * them.
         */
        void onDatabaseConstructionCompleted();
    }
}
