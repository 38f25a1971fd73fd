/*
 * Manages the local SQLite database that caches matches and predictions. SQLiteOpenHelper calls
 * onCreate the first time the database is opened, and onUpgrade when DATABASE_VERSION is raised
 * above the stored version. The upgrade path drops both tables, resets the stored last-updated
 * values and recreates the schema through onCreate. Table and column names come from DbContract,
 * so this SQL and the cursor readers in Match and Prediction use the same names.
 */
package com.bralelix.guessingleague.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bralelix.guessingleague.util.Preferences;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which wipes all cached
     * rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "guessingleague";

    /**
     * Dates are stored as integer milliseconds, matching how Match.readFromDb rebuilds them with
     * new Date(long).
     */
    private static final String MATCH_CREATE = "create table "
            + DbContract.MatchEntry.TABLE_NAME + "(" +
            DbContract.MatchEntry._ID + " integer primary key, " +
            DbContract.MatchEntry.COLUMN_NAME_HOST_TEAM + " integer not null, " +
            DbContract.MatchEntry.COLUMN_NAME_GUEST_TEAM + " integer not null, " +
            DbContract.MatchEntry.COLUMN_NAME_LOCATION + " text not null, " +
            DbContract.MatchEntry.COLUMN_NAME_STADIUM + " text not null, " +
            DbContract.MatchEntry.COLUMN_NAME_HOST_SCORE + " integer not null, " +
            DbContract.MatchEntry.COLUMN_NAME_GUEST_SCORE + " integer not null, " +
            DbContract.MatchEntry.COLUMN_NAME_HOST_GOALS + " integer not null, " +
            DbContract.MatchEntry.COLUMN_NAME_GUEST_GOALS + " integer not null, " +
            DbContract.MatchEntry.COLUMN_NAME_STAGE_ID + " integer not null, " +
            DbContract.MatchEntry.COLUMN_NAME_GROUP_ID + " integer not null, " +
            DbContract.MatchEntry.COLUMN_NAME_DATE + " integer not null)";

    private static final String PREDICTION_CREATE = "create table "
            + DbContract.PredictionEntry.TABLE_NAME + "(" +
            DbContract.PredictionEntry._ID + " integer primary key, " +
            DbContract.PredictionEntry.COLUMN_NAME_MATCH_ID + " integer not null, " +
            DbContract.PredictionEntry.COLUMN_NAME_HOST_SCORE + " integer not null, " +
            DbContract.PredictionEntry.COLUMN_NAME_GUEST_SCORE + " integer not null, " +
            DbContract.PredictionEntry.COLUMN_NAME_POINT + " integer not null) ";


    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MATCH_CREATE);
        db.execSQL(PREDICTION_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DatabaseHandler.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.MatchEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.PredictionEntry.TABLE_NAME);
        // Both last-updated values are set to -1 together with the drop, so they no longer refer
        // to rows that are gone; Preferences must already be initialized when the upgrade runs.
        Preferences.getInstance().setMatchesLastUpdated(-1L);
        Preferences.getInstance().setPredictionsLastUpdated(-1L);
        onCreate(db);
    }
}
