/*
 * Defines the schema of data.db, seven tables named lable, lable_class, history, views_his,
 * json_cache, fav and rate, and builds or rebuilds them through SQLiteOpenHelper. onCreate builds
 * every table on a fresh database. onUpgrade runs when the stored version is below DB_VERSION and
 * recreates the tables in a fixed order around a saved copy of rate. The table and column names
 * are public static fields; DataManager, for one, reads COL_KEY_ID and COL_NAME from them.
 */
package com.soltera.pomaquy.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DataDbHelper extends SQLiteOpenHelper {

	private static String DB_NAME = "data.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open for any install
	 * holding an older version, which empties every table except history and the saved rate types.
	 */
	private static int DB_VERSION = 21;
	
	public static String TABLE_LABLE = "lable";
	public static String TABLE_LABLE_CLASS = "lable_class";
	public static String TABLE_HISTORY = "history";
	public static String TABLE_FAV = "fav";
	public static String TABLE_RATE = "rate";
	public static String TABLE_JSON_CACHE = "json_cache";
	public static String TABLE_VIEWS_HIS = "views_his";
	
	
	public static String COL_NAME = "name";
	public static String COL_KEY_ID = "key_id";
	public static String COL_KEY_POS = "key_pos";
	public static String COL_ID = "id";
	public static String COL_DOWN_COUT = "down_cout";
	public static String COL_VIEW_COUT = "view_cout";
	public static String COL_FROM = "from";
	public static String COL_JSON = "json";
	public static String COL_PAGE = "page";
	public static String COL_QQ = "qq";
	public static String COL_WECHAT = "wechat";
	public static String COL_FRIENDS = "friends";
	public static String COL_ZONE = "zone";
	public static String COL_SINA = "sina";
	public static String COL_MORE = "more";
	public static String COL_LABLE_TYPE = "lable_type";
	public static String COL_IS_SELECT = "isSelect";
	public static String COL_TIME = "time";
	public static String COL_THUMB = "thumb";
	public static String COL_GIF = "gif";	
	public static String COL_GIF_WEBP = "gif_webp";
	public static String COL_WIDTH = "width";
	public static String COL_HEIGHT = "height";
	public static String COL_IS_FAV = "isfav";
	public static String COL_RATE_TYPE = "Rate_type";
	public static String COL_RATE_LIKE_COUT = "Rate_like_cout";
	public static String COL_RATE_UN_LIKE_COUT = "Rate_un_like_cout";
	public static String COL_IS_SYNC = "isSync";
	public static String COL_IS_ONLINE = "isOnLine";
	
	//创建数据库
	private static String SQL_CREATE_LABLE  = "CREATE TABLE IF NOT EXISTS "+ TABLE_LABLE + " (" +
			" ID INTEGER PRIMARY KEY AUTOINCREMENT," +
			COL_KEY_ID  + " INTEGER UNIQUE," +
			COL_LABLE_TYPE + " INTEGER," +
			COL_IS_SELECT + " INTEGER default 0," +
			COL_KEY_POS + " INTEGER ," +
			COL_IS_SYNC + " INTEGER default 0," +
			COL_IS_ONLINE + " INTEGER ," +
			COL_NAME + " TEXT UNIQUE)";
	
	private static String SQL_DROP_LABLE = "DROP TABLE IF EXISTS " + TABLE_LABLE;
	
	private static String SQL_CREATE_LABLE_CLASS  = "CREATE TABLE IF NOT EXISTS "+ TABLE_LABLE_CLASS + " (" +
			" ID INTEGER PRIMARY KEY AUTOINCREMENT," +
			COL_KEY_ID  + " INTEGER UNIQUE," +
			COL_LABLE_TYPE + " INTEGER," +
			COL_IS_SYNC + " INTEGER default 0," +
			COL_NAME + " TEXT)";
	
	private static String SQL_DROP_LABLE_CLASS = "DROP TABLE IF EXISTS " + TABLE_LABLE_CLASS;
	
	
	/**
	 * history keys rows by name, so inserting the same name twice violates the UNIQUE constraint.
	 */
	private static String SQL_CREATE_HISTORY  = "CREATE TABLE IF NOT EXISTS "+ TABLE_HISTORY + " (" +
			" ID INTEGER PRIMARY KEY AUTOINCREMENT," +
			COL_TIME  + " INTEGER," +
			COL_NAME + " TEXT UNIQUE)";
	
	/**
	 * Drops views_his just as SQL_DROP_VIEWS_HIS does; onUpgrade runs both, and IF EXISTS keeps
	 * the second from failing.
	 */
	private static String SQL_DROP_VIEWS_HIS_TEMP = "DROP TABLE IF EXISTS " + TABLE_VIEWS_HIS;
	/**
	 * views_his uses the item id itself as primary key, so each item has one row holding its view
	 * and download counts and the qq, wechat, friends, sina, zone and more counts.
	 */
	private static String SQL_CREATE_VIEWS_HIS = "CREATE TABLE IF NOT EXISTS " + TABLE_VIEWS_HIS + " ( " +
			COL_ID + " INTEGER PRIMARY KEY ," +
			COL_VIEW_COUT + " INTEGER," +
			COL_QQ + " INTEGER," +
			COL_WECHAT + " INTEGER," +
			COL_FRIENDS + " INTEGER," +
			COL_SINA + " INTEGER," +
			COL_ZONE + " INTEGER," +
			COL_MORE + " INTEGER," +
			COL_DOWN_COUT + " INTEGER)";
	
	private static String SQL_DROP_VIEWS_HIS = "DROP TABLE IF EXISTS " + TABLE_VIEWS_HIS;
	
	private static String SQL_CREATE_JSON_CACHE = "CREATE TABLE IF NOT EXISTS " + TABLE_JSON_CACHE + " ( " +
			COL_ID + " ID INTEGER PRIMARY KEY  ," +
			COL_JSON + " TEXT," +
			COL_PAGE + " INTEGER," +
			COL_TIME + " INTEGER)";
	
	private static String SQL_DROP_JSON_CACHE = "DROP TABLE IF EXISTS " + TABLE_JSON_CACHE;
	
	private static String SQL_CREATE_FAV = "CREATE TABLE IF NOT EXISTS " + TABLE_FAV + " ( " +
			COL_ID + " ID INTEGER PRIMARY KEY  ," +
			COL_THUMB + " TEXT," +
			COL_GIF_WEBP + " TEXT," +
			COL_GIF + " TEXT," +
			COL_HEIGHT + " INTEGER," +
			COL_IS_FAV + " INTEGER default 0," +
			COL_IS_SYNC + " INTEGER default 0," +
			COL_WIDTH + " INTEGER)";
	
	private static String SQL_DROP_FAV = "DROP TABLE IF EXISTS " + TABLE_FAV;
	
	/**
	 * Every rate column defaults to 0, which restoreRateFromTemp relies on for the columns it does
	 * not copy.
	 */
	private static String SQL_CREATE_RATE = "CREATE TABLE IF NOT EXISTS " + TABLE_RATE + " ( " +
			COL_ID + " ID INTEGER PRIMARY KEY  ," +
			COL_RATE_TYPE + " INTEGER default 0," +
			COL_RATE_LIKE_COUT + " INTEGER default 0," +
			COL_RATE_UN_LIKE_COUT + " INTEGER default 0," +
			COL_IS_SYNC + " INTEGER default 0)";
	
	private static String SQL_DROP_RATE = "DROP TABLE IF EXISTS " + TABLE_RATE;
	
	public DataDbHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Moves rate aside as temp_rate before onUpgrade drops it; errors, such as a missing rate
	 * table, are printed and swallowed so the upgrade goes on.
	 */
	private void renameTempTable(SQLiteDatabase db)
	{
		try{
			db.execSQL("alter table "+TABLE_RATE+" rename to temp_" +TABLE_RATE);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Copies only id and Rate_type back from temp_rate, so the like and unlike counts and isSync
	 * restart at 0; for example a row (7, 2, 15, 3, 1) comes back as (7, 2, 0, 0, 0). If the
	 * insert fails, the drop is skipped and temp_rate stays.
	 */
	public void restoreRateFromTemp(SQLiteDatabase db)
	{
		try{
			db.execSQL("insert into "+TABLE_RATE+"("+COL_ID+","+COL_RATE_TYPE+") select "+COL_ID+","+COL_RATE_TYPE +" from  temp_"+TABLE_RATE);
			db.execSQL("DROP TABLE IF EXISTS temp_" + TABLE_RATE);			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs when data.db does not exist yet; IF NOT EXISTS lets each statement run again without
	 * error.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_LABLE);
		db.execSQL(SQL_CREATE_HISTORY);
		db.execSQL(SQL_CREATE_VIEWS_HIS);
		db.execSQL(SQL_CREATE_JSON_CACHE);
		db.execSQL(SQL_CREATE_FAV);
		db.execSQL(SQL_CREATE_RATE);
		db.execSQL(SQL_CREATE_LABLE_CLASS);
	}

	// Recreates the tables; the rate types are kept through a temporary copy of the rate table
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion > oldVersion){			
			// Must run before SQL_DROP_RATE below, or the rate rows would be gone before they
			// could be saved.
			renameTempTable(db);
			db.execSQL(SQL_DROP_LABLE); 
			db.execSQL(SQL_CREATE_LABLE);
			db.execSQL(SQL_DROP_VIEWS_HIS);
			// history is never dropped, so this CREATE IF NOT EXISTS leaves its existing rows in
			// place.
			db.execSQL(SQL_CREATE_HISTORY);
			db.execSQL(SQL_DROP_VIEWS_HIS_TEMP);
			db.execSQL(SQL_CREATE_VIEWS_HIS);
			db.execSQL(SQL_DROP_JSON_CACHE);
			db.execSQL(SQL_CREATE_JSON_CACHE);
			db.execSQL(SQL_DROP_FAV);
			db.execSQL(SQL_CREATE_FAV);
			db.execSQL(SQL_DROP_RATE);
			db.execSQL(SQL_CREATE_RATE);
			db.execSQL(SQL_DROP_LABLE_CLASS);
			db.execSQL(SQL_CREATE_LABLE_CLASS);
			// Runs last, once the new empty rate table exists to receive the saved rows.
			restoreRateFromTemp(db);
		}
	}

}
