package com.ElsaVia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Key-value store for user settings in SQLite, with every value kept as text in one table of name
 * and value rows. Call open() before any read or write and close() afterwards.
 */
public class SettingsDatabase   {

	/** Database Name **/
	private static final String DATABASE_NAME = "settings";
	
	/** Table Name **/
	private static final String DATABASE_TABLE = "usersettings";
	
	/** Database Version (increase one if want to also upgrade your database) **/
	private static final int DATABASE_VERSION = 1;

	// Setting names and default values

	public static final String SETTING_USERNAME = "username";
	/**
	 * An empty username or password is what Splash reads as not logged in.
	 */
	public static final String SETTING_USERNAME_DEFAULT = "";
	
	public static final String SETTING_PASSWORD = "password";
	public static final String SETTING_PASSWORD_DEFAULT = "";
	
	public static final String SETTING_FULLSYNCCOMPLETED = "fullsynccompleted";
	public static final String SETTING_FULLSYNCCOMPLETED_DEFAULT = "0";
	
	public static final String SETTING_RANKING = "ranking";
	public static final String SETTING_RANKING_DEFAULT = "1200";
	
	public static final String SETTING_WINS = "wins";
	public static final String SETTING_WINS_DEFAULT = "0";
	
	public static final String SETTING_DRAWS = "draws";
	public static final String SETTING_DRAWS_DEFAULT = "0";
	
	public static final String SETTING_LOSSES = "losses";
	public static final String SETTING_LOSSES_DEFAULT = "0";
	
	public static final String SETTING_LASTGET_YEAR = "lastgetyear";
	public static final String SETTING_LASTGET_YEAR_DEFAULT = "2012";
	
	public static final String SETTING_LASTGET_MONTH = "lastgetmonth";
	public static final String SETTING_LASTGET_MONTH_DEFAULT = "5";
	
	public static final String SETTING_LASTGET_DAY = "lastgetday";
	public static final String SETTING_LASTGET_DAY_DEFAULT = "1";

	public static final String SETTING_CURRENTTAB = "currentTab";
	public static final String SETTING_CURRENTTAB_DEFAULT = "1";
	
	public static final String SETTING_RULES_PREFERENCE = "rulespreference";
	/**
	 * -1 is outside the 0 and 1 that SelectRulesPreferenceView stores.
	 */
	public static final String SETTING_RULES_PREFERENCE_DEFAULT = "-1";
	
	public static final String SETTING_CHAT_PREFERENCE = "chatpreference";
	public static final String SETTING_CHAT_PREFERENCE_DEFAULT = "0";
	
	public static final String SETTING_BOARDCOLOR = "boardcolor";
	public static final String SETTING_BOARDCOLOR_DEFAULT = "wood";
	
	public static final String SETTING_PIECECOLORSCHEME = "piececolorscheme";
	public static final String SETTING_PIECECOLORSCHEME_DEFAULT = "0";
	
	public static final String SETTING_ISPUSHENABLED = "ispushenabled";
	public static final String SETTING_ISPUSHENABLED_DEFAULT = "1";
	
	public static final String SETTING_ISFCMTOKENREGISTRATIONCOMPLETE = "isfcmtokenregistrationcomplete";
	public static final String SETTING_ISFCMTOKENREGISTRATIONCOMPLETE_DEFAULT = "0";
	
	public static final String SETTING_ISUPDATEDTOGCM = "isupdatedtogcm";
	public static final String SETTING_ISUPDATEDTOGCM_DEFAULT = "0";
	
	public static final String SETTING_VIBRATEONNOTIFICATION = "vibrateonnotification";
	public static final String SETTING_VIBRATEONNOTIFICATION_DEFAULT = "1";
	
	public static final String SETTING_PLAYSOUNDONNOTIFICATION = "playsoundonnotification";
	public static final String SETTING_PLAYSOUNDONNOTIFICATION_DEFAULT = "1";

	/**
	 * Database creation sql statement
	 * Note: all settings are stored as text
	 */
	private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
			+ "setting text not null, val text " + ");";

    // Names of all the columns in the user settings database 
    public static final String KEY_ROWID = "_id";
    public static final String KEY_SETTING = "setting";
    public static final String KEY_VALUE = "val";
    
	/** Used for Logging **/
	private static final String TAG = "DatabaseHelper";
	
	// private variables for the database
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;

	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * @param ctx the Context within which to work
	 */
	public SettingsDatabase(Context ctx)
	{
		this.mCtx = ctx;
	}
	

