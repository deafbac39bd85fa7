/*
 * Stores a validator device's data in a local SQLite database: ticket codes, ruts, validation
 * permissions, per-ticket date windows, coupons, histories, and local and remote records of burned
 * codes and coupons. Server payloads arrive as JSON and the bulkAdd methods load them inside
 * transactions. Scans are written as rows with sent = 0, listed as JSON by the getAllNotSent
 * methods, and switched to sent = 1 by the matching update...AsSent methods once the caller has
 * synced them. Most queries are scoped by the validator code in GlobalVar.Code, so it must be set
 * before loading or reading, and changing it hides other rows without deleting them. Timestamps
 * are Unix seconds shifted by GlobalVar.DiffTime, and history methods that read GlobalVar.APP_TYPE
 * choose between two history tables.
 */
package lanraren.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanraren.model.BurnedCode;
import lanraren.model.BurnedCoupon;
import lanraren.model.BurnedRut;
import lanraren.model.Code;
import lanraren.model.Coupon;
import lanraren.model.DbConfig;
import lanraren.model.History;
import lanraren.model.ReBurnedCode;
import lanraren.model.RemoteBurnedCode;
import lanraren.model.RemoteBurnedCoupon;
import lanraren.model.RemoteReBurnedCode;
import lanraren.model.Rut;

/**
 * The class declares only static fields, so all state lives in the database file lanraren_db and
 * in GlobalVar. Schema version 32 is passed to SQLiteOpenHelper, and raising it triggers onUpgrade
 * on the next open.
 */
public class DbHandler extends SQLiteOpenHelper {

	// Logcat tag
	private static final String LOG = "DatabaseHelper";

	// Database Version
	private static final int DATABASE_VERSION = 32;

	// Database Name
	private static final String DATABASE_NAME = "lanraren_db";

	// Table Names
	private static final String TABLE_RUT = "ruts";
	private static final String TABLE_DBCONFIG = "db_configs";
	private static final String TABLE_CODE = "codes";
	private static final String TABLE_BURNED_CODE = "burned_codes";
	private static final String TABLE_RE_BURNED_CODE = "re_burned_codes";
	private static final String TABLE_REMOTE_BURNED_CODE = "remote_burned_codes";
	private static final String TABLE_REMOTE_RE_BURNED_CODE = "remote_re_burned_codes";
	private static final String TABLE_BURNED_RUT = "burned_ruts";
	private static final String TABLE_VALIDATION_PERMISSIONS = "validation_permissions";
	private static final String TABLE_HISTORY = "histories";
	private static final String TABLE_COUPON = "coupons";
	private static final String TABLE_BURNED_COUPON = "burned_coupons";
	private static final String TABLE_REMOTE_BURNED_COUPON = "remote_burned_coupons";

	/**
	 * Holds start and end windows per ticket_id, read by ticketHasValidDate and ticketIsValid.
	 */
	private static final String TABLE_VALID_DATE = "valid_dates";

	/**
	 * Same columns as histories. The history methods that check GlobalVar.APP_TYPE use this table
	 * instead of histories when APP_TYPE equals "box_validator_code/".
	 */
	private static final String TABLE_HISTORY_COUPON = "history_coupons";

	/**
	 * Lazily created shared helper returned by getInstance; it is built from the application
	 * context, not from the caller's context.
	 */
	private static DbHandler sInstance;

	// Table Columns names
	private static final String KEY_ID = "id";

    //histories
    private static final String KEY_VALID = "valid";
    /**
     * Read back by getAllNotSentHistory as "counter_mode". bulkAddHistories never sets it, so rows
     * loaded from the server leave it NULL.
     */
    private static final String KEY_COUNTER_MODE = "counter_mode";
    /**
     * Device identifier column; queries compare it with GlobalVar.ANDROID_ID to separate this
     * device's rows from rows written by other devices.
     */
    private static final String KEY_DEVISE_ID = "devise_id";
    private static final String KEY_DESCRIPTION = "description";

    //valid dates
    private static final String KEY_START_DATE = "start_date";
    /**
     * Inclusive upper bound in seconds, compared by ticketIsValid against the clock shifted by
     * DiffTime.
     */
    private static final String KEY_END_DATE = "end_date";

    //codes and validation permissions
    private static final String KEY_DATE_LIMIT = "date_limit";
    private static final String KEY_STATUS = "status";
    /**
     * The stored column name is confirmation_expire_date. bulkAddCode writes "0" here when the
     * payload has no such key.
     */
    private static final String KEY_CONFIRMATION_EXPIRED_DATE = "confirmation_expire_date";
    /**
     * Per-ticket entry cap read by allTicketsWasValidated, where -1 means no cap.
     */
    private static final String KEY_MAX_ENTRANCE = "max_entrance";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_PERMIT = "permit";
    /**
     * Per-ticket validation quota. ticketIsFreePass tests for exactly -1, while
     * ticketIsValidableOneMoreTime treats any negative value as unlimited.
     */
    private static final String KEY_QUANTITY_VALIDATION = "quantity_validation";
    /**
     * Has two meanings. In the burned tables the update...AsReUsed methods set it to 2. In
     * validation_permissions it is a counter that updateTicketUses increments by one.
     */
    private static final String KEY_USES = "uses";
    /**
     * 0 means the ticket has no parent. A nonzero value links sibling tickets that share the
     * parent's max_entrance in allTicketsWasValidated.
     */
    private static final String KEY_PARENT_TICKET_ID = "parent_ticket_id";





	//HISTORY
	private static final String KEY_SALE_DETAIL_ID = "sale_detail_id";



	// rut table attrs
	private static final String KEY_RUT = "rut";
	private static final String KEY_FIRST_NAMES = "first_names";
	private static final String KEY_FIRST_LAST_NAME = "first_last_name";
	private static final String KEY_SECOND_LAST_NAME = "second_last_name";
	/**
	 * bulkAddRuts fills this column from the outer JSON key, not from the per-rut array.
	 */
	private static final String KEY_PROHIBITION = "prohibition";
	private static final String KEY_PROHIBITION_TYPE = "prohibition_type";

	// dbconfigs table attrs
	private static final String KEY_NAME = "name";
	private static final String KEY_CONFIG = "config";

	// code table attrs
	private static final String KEY_CODE = "code";
	private static final String KEY_TIPO_ENTRADA = "tipo_entrada";
	/**
	 * The stored column is tipo_folio. bulkAddCode writes the outermost JSON key into it.
	 */
	private static final String KEY_FOLIO = "tipo_folio";
	private static final String KEY_TICKET_ID = "ticket_id";
	private static final String KEY_FULL_NAME = "full_name";
	private static final String KEY_TICKET = "ticket";
	private static final String KEY_LOCATION = "location";
	private static final String KEY_ROW = "row";
	private static final String KEY_NUMBER = "number";
	/**
	 * 0 while a row still has to be synced and 1 after the matching update...AsSent call.
	 * bulkAddHistories inserts 1 directly.
	 */
	private static final String KEY_SENT = "sent";
	/**
	 * Unix seconds. Local burn inserts compute it from the clock plus DiffTime, while the remote
	 * bulk loads and addHistory take the value they are given.
	 */
	private static final String KEY_CREATED_AT = "created_at";
	/**
	 * Scopes rows to one validator. Most readers bind GlobalVar.Code here, so a row written with a
	 * different value is invisible to them.
	 */
	private static final String KEY_VALIDATOR_CODE = "validator_code";
	/**
	 * Summed per day by groupDaysAndAmounts and per label by getBurnedCouponsByDay through the
	 * coupon join.
	 */
	private static final String KEY_AMOUNT = "amount";
	private static final String KEY_TICKET_TYPE = "ticket_type";

	// coupon table attrs
	private static final String KEY_EMAIL = "email";
	/**
	 * Must equal coupons.id, because groupDaysAndAmounts and getBurnedCouponsByDay join on it and
	 * an unmatched burned coupon is left out of both.
	 */
	private static final String KEY_COUPON_ID = "coupon_id";



    // Table Create Statements
	private static final String CREATE_RUTS_TABLE = "CREATE TABLE "
			+ TABLE_RUT + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_RUT + " TEXT COLLATE NOCASE," + KEY_FIRST_NAMES +" TEXT,"+ KEY_FIRST_LAST_NAME + " TEXT," +
			KEY_SECOND_LAST_NAME + " TEXT," + KEY_PROHIBITION + " TEXT," + KEY_PROHIBITION_TYPE + " TEXT)";

	/**
	 * Holds name/config pairs. name has no unique constraint, so repeated addDbConfig calls with
	 * the same name create separate rows.
	 */
	private static final String CREATE_DBCONFIG_TABLE = "CREATE TABLE "
			+ TABLE_DBCONFIG + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_CONFIG + " TEXT)";

	/**
	 * code and rut use COLLATE NOCASE, so getCodeByName and getCodeByRut match regardless of
	 * letter case. No column is unique, so repeated bulk loads add duplicate rows.
	 */
	private static final String CREATE_CODE_TABLE = "CREATE TABLE "
			+ TABLE_CODE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CODE + " TEXT COLLATE NOCASE," +
			KEY_RUT + " TEXT COLLATE NOCASE," + KEY_TIPO_ENTRADA + " TEXT," +
			KEY_TICKET_ID + " INTEGER," + KEY_FOLIO + " TEXT," + KEY_VALIDATOR_CODE + " TEXT, "+ KEY_DATE_LIMIT + " INTEGER, " +
            KEY_STATUS + " INTEGER, "+ KEY_CONFIRMATION_EXPIRED_DATE + " INTEGER, "
            + KEY_FULL_NAME + " TEXT, "
            + KEY_TICKET + " TEXT, "+ KEY_LOCATION + " TEXT, "+ KEY_ROW + " TEXT, "+ KEY_NUMBER + " TEXT)";

	/**
	 * Holds local scans. No column is unique, so one code can appear several times, and the
	 * update-by-code statements change every such row.
	 */
	private static final String CREATE_BURNED_CODE_TABLE = "CREATE TABLE "
			+ TABLE_BURNED_CODE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CODE + " TEXT COLLATE NOCASE," +
			KEY_RUT + " TEXT COLLATE NOCASE," + KEY_TIPO_ENTRADA + " TEXT," +
			KEY_SENT + " INTEGER," + KEY_USES + " INTEGER," + KEY_VALIDATOR_CODE + " TEXT," +
			KEY_TICKET_ID + " INTEGER," + KEY_CREATED_AT + " INTEGER," + KEY_FULL_NAME + " TEXT," + KEY_TICKET +" TEXT, "+
			KEY_LOCATION + " TEXT, "+ KEY_ROW + " TEXT, "+ KEY_NUMBER + " TEXT)";

	/**
	 * Same layout as burned_codes without the rut column. addReBurnedCode and the re-burned
	 * readers therefore never touch a rut.
	 */
	private static final String CREATE_RE_BURNED_CODE_TABLE = "CREATE TABLE "
			+ TABLE_RE_BURNED_CODE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CODE + " TEXT COLLATE NOCASE," +
			KEY_TIPO_ENTRADA + " TEXT," + KEY_SENT + " INTEGER," + KEY_USES + " INTEGER," + KEY_VALIDATOR_CODE + " TEXT,"
			+ KEY_TICKET_ID + " INTEGER," + KEY_CREATED_AT + " INTEGER," + KEY_FULL_NAME + " TEXT," + KEY_TICKET +" TEXT, "+ KEY_LOCATION + " TEXT, "+ KEY_ROW + " TEXT, "+ KEY_NUMBER + " TEXT)";

