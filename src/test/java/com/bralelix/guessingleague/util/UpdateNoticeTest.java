/*
 * Checks the timestamp that the update check leaves in Preferences after a launch.
 */
package com.bralelix.guessingleague.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateUtils;

import com.bralelix.guessingleague.AppTestSupport;

import org.junit.Test;

/** The app-store version host can't be reached here: these cover what runs without it. */
public class UpdateNoticeTest extends AppTestSupport {
    /**
     * A failed check must store a stamp one day in the past, within a minute, so with checks two
     * days apart the retry comes a day later.
     */
    @Test
    public void aFailedCheckIsRetriedADayLater() {
        launch();
        waitUntil("the check has failed", () -> Preferences.getInstance().getLastAppUpdateCheckedTimestamp() != -1);

        long expected = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        long stamp = Preferences.getInstance().getLastAppUpdateCheckedTimestamp();
        assertTrue(stamp + " vs " + expected, Math.abs(stamp - expected) < DateUtils.MINUTE_IN_MILLIS);
    }

    @Test
    public void noCheckWithinTwoDaysOfTheLast() {
        // 47 hours ago is just inside two days, so a launch must not check again. The stamp
        // written under LAST_APP_UPDATE_CHECKED in the MainActivity preferences file must stay
        // unchanged.
        long lastCheck = System.currentTimeMillis() - 47 * DateUtils.HOUR_IN_MILLIS;
        context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putLong("LAST_APP_UPDATE_CHECKED", lastCheck).commit();

        launch();

        assertEquals(lastCheck, Preferences.getInstance().getLastAppUpdateCheckedTimestamp());
    }
}
