/*
 * Persists follower counts keyed by observation time in a local SQLite table, one row per
 * timestamp stored as milliseconds since the epoch. Each call opens a fresh SQLiteOpenHelper,
 * whose onCreate builds the table on first use. set calls get to see whether rows exist before
 * choosing an update or an insert, and get returns the rows whose stamp is at or after a given
 * time. Errors inside set and get are caught, so callers receive -1 or an empty map instead of an
 * exception.
 */
package com.sylaro.socialpyre.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class TrendingStorage {

    private static TrendingStorage instance = null;
    private final String DATABASE_NAME = "TrendingFollowers.db";
    private final String TABLE_NAME = "trending_followers";
    private final String COLUMN_STAMP = "stamp";
    private final String COLUMN_FOLLOWERS = "followers";
    private final int DATABASE_VERSION = 1;

    private TrendingStorage(){}

    /**
     * Replaces the stored instance with a new one on every call; the instance holds only
     * constants, so any instance behaves the same.
     */
    public static TrendingStorage getInstance(){
        TrendingStorage.createInstance();
        return TrendingStorage.instance;
    }

    private static void createInstance(){
        TrendingStorage.instance = new TrendingStorage();
    }

    private SQLiteOpenHelper getDatabase(Context context) {
        return new SQLiteOpenHelper(
                context,
                this.DATABASE_NAME,
                null,
                this.DATABASE_VERSION)
        {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // stamp is the primary key, so no two rows can share a timestamp.
                String sql = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME + " ( " +
                        COLUMN_STAMP + " NUMERIC PRIMARY KEY, " +
                        COLUMN_FOLLOWERS + " NUMERIC" +
                        " )";
                db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Any version change drops the table and its data before recreating it.
                db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME);
                onCreate(db);
            }
        };
    }

    /**
     * Resets the database.
     */
    public void reset(Context context) {
        SQLiteOpenHelper helper = this.getDatabase(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes every row but keeps the table.
        String sql = "DELETE FROM " + TABLE_NAME;
        db.execSQL(sql);
        helper.close();
    }

    /**
     * Save date and follower count to persistence database
     * @param stamp date of observation
     * @param followers number of followers at time of observation
     */
    public long set(Context context, java.util.Date stamp, int followers){
        // Stays 0 when the update path runs and is -1 when an exception is caught; otherwise it
        // holds the row id from insertOrThrow.
        long id = 0L;
        SQLiteOpenHelper helper = null;
        ContentValues values = new ContentValues();
        values.put(this.COLUMN_STAMP, stamp.getTime());
        values.put(this.COLUMN_FOLLOWERS, followers);

        try{
            // get matches rows with a stamp at or after the given time; only a row with exactly
            // this stamp is updated, any other time is inserted.
            HashMap<java.util.Date, Integer> exists = this.get(context, stamp);
            helper = this.getDatabase(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            if(exists.containsKey(stamp)){
                // The update targets only the row whose stamp equals this time exactly.
                db.update( TABLE_NAME, values, COLUMN_STAMP + " = ?", new String[] { "" + stamp.getTime() } );
            }
            else{
                id = db.insertOrThrow(this.TABLE_NAME, null, values);
            }
        }
        catch(Exception e){
            id = -1L;
        }
        if(helper != null){
            helper.close();
        }
        return id;
    }

    /**
     * Returns the follower counts observed at or after the given date
     */
    public HashMap<java.util.Date, Integer> get(Context context, java.util.Date observedAt){
        String[] projection = new String[] {
                COLUMN_STAMP,
                COLUMN_FOLLOWERS
        };

        String selection = COLUMN_STAMP + " >= ?";
        // The time is bound as a selection argument rather than concatenated into the SQL.
        String[] selectionArgs = new String[] {observedAt.getTime() + ""};

        SQLiteOpenHelper helper = null;

        // The keys are Dates in a HashMap, so iteration order does not follow time.
        HashMap<java.util.Date, Integer> results = new HashMap<java.util.Date, Integer>();

        try{
            helper = this.getDatabase(context);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query(this.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            while(cursor.moveToNext()){
                java.util.Date stamp = new java.util.Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STAMP)));
                int followers = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FOLLOWERS));
                results.put(stamp, followers);
            }
            cursor.close();
        }
        catch(Exception e){}

        if(helper != null){
            helper.close();
        }
        return results;
    }
}
