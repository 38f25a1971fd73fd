/*
 * Checks the upcoming-matches tab of a launched MainActivity. The adapter of its expandable list
 * must group matches under stage headers, and the score pickers in a row must edit the match
 * behind that row. An empty match list must bring up the tab's message. Rows are found with
 * helpers inherited from AppTestSupport.
 */
package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bralelix.guessingleague.adapters.UpcomingMatchesAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UpcomingTabTest extends AppTestSupport {
    /**
     * Group indexes follow stage order and children follow kickoff, so match 7 precedes match 8 in
     * the group stage. The first five visible texts of the Manaus row are the group, host, guest
     * and two picked scores. The sixth must read as a word, a day, a four-digit year, hh:mm and a
     * bracketed suffix.
     */
    @Test
    public void showsUpcomingMatchesByStageAndKickoffWithMyPredictions() {
        MainActivity activity = launch();
        ExpandableListView list = activity.findViewById(R.id.upcomingMatchesList);
        UpcomingMatchesAdapter adapter = (UpcomingMatchesAdapter) list.getExpandableListAdapter();

        assertEquals("Group stage", adapter.getGroup(0));
        assertEquals("Semi-finals", adapter.getGroup(1));
        assertEquals("Final", adapter.getGroup(2));
        assertEquals(7, adapter.getChild(0, 0).id);
        assertEquals(8, adapter.getChild(0, 1).id);
        List<String> texts = visibleTexts(rowShowing(list, "Arena da Amazônia, Manaus"));
        assertEquals("[Group A, Cameroon, Croatia, 1, 2]", texts.subList(0, 5).toString());
        assertTrue(texts.get(5), texts.get(5).matches("\\w+ \\d+, \\d{4} \\d\\d:\\d\\d \\(.+\\)"));
        // getChildView is called directly with no convertView to build the first semi-final row,
        // which must hide the group label, unlike the group-stage row above.
        View knockout = adapter.getChildView(1, 0, false, null, list);
        assertEquals(View.GONE, knockout.findViewById(R.id.group).getVisibility());
        assertEquals("Mineirão, Belo Horizonte", ((TextView) knockout.findViewById(R.id.locationStadium)).getText().toString());
    }

    /**
     * The host picker of the Porto Alegre row starts unset, shown as a dash with decrement
     * disabled. One increment gives 0 and must reach the adapter's match at group 0, child 1. One
     * decrement then returns to the unset state.
     */
    @Test
    public void scorePickersChangeTheMatchAndDisableAtTheBound() {
        MainActivity activity = launch();
        ExpandableListView list = activity.findViewById(R.id.upcomingMatchesList);
        View hostScore = rowShowing(list, "Beira-Rio, Porto Alegre").findViewById(R.id.hostScore);
        TextView score = hostScore.findViewById(R.id.score);
        View increment = hostScore.findViewById(R.id.incrementScore);
        View decrement = hostScore.findViewById(R.id.decrementScore);
        assertEquals("-", score.getText().toString());
        assertFalse(decrement.isEnabled());

        increment.performClick();
        assertEquals("0", score.getText().toString());
        assertTrue(decrement.isEnabled());
        assertEquals(0, ((UpcomingMatchesAdapter) list.getExpandableListAdapter()).getChild(0, 1).hostScore);
        decrement.performClick();
        assertEquals("-", score.getText().toString());
        assertFalse(decrement.isEnabled());
    }

    /**
     * Loading an empty match list after launch must switch the fragment to its msgToUser view.
     */
    @Test
    public void withoutUpcomingMatchesShowsItsMessage() {
        MainActivity activity = launch();

        activity.upcoming.loadMatchesAndPredictions(new ArrayList<>(), activity.predictionLoader);

        TextView message = activity.upcoming.getView().findViewById(R.id.msgToUser);
        assertTrue(message.isShown());
        assertEquals(activity.getString(R.string.upcoming_no_matches), message.getText().toString());
    }
}
