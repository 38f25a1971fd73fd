/*
 * Launches the app against the AppServer and checks the three tabs with their titles and loaded
 * lists, that sign-in logs in to the server and loads that player's data, and that every tab shows
 * the connection error when no server answers.
 */
package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppTestSupport {
    @Test
    public void startShowsThreeTabsEachWithItsLoadedList() {
        MainActivity activity = launch();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        assertEquals("Upcoming", actionBar.getTabAt(0).getText());
        assertEquals("Finished", actionBar.getTabAt(1).getText());
        assertEquals("Ranking", actionBar.getTabAt(2).getText());
        ExpandableListView upcoming = activity.findViewById(R.id.upcomingMatchesList);
        assertTrue(upcoming.isShown());
        // Three stage groups in the upcoming list come from the matches in stubs/data.
        assertEquals(3, upcoming.getExpandableListAdapter().getGroupCount());

        selectTab(activity, 1);
        ExpandableListView finished = activity.finished.getView().findViewById(R.id.finishedMatchesList);
        assertTrue(finished.isShown());
        // Two groups in the finished tab, matching the semi-finals and group stage checked in
        // FinishedTabTest.
        assertEquals(2, finished.getExpandableListAdapter().getGroupCount());

        selectTab(activity, 2);
        ListView ranking = activity.rank.getView().findViewById(R.id.rankingList);
        assertTrue(ranking.isShown());
        // Five players in the ranking, counted through the adapter so rows not laid out count too.
        assertEquals(5, ranking.getAdapter().getCount());
    }

    @Test
    public void signInLogsInAsTheFacebookUserAndLoadsTheirData() {
        // The property is set before launch so sign-in sees it, and cleared in finally so later
        // tests do not.
        System.setProperty("fb.name", "Alex C.");
        try {
            MainActivity activity = launch();

            // The server recorded the login request made after sign-in.
            assertTrue(server.requests.contains("/login/"));
            // the login's FB_USERNAME renamed player 100001, whose predictions FB_ID brought
            selectTab(activity, 2);
            assertTrue(visibleTexts(activity.rank.getView()).contains("Alex C."));
            selectTab(activity, 1);
            assertTrue(visibleTexts(activity.finished.getView()).contains("My prediction: 0:1 (2 points)"));
        } finally {
            System.clearProperty("fb.name");
        }
    }

    @Test
    public void withoutServerEveryTabShowsTheConnectionError() {
        // With the server stopped before launch, the login cannot connect, onAppServerLoginFailed
        // runs and every fragment gets onConnectionError.
        server.stop();

        MainActivity activity = launch();

        assertEveryTabShowsTheConnectionError(activity);
    }
}
