/*
 * Calls DatabaseHandler.onUpgrade straight on an open writable database. Afterwards the match and
 * prediction tables must be empty, and both sync stamps in Preferences must be back at -1.
 */
package com.bralelix.guessingleague.db;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bralelix.guessingleague.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    @Test
    public void upgradeEmptiesBothTablesAndResetsBothStamps() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Preferences.load(activity);
        // Both stamps are set to a real value first, so a -1 afterwards can only come from the
        // upgrade.
        Preferences.getInstance().setMatchesLastUpdated(1400000000L);
        Preferences.getInstance().setPredictionsLastUpdated(1400000000L);
        DatabaseHandler handler = new DatabaseHandler(activity);
        SQLiteDatabase db = handler.getWritableDatabase();
        // The inserts give no column list, so their 12 and 5 values must match the column counts
        // of the two tables.
        db.execSQL("insert into match values (1, 1, 2, 'x', 'y', 1, 0, '', '', 1, 1, 0)");
        db.execSQL("insert into prediction values (1, 1, 1, 0, 4)");

        handler.onUpgrade(db, 1, 2);

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "match"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "prediction"));
        assertEquals(-1, Preferences.getInstance().getMatchesLastModified());
        assertEquals(-1, Preferences.getInstance().getPredictionsLastUpdated());
    }
}
