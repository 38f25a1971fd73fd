/*
 * Builds RankingAdapter and FinishedMatchesAdapter from hand-made entities, with no launched app,
 * and checks the order each imposes. The ranking test also flips the adapter to its other ordering
 * with rearrange(false). Building a Match here needs StageHandler to be initialised first.
 */
package com.bralelix.guessingleague.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bralelix.guessingleague.datahandler.StageHandler;
import com.bralelix.guessingleague.entities.Match;
import com.bralelix.guessingleague.entities.User;
import com.bralelix.guessingleague.util.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersOrderTest {
    /**
     * A bare Robolectric activity, built but not started, is the Context for Preferences,
     * StageHandler and the adapters.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private static User user(String name, int total, float average) {
        User user = new User();
        user.username = name;
        user.totalPoints = total;
        user.averagePoints = average;
        return user;
    }

    /**
     * Renders the adapter's rows as "rank username" in list order, so a whole ordering compares as
     * one string.
     */
    private static String ranked(RankingAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).rank + " " + adapter.getItem(i).username);
        }
        return rows.toString();
    }

    /**
     * Totals are 6, 8, 6 and 4, so b leads by total, and the a–c tie at 6 goes to c's higher
     * average of 3. After rearrange(false) the order is by average: c at 3, then a and d at 2,
     * then b at 1. The a–d tie goes to a's higher total of 6.
     */
    @Test
    public void rankingBreaksTotalTiesByAverageAndAverageTiesByTotal() {
        Preferences.load(activity);
        List<User> users = new ArrayList<>(Arrays.asList(
                user("a", 6, 2f), user("b", 8, 1f), user("c", 6, 3f), user("d", 4, 2f)));

        RankingAdapter adapter = new RankingAdapter(activity, 0, users);
        assertEquals("[1 b, 2 c, 3 a, 4 d]", ranked(adapter));

        adapter.rearrange(false);
        assertEquals("[1 c, 2 a, 3 d, 4 b]", ranked(adapter));
    }

    /**
     * The stage is looked up by id through StageHandler, so its init must run before this helper.
     * date is in epoch milliseconds.
     */
    private static Match match(int id, int stage, int group, long date) {
        Match match = new Match();
        match.id = id;
        match.stage = StageHandler.getInstance().getStageById(stage);
        match.group = group;
        match.date = new Date(date);
        return match;
    }

    /**
     * Stage 3 (Final) comes first, then stage 2, then stage 1. In the group stage, match 4 at date
     * 100 leads. Matches 3 and 1 share date 500, so match 3 of group 1 goes before match 1 of
     * group 2.
     */
    @Test
    public void finishedMatchesGoByStageDescendingThenDateThenGroup() {
        StageHandler.init(activity);
        List<Match> matches = Arrays.asList(match(1, 1, 2, 500), match(2, 3, 0, 900), match(3, 1, 1, 500),
                match(4, 1, 1, 100), match(5, 2, 0, 700));

        FinishedMatchesAdapter adapter = new FinishedMatchesAdapter(activity, 0, matches, new HashMap<>());

        assertEquals(3, adapter.getGroupCount());
        assertEquals("Final", adapter.getGroup(0));
        assertEquals("Semi-finals", adapter.getGroup(1));
        assertEquals("Group stage", adapter.getGroup(2));
        assertEquals(4, adapter.getChild(2, 0).id);
        assertEquals(3, adapter.getChild(2, 1).id);
        assertEquals(1, adapter.getChild(2, 2).id);
    }
}