	/**
	 * Open the users settings database. If it cannot be opened, try to create a
	 * new instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * @return this (self reference, allowing this to be chained in an initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public SettingsDatabase open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// The helper creates the table on first use and rebuilds it when DATABASE_VERSION rises.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes the database
	 */
	public void close() {
		// mDb is not cleared, so any read or write after close() uses a closed database.
		mDbHelper.close();
	}
	
	
	/**
	 * Create a new setting using the setting and val provided. If the setting is
	 * successfully created return the new rowId for that setting, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param setting the setting name
	 * @param val the setting value
	 * @return row ID of newly inserted setting, -1 if failed
	 */
	private long createSetting(String setting, String val) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SETTING, setting);
		initialValues.put(KEY_VALUE, val);
		// Inserts without checking for an existing row; only call this once a lookup has found no
		// row for the name, or the name will be stored twice.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Sets a setting to a value
	 * @param setting
	 * @param val
	 */
	public void putSetting(String setting, String val)
	{
		// Update first, then insert, keeps one row per setting name as long as all writes go
		// through here.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_VALUE, val);
		
		// try to update the setting
		int rowsupdated = mDb.update(DATABASE_TABLE, initialValues, KEY_SETTING + "=?", new String[] {setting});

		// if the setting wasn't found in the db, create a new entry
		// otherwise do nothing, the setting was updated
		if (rowsupdated == 0)
		{
			createSetting(setting, val);
		}	
	}
	
	
	/**
	 * Return a String corresponding to the value of the provided setting.
	 * If the setting does not exist it is initialized with the default value and
	 * the default value is returned.
	 * If the settings database is corrupted an empty string is returned.
	 * Throws an SQLException if the setting could not be found/retrieved
	 * @param setting the setting name
	 * @return the value of the requested setting
	 * @throws SQLException if setting could not be found/retrieved
	 */
	public String getSetting(String setting) throws SQLException 
	{
		Cursor mCursor =
				mDb.query(DATABASE_TABLE, new String[] {
						KEY_ROWID, KEY_SETTING, KEY_VALUE}, KEY_SETTING + "=?", new String[] {setting},
						null, null, null, null);
				if (mCursor == null) {
					Log.e("iConcertCal", "Settings database is corrupted");
					return "";
				} 
				else 
				{
					// An empty result means the setting has never been stored; a known setting
					// gets its default row written and returned, so later reads find it.
					if (!mCursor.moveToFirst())
					{
						mCursor.close();
						
						// make sure each setting that allows for a no results situation
						// returns the expected value
						if (setting.compareTo(SETTING_USERNAME) == 0)
						{
							createSetting(SETTING_USERNAME, SETTING_USERNAME_DEFAULT);
							return SETTING_USERNAME_DEFAULT;
						}
						if (setting.compareTo(SETTING_PASSWORD) == 0)
						{
							createSetting(SETTING_PASSWORD, SETTING_PASSWORD_DEFAULT);
							return SETTING_PASSWORD_DEFAULT;
						}
						else if (setting.compareTo(SETTING_FULLSYNCCOMPLETED) == 0)
						{
							createSetting(SETTING_FULLSYNCCOMPLETED, SETTING_FULLSYNCCOMPLETED_DEFAULT);
							return SETTING_FULLSYNCCOMPLETED_DEFAULT;
						}
						else if (setting.compareTo(SETTING_RANKING) == 0)
						{
							createSetting(SETTING_RANKING, SETTING_RANKING_DEFAULT);
							return SETTING_RANKING_DEFAULT;
						}
						else if (setting.compareTo(SETTING_WINS) == 0)
						{
							createSetting(SETTING_WINS, SETTING_WINS_DEFAULT);
							return SETTING_WINS_DEFAULT;
						}
						else if (setting.compareTo(SETTING_DRAWS) == 0)
						{
							createSetting(SETTING_DRAWS, SETTING_DRAWS_DEFAULT);
							return SETTING_DRAWS_DEFAULT;
						}
						else if (setting.compareTo(SETTING_LOSSES) == 0)
						{
							createSetting(SETTING_LOSSES, SETTING_LOSSES_DEFAULT);
							return SETTING_LOSSES_DEFAULT;
						}
						else if (setting.compareTo(SETTING_LASTGET_YEAR) == 0)
						{
							createSetting(SETTING_LASTGET_YEAR, SETTING_LASTGET_YEAR_DEFAULT);
							return SETTING_LASTGET_YEAR_DEFAULT;
						}
						else if (setting.compareTo(SETTING_LASTGET_MONTH) == 0)
						{
							createSetting(SETTING_LASTGET_MONTH, SETTING_LASTGET_MONTH_DEFAULT);
							return SETTING_LASTGET_MONTH_DEFAULT;
						}
						else if (setting.compareTo(SETTING_LASTGET_DAY) == 0)
						{
							createSetting(SETTING_LASTGET_DAY, SETTING_LASTGET_DAY_DEFAULT);
							return SETTING_LASTGET_DAY_DEFAULT;
						}
						else if (setting.compareTo(SETTING_RULES_PREFERENCE) == 0)
						{
							createSetting(SETTING_RULES_PREFERENCE, SETTING_RULES_PREFERENCE_DEFAULT);
							return SETTING_RULES_PREFERENCE_DEFAULT;
						}
						else if (setting.compareTo(SETTING_CHAT_PREFERENCE) == 0)
						{
							createSetting(SETTING_CHAT_PREFERENCE, SETTING_CHAT_PREFERENCE_DEFAULT);
							return SETTING_CHAT_PREFERENCE_DEFAULT;
						}
						else if (setting.compareTo(SETTING_BOARDCOLOR) == 0)
						{
							createSetting(SETTING_BOARDCOLOR, SETTING_BOARDCOLOR_DEFAULT);
							return SETTING_BOARDCOLOR_DEFAULT;
						}
						else if (setting.compareTo(SETTING_PIECECOLORSCHEME) == 0)
						{
							createSetting(SETTING_PIECECOLORSCHEME, SETTING_PIECECOLORSCHEME_DEFAULT);
							return SETTING_PIECECOLORSCHEME_DEFAULT;
						}
						else if (setting.compareTo(SETTING_ISPUSHENABLED) == 0)
						{
							createSetting(SETTING_ISPUSHENABLED, SETTING_ISPUSHENABLED_DEFAULT);
							return SETTING_ISPUSHENABLED_DEFAULT;
						}
						else if (setting.compareTo(SETTING_ISFCMTOKENREGISTRATIONCOMPLETE) == 0)
						{
							createSetting(SETTING_ISFCMTOKENREGISTRATIONCOMPLETE, SETTING_ISFCMTOKENREGISTRATIONCOMPLETE_DEFAULT);
							return SETTING_ISFCMTOKENREGISTRATIONCOMPLETE_DEFAULT;
						}
						else if (setting.compareTo(SETTING_ISUPDATEDTOGCM) == 0)
						{
							createSetting(SETTING_ISUPDATEDTOGCM, SETTING_ISUPDATEDTOGCM_DEFAULT);
							return SETTING_ISUPDATEDTOGCM_DEFAULT;
						}
						else if (setting.compareTo(SETTING_VIBRATEONNOTIFICATION) == 0)
						{
							createSetting(SETTING_VIBRATEONNOTIFICATION, SETTING_VIBRATEONNOTIFICATION_DEFAULT);
							return SETTING_VIBRATEONNOTIFICATION_DEFAULT;
						}
						else if (setting.compareTo(SETTING_CURRENTTAB) == 0)
						{
							createSetting(SETTING_CURRENTTAB, SETTING_CURRENTTAB_DEFAULT);
							return SETTING_CURRENTTAB_DEFAULT;
						}
						else if (setting.compareTo(SETTING_PLAYSOUNDONNOTIFICATION) == 0)
						{
							createSetting(SETTING_PLAYSOUNDONNOTIFICATION, SETTING_PLAYSOUNDONNOTIFICATION_DEFAULT);
							return SETTING_PLAYSOUNDONNOTIFICATION_DEFAULT;
						}
						else
						{
							// An unknown name writes nothing and returns the empty string, the
							// same value a corrupted database gives, so callers cannot tell these
							// cases apart.
							Log.e("ElsaVia", "Unknown setting requested");
							return "";
						}
						
					}
					
					
					// Only the first matching row is read, so if a name were ever stored twice the
					// later rows are ignored.
					String returnString = mCursor.getString(mCursor.getColumnIndex(KEY_VALUE));
					mCursor.close();

					return returnString;
				}
	}
	
	
	/**
	 * This class is primarily designed to create the users settings database if 
	 * it doesn't already exist, or updates it if required
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Method is called during creation of the database
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * Method is called during an upgrade of the database
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// just drop the settings table and recreate it if the database needs to be upgraded
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Any version rise discards every stored setting, including the login, and reads then
			// fall back to the defaults.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
