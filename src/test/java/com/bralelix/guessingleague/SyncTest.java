/*
 * Checks that downloaded matches and predictions are saved with their server timestamps, and that
 * the next launch asks only for changes since those timestamps. It also checks that a prediction
 * changed on the server replaces the stored one, and that failing downloads after a successful
 * login show the connection error on every tab.
 */
package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bralelix.guessingleague.util.Preferences;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

public class SyncTest extends AppTestSupport {
    @Test
    public void matchesAreSavedAndTheNextStartAsksOnlyForChanges() {
        MainActivity first = launch();
        // With nothing stored yet the first request asks with -1.
        assertTrue(server.requests.contains("/matches/?lastModified=-1"));
        // The timestamp is stored only once the matches are saved, so the test waits for it to
        // change from -1.
        waitUntil("matches are saved", () -> Preferences.getInstance().getMatchesLastModified() != -1);
        assertEquals(Arrays.asList("10"), query(first, "select count(*) from match"));
        // One row printed as id, host score, guest score, stadium and location joined by colons.
        assertEquals(Arrays.asList("1:3:1:Maracanã:Rio de Janeiro"),
                query(first, "select _id, host_score, guest_score, stadium, location from match where _id = 1"));
        long lastModified = Preferences.getInstance().getMatchesLastModified();

        // The second launch uses the same preferences and database, so it asks with the stored
        // timestamp.
        MainActivity second = launch();

        assertTrue(server.requests.contains("/matches/?lastModified=" + lastModified));
        ExpandableListView upcoming = second.findViewById(R.id.upcomingMatchesList);
        // The lists are still complete, built from the saved matches plus whatever changed.
        assertEquals(3, upcoming.getExpandableListAdapter().getGroupCount());
        ExpandableListView finished = second.finished.getView().findViewById(R.id.finishedMatchesList);
        assertEquals(2, finished.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void serverPredictionsReplaceStoredOnesAndAreSaved() throws Exception {
        MainActivity first = launch();
        // Predictions follow the same scheme, starting from -1.
        assertTrue(server.requests.contains("/predictions/?lastUpdated=-1"));
        waitUntil("predictions are saved", () -> Preferences.getInstance().getPredictionsLastUpdated() != -1);
        assertEquals(7, query(first, "select * from prediction").size());
        assertEquals(Arrays.asList("1:2"), query(first, "select host_score, guest_score from prediction where match_id = 7"));
        long lastUpdated = Preferences.getInstance().getPredictionsLastUpdated();
        // The prediction for match 7 is changed directly on the server, outside the app, from 1:2
        // to 3:3.
        call("POST", "predictions/", "{\"predictions\":[{\"match\":7,\"fbuser\":100001,\"hostScore\":3,\"guestScore\":3}]}");

        MainActivity second = launch();

        // The second launch asks only for predictions updated since the stored time.
        assertTrue(server.requests.contains("/predictions/?lastUpdated=" + lastUpdated));
        View row = rowShowing(second.findViewById(R.id.upcomingMatchesList), "Arena da Amazônia, Manaus");
        // The server's 3 for match 7 replaces the stored 1 in the shown row.
        assertEquals("3", ((TextView) row.findViewById(R.id.hostScore).findViewById(R.id.score)).getText().toString());
        waitUntil("the server's prediction is saved",
                () -> query(second, "select host_score, guest_score from prediction where match_id = 7").equals(Arrays.asList("3:3")));
    }

    @Test
    public void failedDownloadsShowTheConnectionError() throws Exception {
        // The AppServer frees PORT so another server can take the same address the preferences
        // point at.
        server.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        failing.createContext("/", exchange -> {
            // The login path gets 202, which the app accepts as a login, and every other path gets
            // 500; 2 is the length of the "{}" body written next.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/login/") ? 202 : 500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        failing.start();
        try {
            MainActivity activity = launch();

            // Login succeeded but every download failed, so all three tabs, ranking included, end
            // with the connection error.
            assertEveryTabShowsTheConnectionError(activity);
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            failing.stop(0);
        }
    }
}
