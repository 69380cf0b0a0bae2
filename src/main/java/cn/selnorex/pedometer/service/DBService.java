/*
 * Opens one SQLite file through a helper shared by every instance made for the same application
 * context, and each public method runs under its instance's lock. Sport records go into
 * sports_data with duplicate stamps skipped, while hourly sums go into sports_cache, where they
 * are added to any existing bucket. Sleep records are stored in seconds into sleep_data or
 * sleep_cache, read back by day ranges taken in GMT to match their +8 h frame, and scaled to ms.
 * Reminders live in remind_notes and are updated in place by remind_id.
 */
package cn.selnorex.pedometer.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.model.SportsData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The app's own store (not LitePal): sport records and their hourly cache, sleep records, and the
 * reminders. Sleep stamps are kept in seconds as received (+8 h) and handed out in milliseconds.
 */
public class DBService {

    private static final String DB_NAME = "pedometer_local.db";
    /**
     * Shared by all instances; replaced only when a constructor sees a different application
     * context.
     */
    private static Helper helper;

    /**
     * The helper's writable database, taken once per instance; each instance locks only itself, so
     * the synchronized methods do not order calls across instances.
     */
    private final SQLiteDatabase db;

    public DBService(Context context) {
        // The class lock guards the check and replacement of the static helper when several
        // instances are built on different threads.
        synchronized (DBService.class) {
            // One helper per application, shared by the sync service and the screens.
            if (helper == null || helper.context != context.getApplicationContext()) {
                helper = new Helper(context.getApplicationContext());
            }
            // Opening here runs onCreate on first use, so the tables exist before any method below
            // runs.
            db = helper.getWritableDatabase();
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        final Context context;

        Helper(Context context) {
            // Schema version 1 with the default cursor factory; the tables below are created only
            // when the file does not exist yet.
            super(context, DB_NAME, null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE stamp is what lets INSERT OR IGNORE in saveSportsDataList drop a record
            // seen before.
            db.execSQL("CREATE TABLE sports_data (sid INTEGER PRIMARY KEY AUTOINCREMENT, sport_type INTEGER, sport_time_stamp INTEGER UNIQUE, sport_steps INTEGER, sport_energy INTEGER, sport_cal INTEGER)");
            // The (date, hour) key makes a second insert of the same bucket conflict, which
            // saveSportsCacheData turns into an addition.
            db.execSQL("CREATE TABLE sports_cache (date INTEGER, hour INTEGER, steps INTEGER, cal INTEGER, dis REAL, PRIMARY KEY(date, hour))");
            // No unique constraint: saving the same sleep records twice stores them twice.
            db.execSQL("CREATE TABLE sleep_data (id INTEGER PRIMARY KEY AUTOINCREMENT, sleep_type INTEGER, sleep_time_stamp INTEGER)");
            // Unique on type and stamp together, so a record at the same stamp with another type
            // is still kept.
            db.execSQL("CREATE TABLE sleep_cache (id INTEGER PRIMARY KEY AUTOINCREMENT, sleep_type INTEGER, sleep_time_stamp INTEGER, UNIQUE(sleep_type, sleep_time_stamp))");
            db.execSQL("CREATE TABLE remind_notes (remind_id INTEGER PRIMARY KEY AUTOINCREMENT, remind_type INTEGER, remind_time_hours INTEGER, remind_time_minutes INTEGER, remind_week TEXT, remind_set_ok INTEGER, remind_text TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public synchronized List<SportsData> getAllSportsDataList() {
        List<SportsData> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT sid, sport_type, sport_time_stamp, sport_steps, sport_energy, sport_cal FROM sports_data ORDER BY sport_time_stamp", null);
        try {
            while (c.moveToNext()) {
                SportsData d = new SportsData();
                d.sid = c.getInt(0);
                d.sport_type = c.getInt(1);
                d.sport_time_stamp = c.getLong(2);
                d.sport_steps = c.getInt(3);
                d.sport_energy = c.getInt(4);
                d.sport_cal = c.getInt(5);
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * A record whose stamp is already stored is skipped.
     */
    public synchronized void saveSportsDataList(List<SportsData> list) {
        // One transaction for the whole list: all rows land together, and an exception before
        // setTransactionSuccessful rolls every one back.
        db.beginTransaction();
        try {
            for (SportsData d : list) {
                db.execSQL("INSERT OR IGNORE INTO sports_data (sport_type, sport_time_stamp, sport_steps, sport_energy, sport_cal) VALUES (?, ?, ?, ?, ?)",
                        new Object[]{d.sport_type, d.sport_time_stamp, d.sport_steps, d.sport_energy, d.sport_cal});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds each entry to the stored entry of the same date and hour, or stores it.
     */
    public synchronized void saveSportsCacheData(List<SportDataCache> list) {
        db.beginTransaction();
        try {
            for (SportDataCache d : list) {
                ContentValues v = new ContentValues();
                v.put("date", d.sportDataDate);
                v.put("hour", d.sportDataHour);
                v.put("steps", d.sportDataSteps);
                v.put("cal", d.sportDataCal);
                v.put("dis", d.sportDataDis);
                // With CONFLICT_IGNORE, insert returns -1 when the bucket already exists; the
                // values are then added, e.g. 100 stored steps at hour 9 plus 50 new ones gives
                // 150.
                if (db.insertWithOnConflict("sports_cache", null, v, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    db.execSQL("UPDATE sports_cache SET steps = steps + ?, cal = cal + ?, dis = dis + ? WHERE date = ? AND hour = ?",
                            new Object[]{d.sportDataSteps, d.sportDataCal, d.sportDataDis, d.sportDataDate, d.sportDataHour});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void saveSleepDataList(List<SleepData> list) {
        // Plain INSERT, so no row is skipped here.
        saveSleep("INSERT INTO sleep_data", list);
    }

    /**
     * Records already cached (same type and stamp) are skipped; an empty list does nothing.
     */
    public synchronized void saveSleepCacheDataList(List<SleepData> list) {
        saveSleep("INSERT OR IGNORE INTO sleep_cache", list);
    }

    private void saveSleep(String insert, List<SleepData> list) {
        db.beginTransaction();
        try {
            for (SleepData d : list) {
                // The prefix picks the table and the conflict handling; stamps are stored exactly
                // as passed, with no unit change.
                db.execSQL(insert + " (sleep_type, sleep_time_stamp) VALUES (?, ?)", new Object[]{d.sleep_type, d.sleep_time_stamp});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Cached sleep records from startDate 00:00:00 to endDate 23:59:59 ("yyyy-MM-dd", read in the
     * stored +8 h frame), oldest first, stamps in ms. re[0] is 0: everything asked for is local.
     */
    public synchronized List<SleepData> getSleepCacheDataList(String startDate, String endDate, int[] re) {
        // Only written when the caller passed an array with a slot; a null or empty re is ignored.
        if (re != null && re.length > 0) {
            re[0] = 0;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // Parsing in GMT makes the day's bounds line up with the +8 h shifted stamps as if they
        // were local times.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            long start = f.parse(startDate).getTime() / 1000;
            // The end day's midnight plus 86399 s is its last second, e.g. midnight M gives M +
            // 86399, which is 23:59:59 of that day; the range is inclusive.
            long end = f.parse(endDate).getTime() / 1000 + 86399;
            return getSleep("sleep_cache", start, end);
        } catch (ParseException e) {
            // An unparseable date gives an empty list rather than an exception; re[0] is already
            // 0.
            return new ArrayList<>();
        }
    }

    /**
     * Sleep records of the calendar's day, oldest first, stamps in ms.
     */
    public synchronized List<SleepData> getSleepDataList(Calendar day) {
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.clear();
        // Takes year, month and day in the calendar's own zone and rebuilds that date at midnight
        // GMT, the same frame as the stored stamps.
        gmt.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        long start = gmt.getTimeInMillis() / 1000;
        return getSleep("sleep_data", start, start + 86399);
    }

    private List<SleepData> getSleep(String table, long start, long end) {
        List<SleepData> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, sleep_type, sleep_time_stamp FROM " + table
                + " WHERE sleep_time_stamp >= ? AND sleep_time_stamp <= ? ORDER BY sleep_time_stamp, id", new String[]{"" + start, "" + end});
        try {
            while (c.moveToNext()) {
                // Stored seconds become ms for the caller.
                list.add(new SleepData(c.getInt(0), c.getInt(1), c.getLong(2) * 1000));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized int getRemindNotesCount() {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM remind_notes", null);
        try {
            // Falls back to 0 if no row comes back.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Newest first.
     */
    public synchronized List<RemindNotesData> getRemindNotesList() {
        List<RemindNotesData> list = new ArrayList<>();
        // Highest remind_id first; with AUTOINCREMENT that is the most recently inserted note.
        Cursor c = db.rawQuery("SELECT remind_id, remind_type, remind_time_hours, remind_time_minutes, remind_week, remind_set_ok, remind_text FROM remind_notes ORDER BY remind_id DESC", null);
        try {
            while (c.moveToNext()) {
                RemindNotesData d = new RemindNotesData();
                d.remind_id = c.getInt(0);
                d.remind_type = c.getInt(1);
                d.remind_time_hours = c.getInt(2);
                d.remind_time_minutes = c.getInt(3);
                d.remind_week = c.getString(4);
                d.remind_set_ok = c.getInt(5);
                d.remind_text = c.getString(6);
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Updates the note's row when remind_id names one, otherwise stores it and sets remind_id.
     */
    public synchronized void saveRemindNotesData(RemindNotesData d) {
        ContentValues v = new ContentValues();
        v.put("remind_type", d.remind_type);
        v.put("remind_time_hours", d.remind_time_hours);
        v.put("remind_time_minutes", d.remind_time_minutes);
        v.put("remind_week", d.remind_week);
        v.put("remind_set_ok", d.remind_set_ok);
        v.put("remind_text", d.remind_text);
        // An id of 0 or less, or one that matches no row, falls through to insert. The new row id
        // is cast to int and written back into d, and it becomes -1 if the insert fails.
        if (d.remind_id <= 0 || db.update("remind_notes", v, "remind_id = ?", new String[]{"" + d.remind_id}) == 0) {
            d.remind_id = (int) db.insert("remind_notes", null, v);
        }
    }

    public synchronized void deleteRemindNoteByID(int remind_id) {
        // An id with no row deletes nothing and raises no error.
        db.delete("remind_notes", "remind_id = ?", new String[]{"" + remind_id});
    }
}