	/**
	 * Holds local rut scans with only the sent flag, validator code and timestamp;
	 * updateBurnedRutAsSent matches rows by rut text.
	 */
	private static final String CREATE_BURNED_RUT_TABLE = "CREATE TABLE "
			+ TABLE_BURNED_RUT + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_RUT + " TEXT COLLATE NOCASE," +
			KEY_SENT + " INTEGER," + KEY_VALIDATOR_CODE + " TEXT," + KEY_CREATED_AT + " INTEGER)";


	/**
	 * Holds scans reported by the server. devise_id lets ticketIsValidableOneMoreTime leave out
	 * rows that came from this device.
	 */
	private static final String CREATE_REMOTE_BURNED_CODE_TABLE = "CREATE TABLE "
			+ TABLE_REMOTE_BURNED_CODE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_RUT + " TEXT COLLATE NOCASE," +
			KEY_CODE + " TEXT COLLATE NOCASE," + KEY_VALIDATOR_CODE + " TEXT," + KEY_DEVISE_ID + " TEXT, " + KEY_CREATED_AT + " INTEGER)";

	/**
	 * Remote re-burn records carry no rut and no device id, only code, validator code and
	 * timestamp.
	 */
	private static final String CREATE_REMOTE_RE_BURNED_CODE_TABLE = "CREATE TABLE "
			+ TABLE_REMOTE_RE_BURNED_CODE + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
			KEY_CODE + " TEXT COLLATE NOCASE," + KEY_VALIDATOR_CODE + " TEXT," + KEY_CREATED_AT + " INTEGER)";



	/**
	 * The column list matches history_coupons exactly, so addHistory can write the same
	 * ContentValues to either table.
	 */
	private static final String CREATE_HISTORY_TABLE = "CREATE TABLE "
			+ TABLE_HISTORY + "(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_CODE + " TEXT, " + KEY_TICKET_TYPE + " TEXT," +
			KEY_SENT + " INTEGER," + KEY_VALIDATOR_CODE + " TEXT, " + KEY_RUT + " TEXT, " + KEY_SALE_DETAIL_ID + " INTEGER, " + KEY_CREATED_AT + " INTEGER, " +
            KEY_VALID + " INTEGER, " + KEY_COUNTER_MODE + " INTEGER, " + KEY_DEVISE_ID + " TEXT, " + KEY_DESCRIPTION + " TEXT )";


	/**
	 * code here has no NOCASE collation, so getCouponByCoupon matches case-sensitively, unlike the
	 * codes table.
	 */
	private static final String CREATE_COUPON_TABLE = "CREATE TABLE "
			+ TABLE_COUPON +"(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_FIRST_NAMES + " TEXT, " +KEY_FIRST_LAST_NAME + " TEXT, "+
			 KEY_EMAIL + " TEXT, "+ KEY_CODE + " TEXT, "
			+ KEY_VALIDATOR_CODE + " TEXT, "+ KEY_AMOUNT + " INTEGER, " + KEY_TICKET_TYPE + " TEXT)";

	/**
	 * uses and sent mirror the burned_codes columns. coupon_id is the join key back to coupons.
	 */
	private static final String CREATE_BURNED_COUPON_TABLE = "CREATE TABLE "
			+ TABLE_BURNED_COUPON +"(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_CREATED_AT + " INTEGER, " + KEY_CODE + " TEXT, "+
             KEY_SENT + " INTEGER, "+ KEY_USES + " INTEGER, "
			+ KEY_VALIDATOR_CODE + " TEXT, "+ KEY_COUPON_ID +" INTEGER)";

	/**
	 * Remote coupon burns keep only code, validator code and creation time.
	 */
	private static final String CREATE_REMOTE_BURNED_COUPON_TABLE = "CREATE TABLE "
			+ TABLE_REMOTE_BURNED_COUPON +"(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_CODE + " TEXT, "+
			KEY_VALIDATOR_CODE + " TEXT, " + KEY_CREATED_AT + " INTEGER)";


	/**
	 * A ticket may have several rows. ticketIsValid accepts the current time if it falls inside
	 * any one of them.
	 */
	private static final String CREATE_VALID_DATE_TABLE = "CREATE TABLE "
			+ TABLE_VALID_DATE + "(" + KEY_ID + " INTEGER PRIMARY KEY, " +
			KEY_TICKET_ID + " INTEGER, " +
			KEY_START_DATE + " INTEGER, " +
			KEY_END_DATE + " INTEGER )";



	/**
	 * Duplicate of the histories layout, selected by APP_TYPE in the history readers and in
	 * addHistory.
	 */
	private static final String CREATE_HISTORY_COUPON_TABLE = "CREATE TABLE "
			+ TABLE_HISTORY_COUPON+ "(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_CODE + " TEXT, " + KEY_TICKET_TYPE + " TEXT," +
			KEY_SENT + " INTEGER," + KEY_VALIDATOR_CODE + " TEXT, " + KEY_RUT + " TEXT, " + KEY_SALE_DETAIL_ID + " INTEGER, " + KEY_CREATED_AT + " INTEGER, " +
			KEY_VALID + " INTEGER, " + KEY_COUNTER_MODE + " INTEGER, " + KEY_DEVISE_ID + " TEXT, " + KEY_DESCRIPTION + " TEXT )";


	/**
	 * Rows are loaded by bulkAddValidationPermissions. Several readers query it by ticket_id
	 * alone, ignoring validator_code.
	 */
	private static final String CREATE_VALIDATION_PERMISSIONS_TABLE = "CREATE TABLE "
			+ TABLE_VALIDATION_PERMISSIONS + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
			KEY_TICKET_ID + " INTEGER," +
			KEY_TICKET_TYPE+" TEXT," +
			KEY_PERMIT + " INTEGER," +
			KEY_VALIDATOR_CODE + " TEXT," +
			KEY_QUANTITY_VALIDATION + " INTEGER," +
			KEY_UPDATED_AT + " INTEGER," +
			KEY_MAX_ENTRANCE + " INTEGER," +
			KEY_USES + " INTEGER," +
			KEY_PARENT_TICKET_ID + " INTEGER)";



	/**
	 * synchronized keeps two threads from both seeing null and building separate helpers. Storing
	 * the application context means the helper does not keep the caller's Activity alive.
	 */
	public static synchronized DbHandler getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DbHandler(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Prefer the static method "getInstance()" to share a single instance.
	 */
	public DbHandler(Context context) {
		// SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
		// getWritableDatabase call, and that call runs onCreate or onUpgrade as needed.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds all fifteen tables on a fresh database. onUpgrade and resetDataBase repeat the same
	 * list, so a new table has to be added in all three places.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_RUTS_TABLE);
		db.execSQL(CREATE_DBCONFIG_TABLE);
		db.execSQL(CREATE_CODE_TABLE);
		db.execSQL(CREATE_BURNED_CODE_TABLE);
		db.execSQL(CREATE_RE_BURNED_CODE_TABLE);
		db.execSQL(CREATE_BURNED_RUT_TABLE);
		db.execSQL(CREATE_REMOTE_BURNED_CODE_TABLE);
		db.execSQL(CREATE_REMOTE_RE_BURNED_CODE_TABLE);
		db.execSQL(CREATE_VALIDATION_PERMISSIONS_TABLE);
		db.execSQL(CREATE_HISTORY_TABLE);
		db.execSQL(CREATE_HISTORY_COUPON_TABLE);

		db.execSQL(CREATE_COUPON_TABLE);

		db.execSQL(CREATE_BURNED_COUPON_TABLE);
		db.execSQL(CREATE_REMOTE_BURNED_COUPON_TABLE);
		db.execSQL(CREATE_VALID_DATE_TABLE);

	}

	/**
	 * Any version change drops every table and rebuilds it through onCreate with no per-version
	 * migration, so all local rows, including burned rows with sent = 0, are discarded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RUT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DBCONFIG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BURNED_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RE_BURNED_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BURNED_RUT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMOTE_BURNED_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMOTE_RE_BURNED_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VALIDATION_PERMISSIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY_COUPON);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUPON);

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BURNED_COUPON);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMOTE_BURNED_COUPON);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VALID_DATE);

		// create new tables
		onCreate(db);
	}


	// ------------------------ "dbconfigs" table methods ----------------//
	/*
	* Creating a dbconfig
	*/
	public long addDbConfig(DbConfig dbConfig){
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails. Nothing checks for an
		// existing name first.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, dbConfig.getName());
		values.put(KEY_CONFIG, dbConfig.getConfig());
		// insert row
		long id = db.insert(TABLE_DBCONFIG, null, values);
		return id;
	}

