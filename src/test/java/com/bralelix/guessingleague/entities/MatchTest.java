/*
 * Parses one match from a JSON string with Match.readFromJson, after initialising the team, stage
 * and group-prefix lookups the parse needs.
 */
package com.bralelix.guessingleague.entities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.JsonReader;

import com.bralelix.guessingleague.datahandler.StageHandler;
import com.bralelix.guessingleague.datahandler.TeamHandler;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {
    @Test
    public void readFromJsonInheritsHostVenueKeepsAbsentScoresAndConvertsSeconds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TeamHandler.init(context);
        StageHandler.init(context);
        Match.initGroupPrefix(context);
        // The "inherit" venue values, padded or not, must take the host team's location and
        // stadium. The absent scores must stay -1, and the unknown key holding an array must be
        // skipped. date_utc in seconds must become 1400000000000 ms, so the .9 fraction is
        // dropped, not rounded.
        String json = "{\"id\":7,\"hostTeam\":3,\"guestTeam\":5,\"location\":\" inherit \",\"stadium\":\"inherit\","
                + "\"stage\":2,\"group\":3,\"date_utc\":1400000000.9,\"unknown\":[1]}";

        Match match = Match.readFromJson(new JsonReader(new StringReader(json)));

        assertEquals("Mexico City", match.location);
        assertEquals("Estadio Azteca", match.stadium);
        assertEquals("Spain", match.guestTeam.name);
        assertEquals(-1, match.hostScore);
        assertEquals(-1, match.guestScore);
        assertEquals(1400000000000L, match.date.getTime());
        assertEquals("Semi-finals", match.stage.name);
        // Group 3 must print as Group C, the group prefix followed by the third letter.
        assertEquals("Group C", match.getGroupAsString());
    }
}
