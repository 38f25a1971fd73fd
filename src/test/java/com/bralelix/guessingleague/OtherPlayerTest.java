/*
 * Tapping the first ranking row fetches that player's predictions once, shows only the first
 * stage, and a "show all" link reveals every stage and then hides itself. Tapping again collapses
 * the row and a third tap expands it without a second request.
 */
package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class OtherPlayerTest extends AppTestSupport {
    @Test
    public void tappingARowShowsThatPlayersPredictionsStageByStage() {
        MainActivity activity = launch();
        selectTab(activity, 2);
        ListView list = activity.rank.getView().findViewById(R.id.rankingList);
        // The form in which the server records the request for player 100002, the first ranked
        // row.
        String request = "/otheruserpredictions/?userId=100002";

        list.performItemClick(list.getChildAt(0), 0, 0);

        // A fresh row view from the adapter shows the loading indicator while the request is still
        // pending.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.loadingContents).getVisibility());
        TextView predictions = list.getChildAt(0).findViewById(R.id.txtUserPredictions);
        waitUntil("Maria's predictions show", predictions::isShown);
        // Non-breaking spaces in the text are turned into plain ones so the contains checks below
        // can use ordinary spaces.
        String firstStage = predictions.getText().toString().replace('\u00a0', ' ');
        assertTrue(firstStage, firstStage.startsWith("Semi-finals"));
        assertTrue(firstStage, firstStage.contains("Croatia - Netherlands 1:2"));
        assertTrue(firstStage, firstStage.contains("Prediction: 1:1 (0 points)"));
        // Only the first stage is shown before "show all" is clicked.
        assertFalse(firstStage, firstStage.contains("Group stage"));
        TextView showMore = list.getChildAt(0).findViewById(R.id.txtUserPredictionsShowAll);
        showMore.performClick();
        String all = predictions.getText().toString();
        assertTrue(all, all.contains("Group stage") && all.contains("Group A") && all.contains("Group B"));
        // Once every stage is shown, the link that reveals them is gone.
        assertEquals(View.GONE, showMore.getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.txtUserPredictions).getVisibility());
        // The third tap expands the row again, reusing what the first request brought.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(list.getChildAt(0).findViewById(R.id.txtUserPredictions).isShown());
        // Exactly one request for this player, so the re-expansion did not fetch again.
        assertEquals(1, server.requests.stream().filter(request::equals).count());
    }
}