	/*
	* get single config by name
	*/
	public DbConfig getDbConfigByName(String name) {
		// With no match, moveToFirst leaves the cursor before the first row and the getters throw,
		// and the catch turns that into null. With several rows of the same name, the first one
		// the cursor yields is used.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_DBCONFIG + " WHERE " + KEY_NAME + " = ?";
		String[] selectionArgs = { String.valueOf(name) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		DbConfig dbConfig= new DbConfig();
		try {
			dbConfig.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			dbConfig.setName(c.getString(c.getColumnIndex(KEY_NAME)));
			dbConfig.setConfig(c.getString(c.getColumnIndex(KEY_CONFIG)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return dbConfig;
	}

	/*
	 * Updating a dbconfig
	 */
	public int updateDbConfig(DbConfig dbConfig) {
		// Matches on id, so the DbConfig must carry the id read back by getDbConfigByName. The
		// return value is the number of rows changed, 0 for an unknown id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, dbConfig.getName());
		values.put(KEY_CONFIG, dbConfig.getConfig());
		// updating row
		return db.update(TABLE_DBCONFIG, values, KEY_ID + " = ?",
				new String[] { String.valueOf(dbConfig.getId()) });

	}



	// ------------------------ "codes" table methods ----------------//

	/*
	 * Creating a bulk codes from JSON
	 */
	public void bulkAddCode(JSONObject codes) {
		// Expects {folio: {entryType: [ticket, ...]}} and appends one row per ticket without
		// clearing the table, so replacing the list needs truncateCodesTable first. Example:
		// {"F1":{"VIP":[{"code":"A1","status":"1","ticket_id":"7","rut":"9"}]}} inserts one row
		// with tipo_folio F1, tipo_entrada VIP and empty strings for the optional fields.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// A single transaction covers every insert, so a JSONException anywhere skips
			// setTransactionSuccessful and endTransaction rolls back the whole payload.
			db.beginTransaction();
			// Compiled once and rebound for every ticket. Every value is bound as text, and
			// SQLite's INTEGER affinity on status, ticket_id and confirmation_expire_date stores
			// numeric strings as integers.
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_CODE + " (" +
					 KEY_CODE + ", " + KEY_TIPO_ENTRADA + ", " +
					KEY_FOLIO + ", "+ KEY_VALIDATOR_CODE + ", "+ KEY_STATUS + ", "+ KEY_CONFIRMATION_EXPIRED_DATE + ", "+ KEY_TICKET_ID + ", " +
					KEY_RUT + ", " + KEY_FULL_NAME + ", " +
					KEY_TICKET + ", "+ KEY_LOCATION + ", "+ KEY_ROW + ", "+ KEY_NUMBER + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// The outer keys are folios, each mapping to an object whose keys are entry types.
			Iterator<String> folios = codes.keys();
			while (folios.hasNext()) {
				String folio = folios.next();
				JSONObject type_code = (JSONObject)codes.get(folio);

				Iterator<String> types = type_code.keys();
				while (types.hasNext()) {
					String type = types.next();
					// Each entry-type value must be a JSONArray; any other type makes the cast
					// throw ClassCastException, which is not caught here but still ends the
					// transaction without committing.
					JSONArray ticket_list = (JSONArray)type_code.get(type);
					for(int i = 0; i<ticket_list.length(); i++) {
						JSONObject jsonObject = ticket_list.getJSONObject(i);
						stmt.bindString(1, jsonObject.getString("code"));
						stmt.bindString(2, type);
						stmt.bindString(3, folio);
						// Rows are tagged with the current GlobalVar.Code rather than a value from
						// the payload, so the validator code must be chosen before loading.
						stmt.bindString(4, GlobalVar.Code);
						// getString needs the key. A ticket without "status", "code", "ticket_id"
						// or "rut" throws JSONException and cancels the whole load.
						stmt.bindString(5, jsonObject.getString("status"));

						// confirmation_expire_date is optional and defaults to "0".
						if(jsonObject.has("confirmation_expire_date"))
							stmt.bindString(6, jsonObject.getString("confirmation_expire_date"));
						else
							stmt.bindString(6, "0");

						stmt.bindString(7, jsonObject.getString("ticket_id"));
						stmt.bindString(8, jsonObject.getString("rut"));
						// Optional display fields default to the empty string, so readers get ""
						// instead of NULL for tickets that lack them.
						stmt.bindString(9, jsonObject.optString("full_name", ""));
						stmt.bindString(10, jsonObject.optString("ticket", ""));
						stmt.bindString(11, jsonObject.optString("location", ""));
						stmt.bindString(12, jsonObject.optString("row", ""));
						stmt.bindString(13, jsonObject.optString("number", ""));
						stmt.executeInsert();
					}

				}
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/*
	* get code by code or rut
	*/
	public Code getCodeByName(String name) {
		// Matches by code or by rut within the current validator. ORDER BY status DESC followed by
		// moveToLast returns the row with the lowest status. Example: one rut holding tickets with
		// status 2 and 0 yields the status-0 row. With no rows, moveToLast fails, the getters
		// throw and the method returns null.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_CODE + " WHERE (" + KEY_CODE + " = ? OR "+ KEY_RUT + " = ?) AND " + KEY_VALIDATOR_CODE + " = ? ORDER BY "+ KEY_STATUS +" DESC" ;
		String[] selectionArgs = { String.valueOf(name), String.valueOf(name), String.valueOf(GlobalVar.Code) };
		// Logs only the SQL text; the bound name and validator code do not appear in the log.
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null){
			c.moveToLast();
			Code code = new Code();
			try {
				code.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				code.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
				code.setRut(c.getString(c.getColumnIndex(KEY_RUT)));
				code.setTipoEntrada(c.getString(c.getColumnIndex(KEY_TIPO_ENTRADA)));
				code.setTicketId(c.getInt(c.getColumnIndex(KEY_TICKET_ID)));
				code.setFolio(c.getString(c.getColumnIndex(KEY_FOLIO)));
                code.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
                code.setConfirmationExpireDate(c.getLong(c.getColumnIndex(KEY_CONFIRMATION_EXPIRED_DATE)));
                code.setFullName(c.getString(c.getColumnIndex(KEY_FULL_NAME)));
                code.setTicket(c.getString(c.getColumnIndex(KEY_TICKET)));
                code.setLocation(c.getString(c.getColumnIndex(KEY_LOCATION)));
                code.setRow(c.getString(c.getColumnIndex(KEY_ROW)));
                code.setNumber(c.getString(c.getColumnIndex(KEY_NUMBER)));

			} catch (Exception e) {
				c.close();
				return null;
			}
			c.close();
			return code;
		}else
		return null;
	}


	/*
	* get code by rut
	*/
	public Code getCodeByRut(String rut) {
		// Reads the first matching row in whatever order SQLite returns it. id, full name, ticket,
		// location, row and number are not copied, so those fields keep the Code object's
		// defaults. Returns null when the rut has no row under the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_CODE + " WHERE " + KEY_RUT + " = ? AND " + KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(rut), String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		Code code = new Code();
		try {
			code.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			code.setRut(c.getString(c.getColumnIndex(KEY_RUT)));
			code.setTipoEntrada(c.getString(c.getColumnIndex(KEY_TIPO_ENTRADA)));
			code.setTicketId(c.getInt(c.getColumnIndex(KEY_TICKET_ID)));
			code.setFolio(c.getString(c.getColumnIndex(KEY_FOLIO)));
            code.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
            code.setConfirmationExpireDate(c.getLong(c.getColumnIndex(KEY_CONFIRMATION_EXPIRED_DATE)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return code;
	}


	/**
	 * getting the count of all codes that have certain validator code
	 */
	public int countAllCodes() {
		// count(*) always yields exactly one row, so moveToFirst and getInt(0) are safe even on an
		// empty table.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_CODE + " WHERE " + KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	// ------------------------ "burnedcodes" table methods ----------------//
	/**
	 * creating a burnedcode
	 */
	public long addBurnedCode(BurnedCode burnedcode) {
		// created_at is the clock in whole seconds plus DiffTime. Example: 1,700,000,000,500 ms
		// with DiffTime 30 stores 1,700,000,030, since the division drops the milliseconds.
		// validator_code comes from the object, so it must match GlobalVar.Code for the scoped
		// readers to see the row.
		SQLiteDatabase db = this.getWritableDatabase();
		Long tsLong = System.currentTimeMillis()/1000 + GlobalVar.DiffTime;
		ContentValues values = new ContentValues();
		values.put(KEY_CODE, burnedcode.getCode());
		values.put(KEY_TIPO_ENTRADA, burnedcode.getTipoEntrada());
		values.put(KEY_SENT, burnedcode.getSent());
		values.put(KEY_USES, burnedcode.getUses());
		values.put(KEY_VALIDATOR_CODE, burnedcode.getValidatorCode());
		values.put(KEY_CREATED_AT, tsLong);
		values.put(KEY_RUT, burnedcode.getRut());

		values.put(KEY_TICKET_ID, burnedcode.getTicketId());
		values.put(KEY_FULL_NAME, burnedcode.getFullName());
		values.put(KEY_TICKET, burnedcode.getTicket());
        values.put(KEY_LOCATION, burnedcode.getLocation());
        values.put(KEY_ROW, burnedcode.getRow());
        values.put(KEY_NUMBER, burnedcode.getNumber());

		// insert row
		return db.insert(TABLE_BURNED_CODE, null, values);
	}

	//! get burnedCode by code
	/*!
	  \param codeId code to find
	  \return BurnedCode
	*/
	public BurnedCode getBurnedCodeByCode(String codeId) {
		// Returns null when the current validator has no burned row for the code. Otherwise it
		// returns the first match, without its id, rut, ticket id or validator code.
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_BURNED_CODE + " WHERE " + KEY_CODE + " = ? AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(codeId), String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		BurnedCode burnedcode = new BurnedCode();
		try {
			burnedcode.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			burnedcode.setTipoEntrada(c.getString(c.getColumnIndex(KEY_TIPO_ENTRADA)));
			burnedcode.setSent(c.getInt(c.getColumnIndex(KEY_SENT)));
			burnedcode.setUses(c.getInt(c.getColumnIndex(KEY_USES)));
			burnedcode.setCreatedAt(c.getLong(c.getColumnIndex(KEY_CREATED_AT)));
			burnedcode.setFullName(c.getString(c.getColumnIndex(KEY_FULL_NAME)));
			burnedcode.setTicket(c.getString(c.getColumnIndex(KEY_TICKET)));
			burnedcode.setLocation(c.getString(c.getColumnIndex(KEY_LOCATION)));
			burnedcode.setRow(c.getString(c.getColumnIndex(KEY_ROW)));
			burnedcode.setNumber(c.getString(c.getColumnIndex(KEY_NUMBER)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return burnedcode;
	}

	/*
	* Updating a code that is sent
	*/
	public int updateBurnedCodeAsSent(JSONArray codes) {
		// Takes the array produced by getAllNotSentBurnedCodes and reads only each element's
		// "code". Every row with that code under the current validator is marked, including
		// repeated scans. Any exception stops the loop and rolls back all marks. The return value
		// is 0 whatever happened.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("UPDATE "+ TABLE_BURNED_CODE + " SET " + KEY_SENT + "= 1 WHERE " + KEY_CODE + " = ? AND " + KEY_VALIDATOR_CODE + " = ? ");
			for(int i=0; i<codes.length(); i++) {
				stmt.bindString(1, codes.getJSONObject(i).getString("code"));
				stmt.bindString(2, GlobalVar.Code);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	/**
	 * Getting all not sent burned codes for sync
	 * */
	public JSONArray getAllNotSentBurnedCodes() {

		// Each element is {code, rut, captured_at}, with captured_at taken from created_at. If
		// reading a row throws, the rows gathered so far are returned.
		String selectQuery = "SELECT * FROM " + TABLE_BURNED_CODE + " WHERE " + KEY_SENT + " = 0 AND "+ KEY_VALIDATOR_CODE + "= ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray codes = new JSONArray();
		// Move to first row
		if (c.moveToFirst()) {
			do {
				try {
					String code = c.getString(c.getColumnIndex(KEY_CODE));
					Long ts = c.getLong(c.getColumnIndex(KEY_CREATED_AT));
					String rut = c.getString(c.getColumnIndex(KEY_RUT));
					JSONObject bcd = new JSONObject();
					bcd.put("code", code);
					bcd.put("rut", rut);
					bcd.put("captured_at", ts);
					codes.put(bcd);
				} catch (Exception e) {
					return codes;
				}
			} while (c.moveToNext());
		}
		c.close();
		// return codes array
		return codes;
	}
	/**
	 * getting the count of all not sent burned codes
	 */
	public int countAllNotSentBurnedCodes() {
		// Counts rows still waiting to be sent for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_CODE + " WHERE " + KEY_SENT +" = 0 AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * getting the count of all burned codes
	 */
	public int countAllBurnedCodes() {
		// Counts every local burned row for the current validator, sent or not.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_CODE + " WHERE " + KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * getting the count of all sent burned codes
	 */
	public int countAllSentBurnedCodes() {
		// Counts rows already marked as sent for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_CODE + " WHERE " + KEY_SENT +" = 1 AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * getting all burned_codes grouped by type
	 */
	public Cursor getGroupedByBurnedCodes() {
		// Returns an open cursor with columns tipo_entrada and cuenta, one row per entry type,
		// which the caller must close.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT "+KEY_TIPO_ENTRADA+", count(*) AS cuenta FROM " + TABLE_BURNED_CODE + " WHERE "+ KEY_VALIDATOR_CODE +" = ? GROUP BY " + KEY_TIPO_ENTRADA;
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		return db.rawQuery(selectQuery, selectionArgs);
	}
	/**
	 * ticket_id is embedded as a quoted literal. Because the column has INTEGER affinity, SQLite
	 * converts '7' to 7 before comparing, so this matches the same rows as the unquoted form in
	 * countReBurnedCodesByTicketType.
	 */
	public int countBurnedCodesByTicketType(int ticket_id){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_CODE + " WHERE " + KEY_TICKET_ID +" = '" + ticket_id + "'" + " AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
    }


	/*
	* Updating a burnedcode
	*/
	public int updateBurnedCodeAsReUsed(BurnedCode burnedcode) {
		// Sets uses to 2 on every row with the code under the current validator, whatever its
		// earlier value. It returns 0 even when no row matched or the update failed.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("UPDATE "+ TABLE_BURNED_CODE + " SET " + KEY_USES + "= 2 WHERE " + KEY_CODE + " = ? AND " + KEY_VALIDATOR_CODE + " = ? ");

			stmt.bindString(1, burnedcode.getCode());
			stmt.bindString(2, GlobalVar.Code);
			stmt.execute();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return 0;
	}


	// ------------------------ "reburnedcodes" table methods ------------//
	/**
	 * creating a reburnedcode
	 */
	public long addReBurnedCode(ReBurnedCode reburnedcode) {
		// Uses the same DiffTime-shifted timestamp as addBurnedCode. The table has no rut column,
		// so no rut is stored.
		SQLiteDatabase db = this.getWritableDatabase();
		Long tsLong = System.currentTimeMillis()/1000 + GlobalVar.DiffTime;
		ContentValues values = new ContentValues();
		values.put(KEY_CODE, reburnedcode.getCode());
		values.put(KEY_TIPO_ENTRADA, reburnedcode.getTipoEntrada());
		values.put(KEY_SENT, reburnedcode.getSent());
		values.put(KEY_USES, reburnedcode.getUses());
		values.put(KEY_VALIDATOR_CODE, reburnedcode.getValidatorCode());
		values.put(KEY_CREATED_AT, tsLong);
		values.put(KEY_TICKET_ID, reburnedcode.getTicketId());

		values.put(KEY_FULL_NAME, reburnedcode.getFullName());
		values.put(KEY_TICKET, reburnedcode.getTicket());
        values.put(KEY_LOCATION, reburnedcode.getLocation());
        values.put(KEY_ROW, reburnedcode.getRow());
        values.put(KEY_NUMBER, reburnedcode.getNumber());

		// insert row
		return db.insert(TABLE_RE_BURNED_CODE, null, values);
	}

	//! get reburnedCode by code
	/*!
	  \param codeId code to find
	  \return ReBurnedCode
	*/
	public ReBurnedCode getReBurnedCodeByCode(String codeId) {
		// Returns null when the current validator has no re-burned row for the code, otherwise the
		// first match without id or ticket id.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_RE_BURNED_CODE + " WHERE " + KEY_CODE + " = ? AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(codeId), String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();

		ReBurnedCode burnedcode = new ReBurnedCode();
		try {
			burnedcode.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			burnedcode.setTipoEntrada(c.getString(c.getColumnIndex(KEY_TIPO_ENTRADA)));
			burnedcode.setSent(c.getInt(c.getColumnIndex(KEY_SENT)));
			burnedcode.setUses(c.getInt(c.getColumnIndex(KEY_USES)));
			burnedcode.setCreatedAt(c.getLong(c.getColumnIndex(KEY_CREATED_AT)));

			burnedcode.setFullName(c.getString(c.getColumnIndex(KEY_FULL_NAME)));
			burnedcode.setTicket(c.getString(c.getColumnIndex(KEY_TICKET)));
			burnedcode.setLocation(c.getString(c.getColumnIndex(KEY_LOCATION)));
			burnedcode.setRow(c.getString(c.getColumnIndex(KEY_ROW)));
			burnedcode.setNumber(c.getString(c.getColumnIndex(KEY_NUMBER)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return burnedcode;
	}

	/*
* Updating a re-code that is sent
*/
	public int updateReBurnedCodeAsSent(JSONArray codes) {
		// Same contract as updateBurnedCodeAsSent, applied to re_burned_codes; it reads "code"
		// from each element and returns 0.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("UPDATE "+ TABLE_RE_BURNED_CODE + " SET " + KEY_SENT + "= 1 WHERE " + KEY_CODE + " = ? AND " + KEY_VALIDATOR_CODE + " = ? ");
			for(int i=0; i<codes.length(); i++) {
				stmt.bindString(1, codes.getJSONObject(i).getString("code"));
				stmt.bindString(2, GlobalVar.Code);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	/**
	 * Getting all not sent re-burned-codes for sync
	 * */
	public JSONArray getAllNotSentReBurnedCodes() {

		// Elements carry only code and captured_at. On a read error the cursor is closed and the
		// partial array is returned.
		String selectQuery = "SELECT * FROM " + TABLE_RE_BURNED_CODE + " WHERE " + KEY_SENT + " = 0 AND "+ KEY_VALIDATOR_CODE + "= ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray codes = new JSONArray();
		// Move to first row
		if (c.moveToFirst()) {
			do {
				try {
					String code = c.getString(c.getColumnIndex(KEY_CODE));
					Long ts = c.getLong(c.getColumnIndex(KEY_CREATED_AT));
					JSONObject bcd = new JSONObject();
					bcd.put("code", code);
					bcd.put("captured_at", ts);
					codes.put(bcd);
				} catch (Exception e) {
					c.close();
					return codes;
				}
			} while (c.moveToNext());
		}
		c.close();
		// return codes array
		return codes;
	}

	/**
	 * getting the count of all not sent re-burned codes
	 */
	public int countAllNotSentReBurnedCodes() {
		// Counts unsent re-burned rows for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_RE_BURNED_CODE + " WHERE " + KEY_SENT +" = 0 AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	/**
	 * getting all re-burned_codes grouped by type
	 */
	public Cursor getGroupedByReBurnedCodes() {
		// Returns an open cursor grouped by entry type with the count in column cuenta; the caller
		// closes it.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT "+KEY_TIPO_ENTRADA+", count(*) AS cuenta FROM " + TABLE_RE_BURNED_CODE + " WHERE "+ KEY_VALIDATOR_CODE +" = ? GROUP BY " + KEY_TIPO_ENTRADA;
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		return db.rawQuery(selectQuery, selectionArgs);
	}

	/*
	 * Updating a reburnedcode
	 */
	public int updateReBurnedCodeAsReUsed(ReBurnedCode reburnedcode) {
		// Sets uses to 2 on every matching re-burned row under the current validator and returns
		// 0.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("UPDATE "+ TABLE_RE_BURNED_CODE + " SET " + KEY_USES + "= 2 WHERE " + KEY_CODE + " = ? AND " + KEY_VALIDATOR_CODE + " = ? ");

			stmt.bindString(1, reburnedcode.getCode());
			stmt.bindString(2, GlobalVar.Code);
			stmt.execute();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	/**
	 * getting the count of burned rebracelets by ticket type
	 */
	public int countReBurnedCodesByTicketType(int ticket_id){
		// ticket_id is concatenated unquoted as an integer; the validator filter is still bound.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_RE_BURNED_CODE + " WHERE " + KEY_TICKET_ID +" = " + ticket_id + " AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * getting the count of all burned rebracelets
	 */
	public int countAllReBurnedCodes(){
		// Counts all re-burned rows for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_RE_BURNED_CODE + " WHERE "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * getting the count of all sent burnedrebracelets
	 */
	public int countAllSentReBurnedCodes() {
		// Counts re-burned rows already marked as sent.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_RE_BURNED_CODE + " WHERE " + KEY_SENT +" = 1 AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}


	// ------------------------ "remote burned codes" table methods ------------//


	/*
	 * Creating a bulk remote burned codes from JSON
	 */
	public void bulkAddRemoteBurnedCode(JSONArray codes) {


		// Appends server-reported scans without clearing, so truncateRemoteBurnedCodeTable is
		// needed to replace them. Each element must carry code, created_at, rut and devise_id; one
		// missing key logs an error and rolls back the whole batch.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_REMOTE_BURNED_CODE + " (" +
					KEY_CODE + "," + KEY_VALIDATOR_CODE + "," +
					KEY_CREATED_AT + "," + KEY_RUT + ","  + KEY_DEVISE_ID + ") values (?, ?, ?, ?, ?)");

			for(int i=0; i<codes.length(); i++) {
				JSONObject jsonObject = codes.getJSONObject(i);
				stmt.bindString(1, jsonObject.getString("code"));
				// Rows are tagged with GlobalVar.Code, not with a validator code from the payload.
				stmt.bindString(2, GlobalVar.Code);
				stmt.bindString(3, jsonObject.getString("created_at"));
				stmt.bindString(4, jsonObject.getString("rut"));
				stmt.bindString(5, jsonObject.getString("devise_id"));
				stmt.executeInsert();

			}


			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("ERROR", "Can't save remote burned code");
		} finally {
			db.endTransaction();
		}
	}

	//! get remoteBurnedCode by code
	/*!
	  \param codeId code to find
	  \return RemoteBurnedCode
	*/
	public RemoteBurnedCode getRemoteBurnedCodeByCode(String codeId) {
		// Returns null when the code has no remote record under the current validator; otherwise
		// the first match with id, code, time and device id.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_REMOTE_BURNED_CODE + " WHERE " + KEY_CODE + " = ? AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(codeId), String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		RemoteBurnedCode remoteburnedcode = new RemoteBurnedCode();
		try {
			remoteburnedcode.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			remoteburnedcode.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			remoteburnedcode.setCreatedAt(c.getLong(c.getColumnIndex(KEY_CREATED_AT)));
			remoteburnedcode.setDeviseId(c.getString(c.getColumnIndex(KEY_DEVISE_ID)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return remoteburnedcode;
	}

	/**
	 * getting the count of all remote burned codes
	 */
	public int countAllRemoteBurnedCodes() {
		// Counts remote burned rows for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_REMOTE_BURNED_CODE + " WHERE "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);

		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/*
		* Creating a bulk remote re-burned codes from JSON
		*/
	public void bulkAddRemoteReBurnedCode(JSONArray codes) {
		// Each element needs code and created_at. A missing key rolls back every row of the batch,
		// and nothing is cleared beforehand.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_REMOTE_RE_BURNED_CODE + " (" +
					KEY_CODE + "," + KEY_VALIDATOR_CODE + "," +
					KEY_CREATED_AT + ") values (?, ?, ?)");
			for(int i=0; i<codes.length(); i++) {
				JSONObject jsonObject = codes.getJSONObject(i);
				stmt.bindString(1, jsonObject.getString("code"));
				stmt.bindString(2, GlobalVar.Code);
				stmt.bindString(3, jsonObject.getString("created_at"));
				stmt.executeInsert();

			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("ERROR", "Can't save remote re burned code");
		} finally {
			db.endTransaction();
		}
	}


	//! get remoteReBurnedCode by code
	/*!
	  \param codeId code to find
	  \return RemoteReBurnedCode
	*/
	public RemoteReBurnedCode getRemoteReBurnedCodeByCode(String codeId) {
		// Returns null when no remote re-burn exists for the code under the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_REMOTE_RE_BURNED_CODE + " WHERE " + KEY_CODE + " = ? AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(codeId), String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		RemoteReBurnedCode remotereburnedcode = new RemoteReBurnedCode();
		try {
			remotereburnedcode.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			remotereburnedcode.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			remotereburnedcode.setCreatedAt(c.getLong(c.getColumnIndex(KEY_CREATED_AT)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return remotereburnedcode;
	}


	/**
	 * getting the count of all remote re burned codes
	 */
	public int countAllRemoteReBurnedCodes() {
		// Counts remote re-burned rows for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_REMOTE_RE_BURNED_CODE + " WHERE "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	// ------------------------ "rut" table methods ----------------//
	/*
	* get single rut by name
	*/
	public Rut getRutByName(String rutStr) {
		// Not scoped by validator code. The rut column is NOCASE, so letter case does not matter.
		// Returns null when no row matches.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_RUT + " WHERE " + KEY_RUT + " = ?";
		String[] selectionArgs = { String.valueOf(rutStr) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		Rut rut = new Rut();
		try {
			rut.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			rut.setRut(c.getString(c.getColumnIndex(KEY_RUT)));
			rut.setFirst_names(c.getString(c.getColumnIndex(KEY_FIRST_NAMES)));
			rut.setFirst_last_name(c.getString(c.getColumnIndex(KEY_FIRST_LAST_NAME)));
			rut.setSecond_last_name(c.getString(c.getColumnIndex(KEY_SECOND_LAST_NAME)));
			rut.setProhibition(c.getString(c.getColumnIndex(KEY_PROHIBITION)));
			rut.setProhibition_type(c.getString(c.getColumnIndex(KEY_PROHIBITION_TYPE)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return rut;
	}

	/*
	 * Creating a bulk ruts from JSON
	 */
	public void bulkAddRuts(JSONObject ruts) throws JSONException {
		// Expects {prohibition: [[rut, first_names, first_last_name, second_last_name,
		// prohibition_type], ...]}. Example: {"X":[["1-9","Ana","Soto","Rojas","T"]]} stores rut
		// 1-9 with prohibition X and prohibition_type T.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// The delete runs inside the transaction, so a JSON failure rolls it back with the
			// inserts and the earlier list stays.
			db.beginTransaction();
			// getWritableDatabase returns the connection this helper already has open, so the
			// delete runs on the same session as the transaction begun just before.
			truncateRutsTable();
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_RUT + " (" +
					KEY_RUT + ", " + KEY_FIRST_NAMES + ", " + KEY_FIRST_LAST_NAME + ", " +
					KEY_SECOND_LAST_NAME + ", " + KEY_PROHIBITION + ", " + KEY_PROHIBITION_TYPE + ") values (?, ?, ?, ?, ?, ?)");
			Iterator<String> keys = ruts.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray names = (JSONArray)ruts.get(key);
				for(int i = 0; i<names.length(); i++) {
					// Array positions 0 to 3 fill the name columns and position 4 fills
					// prohibition_type, while the outer key supplies prohibition.
					stmt.bindString(1, names.getJSONArray(i).getString(0));
					stmt.bindString(2, names.getJSONArray(i).getString(1));
					stmt.bindString(3, names.getJSONArray(i).getString(2));
					stmt.bindString(4, names.getJSONArray(i).getString(3));
					stmt.bindString(5, key);
					stmt.bindString(6, names.getJSONArray(i).getString(4));
					stmt.executeInsert();
				}
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
			// The caller keeps its list version only when the list was stored.
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * getting the count of all ruts
	 */
	public int countAllRuts() {
		// Counts every rut row; WHERE 1 matches all rows and there is no validator filter.
		Integer count;
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_RUT + " WHERE 1";
		Cursor c = db.rawQuery(selectQuery, null);
		c.moveToFirst();
		count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * True when any permission row for the ticket has permit = 1, across all validator codes,
	 * since no validator filter is applied.
	 */
	public Boolean findPermissionsByTicketType(Integer id) {

		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery ="SELECT * FROM "+TABLE_VALIDATION_PERMISSIONS + " WHERE " + KEY_TICKET_ID + " = '" + id + "' AND " +KEY_PERMIT + " = 1";
		Cursor c = db.rawQuery(selectQuery, null);
		if(c.getCount() > 0){
			c.close();
			return true;
		}else{
			c.close();
			return false;
		}
	}


	/**
	 * Returns an open cursor of ticket_type, ticket_id and permit for the current validator,
	 * permitted tickets first. The caller must close it.
	 */
	public Cursor getPermissions() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT "+KEY_TICKET_TYPE+", "+ KEY_TICKET_ID+", "+ KEY_PERMIT +" FROM " + TABLE_VALIDATION_PERMISSIONS + " WHERE " + KEY_VALIDATOR_CODE +" = ? ORDER BY "+KEY_PERMIT+" DESC";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		return db.rawQuery(selectQuery, selectionArgs);
	}

	/**
	 * Creating a burnedrut
	 */
	public long addBurnedRut(BurnedRut burnedrut) {
		// created_at uses the same clock-plus-DiffTime seconds as the other local burn inserts.
		// validator_code comes from the object.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		Long tsLong = System.currentTimeMillis()/1000 + GlobalVar.DiffTime;
		values.put(KEY_RUT, burnedrut.getRut());
		values.put(KEY_SENT, burnedrut.getSent());
		values.put(KEY_VALIDATOR_CODE, burnedrut.getValidatorCode());
		values.put(KEY_CREATED_AT, tsLong);
		// insert row
		return db.insert(TABLE_BURNED_RUT, null, values);
	}

	/**
	 * Getting all not sent burned ruts for sync
	 * */
	public JSONArray getAllNotSentBurnedRuts() {
		// Elements are {rut, captured_at}. On a read error the partial array is returned.
		String selectQuery = "SELECT * FROM " + TABLE_BURNED_RUT + " WHERE " + KEY_SENT + " = 0 AND "+ KEY_VALIDATOR_CODE + "= ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray ruts = new JSONArray();
		// Move to first row
		if (c.moveToFirst()) {
			do {
				try {
					String code = c.getString(c.getColumnIndex(KEY_RUT));
					Long ts = c.getLong(c.getColumnIndex(KEY_CREATED_AT));
					JSONObject bcd = new JSONObject();
					bcd.put("rut", code);
					bcd.put("captured_at", ts);
					ruts.put(bcd);
				} catch (Exception e) {
					return ruts;
				}
			} while (c.moveToNext());
		}
		c.close();
		// return ruts array
		return ruts;
	}

	//! get burnedRut by rut
	/*!
	  \param rutId rut to find
	  \return BurnedRut
	*/
	public BurnedRut getBurnedRutByRut(String rutId) {
		// Returns null when the rut has no burned row under the current validator. Only id and rut
		// are filled.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_BURNED_RUT + " WHERE " + KEY_RUT + " = ? AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(rutId), String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		BurnedRut burnedRut = new BurnedRut();
		try {
			burnedRut.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			burnedRut.setRut(c.getString(c.getColumnIndex(KEY_RUT)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return burnedRut;
	}

	/**
	 * getting the count of all not sent burned ruts
	 */
	public int countAllNotSentBurnedRuts() {
		// Counts unsent burned ruts for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_RUT + " WHERE " + KEY_SENT +" = 0 AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		Integer count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * getting the count of all sent burned ruts
	 */
	public int countAllSentBurnedRuts() {
		// Counts burned ruts already marked as sent.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_RUT + " WHERE " + KEY_SENT +" = 1 AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		Integer count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * getting the count of all burnedruts
	 */
	public int countAllBurnedRuts() {
		// Counts every burned rut for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_RUT + " WHERE "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		Integer count = c.getInt(0);
		c.close();
		return count;
	}

	/*
	 * Updating a burnedrut
	 */
	public int updateBurnedRutAsSent(JSONArray ruts) {
		// Reads "rut" from each element, as produced by getAllNotSentBurnedRuts, and marks every
		// matching row under the current validator; returns 0.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("UPDATE "+ TABLE_BURNED_RUT + " SET " + KEY_SENT + "= 1 WHERE " + KEY_RUT + " = ? AND " + KEY_VALIDATOR_CODE + " = ? ");
			for(int i=0; i<ruts.length(); i++) {
				stmt.bindString(1, ruts.getJSONObject(i).getString("rut"));
				stmt.bindString(2, GlobalVar.Code);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	/*
		* Creating a bulk validation_permission from JSON
		*/
	public void bulkAddValidationPermissions(JSONArray permissions) {
		// Each element is an array [ticket_id, ticket_type, quantity_validation, permit,
		// updated_at, max_entrance, uses, parent_ticket_id?]. The table is cleared by
		// truncateValidationPermissionsTable before the transaction begins.
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			truncateValidationPermissionsTable();
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_VALIDATION_PERMISSIONS + " (" +
					KEY_TICKET_ID +", " +
					KEY_TICKET_TYPE +", " +
						KEY_QUANTITY_VALIDATION+", " +
						KEY_PERMIT + ", " +
						KEY_UPDATED_AT + ", "+
						KEY_MAX_ENTRANCE + ", "+
						KEY_USES + ", "+
						KEY_PARENT_TICKET_ID + ", "+
						KEY_VALIDATOR_CODE
						+ ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			Log.i("SQL BULK PERMISSION", stmt.toString());
			for(int i=0; i<permissions.length(); i++) {
				// The inner catch skips a malformed element and keeps going, so one bad entry does
				// not cancel the others.
				try {
					JSONArray permission = permissions.getJSONArray(i);
					stmt.bindString(1, permission.getString(0));
					stmt.bindString(2, permission.getString(1));
					stmt.bindString(3, permission.getString(2));
					stmt.bindString(4, permission.getString(3));
					stmt.bindString(5, permission.getString(4));
					stmt.bindString(6, permission.getString(5));
					stmt.bindString(7, permission.getString(6));
					// The eighth value is used only when the array has exactly eight elements.
					// Seven elements, or nine, store parent 0, meaning no parent.
					if(permission.length() == 8 ){
						stmt.bindString(8, permission.getString(7));
					}else{
						stmt.bindString(8, String.valueOf(0));
					}
					// Permission rows are tagged with the current GlobalVar.Code.
					stmt.bindString(9, GlobalVar.Code);
					stmt.executeInsert();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * True only when some permission row for the ticket has quantity_validation exactly -1,
	 * whatever its validator code.
	 */
	public boolean ticketIsFreePass(Integer ticketId){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_VALIDATION_PERMISSIONS + " WHERE " + KEY_QUANTITY_VALIDATION + " = -1 AND " + KEY_TICKET_ID + " = '" + ticketId + "'";
		Cursor c = db.rawQuery(selectQuery, null);
		if(c.getCount() > 0){
			c.close();
			return true;
		}else{
			c.close();
			return false;
		}
	}

	/**
	 * Decides whether a code may be accepted once more. Without a permission row for its ticket
	 * the answer is true, and a negative quota also gives true. Otherwise the quota must exceed
	 * local burns plus remote burns from other devices. Example: quota 2, one local burn, no
	 * remote burns: 2 > 1, true; after a second burn, 2 > 2, false.
	 */
	public boolean ticketIsValidableOneMoreTime(Code code) {

		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT " + KEY_QUANTITY_VALIDATION + " FROM " + TABLE_VALIDATION_PERMISSIONS + " WHERE " + KEY_TICKET_ID + " = '" + code.getTicketId() + "'";
		Cursor c = db.rawQuery(selectQuery, null);
		// Only the first permission row found for the ticket_id is read, in whatever order SQLite
		// returns it.
		if(c.moveToFirst()){
			if(c.getInt(0) < 0){
				c.close();
				return true;
			}else{
				// Counts this device's own burns of the code under the current validator.
				String selectQuery2 = "SELECT count(*) FROM " + TABLE_BURNED_CODE + " WHERE " + KEY_CODE +" = ? AND "+ KEY_VALIDATOR_CODE +" = ?";
				String[] selectionArgs2 = { String.valueOf(code.getCode()), String.valueOf(GlobalVar.Code) };
				// Counts remote rows for the code from any device other than this one, across all
				// validator codes. This device's scans are therefore counted only once, from
				// burned_codes.
				String selectQuery3 = "SELECT count(*) FROM " + TABLE_REMOTE_BURNED_CODE + " WHERE " + KEY_CODE +" = ? AND " + KEY_DEVISE_ID + " != ?";
				String[] selectionArgs3 = { String.valueOf(code.getCode()), String.valueOf(GlobalVar.ANDROID_ID) };

				Log.e("permitted", String.valueOf(GlobalVar.ANDROID_ID));

				Cursor c2 = db.rawQuery(selectQuery2, selectionArgs2);

				Cursor c3 = db.rawQuery(selectQuery3, selectionArgs3);

				int total = 0;
				if(c2.moveToFirst()){
					total = c2.getInt(0);
				}

				int total2= 0;
				if(c3.moveToFirst()){
					total2 = c3.getInt(0);
				}
				// The quota is read again from the first cursor, which is still positioned on its
				// first row.
				int permited = c.getInt(0);
				c2.close();
				c3.close();
				c.close();
				return permited > total + total2;
			}
		}
		c.close();
		return true;
	}

	/**
	 * Adds 1 to uses on every permission row with this ticket_id, across validator codes. Failures
	 * are printed and rolled back, with nothing returned.
	 */
	public void updateTicketUses(Integer id){
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("UPDATE "+ TABLE_VALIDATION_PERMISSIONS + " SET " + KEY_USES + " = " + KEY_USES + " + " + "1 WHERE " + KEY_TICKET_ID + " = ?");
			stmt.bindString(1, String.valueOf(id));
			stmt.execute();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns true when the ticket's entries are used up and false otherwise; a missing row or a
	 * read error also gives false. Without a parent: max -1 gives false, and max 3 with uses 3
	 * gives true.
	 */
	public Boolean allTicketsWasValidated(Integer id){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_VALIDATION_PERMISSIONS + " WHERE " + KEY_TICKET_ID + " = '" + id + "'";
		Cursor c = null, c2 = null, c3 = null;
		c = db.rawQuery(selectQuery, null);
		if(c.moveToFirst()){
			try {
				Integer entranceMax = c.getInt(c.getColumnIndex(KEY_MAX_ENTRANCE));
				Integer uses = c.getInt(c.getColumnIndex(KEY_USES));
				if(c.getInt(c.getColumnIndex(KEY_PARENT_TICKET_ID)) != 0){
					int parentId = c.getInt(c.getColumnIndex(KEY_PARENT_TICKET_ID));
					String selectQuery2 = "SELECT " + KEY_MAX_ENTRANCE +" FROM " + TABLE_VALIDATION_PERMISSIONS + " WHERE " + KEY_TICKET_ID + " = '" + parentId + "'";
					c2 = db.rawQuery(selectQuery2, null);
					// If the parent has no permission row, getInt on the unpositioned cursor
					// throws and the outer catch returns false.
					c2.moveToFirst();
					int parent_max_entrance = c2.getInt(c2.getColumnIndex(KEY_MAX_ENTRANCE));
					// The sum covers every sibling sharing the parent, including this ticket
					// itself, since its parent_ticket_id is the same.
					String selectQuery3 = "SELECT SUM(" + KEY_USES + ") AS " + KEY_USES + " FROM " + TABLE_VALIDATION_PERMISSIONS + " WHERE " + KEY_PARENT_TICKET_ID + " = " + parentId;
					c3 = db.rawQuery(selectQuery3, null);
					if(c3.moveToFirst()){
						try {
							Integer total_uses = c3.getInt(c3.getColumnIndex(KEY_USES));
							// If the ticket's own limit is already reached, it counts as exhausted
							// regardless of the parent. Otherwise the shared quota decides, with no
							// limit when the parent's max_entrance is -1: for example, parent max
							// 10 with children's uses summing to 10 gives true, and summing to 9
							// gives false.
							if(entranceMax <= uses)
								return (entranceMax == -1 || entranceMax > uses) ? false : true;
							else
								return parent_max_entrance == -1 || parent_max_entrance > total_uses ? false : true;
						}catch(Exception e){
							e.printStackTrace();
							return false;
						}
					}else
						return false;
				}else{
					return entranceMax == -1 || entranceMax > uses ? false : true;
				}
			}catch(Exception e){
				return false;
			}finally{
				// This finally block runs on each return inside the try, so all three cursors are
				// closed on every path taken once a permission row exists.
				c.close();
				if (c2 != null) c2.close();
				if (c3 != null) c3.close();
			}
		}else{
			c.close();
			return false;
		}
	}

	/*
	* Creating a bulk histories from JSON
	*/
	public void bulkAddHistories(JSONArray histories) {
		// Always writes to the histories table, whatever APP_TYPE is. validator_code comes from
		// each payload element, and sent is forced to 1. ticket_type, rut and counter_mode are
		// left NULL. A missing key rolls back the batch.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_HISTORY + " (" +
					KEY_CODE + "," + KEY_VALIDATOR_CODE + "," +
					KEY_CREATED_AT + "," + KEY_SENT + "," +
					KEY_SALE_DETAIL_ID + "," + KEY_VALID + ","+ KEY_DEVISE_ID + ","+ KEY_DESCRIPTION +") values " +
					"(?, ?, ?, ?, ?, ?, ?, ?)");

			for(int i=0; i<histories.length(); i++) {
				JSONObject jsonObject = histories.getJSONObject(i);
				stmt.bindString(1, jsonObject.getString("code"));
				stmt.bindString(2, jsonObject.getString("validator_code"));
				stmt.bindString(3, jsonObject.getString("captured_at"));
				stmt.bindString(4, "1");
				stmt.bindString(5, jsonObject.getString("sale_detail_id"));
				stmt.bindString(6, jsonObject.getString("is_valid"));
				stmt.bindString(7, jsonObject.getString("devise_id"));
				stmt.bindString(8, jsonObject.getString("description"));
				stmt.executeInsert();
			}


			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("ERROR", "Can't save remote histories");
		} finally {
			db.endTransaction();
		}
	}

	/*
	* Getting all histories
	*/
	public JSONArray getHistory() {

		// Returns the current validator's histories newest first by id, as {id, code,
		// sale_detail_id, created_at, valid}.
		String table_name = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + table_name + " WHERE " + KEY_VALIDATOR_CODE + " = ? ORDER BY " + KEY_ID + " desc";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray histories = new JSONArray();
		// Move to first row
		if (c.moveToFirst()) {
			do {
				try {
					Integer id = c.getInt(c.getColumnIndex(KEY_ID));
					String code = c.getString(c.getColumnIndex(KEY_CODE));
					Long sale_detail_id= c.getLong(c.getColumnIndex(KEY_SALE_DETAIL_ID));
					Long ts = c.getLong(c.getColumnIndex(KEY_CREATED_AT));
					Integer is_valid = c.getInt(c.getColumnIndex(KEY_VALID));
					JSONObject bcd = new JSONObject();
					bcd.put("id", id);
					bcd.put("code", code);
					bcd.put("sale_detail_id", sale_detail_id);
					bcd.put("created_at", ts);
					bcd.put("valid", is_valid);
					histories.put(bcd);
				} catch (Exception e) {
					return histories;
				}
			} while (c.moveToNext());
		}
		c.close();
		// return Histories array
		return histories;
	}

	/**
	 * Creating a history
	 */
	public long addHistory(History history) {

		// Unlike the burn inserts, created_at is taken from the History object instead of the
		// clock, so the caller must supply it.
		String table_name = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_CODE, history.getCode());
		values.put(KEY_TICKET_TYPE, history.getTicketType());
		values.put(KEY_SENT, history.getSent());
		values.put(KEY_VALIDATOR_CODE, history.getValidatorCode());
		values.put(KEY_RUT, history.getRut());
		values.put(KEY_SALE_DETAIL_ID, history.getSaleDetailId());
		values.put(KEY_CREATED_AT, history.getCreatedAt());
		values.put(KEY_VALID, history.getValid());
		values.put(KEY_COUNTER_MODE, history.getCounterMode());
		values.put(KEY_DEVISE_ID, history.getDeviseId());
		values.put(KEY_DESCRIPTION, history.getDescription());

		// insert row
		return db.insert(table_name, null, values);
	}


	//! get the count of All Histories
	public Integer getCountAllHistory() {
		// Counts histories for the current validator from every device.
		String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT count(*) FROM " + table_name + " WHERE "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		Integer count = c.getInt(0);
		c.close();
		return count;
	}


	//! get the count of Own Histories
	public Integer getCountMyHistory() {
		// Counts only this device's histories for the current validator.
		String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT count(*) FROM " + table_name + " WHERE " +
				""+ KEY_VALIDATOR_CODE +" = ? AND " + KEY_DEVISE_ID + " = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code), String.valueOf(GlobalVar.ANDROID_ID) };

		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		Integer count = c.getInt(0);
		c.close();
		return count;
	}

	//! get count of Validated
	public String getCountValidatedHistory() {
		// Counts this device's rows with valid = 1 and returns the number as a String read with
		// getString.
		String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT count(*) FROM " + table_name + " WHERE "+ KEY_VALID+" = 1 AND " +
				""+ KEY_VALIDATOR_CODE +" = ? " +
				"AND "+ KEY_DEVISE_ID +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code), String.valueOf(GlobalVar.ANDROID_ID) };


		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		String valid = c.getString(0);
		c.close();
		return valid;
	}

	//! get count of unique codes
	public String getCountUniqueHistory() {
		// Counts distinct codes by walking the GROUP BY result one group at a time. Example: rows
		// with codes A, A and B give two groups and "2". All NULL codes form one group.
		String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;
		SQLiteDatabase db = this.getWritableDatabase();

		String selectQuery = "SELECT code, count(*) as count FROM " + table_name +
				" WHERE "+ KEY_VALIDATOR_CODE +" = ? "+
				"AND "+KEY_DEVISE_ID + " = ? GROUP BY code";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code), String.valueOf(GlobalVar.ANDROID_ID) };

		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		Integer count = 0;
		if (c.moveToFirst()) {
			do {
				try {
					count += 1;
				} catch (Exception e) {
					return count.toString();
				}
			} while (c.moveToNext());
		}
		c.close();
		return count.toString();
	}

	//! get count by code
	public int getCountHistoryByCode(String code) {
        // Counts rows with this code in the selected history table regardless of validator code or
        // device.
        String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT count(*) as count FROM " + table_name + " WHERE "+ KEY_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		Integer count = c.getInt(0);
		c.close();
		return count;
	}

	/*
	* Updating a history that is sent
	*/
	public int updateHistoryAsSent(JSONArray histories) {

		// Marks by code, so every history row with that code under the current validator becomes
		// sent, including older rows of the same code. Returns 0.
		String table_historie = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("UPDATE "+ table_historie + " SET " + KEY_SENT + "= 1 WHERE " + KEY_CODE + " = ? AND " + KEY_VALIDATOR_CODE + " = ? ");
			for(int i=0; i<histories.length(); i++) {
				stmt.bindString(1, histories.getJSONObject(i).getString("code"));
				stmt.bindString(2, GlobalVar.Code);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	/**
	 * Getting all not sent histories for sync
	 * */
	public JSONArray getAllNotSentHistory() {
		// Elements are {code, captured_at, counter_mode, description, is_valid}, with captured_at
		// read from created_at.
		String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;
		String selectQuery = "SELECT * FROM " + table_name + " WHERE  " + KEY_SENT + " = 0 AND "+ KEY_VALIDATOR_CODE + "= ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray codes = new JSONArray();
		// Move to first row
		if (c.moveToFirst()) {
			do {
				try {
					String code = c.getString(c.getColumnIndex(KEY_CODE));
					Long captured_at = c.getLong(c.getColumnIndex(KEY_CREATED_AT));
					Integer counter_mode = c.getInt(c.getColumnIndex(KEY_COUNTER_MODE));
					String description = c.getString(c.getColumnIndex(KEY_DESCRIPTION));
					Integer is_valid = c.getInt(c.getColumnIndex(KEY_VALID));

					JSONObject bcd = new JSONObject();
					bcd.put("code", code);
					bcd.put("captured_at", captured_at);
					bcd.put("counter_mode", counter_mode);
					bcd.put("description", description);
					bcd.put("is_valid", is_valid);
					codes.put(bcd);
				} catch (Exception e) {
					return codes;
				}
			} while (c.moveToNext());
		}
		c.close();
		// return codes array
		return codes;
	}

	/**
	 * Getting all common history with same code
	 * */
	public JSONArray getCommonHistory(Integer id, String code) {

		// Lists the other rows with the same code under the current validator, leaving out the row
		// with the given id, newest created_at first, as {created_at, valid}.
		String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;

		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + table_name + " WHERE " + KEY_ID + " != '" + id + "' AND " + KEY_VALIDATOR_CODE + "= ? AND " + KEY_CODE + " = ? ORDER BY " + KEY_CREATED_AT + " DESC";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code), String.valueOf(code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray codes = new JSONArray();
		// Move to first row
		if (c.moveToFirst()) {
			do {
				try {
					Long ts = c.getLong(c.getColumnIndex(KEY_CREATED_AT));
					Integer is_valid = c.getInt(c.getColumnIndex(KEY_VALID));
					JSONObject bcd = new JSONObject();
					bcd.put("created_at", ts);
					bcd.put("valid", is_valid);
					codes.put(bcd);
				} catch (Exception e) {
					return codes;
				}
			} while (c.moveToNext());
		}
		c.close();
		// return codes array
		return codes;
	}

	/**
	 * getting the count of all not sent histories
	 * */
	public int countAllNotSentHistories() {
		// Counts unsent rows in the table chosen by APP_TYPE for the current validator.
		String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;

		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + table_name + " WHERE " + KEY_SENT + " = 0 AND "+ KEY_VALIDATOR_CODE + "= ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		Integer count = c.getInt(0);
		c.close();
		return count;
	}

	//! get History by id
	/*!
	  \param id id to find
	  \return history
	*/
	public History getHistoryById(Integer id) {
		// Returns null when the id is absent under the current validator. Only id, code,
		// created_at, device id and description are filled.
		String table_name  = GlobalVar.APP_TYPE.equals("box_validator_code/") ? TABLE_HISTORY_COUPON : TABLE_HISTORY;
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + table_name + " WHERE " + KEY_ID + " = '" + id + "' AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		History history = new History();
		try {
			String description = c.getString(c.getColumnIndex(KEY_DESCRIPTION));
			history.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			history.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			history.setCreatedAt(c.getLong(c.getColumnIndex(KEY_CREATED_AT)));
			history.setDeviseId(c.getString(c.getColumnIndex(KEY_DEVISE_ID)));
			history.setDescription(description);
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return history;
	}


	// ------------------------ "coupons" table methods ----------------//

	public void bulkAddCoupons(JSONArray coupons) {
		// Maps JSON keys to columns: first_name to first_names, last_name to first_last_name, kind
		// to ticket_type. Rows are appended without clearing and tagged with GlobalVar.Code; a
		// missing key rolls back the batch.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_COUPON + " (" +
					KEY_CODE + ", " + KEY_FIRST_NAMES + ", " +
					KEY_FIRST_LAST_NAME + ", " + KEY_EMAIL + ", "+
			KEY_VALIDATOR_CODE + ", " + KEY_TICKET_TYPE + ", " + KEY_AMOUNT+") values " +
					"(?, ?, ?, ?, ?, ?, ?)");

			for(int i=0; i<coupons.length(); i++) {
				JSONObject jsonObject = coupons.getJSONObject(i);
				stmt.bindString(1, jsonObject.getString("code"));
				stmt.bindString(2, jsonObject.getString("first_name"));
				stmt.bindString(3, jsonObject.getString("last_name"));
				stmt.bindString(4, jsonObject.getString("email"));
				stmt.bindString(5, GlobalVar.Code);
				stmt.bindString(6, jsonObject.getString("kind"));
				stmt.bindString(7, jsonObject.getString("amount"));
				stmt.executeInsert();
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * getting the count of all Coupons that have certain validator code
	 */
	public int countAllCoupons() {
		// Counts coupons loaded for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_COUPON + " WHERE " + KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}


	//! get coupon by id and validator_code
	/*!
	  \param id id to find
	  \return coupon
	*/
	public Coupon getCouponById(Integer id) {
		// The row id is returned as couponId. amount and ticket_type are not read, so those fields
		// keep their defaults.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_COUPON + " WHERE " + KEY_ID + " = '" + id + "' AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		Coupon coupon = new Coupon();
		try {
			coupon.setCouponId(c.getInt(c.getColumnIndex(KEY_ID)));
			coupon.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			coupon.setFirstName(c.getString(c.getColumnIndex(KEY_FIRST_NAMES)));
			coupon.setLastName(c.getString(c.getColumnIndex(KEY_FIRST_LAST_NAME)));
			coupon.setEmail(c.getString(c.getColumnIndex(KEY_EMAIL)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return coupon;
	}

	//get coupon by coupon and validator_code
	/*!
	  \param codeValue coupon to find
	  \return Coupon
	*/
	public Coupon getCouponByCoupon(String codeValue) {
		// The code match is case-sensitive because coupons.code uses the default collation.
		// Returns null when no coupon matches under the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_COUPON + " WHERE " + KEY_CODE + " = ? AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(codeValue), String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		Coupon coupon = new Coupon();
		try {
			coupon.setCouponId(c.getInt(c.getColumnIndex(KEY_ID)));
			coupon.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			coupon.setFirstName(c.getString(c.getColumnIndex(KEY_FIRST_NAMES)));
			coupon.setLastName(c.getString(c.getColumnIndex(KEY_FIRST_LAST_NAME)));
			coupon.setEmail(c.getString(c.getColumnIndex(KEY_EMAIL)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return coupon;
	}

	/*
	* Getting all local coupons
	*/
	public JSONArray getAllCoupons() {
		// Returns the current validator's coupons newest id first as {id, code, first_name,
		// last_name, email}.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_COUPON + " WHERE " + KEY_VALIDATOR_CODE + " = ? ORDER BY " + KEY_ID + " DESC";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray coupons = new JSONArray();
		// Move to first row
		if (c.moveToFirst()) {
			do {
				try {
					Integer id = c.getInt(c.getColumnIndex(KEY_ID));
					String code = c.getString(c.getColumnIndex(KEY_CODE));
					String first_name= c.getString(c.getColumnIndex(KEY_FIRST_NAMES));
					String last_name= c.getString(c.getColumnIndex(KEY_FIRST_LAST_NAME));
					String email = c.getString(c.getColumnIndex(KEY_EMAIL));
					JSONObject bcd = new JSONObject();
					bcd.put("id", id);
					bcd.put("code", code);
					bcd.put("first_name", first_name);
					bcd.put("last_name", last_name);
					bcd.put("email", email);
					coupons.put(bcd);
				} catch (Exception e) {
					return coupons;
				}
			} while (c.moveToNext());
		}
		c.close();
		// return coupons array
		return coupons;
	}

	// ------------------------ "burned coupons" table methods ------------//



	//! create burned coupon
	/*!
	  \param burnedCoupon burnedCoupon to add
	*/
	public void addBurnedCoupon(BurnedCoupon burnedCoupon) {
		// created_at is the clock in seconds plus DiffTime. The method returns nothing, so neither
		// the new row id nor the -1 result of a failed insert reaches the caller.
		SQLiteDatabase db = this.getWritableDatabase();
		Long tsLong = System.currentTimeMillis()/1000 + GlobalVar.DiffTime;
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_CODE, burnedCoupon.getCode());
			values.put(KEY_SENT, burnedCoupon.getSent());
			values.put(KEY_USES, burnedCoupon.getUses());
			values.put(KEY_VALIDATOR_CODE, burnedCoupon.getValidatorCode());
			values.put(KEY_CREATED_AT, tsLong);
			values.put(KEY_COUPON_ID, burnedCoupon.getCouponId());
			// insert row
			db.insert(TABLE_BURNED_COUPON, null, values);
		} catch (Exception e){
			Log.i("Error", e.getMessage());
		}
	}

	//! get BurnedCoupons by coupon and validator_code
	/*!
	  \param codeValue coupon to find
	  \return BurnedCoupon
	*/
	public BurnedCoupon getBurnedCouponByCoupon(String codeValue) {
		// Returns null when the coupon has no burned row under the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_BURNED_COUPON + " WHERE " + KEY_CODE + " = ? AND "+ KEY_VALIDATOR_CODE + "= ?" ;
		String[] selectionArgs = { String.valueOf(codeValue), String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		BurnedCoupon burnedCoupon = new BurnedCoupon();
		try {
			burnedCoupon.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			burnedCoupon.setSent(c.getInt(c.getColumnIndex(KEY_SENT)));
			burnedCoupon.setUses(c.getInt(c.getColumnIndex(KEY_USES)));
			burnedCoupon.setCreatedAt(c.getLong(c.getColumnIndex(KEY_CREATED_AT)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return burnedCoupon;
	}

	/**
	 * Getting all coupons not sent for sync
	 * */
	public JSONArray getAllNotSentBurnedCoupons() {
		// Elements are {code, captured_at}, taken from the current validator's unsent burned
		// coupons.
		String selectQuery = "SELECT * FROM " + TABLE_BURNED_COUPON + " WHERE " + KEY_SENT + " = 0 AND "+ KEY_VALIDATOR_CODE + "= ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray codes = new JSONArray();
		// Move to first row
		if (c.moveToFirst()) {
			do {
				try {
					String code = c.getString(c.getColumnIndex(KEY_CODE));
					Long ts = c.getLong(c.getColumnIndex(KEY_CREATED_AT));

					JSONObject bcd = new JSONObject();
					bcd.put("code", code);
					bcd.put("captured_at", ts);

					codes.put(bcd);
				} catch (Exception e) {
					return codes;
				}
			} while (c.moveToNext());
		}
		c.close();
		// return codes array
		return codes;
	}

	/*
	* Updating a burnedCoupon that is sent
	*/
	public int updateBurnedCouponAsSent(JSONArray codes) {
		// Reads "code" from each element and marks every matching burned coupon under the current
		// validator as sent; returns 0.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("UPDATE "+ TABLE_BURNED_COUPON + " SET " + KEY_SENT + "= 1 WHERE " + KEY_CODE + " = ? AND " + KEY_VALIDATOR_CODE + " = ? ");
			for(int i=0; i<codes.length(); i++) {
				stmt.bindString(1, codes.getJSONObject(i).getString("code"));
				stmt.bindString(2, GlobalVar.Code);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	//! count of All not sent burned coupons
	/*!
	  \return count
	*/
	public int countAllNotSentBurnedCoupons() {
		// Counts unsent burned coupons for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_COUPON + " WHERE " + KEY_SENT +" = 0 AND "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	//! count All burnedcoupons by validator_code
	/*!
	  \return count
	*/
	public int countAllLocalBurnedCoupons() {
		// Counts every local burned coupon for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_BURNED_COUPON + " WHERE " + KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	// ------------------------ "remote burned coupons" table methods ----------------//


	/*
	 * Creating a bulk remote burned coupons
	 */
	public void bulkAddRemoteBurnedCoupons(JSONArray codes) {

		// Each element needs code and created_at. Rows are appended under GlobalVar.Code without
		// clearing, and a missing key rolls back the batch.
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_REMOTE_BURNED_COUPON + " (" +
					KEY_CODE + "," + KEY_VALIDATOR_CODE + ", " +
					KEY_CREATED_AT + ") values (?, ?, ?)");

			for(int i=0; i<codes.length(); i++) {
				JSONObject jsonObject = codes.getJSONObject(i);
				stmt.bindString(1, jsonObject.getString("code"));
				stmt.bindString(2, GlobalVar.Code);
				stmt.bindString(3, jsonObject.getString("created_at"));
				stmt.executeInsert();

			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}


	//! get remoteBurnedCoupon by code
	/*!
	  \param codeValue code to find
	  \return RemoteBurnedCoupon
	*/
	public RemoteBurnedCoupon getRemoteBurnedCouponByCoupon(String codeValue) {
		// Returns null when the coupon code has no remote record under the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_REMOTE_BURNED_COUPON + " WHERE " + KEY_CODE + " = ? AND "+ KEY_VALIDATOR_CODE + " = ?" ;
		String[] selectionArgs = { String.valueOf(codeValue), String.valueOf(GlobalVar.Code) };
		Log.i(LOG, selectQuery);
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		if (c != null)
			c.moveToFirst();
		RemoteBurnedCoupon remoteburnedcoupon = new RemoteBurnedCoupon();
		try {
			remoteburnedcoupon.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			remoteburnedcoupon.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
			remoteburnedcoupon.setCreatedAt(c.getLong(c.getColumnIndex(KEY_CREATED_AT)));
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return remoteburnedcoupon;
	}

	//! count All remote burned coupons
	/*!
	  \return count
	*/
	public int countAllRemoteBurnedCoupons() {
		// Counts remote burned coupons for the current validator.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM " + TABLE_REMOTE_BURNED_COUPON + " WHERE "+ KEY_VALIDATOR_CODE +" = ?";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * Groups burned coupons by the UTC calendar day of created_at, since 'unixepoch' without
	 * 'localtime' is UTC, and sums the joined coupon amounts. Example: coupons of 1000 and 500
	 * burned on one day give one entry with total 1500. created_at in each entry comes from one
	 * row of that day, and days are listed latest first.
	 */
	public JSONArray groupDaysAndAmounts(){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT SUM("+TABLE_COUPON+"."+KEY_AMOUNT+") as total, "+KEY_CREATED_AT
				+" FROM "+ TABLE_BURNED_COUPON +" INNER JOIN "+TABLE_COUPON+" ON "+TABLE_COUPON+"."+KEY_ID +" = "+TABLE_BURNED_COUPON+"."+KEY_COUPON_ID+
				" WHERE "+TABLE_BURNED_COUPON+"."+KEY_VALIDATOR_CODE+" = ? GROUP BY date("+KEY_CREATED_AT+", 'unixepoch') ORDER BY "+KEY_CREATED_AT
		+" DESC";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };

		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray days = new JSONArray();

		if(c.moveToFirst()){
			do{

				try{
					Long created_at = c.getLong(c.getColumnIndex(KEY_CREATED_AT));
					Integer total = c.getInt(c.getColumnIndex("total"));
					JSONObject json = new JSONObject();
					json.put("created_at", created_at);
					json.put("total", total);
					days.put(json);
				}catch(Exception e){
					return days;
				}
			}while(c.moveToNext());
		}
		c.close();
		return days;
	}

	/**
	 * date may be any second within the wanted day. Rows are grouped by coupon ticket_type.
	 * Example: three General coupons of 1000 give amount 1000, quantity 3, subtotal 3000. amount
	 * comes from one row of the group.
	 */
	public JSONArray getBurnedCouponsByDay(Long date){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT "+ TABLE_COUPON+"."+KEY_TICKET_TYPE+" as label, "+TABLE_COUPON+"."+KEY_AMOUNT+" as amount" +
				", COUNT("+TABLE_COUPON+"."+KEY_TICKET_TYPE+") as quantity, " +"SUM("+TABLE_COUPON+"."+KEY_AMOUNT+") as subtotal" +
				" FROM "+ TABLE_BURNED_COUPON +" INNER JOIN "+TABLE_COUPON+" ON "+TABLE_COUPON+"."+KEY_ID +" = "+TABLE_BURNED_COUPON+"."+KEY_COUPON_ID+
				" WHERE date("+KEY_CREATED_AT+", 'unixepoch') = date("+ date +", 'unixepoch') AND "+TABLE_BURNED_COUPON+"."+KEY_VALIDATOR_CODE+" = ? GROUP BY label";
		String[] selectionArgs = { String.valueOf(GlobalVar.Code) };
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		JSONArray types = new JSONArray();

		if(c.moveToFirst()){
			do{
				try{
					String label = c.getString(c.getColumnIndex("label"));
					Integer amount =c.getInt(c.getColumnIndex("amount"));
					Integer quantity = c.getInt(c.getColumnIndex("quantity"));
					Integer subtotal = c.getInt(c.getColumnIndex("subtotal"));
					JSONObject json = new JSONObject();
					json.put("label", label);
					json.put("amount", amount);
					json.put("quantity", quantity);
					json.put("subtotal", subtotal);
					types.put(json);
				}catch(Exception e){
					return types;
				}
			}while(c.moveToNext());
		}
		c.close();
		return types;
	}
	//valid dates
	public void bulkAddValidDates(JSONArray valid_dates) {
		// Each element is [ticket_id, start_date, end_date]. The delete and the inserts share one
		// transaction on the helper's open connection, so a JSONException keeps the previous
		// windows.
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			db.beginTransaction();
			truncateValidDatesTable();
			SQLiteStatement stmt = db.compileStatement("insert into "+ TABLE_VALID_DATE + " (" +
					KEY_TICKET_ID + ", " + KEY_START_DATE + ", " +
					KEY_END_DATE + ") values (?, ?, ?)");
			for(int i=0; i<valid_dates.length(); i++) {
				JSONArray valid_date = valid_dates.getJSONArray(i);
				stmt.bindString(1, valid_date.getString(0));
				stmt.bindString(2, valid_date.getString(1));
				stmt.bindString(3, valid_date.getString(2));
				stmt.executeInsert();
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}
	
	/**
	 * True when the ticket has at least one window row, across all validator codes.
	 */
	public Boolean ticketHasValidDate(Integer id){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_VALID_DATE + " WHERE " + KEY_TICKET_ID + " = '" + id + "'";
		Cursor c = db.rawQuery(selectQuery, null);
		if(c.getCount() > 0){
			c.close();
			return true;
		}else{
			c.close();
			return false;
		}

	}

	/**
	 * A ticket without windows is always valid. Otherwise the shifted current time must fall
	 * inside at least one window, with both ends inclusive. Example: window 100 to 200 accepts
	 * time 200 and rejects 201.
	 */
	public Boolean ticketIsValid(Integer id){
		if(ticketHasValidDate(id)){
			SQLiteDatabase db = this.getReadableDatabase();
			String selectQuery = "SELECT * FROM " + TABLE_VALID_DATE + " WHERE " + KEY_TICKET_ID + " = '" + id + "' AND " + (System.currentTimeMillis()/1000 + GlobalVar.DiffTime) + " >= " + KEY_START_DATE + " AND "+(System.currentTimeMillis()/1000 + GlobalVar.DiffTime)+ " <= " + KEY_END_DATE ;
			Cursor c = db.rawQuery(selectQuery, null);
			if(c.getCount() > 0){
				c.close();
				return true;
			}else{
				c.close();
				return false;
			}
		}else{
			return true;
		}

	}

	//------- DELETE TABLES ------------//
	// Deleting table
	public void truncateRemoteBurnedCodeTable() {
		// Deletes every row regardless of validator code; the other truncate methods below do the
		// same for their tables.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_REMOTE_BURNED_CODE, null, null);
		Log.i(LOG, "remote_burned_codes truncada");
	}

	public void truncateRemoteReBurnedCodeTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_REMOTE_RE_BURNED_CODE, null, null);
		Log.i(LOG, "remote_re_burned_codes truncada");
	}

	/**
	 * bulkAddRuts calls this inside its transaction, so that delete commits or rolls back together
	 * with the new list.
	 */
	public void truncateRutsTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_RUT, null, null);
		Log.i(LOG, "ruts truncada");
	}

	public void truncateCodesTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_CODE, null, null);

		Log.i(LOG, "codes truncada");
	}

	public void truncateValidationPermissionsTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_VALIDATION_PERMISSIONS, null, null);

		Log.i(LOG, "validation_permissions truncada");
	}

	public void truncateValidDatesTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_VALID_DATE, null, null);

		Log.i(LOG, "valid_dates truncada");
	}

	/**
	 * Clears only histories; history_coupons keeps its rows.
	 */
	public void truncateCounterHistoriesTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_HISTORY, null, null);

		Log.i(LOG, "histories truncada");
	}

	public void truncateCouponTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_COUPON, null, null);

		Log.i(LOG, "coupons truncada");
	}

	public void truncateBurnedCouponTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_BURNED_COUPON, null, null);

		Log.i(LOG, "burned_coupons truncada");
	}

	public void truncateRemoteBurnedCouponTable() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_REMOTE_BURNED_COUPON, null, null);

		Log.i(LOG, "remote_burned_coupons truncada");
	}

	// Dropping and recreating tables
	public void resetDataBase() {

		// Drops and recreates the same fifteen tables as onUpgrade, on demand. All data, including
		// unsent burned rows and db_configs, is discarded.
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RUT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DBCONFIG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BURNED_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RE_BURNED_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BURNED_RUT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMOTE_BURNED_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMOTE_RE_BURNED_CODE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VALIDATION_PERMISSIONS);

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY_COUPON);

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUPON);

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BURNED_COUPON);

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMOTE_BURNED_COUPON);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VALID_DATE);

		db.execSQL(CREATE_RUTS_TABLE);

		db.execSQL(CREATE_DBCONFIG_TABLE);
		db.execSQL(CREATE_CODE_TABLE);

		db.execSQL(CREATE_BURNED_CODE_TABLE);

		db.execSQL(CREATE_RE_BURNED_CODE_TABLE);

		db.execSQL(CREATE_BURNED_RUT_TABLE);
		db.execSQL(CREATE_REMOTE_BURNED_CODE_TABLE);
		db.execSQL(CREATE_REMOTE_RE_BURNED_CODE_TABLE);
		db.execSQL(CREATE_VALIDATION_PERMISSIONS_TABLE);
		db.execSQL(CREATE_HISTORY_TABLE);
		db.execSQL(CREATE_HISTORY_COUPON_TABLE);

		db.execSQL(CREATE_COUPON_TABLE);

		db.execSQL(CREATE_BURNED_COUPON_TABLE);
		db.execSQL(CREATE_REMOTE_BURNED_COUPON_TABLE);
		db.execSQL(CREATE_VALID_DATE_TABLE);

	}
}
