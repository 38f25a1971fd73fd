/*
 * Initialises TeamHandler and StageHandler from the application context and checks the fields they
 * fill for a few ids. For teams these are the name, the venue and the logo's drawable id; for
 * stages 1 and 3, the name.
 */
package com.bralelix.guessingleague.datahandler;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.entities.Team;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetDataTest {
    @Test
    public void handlersLoadTeamsAndStagesFromRawJson() {
        Context context = RuntimeEnvironment.getApplication();

        TeamHandler.init(context);
        StageHandler.init(context);

        Team brazil = TeamHandler.getInstance().getTeamById(1);
        assertEquals(1, brazil.id);
        assertEquals("Brazil", brazil.name);
        // The expected logo is a compiled R.drawable id, so the team's logo must be resolved to a
        // resource id, not kept as a name.
        assertEquals(R.drawable.logo_brazil, brazil.logoResId);
        assertEquals("Maracanã", brazil.stadium);
        Team australia = TeamHandler.getInstance().getTeamById(8);
        assertEquals(R.drawable.logo_australia, australia.logoResId);
        assertEquals("Sydney", australia.location);
        assertEquals("Group stage", StageHandler.getInstance().getStageById(1).name);
        assertEquals(3, StageHandler.getInstance().getStageById(3).id);
        assertEquals("Final", StageHandler.getInstance().getStageById(3).name);
    }
}
