/*
 * Checks the finished tab's expandable list against the stubs/data matches: the stage titles and
 * their order, which group starts expanded, read-only scores, goal lists, the stadium, and the
 * player's prediction with its points. It also checks the message shown when the fragment is given
 * no matches.
 */
package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bralelix.guessingleague.adapters.FinishedMatchesAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class FinishedTabTest extends AppTestSupport {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFinishedMatchesWithScoresGoalsAndMyPoints() {
        MainActivity activity = launch();
        // Index 1 is the finished tab in MainActivity's tab order.
        selectTab(activity, 1);
        ExpandableListView list = activity.finished.getView().findViewById(R.id.finishedMatchesList);
        FinishedMatchesAdapter adapter = (FinishedMatchesAdapter) list.getExpandableListAdapter();

        // The later stage comes first: the semi-finals head the list above the group stage.
        assertEquals("Semi-finals", adapter.getGroup(0));
        assertEquals("Group stage", adapter.getGroup(1));
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        // Group 1 is collapsed, so its rows are not laid out; the adapter builds the child view
        // directly to check them.
        View match1 = adapter.getChildView(1, 0, false, null, list);
        View hostScore = match1.findViewById(R.id.hostScore);
        assertEquals("3", text(hostScore, R.id.score));
        // Both score buttons are gone, so a finished match's score cannot be edited.
        assertEquals(View.GONE, hostScore.findViewById(R.id.incrementScore).getVisibility());
        assertEquals(View.GONE, hostScore.findViewById(R.id.decrementScore).getVisibility());
        // Goals are listed one per line, in the order shown.
        assertEquals("Silva 29'\nCosta 71'\nRamos 90+1'", text(match1, R.id.hostGoals));
        assertEquals("Maracanã, Rio de Janeiro", text(match1, R.id.locationStadium));
        assertEquals("My prediction: 3:1 (4 points)", text(match1, R.id.myprediction));
        View match5 = adapter.getChildView(1, 4, false, null, list);
        // A match with no goals hides both goal views instead of showing empty ones.
        assertEquals(View.GONE, match5.findViewById(R.id.hostGoals).getVisibility());
        assertEquals(View.GONE, match5.findViewById(R.id.guestGoals).getVisibility());
        assertEquals("My prediction: 1:0 (0 points)", text(match5, R.id.myprediction));
        // The fourth match has no prediction by this player, so its prediction line is hidden.
        assertEquals(View.GONE, adapter.getChildView(1, 3, false, null, list).findViewById(R.id.myprediction).getVisibility());
    }

    @Test
    public void withoutFinishedMatchesShowsItsMessage() {
        MainActivity activity = launch();
        selectTab(activity, 1);

        // Empty inputs go straight to the fragment, bypassing the loaders.
        activity.finished.loadMatchesAndPredictions(new ArrayList<>(), new HashMap<>());

        TextView message = activity.finished.getView().findViewById(R.id.msgToUser);
        assertTrue(message.isShown());
        assertEquals(activity.getString(R.string.finished_no_matches), message.getText().toString());
    }
}
