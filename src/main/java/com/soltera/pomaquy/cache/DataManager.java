/*
 * Serves lookups from two bundled databases: the word list from WordDatabase and city rows from
 * CityDatabase. Each query takes a shared lock, opens its database (copying it from resources
 * first if needed), reads every matching row into a new list, and closes the database and cursor
 * in finally. On an error the trace is printed and the list built so far is returned.
 */
package com.soltera.pomaquy.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soltera.pomaquy.user.member.CityInfo;

import java.util.ArrayList;
import java.util.List;

public class DataManager {

	/**
	 * Static, so queries from every DataManager instance run one at a time.
	 */
	private static byte[] LOCK = new byte[0];

	static DataManager instance;
	private CityDatabase cityDb;
	private WordDatabase wordDb;
	Context context;

	public DataManager(Context context) {
		cityDb = new CityDatabase(context);
		wordDb = new WordDatabase(context);
		this.context = context;
	}

	/**
	 * Lazily builds one shared instance; later calls ignore their context and return the first
	 * instance.
	 */
	public static DataManager getInstance(Context context) {
		if (instance == null) {
			instance = new DataManager(context);
		}
		return instance;
	}

	private void closeQuietly(SQLiteDatabase database, Cursor cursor) {
		if (database != null) {
			database.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	public ArrayList<String> getWords() {
		synchronized (LOCK) {
			ArrayList<String> arrayList = new ArrayList<String>();
			SQLiteDatabase database = null;
			Cursor cursor = null;
			try {
				database = wordDb.openDatabase();
				cursor = database.rawQuery("select *from word", null);
				if (cursor == null) {
					return arrayList;
				} else {
					while (cursor.moveToNext()) {
						String word = cursor.getString(cursor
								.getColumnIndexOrThrow("name"));
						// Rows whose name is null or empty are skipped.
						if (!TextUtils.isEmpty(word)) {
							arrayList.add(word);
						}
					}
				}

				return arrayList;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(database, cursor);
			}
			return arrayList;
		}
	}

	public List<CityInfo> getCitiesByParentId(int id) {
		synchronized (LOCK) {
			List<CityInfo> cities = new ArrayList<CityInfo>();
			SQLiteDatabase database = null;
			Cursor cursor = null;
			try {
				database = cityDb.openDatabase();
				// The id goes in as a bound string argument, e.g. 12 becomes "12"; an id with no
				// matching rows yields an empty list.
				cursor = database.rawQuery("select *from city where pre_id =? ",
						new String[] { String.valueOf(id) });
				if (cursor == null) {
					return cities;
				}
				while (cursor.moveToNext()) {
					CityInfo city = new CityInfo();
					city.code = cursor.getString(cursor
							.getColumnIndexOrThrow("code"));
					// id comes from key_id and parentId from pre_id, the parent id this query
					// filters on.
					city.id = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_KEY_ID));
					city.parentId = cursor.getInt(cursor.getColumnIndexOrThrow("pre_id"));
					city.name = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_NAME));
					city.updateLevels();
					cities.add(city);
				}
				return cities;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(database, cursor);
			}
			return cities;
		}
	}

}
