/*
 * Local SQLite cache layer built on one helper. It covers two types of labels, a class-label list,
 * favourite GIFs and like/dislike state (both with a sync flag), per-GIF view and share counters,
 * search history and a per-category JSON page cache. Each method that opens the database takes the
 * shared static lock, runs its query or write, and closes database and cursor in finally. It
 * prints and swallows exceptions, so callers get a default (-1, false, null) or whatever list was
 * built so far. Most writes are upserts where a select by id picks update or insert. The favourite
 * and rate tables follow a cycle: a save sets sync to 0, a getter lists the sync-0 rows, and a
 * mark method sets them back to 1.
 */
package com.soltera.pomaquy.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.LabelInfo;
import com.soltera.pomaquy.member.LikeState;
import com.soltera.pomaquy.member.SearchInfo;
import com.soltera.pomaquy.member.ViewsInfo;
import com.soltera.pomaquy.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CacheDao {
    /**
     * Static, so every CacheDao object serialises on this one monitor, including objects built
     * through the public constructor; an empty byte array is simply a small object to lock on.
     */
    private static byte[] lock = new byte[0];
    private Context context;
    /**
     * Each CacheDao builds its own helper, so calls from different instances are kept apart only
     * by the shared lock, not by sharing a helper.
     */
    private DataDbHelper dbHelper;
    /**
     * Lazily created by getInstance and then kept for the life of the process.
     */
    private static CacheDao instance;

    /**
     * Public, so besides getInstance a caller can make further instances; they all use the static
     * lock, each with its own helper.
     */
    public CacheDao(Context context) {
        this.context = context;
        dbHelper = new DataDbHelper(context);
    }

    /**
     * Builds the instance from the context of the first call only; later calls get the same object
     * whatever context they pass. The null check runs outside any lock.
     */
    public static CacheDao getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDao(context);
        }
        return instance;
    }

    /**
     * Null-safe for either argument; methods that use no cursor pass null. The database is closed
     * first, and if that close throws, the exception is printed and the cursor close is skipped.
     */
    private void closeQuietly(SQLiteDatabase db, Cursor cursor) {
        try {
            if (db != null) {
                db.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取栏目的选中状态，没有该栏目时返回-1
     */
    public int getLabelStatus(int keyId) {
        // Only rows of type 0 are looked at. The COL_IS_SELECT value of the first match comes back
        // unchanged, so a stored 0 or 1 is returned as is, and -1 means no such row or an
        // exception.
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            int flag = -1;

            try {
                //标签
                String sql = "select *from " + DataDbHelper.TABLE_LABLE + " where "
                        + DataDbHelper.COL_LABLE_TYPE + " = 0 and " + DataDbHelper.COL_KEY_ID
                        + " = ?";
                database = dbHelper.getReadableDatabase();

                cursor = database.rawQuery(sql, new String[]{String.valueOf(keyId)});

                // A zero count leaves flag at -1, which is how a missing label is reported.
                int count = cursor.getCount();

                if (cursor != null && count > 0) {
                    cursor.moveToFirst();
                    // If several type-0 rows share the key id, only the first row returned by
                    // SQLite is read.
                    flag = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_IS_SELECT));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return flag;
        }
    }

    /**
     * 获取数据库中已选中的栏目
     */
    public List<LabelInfo> getSelectedLabels() {
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            List<LabelInfo> lists = new ArrayList<>();

            try {
                // Only selected type-0 rows are returned, in SQLite's row order; position is
                // copied into each item but not used to sort.
                String sql = "select *from " + DataDbHelper.TABLE_LABLE + " where "
                        + DataDbHelper.COL_LABLE_TYPE + " = 0 and " + DataDbHelper.COL_IS_SELECT
                        + " = 1";
                database = dbHelper.getReadableDatabase();
                cursor = database.rawQuery(sql, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        LabelInfo labelInfo = new LabelInfo();
                        labelInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_KEY_ID));
                        labelInfo.name = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_NAME));

                        int isSelectedInt = cursor.getInt(cursor
                                .getColumnIndexOrThrow(DataDbHelper.COL_IS_SELECT));

                        // Given the where clause every row has select 1, so each returned item has
                        // hot true.
                        labelInfo.hot = isSelectedInt == 1;
                        labelInfo.position = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_KEY_POS));
                        lists.add(labelInfo);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return lists;
        }
    }


    /**
     * Counts one share of gifId on a platform. An existing row gets both COL_DOWN_COUT and the
     * platform column from getViewsColumn raised by one; otherwise a row is inserted with both at
     * 1. Example: a row with down 4 and COL_WECHAT 2, called with platform 3, ends at down 5 and
     * COL_WECHAT 3.
     */
    public void incrementCounter(int gifId, int platform) {
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;

            // Resolved before the try; any code outside 1 to 5 counts in COL_MORE.
            String columnName = getViewsColumn(platform);

            try {
                database = dbHelper.getWritableDatabase();
                //根据ID找到
                String sql = "select * from " + DataDbHelper.TABLE_VIEWS_HIS + " where "
                        + DataDbHelper.COL_ID + " =? ";
                cursor = database.rawQuery(sql, new String[]{String.valueOf(gifId)});

                int count = cursor.getCount();

                if (cursor != null && count > 0) {
                    //如果有这条记录，更新
                    cursor.moveToFirst();
                    //原有的values
                    int downCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_DOWN_COUT));
                    // Read from the row just found so the new value is old plus one, not a fixed
                    // 1.
                    int platformColCount = cursor.getInt(cursor.getColumnIndexOrThrow(columnName));

                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_ID, gifId);
                    values.put(DataDbHelper.COL_DOWN_COUT, ++downCount);
                    values.put(columnName, ++platformColCount);
                    // Only the id, the total and this one platform column are written; the view
                    // count and the other platform columns in the row keep their values.
                    database.update(DataDbHelper.TABLE_VIEWS_HIS, values, DataDbHelper.COL_ID + " =? ", new String[]{String.valueOf(gifId)});


                } else {
                    //没有
                    ContentValues values = new ContentValues();
                    // A new row sets only id, total and this platform column; the view count and
                    // other platforms are not written here.
                    values.put(DataDbHelper.COL_ID, gifId);
                    values.put(DataDbHelper.COL_DOWN_COUT, 1);
                    values.put(columnName, 1);

                    database.insert(DataDbHelper.TABLE_VIEWS_HIS, null, values);
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }
        }
    }


    /**
     * Overwrites either the like or the unlike count of an existing rate row with likeCount. Rate
     * type and sync flag are not touched. If no row has this id, update matches nothing and no row
     * is inserted.
     */
    public void updateStatusCount(int gifId, int likeCount, boolean isLike) {
        //更新赞数或不赞数
        synchronized (lock) {
            SQLiteDatabase database = null;
            try {
                ContentValues values = new ContentValues();
                if (isLike) {
                    values.put(DataDbHelper.COL_RATE_LIKE_COUT, likeCount);
                } else {
                    values.put(DataDbHelper.COL_RATE_UN_LIKE_COUT, likeCount);
                }
                database = dbHelper.getWritableDatabase();
                database.update(DataDbHelper.TABLE_RATE, values, DataDbHelper.COL_ID + " = ?", new String[]{String.valueOf(gifId)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * Upserts the rate row for gifId. rateType 2 picks the unlike count column, any other value
     * the like count column. Example: rateType 2, isSync false, likeCount 7 stores type 2, sync 0
     * and unlike count 7. The same call with isSync true stores type 2 and sync 1 and leaves both
     * counts as they were.
     */
    public void saveLikeState(int gifId, int rateType, boolean isSync, int likeCount) {
        //保存点赞或不赞状态
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            boolean isUnlike = rateType == 2;
            try {
                database = dbHelper.getWritableDatabase();
                //根据ID找到
                String sql = "select " + DataDbHelper.COL_ID + " from " + DataDbHelper.TABLE_RATE
                        + " where " + DataDbHelper.COL_ID + " =?";
                // Only the id is selected; the query serves just to decide between update and
                // insert.
                cursor = database.rawQuery(sql, new String[]{String.valueOf(gifId)});

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_ID, gifId);
                    values.put(DataDbHelper.COL_RATE_TYPE, rateType);
                    // A value of 0 makes the row show up in getUnsyncedLikeStates until
                    // markLikeStatesSynced sets it to 1.
                    values.put(DataDbHelper.COL_IS_SYNC, isSync ? 1 : 0);
                    //当未同步时才更新“赞”或“不赞”的总数
                    if (!isSync) {
                        // Only the chosen column is written, so the other count keeps its stored
                        // value.
                        values.put(isUnlike ? DataDbHelper.COL_RATE_UN_LIKE_COUT : DataDbHelper.COL_RATE_LIKE_COUT, likeCount);
                    }
                    database.update(DataDbHelper.TABLE_RATE, values, DataDbHelper.COL_ID + " =? ", new String[]{String.valueOf(gifId)});


                } else {
                    //没有
                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_ID, gifId);
                    values.put(DataDbHelper.COL_RATE_TYPE, rateType);
                    values.put(DataDbHelper.COL_IS_SYNC, isSync ? 1 : 0);
                    // A row first created with isSync true gets no count values written at all.
                    if (!isSync) {
                        values.put(isUnlike ? DataDbHelper.COL_RATE_UN_LIKE_COUT : DataDbHelper.COL_RATE_LIKE_COUT, likeCount);
                    }

                    database.insert(DataDbHelper.TABLE_RATE, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }
        }
    }

    /**
     * Upserts the favourite row for info.gifId. On an existing row only the fav flag changes and
     * sync goes back to 0; the URLs and size stored on first insert are kept and those fields of
     * info are not used. A new row stores the whole GifInfo. Either way the row shows up in
     * getUnsyncedGifs until markGifsSynced runs.
     */
    public void saveGif(GifInfo info, boolean isFav) {
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = dbHelper.getWritableDatabase();
                //数据库是否有这条GIF收藏数据
                String sql = "select " + DataDbHelper.COL_ID + " from " + DataDbHelper.TABLE_FAV
                        + " where " + DataDbHelper.COL_ID + " =?";
                // info is dereferenced inside the try, so a null info is printed and the call does
                // nothing.
                cursor = database.rawQuery(sql, new String[]{String.valueOf(info.gifId)});
                if (cursor != null && cursor.getCount() > 0) {
                    //如果有这条记录，更新
                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_ID, info.gifId);
                    values.put(DataDbHelper.COL_IS_FAV, isFav ? 1 : 0);
                    //未同步
                    values.put(DataDbHelper.COL_IS_SYNC, 0);
                    database.update(DataDbHelper.TABLE_FAV, values, DataDbHelper.COL_ID + " =? ", new String[]{String.valueOf(info.gifId)});
                } else {
                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_ID, info.gifId);
                    values.put(DataDbHelper.COL_THUMB, info.picUrl);
                    values.put(DataDbHelper.COL_GIF, info.animatedWebpUrl);
                    values.put(DataDbHelper.COL_GIF_WEBP, info.webpUrl);
                    values.put(DataDbHelper.COL_WIDTH, info.width);
                    values.put(DataDbHelper.COL_HEIGHT, info.height);
                    //是否收藏
                    values.put(DataDbHelper.COL_IS_FAV, isFav ? 1 : 0);
                    //是否同步
                    values.put(DataDbHelper.COL_IS_SYNC, 0);

                    database.insert(DataDbHelper.TABLE_FAV, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }
        }
    }

    /**
     * The existence check looks only at type-0 rows, but the update's where clause uses the key id
     * alone, so every row with that id, of either type, takes the new position, select flag and
     * name. With no type-0 row a new row is inserted with the type from fromClassTable. Saving the
     * same id twice with fromClassTable true therefore inserts two type-1 rows.
     */
    public void saveLabel(LabelInfo info, boolean fromClassTable) {
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = dbHelper.getWritableDatabase();
                //数据库是否有这条栏目数据
                String sql = "select *from " + DataDbHelper.TABLE_LABLE + " where "
                        + DataDbHelper.COL_KEY_ID + " = ? and " + DataDbHelper.COL_LABLE_TYPE
                        + " =0 ";
                cursor = database.rawQuery(sql, new String[]{String.valueOf(info.id)});
                if (cursor != null && cursor.getCount() > 0) {
                    //如果有这条记录，更新
                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_KEY_POS, info.position);
                    // hot is a boolean, stored by SQLite as 1 or 0, the values getLabelStatus and
                    // getSelectedLabels compare against.
                    values.put(DataDbHelper.COL_IS_SELECT, info.hot);
                    values.put(DataDbHelper.COL_NAME, info.name);

                    database.update(DataDbHelper.TABLE_LABLE, values, DataDbHelper.COL_KEY_ID + " = ?", new String[]{String.valueOf(info.id)});
                } else {
                    //否则插入新记录
                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_NAME, info.name);
                    // The type is written only on insert; an update keeps the type the row already
                    // has.
                    values.put(DataDbHelper.COL_LABLE_TYPE, fromClassTable ? 1 : 0);
                    values.put(DataDbHelper.COL_KEY_POS, info.position);
                    values.put(DataDbHelper.COL_IS_SELECT, info.hot);
                    values.put(DataDbHelper.COL_KEY_ID, info.id);

                    database.insert(DataDbHelper.TABLE_LABLE, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }
        }
    }

    /**
     * 为当前时间增加一条搜索历史
     */
    public void addSearchHistory(String key) {
        // Always inserts, with no check for an existing key, so the same key added twice gives two
        // rows, both returned by getSearchHistory and both removed by deleteSearchHistory.
        synchronized (lock) {
            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(DataDbHelper.COL_NAME, key);
                values.put(DataDbHelper.COL_TIME, System.currentTimeMillis());
                database.insert(DataDbHelper.TABLE_HISTORY, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * 为某一个分类缓存一页数据
     */
    public void savePageCache(String json, int categoryId, int page) {
        // The lookup and the update use the id only, so each category has at most one cached page.
        // Saving page 2 replaces page 1, and getCachedPage for page 1 then returns null.
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                String sql = "select *from " + DataDbHelper.TABLE_JSON_CACHE + " where "
                        + DataDbHelper.COL_ID + " =?";
                database = dbHelper.getWritableDatabase();
                cursor = database.rawQuery(sql, new String[]{String.valueOf(categoryId)});
                // One set of values serves both branches; on update COL_ID is written back with
                // the same id.
                ContentValues values = new ContentValues();
                values.put(DataDbHelper.COL_ID, categoryId);
                //当前时间
                values.put(DataDbHelper.COL_TIME, System.currentTimeMillis());
                values.put(DataDbHelper.COL_JSON, json);
                // Stored so that getCachedPage can require the page as well as the id to match.
                values.put(DataDbHelper.COL_PAGE, page);

                if (cursor != null && cursor.getCount() > 0) {
                    database.update(DataDbHelper.TABLE_JSON_CACHE, values, DataDbHelper.COL_ID + " = ?", new String[]{String.valueOf(categoryId)});
                } else {
                    //否则插入新记录
                    database.insert(DataDbHelper.TABLE_JSON_CACHE, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }
        }
    }

    /**
     * 为某一条搜索历史更新时间
     */
    public void updateSearchTime(String key, long time) {
        // Updates every history row whose name equals key, so duplicates from addSearchHistory all
        // get the same time. An unknown key changes nothing, and no row is inserted.
        synchronized (lock) {
            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(DataDbHelper.COL_NAME, key);
                values.put(DataDbHelper.COL_TIME, time);
                database.update(DataDbHelper.TABLE_HISTORY, values, DataDbHelper.COL_NAME + " = ? ", new String[]{String.valueOf(key)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }


    /**
     * 替换保存分类栏目数据
     */
    public void replaceLabels(List<LabelInfo> infos) {
        // Deletes every row of the class-label table, then inserts one row per info with id and
        // name only. The delete has already run when an exception strikes, so a failure partway,
        // or a null list, leaves the table with only the rows inserted before it.
        synchronized (lock) {
            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();
                String sql = "delete from " + DataDbHelper.TABLE_LABLE_CLASS;
                database.execSQL(sql);

                for (LabelInfo info : infos) {
                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_KEY_ID, info.id);
                    values.put(DataDbHelper.COL_NAME, info.name);
                    database.insert(DataDbHelper.TABLE_LABLE_CLASS, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * Null or empty lists are ignored. Each saveLabel call takes the lock and opens the database
     * by itself, so another thread's call can run between two labels.
     */
    public void saveLabels(List<LabelInfo> infos, boolean fromClassTable) {
        if (infos != null && !infos.isEmpty()) {
            for (LabelInfo info : infos) {
                saveLabel(info, fromClassTable);
            }
        }
    }

    /**
     * With keepSelected true, only unselected rows are deleted and selected ones stay. With false,
     * the whole table is cleared, both types.
     */
    public void clearLabels(boolean keepSelected) {
        synchronized (lock) {
            // With no where clause the delete removes rows of both label types.
            String sql = "delete from " + DataDbHelper.TABLE_LABLE;
            SQLiteDatabase database = null;
            if (keepSelected) {
                sql += " where " + DataDbHelper.COL_IS_SELECT + " = 0";
            }

            try {
                database = dbHelper.getWritableDatabase();
                database.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * 获取某一个分类某一页数据缓存
     */
    public String getCachedPage(int categoryId, int page) {
        // Needs a row whose id and page both match, so a stale page number gives null even while a
        // row for the category exists.
        synchronized (lock) {
            //少于1分钟才返回缓存
            String sql = "select *from " + DataDbHelper.TABLE_JSON_CACHE + " where "
                    + DataDbHelper.COL_ID + " =? and " + DataDbHelper.COL_PAGE + " =?";
            SQLiteDatabase database = null;
            Cursor cursor = null;
            String json = null;

            try {
                database = dbHelper.getWritableDatabase();
                cursor = database.rawQuery(sql, new String[]{String.valueOf(categoryId), String.valueOf(page)});
                // No matching row leaves json null, the same result as an expired row.
                if (cursor != null && cursor.getCount() > 0) {
                    //判断是否超过60s
                    cursor.moveToFirst();
                    long cacheTime = cursor.getLong(cursor.getColumnIndexOrThrow(DataDbHelper.COL_TIME));
                    long currentTime = System.currentTimeMillis();
                    // Age is in milliseconds and the limit is inclusive: a row saved exactly 60000
                    // ms ago is returned, one saved 60001 ms ago gives null. An expired row stays
                    // in the table until savePageCache overwrites it or deleteCachedPage removes
                    // it.
                    if (currentTime - cacheTime <= DateUtils.MINUTE_IN_MILLIS) {
                        json = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_JSON));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return json;
        }
    }

    /**
     * 获取所有分类栏目
     */
    public List<LabelInfo> getAllLabels() {
        // Reads the class-label table filled by replaceLabels. Only id and name are set on each
        // item, so hot and position are not filled from the table.
        synchronized (lock) {
            List<LabelInfo> lists = new ArrayList<>();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                String sql = "select *from " + DataDbHelper.TABLE_LABLE_CLASS;
                database = dbHelper.getReadableDatabase();
                cursor = database.rawQuery(sql, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        LabelInfo labelInfo = new LabelInfo();
                        labelInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_KEY_ID));
                        labelInfo.name = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_NAME));

                        lists.add(labelInfo);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return lists;
        }
    }

    /**
     * 根据栏目类型获取所有栏目
     */
    public List<LabelInfo> getLabelsByType(boolean fromClassTable) {
        // Unlike getSelectedLabels this returns selected and unselected rows of one type. There is
        // no ORDER BY, so items come in SQLite's row order, not by position.
        synchronized (lock) {
            List<LabelInfo> lists = new ArrayList<>();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                String sql = "select *from " + DataDbHelper.TABLE_LABLE + " where "
                        + DataDbHelper.COL_LABLE_TYPE + " = " + (fromClassTable ? 1 : 0);
                database = dbHelper.getReadableDatabase();
                cursor = database.rawQuery(sql, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        LabelInfo labelInfo = new LabelInfo();
                        labelInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_KEY_ID));
                        labelInfo.name = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_NAME));

                        int isSelected = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_IS_SELECT));
                        labelInfo.hot = isSelected == 1;
                        labelInfo.position = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_KEY_POS));
                        //“热门”栏目固定在首位且总是选中
                        if ("\u70ed\u95e8".equals(labelInfo.name)) {
                            // These overrides change only the returned item; the stored row keeps
                            // its own key id, position and select flag.
                            labelInfo.id = -1;
                            labelInfo.position = 0;
                            labelInfo.hot = true;
                        }
                        lists.add(labelInfo);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return lists;
        }
    }

    /**
     * Inserts, as favourite with sync 0, only the GIFs that have no favourite row yet; existing
     * rows, faved or not, are left as they are. hasGif and saveGif each take the lock separately,
     * so the check and the insert are two steps. This method has no try, so a null list throws to
     * the caller.
     */
    public void saveNewGifs(List<GifInfo> gifs) {
        //没有就插入
        for (GifInfo gifInfo : gifs) {
            if (!hasGif(gifInfo.gifId)) {
                //没有这个GIF,插入
                saveGif(gifInfo, true);
            }
        }
    }

    /**
     * 是否曾经插入过该GIF
     */
    public boolean hasGif(int gifId) {
        // Every path reassigns this starting value: a row found gives true, no row false, and an
        // exception false. Any row counts, whether its fav flag is 0 or 1.
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            boolean hasGif = true;

            try {
                String sql = "select " + DataDbHelper.COL_ID + "," + DataDbHelper.COL_IS_FAV + " from " + DataDbHelper.TABLE_FAV
                        + " where " + DataDbHelper.COL_ID + " =?";
                database = dbHelper.getWritableDatabase();
                //根据ID找到
                cursor = database.rawQuery(sql, new String[]{String.valueOf(gifId)});

                // cursor is not null-checked here; a null cursor would throw into the catch and
                // give false.
                if (cursor.getCount() > 0) {
                    //有这个GIF
                    hasGif = true;
                } else {
                    //没这个GIF
                    hasGif = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                hasGif = false;
            } finally {
                closeQuietly(database, cursor);
            }

            return hasGif;
        }
    }

    /**
     * 是否曾经有该搜索历史
     */
    public boolean hasSearchHistory(String key) {
        // Returns true when at least one history row has exactly this name; no row or an exception
        // gives false.
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            boolean hasSearchHistory = false;

            try {
                String sql = "select *from " + DataDbHelper.TABLE_HISTORY + " where "
                        + DataDbHelper.COL_NAME + " = ?";
                database = dbHelper.getReadableDatabase();
                cursor = database.rawQuery(sql, new String[]{key});

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        //有这个
                        hasSearchHistory = true;
                    } else {
                        //没这个
                        hasSearchHistory = false;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return hasSearchHistory;
        }
    }

    /**
     * 根据栏目类型统计栏目数量
     */
    public int countLabels(boolean fromClassTable) {
        // Counts rows of one label type, selected or not; 0 is also what an exception returns.
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            int count = 0;
            try {
                String sql = "select count(*) from " + DataDbHelper.TABLE_LABLE + " where "
                        + DataDbHelper.COL_LABLE_TYPE + " = " + (fromClassTable ? 1 : 0);
                database = dbHelper.getReadableDatabase();
                cursor = database.rawQuery(sql, null);

                if (cursor != null) {
                    //数量在第一列
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return count;
        }
    }

    /**
     * 获取所有搜索历史数据
     */
    public List<SearchInfo> getSearchHistory() {
        // Rows with a null or empty name are skipped. There is no ORDER BY, so the list is not
        // sorted by time, and duplicate keys each appear.
        synchronized (lock) {
            List<SearchInfo> lists = new ArrayList<>();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                String sql = "select *from " + DataDbHelper.TABLE_HISTORY;
                database = dbHelper.getReadableDatabase();
                cursor = database.rawQuery(sql, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        SearchInfo searchInfo = new SearchInfo();
                        String key = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_NAME));
                        if (TextUtils.isEmpty(key)) {
                            continue;
                        }
                        searchInfo.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(DataDbHelper.COL_TIME));
                        searchInfo.keyword = key;
                        lists.add(searchInfo);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return lists;
        }
    }


    /**
     * Removes every row with this exact name, duplicates included.
     */
    public void deleteSearchHistory(String key) {
        synchronized (lock) {
            SQLiteDatabase database = null;
            try {
                String sql = "delete from " + DataDbHelper.TABLE_HISTORY + " where "
                        + DataDbHelper.COL_NAME + " = ?";
                database = dbHelper.getWritableDatabase();
                database.execSQL(sql, new String[]{key});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * 设置一批数据为已同步
     */
    public void markGifsSynced(List<GifInfo> infos) {
        // Sets sync to 1 on each favourite row that exists for an item in the list; ids with no
        // row are skipped and nothing is inserted. The fav flag is untouched, so an unfavourited
        // row keeps fav 0 and just drops out of getUnsyncedGifs.
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = dbHelper.getWritableDatabase();
                String sql = "select " + DataDbHelper.COL_ID + " from " + DataDbHelper.TABLE_FAV
                        + " where " + DataDbHelper.COL_ID + " =?";
                for (GifInfo info : infos) {
                    cursor = database.rawQuery(sql, new String[]{String.valueOf(info.gifId)});
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ContentValues values = new ContentValues();
                        values.put(DataDbHelper.COL_ID, info.gifId);
                        values.put(DataDbHelper.COL_IS_SYNC, 1);

                        database.update(DataDbHelper.TABLE_FAV, values, DataDbHelper.COL_ID + " =? ", new String[]{String.valueOf(info.gifId)});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }
        }

    }

    /**
     * GIF存在且未收藏时返回true
     */
    public boolean isGifUnfaved(int gifId) {
        // No row and an exception also give false, so a false result does not by itself mean the
        // GIF is faved.
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            boolean unfaved = false;
            try {
                database = dbHelper.getWritableDatabase();
                String sql = "select " + DataDbHelper.COL_ID + "," + DataDbHelper.COL_IS_FAV + " from " + DataDbHelper.TABLE_FAV
                        + " where " + DataDbHelper.COL_ID + " =?";

                cursor = database.rawQuery(sql, new String[]{String.valueOf(gifId)});
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int favInt = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_IS_FAV));
                    // Only a stored 0 gives true; 1 or any other value gives false.
                    unfaved = (favInt == 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return unfaved;
        }
    }

    /**
     * 清空搜索历史
     */
    public void clearSearchHistory() {
        // Removes every history row, whatever its time or name.
        synchronized (lock) {
            SQLiteDatabase database = null;
            String sql = "delete from " + DataDbHelper.TABLE_HISTORY;
            try {
                database = dbHelper.getWritableDatabase();
                database.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * Same pattern as markGifsSynced on the rate table. Rows found get sync 1 and drop out of
     * getUnsyncedLikeStates; missing ids are skipped, and rate type and counts stay as saved.
     */
    public void markLikeStatesSynced(List<LikeState> likeStates) {
        //把一批点赞数据更新为已同步
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;

            try {
                database = dbHelper.getWritableDatabase();
                String sql = "select " + DataDbHelper.COL_ID + " from " + DataDbHelper.TABLE_RATE
                        + " where " + DataDbHelper.COL_ID + " =?";
                for (LikeState likeState : likeStates) {
                    cursor = database.rawQuery(sql, new String[]{String.valueOf(likeState.gifId)});
                    //更新表
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ContentValues values = new ContentValues();
                        values.put(DataDbHelper.COL_ID, likeState.gifId);
                        values.put(DataDbHelper.COL_IS_SYNC, 1);

                        database.update(DataDbHelper.TABLE_RATE, values, DataDbHelper.COL_ID + " =? ",
                                new String[]{String.valueOf(likeState.gifId)});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }
        }
    }

    /**
     * True only when a row exists with fav 1. For an existing row this is the opposite of
     * isGifUnfaved, but an absent row makes both false.
     */
    public boolean isGifFav(int gifId) {
        //查找该GIF是否已收藏
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            boolean isFav = false;
            try {
                database = dbHelper.getWritableDatabase();
                String sql = "select " + DataDbHelper.COL_ID + "," + DataDbHelper.COL_IS_FAV + " from " + DataDbHelper.TABLE_FAV
                        + " where " + DataDbHelper.COL_ID + " =?";

                cursor = database.rawQuery(sql, new String[]{String.valueOf(gifId)});
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int favInt = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_IS_FAV));
                    // Only a stored 1 counts as favourite.
                    isFav = (favInt == 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return isFav;
        }
    }

    /**
     * Deletes every favourite row, synced or not, so pending changes that getUnsyncedGifs would
     * have listed are gone too.
     */
    public void clearGifs() {
        synchronized (lock) {
            SQLiteDatabase database = null;
            String sql = "delete from " + DataDbHelper.TABLE_FAV;
            try {
                database = dbHelper.getWritableDatabase();
                database.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * Adds one to gifId's view count, or inserts a row with count 1. Share counts in the same row
     * written by incrementCounter are kept, since only id and view count are written. Example: a
     * row at view count 9 becomes 10.
     */
    public void incrementViews(int gifId) {
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;

            try {
                database = dbHelper.getWritableDatabase();
                //根据ID找到
                String sql = "select " + DataDbHelper.COL_ID + " , "
                        + DataDbHelper.COL_VIEW_COUT + " from "
                        + DataDbHelper.TABLE_VIEWS_HIS + " where "
                        + DataDbHelper.COL_ID + " =?";
                cursor = database.rawQuery(sql, new String[]{String.valueOf(gifId)});

                if (cursor != null && cursor.getCount() > 0) {
                    //如果有这条记录，更新
                    cursor.moveToFirst();
                    // Taken from the stored row so the new value is old plus one.
                    int oldCout = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_VIEW_COUT));

                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_ID, gifId);
                    values.put(DataDbHelper.COL_VIEW_COUT, ++oldCout);
                    database.update(DataDbHelper.TABLE_VIEWS_HIS, values, DataDbHelper.COL_ID + " =? ", new String[]{String.valueOf(gifId)});


                } else {
                    //没有
                    ContentValues values = new ContentValues();
                    values.put(DataDbHelper.COL_ID, gifId);
                    values.put(DataDbHelper.COL_VIEW_COUT, 1);

                    database.insert(DataDbHelper.TABLE_VIEWS_HIS, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }
        }
    }

    /**
     * Maps platform codes 1 to 5 to their own share column and every other code, 0 and negatives
     * included, to COL_MORE. It reads only constants and takes no lock.
     */
    public String getViewsColumn(int platform) {
        String columnName;
        switch (platform) {
            case 1:
                columnName = DataDbHelper.COL_QQ;
                break;
            case 2:
                columnName = DataDbHelper.COL_ZONE;
                break;
            case 3:
                columnName = DataDbHelper.COL_WECHAT;
                break;
            case 4:
                columnName = DataDbHelper.COL_FRIENDS;
                break;
            case 5:
                columnName = DataDbHelper.COL_SINA;
                break;
            default:
                columnName = DataDbHelper.COL_MORE;
                break;
        }
        return columnName;
    }

    /**
     * Returns the favourite rows with fav 1 and all stored fields. itemHeight is worked out on
     * each read from the size that CommonUtils parses out of the webp URL, not from the stored
     * width and height.
     */
    public ArrayList<GifInfo> getFavGifs() {
        synchronized (lock) {
            ArrayList<GifInfo> infos = new ArrayList<>();
            SQLiteDatabase database = null;
            Cursor cursor = null;

            try {
                database = dbHelper.getWritableDatabase();
                String sql = "select * from " + DataDbHelper.TABLE_FAV + " where "
                        + DataDbHelper.COL_IS_FAV + " ='1'";
                cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    GifInfo gifInfo = new GifInfo();
                    gifInfo.gifId = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_ID));
                    gifInfo.picUrl = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_THUMB));
                    gifInfo.animatedWebpUrl = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_GIF));
                    gifInfo.webpUrl = cursor.getString(cursor.getColumnIndexOrThrow(DataDbHelper.COL_GIF_WEBP));
                    gifInfo.width = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_WIDTH));
                    gifInfo.height = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_HEIGHT));
                    int[] widthAndHeight = CommonUtils.parseSizeFromFileName(gifInfo.webpUrl);

                    // An exception from parsing or sizing leaves the loop through the catch, and
                    // the GIFs added before it are still returned.
                    gifInfo.itemHeight = CommonUtils.calcItemHeight(MyApplication.getInstance().getBaseContext(), widthAndHeight, true);
                    infos.add(gifInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return infos;
        }
    }

    /**
     * Returns id and fav flag of each favourite row at sync 0, faved or not; URLs and size are not
     * filled in. After these are handled, markGifsSynced moves them to sync 1.
     */
    public ArrayList<GifInfo> getUnsyncedGifs() {
        //获得未同步的GIF
        synchronized (lock) {
            ArrayList<GifInfo> gifInfos = new ArrayList<>();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = dbHelper.getWritableDatabase();
                String sql = "select * from " + DataDbHelper.TABLE_FAV + " where "
                        + DataDbHelper.COL_IS_SYNC + " ='0'";
                cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    GifInfo gifInfo = new GifInfo();
                    gifInfo.gifId = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_ID));
                    // Any value other than 1 is read as not favourite.
                    gifInfo.isFav = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_IS_FAV)) == 1;
                    gifInfos.add(gifInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return gifInfos;
        }
    }

    /**
     * Removes the category's cached row whatever its page number or age; a following getCachedPage
     * gives null until savePageCache runs again.
     */
    public void deleteCachedPage(int categoryId) {
        synchronized (lock) {
            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();
                database.delete(DataDbHelper.TABLE_JSON_CACHE, DataDbHelper.COL_ID + " =? ", new String[]{String.valueOf(categoryId)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * Always returns a LikeState object; exists tells whether a rate row was found. When it is
     * false, likedFlag and both counts are left as a new LikeState has them. gifId is never set
     * here.
     */
    public LikeState getLikeState(int gifId) {
        //查找该GIF的点赞状态
        synchronized (lock) {
            LikeState likeState = new LikeState();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                String sql = "select *from " + DataDbHelper.TABLE_RATE
                        + " where " + DataDbHelper.COL_ID + " =?";
                database = dbHelper.getWritableDatabase();
                //根据ID找到
                cursor = database.rawQuery(sql, new String[]{String.valueOf(gifId)});
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Holds the stored rate type, where saveLikeState treats 2 as unlike.
                    likeState.likedFlag = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_RATE_TYPE));
                    likeState.likeCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_RATE_LIKE_COUT));
                    likeState.dislikeCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_RATE_UN_LIKE_COUT));
                    likeState.exists = true;
                } else {
                    likeState.exists = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                likeState.exists = false;
            } finally {
                closeQuietly(database, cursor);
            }

            return likeState;
        }
    }

    /**
     * Returns one ViewsInfo per counter row with its total views, total shares and each platform's
     * share count. An exception midway returns the rows read so far.
     */
    public List<ViewsInfo> getAllViews() {
        synchronized (lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            List<ViewsInfo> lists = new ArrayList<>();

            try {
                String sql = "select *from " + DataDbHelper.TABLE_VIEWS_HIS;
                database = dbHelper.getReadableDatabase();
                cursor = database.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    ViewsInfo info = new ViewsInfo();
                    info.id = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_ID));
                    info.viewCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_VIEW_COUT));
                    info.downCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_DOWN_COUT));
                    info.qqCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_QQ));
                    info.wechatCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_WECHAT));
                    info.friendsCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_FRIENDS));
                    info.sinaCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_SINA));
                    info.zoneCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_ZONE));
                    info.moreCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_MORE));
                    lists.add(info);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return lists;
        }
    }

    /**
     * Deletes every counter row, so the next incrementViews or incrementCounter for any id starts
     * again at 1.
     */
    public void clearViews() {
        synchronized (lock) {
            SQLiteDatabase database = null;
            String sql = "delete from " + DataDbHelper.TABLE_VIEWS_HIS;
            try {
                database = dbHelper.getWritableDatabase();
                database.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, null);
            }
        }
    }

    /**
     * Returns the rows left at sync 0 by saveLikeState with isSync false. Only id and rateType
     * are filled in, so the counts are not part of the result.
     */
    public List<LikeState> getUnsyncedLikeStates() {
        //获得未同步的点赞数据
        synchronized (lock) {
            List<LikeState> likeStates = new ArrayList<>();

            SQLiteDatabase database = null;
            Cursor cursor = null;

            try {
                database = dbHelper.getWritableDatabase();
                String sql = "select * from " + DataDbHelper.TABLE_RATE + " where "
                        + DataDbHelper.COL_IS_SYNC + " ='0'";

                cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    LikeState member = new LikeState();
                    member.gifId = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_ID));
                    // Carries the stored rate type; 2 means unlike to saveLikeState.
                    member.likedFlag = cursor.getInt(cursor.getColumnIndexOrThrow(DataDbHelper.COL_RATE_TYPE));
                    likeStates.add(member);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(database, cursor);
            }

            return likeStates;
        }
    }
}
