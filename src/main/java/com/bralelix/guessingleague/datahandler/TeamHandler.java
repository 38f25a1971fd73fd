/*
 * Keeps the team array loaded from resources as a process-wide singleton; init must run before
 * getInstance, and a failed load is only logged, leaving teams null.
 */
package com.bralelix.guessingleague.datahandler;

import android.content.Context;

import com.bralelix.guessingleague.entities.Team;

public class TeamHandler {
    private static TeamHandler instance;
    Team[] teams;

    private TeamHandler(){}

    public static void init(Context context){
        instance = new TeamHandler();
        try {
            instance.teams = AssetDataLoader.loadTeams(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static TeamHandler getInstance(){
        if (instance == null)
            throw new RuntimeException("Team entities are not yet loaded");
        else
            return instance;
    }

    public Team getTeamById(int teamId){
        // Team id 1 maps to teams[0]; any id outside 1..length throws
        // ArrayIndexOutOfBoundsException.
        return teams[teamId - 1];
    }
}
