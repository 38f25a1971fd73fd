/*
 * Tests two static helpers of Prediction over four hand-built matches. The first is the comparator
 * that orders predictions for the ranking detail. The second is formatForRankingDetail, which
 * turns ordered predictions into HTML split into two strings at the first change of stage. Both
 * helpers take the matches map to look up each prediction's match.
 */
package com.bralelix.guessingleague.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PredictionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final HashMap<Integer, Match> matches = new HashMap<>();

    /**
     * Every match has a 2:1 result between Home<id> and Away<id>, so the prediction scores alone
     * decide which picks are exact.
     */
    private void match(int id, int stageId, String stageName, int group, long date) {
        Match match = new Match();
        match.id = id;
        match.stage = new Stage();
        match.stage.id = stageId;
        match.stage.name = stageName;
        match.group = group;
        match.date = new Date(date);
        match.hostTeam = new Team();
        match.hostTeam.name = "Home" + id;
        match.guestTeam = new Team();
        match.guestTeam.name = "Away" + id;
        match.hostScore = 2;
        match.guestScore = 1;
        matches.put(id, match);
    }

    /**
     * Picks 2:1, the exact result, when point is 4, and 2:0 otherwise. point is set directly, not
     * worked out from the scores.
     */
    private static Prediction prediction(int matchId, int point) {
        Prediction prediction = new Prediction();
        prediction.matchId = matchId;
        prediction.hostScore = 2;
        prediction.guestScore = point == 4 ? 1 : 0;
        prediction.point = point;
        return prediction;
    }

    /**
     * Matches 2 and 3 share group 1 with dates 300 and 200, and match 1 is alone in group 2. Match
     * 4 is the only match of stage 2.
     */
    @Before
    public void matches() {
        Match.initGroupPrefix(context);
        match(1, 1, "Groups", 2, 100);
        match(2, 1, "Groups", 1, 300);
        match(3, 1, "Groups", 1, 200);
        match(4, 2, "Final", 0, 50);
    }

    /**
     * Stage 2 puts match 4 first. In stage 1, group 1 comes before group 2, and within group 1
     * match 3 (date 200) precedes match 2 (date 300), giving 4, 3, 2, 1.
     */
    @Test
    public void comparatorOrdersByStageDescendingThenGroupThenDate() {
        ArrayList<Prediction> predictions = new ArrayList<>();
        for (int matchId : new int[] { 1, 2, 3, 4 }) {
            predictions.add(prediction(matchId, 0));
        }

        Collections.sort(predictions, new Prediction.PredictionForRankingComparator(matches));

        int[] order = new int[4];
        for (int i = 0; i < 4; i++) {
            order[i] = predictions.get(i).matchId;
        }
        assertEquals("[4, 3, 2, 1]", Arrays.toString(order));
    }

    /**
     * The predictions are passed in comparator order. The first string must hold only the Final
     * block, with the stage name and the exact 2:1 pick in bold. The second must start at the
     * Groups stage, print each group header once (group 1 as Group A, then Group B) and keep
     * non-exact picks in plain italics.
     */
    @Test
    public void formatSplitsAtTheFirstStageChangeWithGroupHeadersAndBoldExactScores() {
        ArrayList<Prediction> predictions = new ArrayList<>(Arrays.asList(
                prediction(4, 4), prediction(3, 0), prediction(2, 2), prediction(1, 1)));

        String[] formatted = Prediction.formatForRankingDetail(predictions, matches, context);

        assertTrue(formatted[0], formatted[0].startsWith("<b>Final</b><br/>"));
        assertTrue(formatted[0], formatted[0].contains("Home4&nbsp;-&nbsp;Away4&nbsp;2:1"));
        assertTrue(formatted[0], formatted[0].contains("<b><i>Prediction: 2:1 (4 points)</i></b>"));
        assertFalse(formatted[0], formatted[0].contains("Groups") || formatted[0].contains("Group "));
        assertTrue(formatted[1], formatted[1].startsWith("<b>Groups</b><br/>&nbsp;&nbsp;&nbsp;-&nbsp;<b><i>Group A</i></b>"));
        assertEquals(1, formatted[1].split("Group A").length - 1);
        assertTrue(formatted[1], formatted[1].contains("<b><i>Group B</i></b>"));
        assertTrue(formatted[1], formatted[1].contains("<i>Prediction: 2:0 (2 points)</i>"));
        assertFalse(formatted[1], formatted[1].contains("<b><i>Prediction"));

        // With one stage only the second string must be null, and with no predictions the whole
        // result must be null.
        String[] oneStage = Prediction.formatForRankingDetail(new ArrayList<>(Arrays.asList(prediction(3, 0))), matches, context);
        assertNull(oneStage[1]);
        assertNull(Prediction.formatForRankingDetail(new ArrayList<>(), matches, context));
    }
}
