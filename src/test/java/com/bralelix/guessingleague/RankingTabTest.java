/*
 * Checks the ranking tab: players ordered by total points with the first three rows tinted, a
 * switch that re-sorts by average and keeps that choice for the next launch, and the message shown
 * when there are no players.
 */
package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.guessingleague.util.Preferences;
import com.bralelix.guessingleague.views.AverageTotalSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class RankingTabTest extends AppTestSupport {
    /**
     * Selects the ranking tab first so the list is shown and laid out before it is read.
     */
    private static ListView rankingList(MainActivity activity) {
        selectTab(activity, 2);
        return activity.rank.getView().findViewById(R.id.rankingList);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes its shown texts joined by spaces: rank, name, points.
            rows.add(String.join(" ", visibleTexts(list.getChildAt(i))));
        }
        return rows;
    }

    @Test
    public void ranksPlayersByTotalPointsAndTintsTheFirstThree() {
        ListView list = rankingList(launch());

        // Two players tie on 9 points and still get distinct ranks, 2 and 3.
        assertEquals("[1 Maria Lopez 13, 2 Yuki Tanaka 9, 3 Alex Carter 9, 4 Tom Becker 7, 5 Ben Okafor 0]",
                rows(list).toString());
        // Rows 0 to 2 carry a layered background, and the fourth row does not.
        assertTrue(list.getChildAt(2).getBackground() instanceof LayerDrawable);
        assertFalse(list.getChildAt(3).getBackground() instanceof LayerDrawable);
    }

    @Test
    public void switchResortsByAverageAndKeepsTheChoice() {
        MainActivity activity = launch();
        ListView list = rankingList(activity);
        AverageTotalSwitcher switcher = activity.rank.getView().findViewById(R.id.pointSwitcher);

        switcher.performClick();
        // Two seconds of looper time let the switch's re-sort and its animation finish before the
        // rows are read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The choice is stored in Preferences, which is what the second launch below reads.
        assertFalse(Preferences.getInstance().getRankSortByTotal());
        // In average mode points show with two decimals and the order changes, so the first place
        // is no longer the total-points leader.
        assertEquals("[1 Yuki Tanaka 3.00, 2 Maria Lopez 2.17, 3 Alex Carter 1.80, 4 Tom Becker 1.75, 5 Ben Okafor 0.00]",
                rows(list).toString());
        // The last row's alpha is back at 1 once the animation has run.
        assertEquals(1f, list.getChildAt(4).getAlpha(), 0f);

        MainActivity next = launch();
        ListView nextList = rankingList(next);
        // The new activity starts with the switcher already on average, taken from the stored
        // choice.
        assertFalse(((AverageTotalSwitcher) next.rank.getView().findViewById(R.id.pointSwitcher)).isTotalShown());
        assertEquals("1 Yuki Tanaka 3.00", rows(nextList).get(0));
    }

    @Test
    public void withoutPlayersShowsItsMessage() {
        MainActivity activity = launch();
        selectTab(activity, 2);

        // An empty list goes straight to the fragment, bypassing the ranking loader.
        activity.rank.loadUsers(new ArrayList<>());

        TextView message = activity.rank.getView().findViewById(R.id.msgToUser);
        assertTrue(message.isShown());
        assertEquals(activity.getString(R.string.ranking_no_items), message.getText().toString());
    }
}
