/*
 * Parses the bundled team and stage JSON resources into entity arrays. Each loader reads one raw
 * resource, takes the array under a fixed top-level key and builds one entity per element in the
 * file's order. The handlers index these arrays by id minus one, so that order matters. Any parse
 * failure is thrown to the caller.
 */
package com.bralelix.guessingleague.datahandler;

import android.content.Context;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.entities.Stage;
import com.bralelix.guessingleague.entities.Team;
import com.bralelix.guessingleague.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetDataLoader {
    public static Team[] loadTeams(Context context) throws Exception{
        String packageName = context.getPackageName();

        ArrayList<Team> teams = new ArrayList<>();
        String json = Utils.readTextFromAssets(context, R.raw.team);
        JSONArray teamArray = new JSONObject(json).getJSONArray("teams");
        for (int i = 0; i < teamArray.length(); i++){
            JSONObject jTeam = teamArray.getJSONObject(i);
            Team team = new Team();
            // Ids are stored as strings in the JSON and parsed here; a non-numeric id throws
            // NumberFormatException and aborts the whole load.
            team.id = Integer.parseInt(jTeam.getString("id"));
            team.name = jTeam.getString("name");
            // Resolves the logo name to a drawable resource id in this package; getIdentifier
            // returns 0 when no such drawable exists.
            team.logoResId = context.getResources().getIdentifier(jTeam.getString("logo"), "drawable", packageName);
            team.location = jTeam.getString("location");
            team.stadium = jTeam.getString("stadium");
            teams.add(team);
        }

        return teams.toArray(new Team[teams.size()]);
    }

    public static Stage[] loadStages(Context context) throws Exception{
        ArrayList<Stage> stages = new ArrayList<>();
        String json = Utils.readTextFromAssets(context, R.raw.stage);
        JSONArray stageArray = new JSONObject(json).getJSONArray("stages");
        for (int i = 0; i < stageArray.length(); i++){
            JSONObject jStage = stageArray.getJSONObject(i);
            Stage stage = new Stage();
            stage.id = Integer.parseInt(jStage.getString("id"));
            stage.name = jStage.getString("name");
            stages.add(stage);
        }

        return stages.toArray(new Stage[stages.size()]);
    }
}
