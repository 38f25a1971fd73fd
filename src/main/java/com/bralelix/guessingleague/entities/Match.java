/*
 * Represents one fixture with its teams, venue, scores, goal text, stage, group and kickoff time,
 * built either from a server JSON object or from a cached database row. Both readers resolve team
 * and stage ids through TeamHandler and StageHandler, so those must be initialized first. Both
 * readers also replace a venue of "inherit" with the host team's own location or stadium.
 * initGroupPrefix must run before getGroupAsString is used.
 */
package com.bralelix.guessingleague.entities;

import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.datahandler.StageHandler;
import com.bralelix.guessingleague.datahandler.TeamHandler;
import com.bralelix.guessingleague.db.DbContract.MatchEntry;

import java.io.IOException;
import java.util.Date;

public class Match {
    /**
     * Shared by all matches and loaded once from a string resource; it stays null until
     * initGroupPrefix runs.
     */
    private static String groupPrefix;

    public int id;
    public Team hostTeam;
    public Team guestTeam;
    public String location;
    public String stadium;
    /**
     * Scores stay at -1 when no score key is read; readFromDb always overwrites them from the
     * columns.
     */
    public int hostScore = -1;
    public int guestScore = -1;
    public String hostGoals;
    public String guestGoals;
    public Stage stage;
    public int group;
    public Date date;

    public Date lastModified;

    public Match(){}

    /**
     * Shallow copy: the teams, the stage and both Date objects are shared with the source, so
     * mutating a Date on the copy also changes the original.
     */
    public Match(Match anotherCopy){
        id = anotherCopy.id;
        hostTeam = anotherCopy.hostTeam;
        guestTeam = anotherCopy.guestTeam;
        location = anotherCopy.location;
        stadium = anotherCopy.stadium;
        hostScore = anotherCopy.hostScore;
        guestScore = anotherCopy.guestScore;
        hostGoals = anotherCopy.hostGoals;
        guestGoals = anotherCopy.guestGoals;
        stage = anotherCopy.stage;
        group = anotherCopy.group;
        date = anotherCopy.date;
        lastModified = anotherCopy.lastModified;
    }

    public static void initGroupPrefix(Context context){
        groupPrefix = context.getResources().getString(R.string.group_prefix);
    }

    public String getGroupAsString(){
        if (groupPrefix == null){
            throw new RuntimeException("groupPrefix is not initialized");
        }
        // group 1 maps to 'A', 2 to 'B', ...
        char groupLetter = (char) ('A' + group - 1);
        // For example, prefix "Group" and group 3 give "Group C".
        String groupAsString = groupPrefix + " " + groupLetter;
        return groupAsString;
    }

    /**
     * Reads one JSON object from the stream, matching keys by name and skipping unknown ones so
     * extra server fields are tolerated; fields whose keys are absent keep their defaults.
     */
    public static Match readFromJson(JsonReader reader) throws IOException{
        Match match = new Match();
        reader.beginObject();
        while(reader.hasNext()){
            String key = reader.nextName();
            if (key.equals("id"))
                match.id = reader.nextInt();
            else if (key.equals("hostTeam"))
                match.hostTeam = TeamHandler.getInstance().getTeamById(reader.nextInt());
            else if (key.equals("guestTeam"))
                match.guestTeam = TeamHandler.getInstance().getTeamById(reader.nextInt());
            else if (key.equals("location")){
                // "inherit" is resolved against match.hostTeam, so the object must list hostTeam
                // before location and stadium; otherwise hostTeam is still null at this point.
                String location = reader.nextString();
                if (location.trim().equals("inherit"))
                    location = match.hostTeam.location;
                match.location = location;
            } else if (key.equals("stadium")){
                String stadium = reader.nextString();
                if (stadium.trim().equals("inherit"))
                    stadium = match.hostTeam.stadium;
                match.stadium = stadium;
            } else if (key.equals("hostScore"))
                match.hostScore = reader.nextInt();
            else if (key.equals("guestScore"))
                match.guestScore = reader.nextInt();
            else if (key.equals("hostGoals"))
                match.hostGoals = reader.nextString();
            else if (key.equals("guestGoals"))
                match.guestGoals = reader.nextString();
            else if (key.equals("stage"))
                match.stage = StageHandler.getInstance().getStageById(reader.nextInt());
            else if (key.equals("group"))
                match.group = reader.nextInt();
            else if (key.equals("date_utc")) {
                // date_utc is in seconds; the cast applies before the multiplication, so the
                // fraction is dropped first, e.g. 1.75 becomes 1 and then 1000 ms.
                double date = reader.nextDouble();
                match.date = new Date((long) date * 1000L);
            }
            else
                reader.skipValue();
        }
        reader.endObject();

        return match;
    }

    /**
     * Builds a match from the cursor's current row; the cursor must already be positioned and
     * contain every column of the match table, since each lookup uses getColumnIndexOrThrow.
     */
    public static Match readFromDb(Cursor cursor){
        //TODO: Use projection?
        Match match = new Match();
        match.id = (int) cursor.getLong(cursor.getColumnIndexOrThrow(MatchEntry._ID));
        match.hostTeam = TeamHandler.getInstance().getTeamById(cursor.getInt(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_HOST_TEAM)));
        match.guestTeam = TeamHandler.getInstance().getTeamById(cursor.getInt(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_GUEST_TEAM)));
        String location = cursor.getString(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_LOCATION));
        if (location.trim().equals("inherit"))
            location = match.hostTeam.location;
        match.location = location;
        String stadium = cursor.getString(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_STADIUM));
        if (stadium.trim().equals("inherit"))
            stadium = match.hostTeam.stadium;
        match.stadium = stadium;
        match.hostScore = cursor.getInt(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_HOST_SCORE));
        match.guestScore = cursor.getInt(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_GUEST_SCORE));
        match.hostGoals = cursor.getString(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_HOST_GOALS));
        match.guestGoals = cursor.getString(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_GUEST_GOALS));
        match.stage = StageHandler.getInstance().getStageById(cursor.getInt(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_STAGE_ID)));
        match.group = cursor.getInt(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_GROUP_ID));
        // The date column already holds milliseconds, unlike the seconds used in JSON.
        long date = cursor.getLong(cursor.getColumnIndexOrThrow(MatchEntry.COLUMN_NAME_DATE));
        match.date = new Date(date);

        return match;
    }

    /**
     * Prints the stored scores, so a match with no score read shows -1:-1.
     */
    public String toString(){
        return hostTeam.name + " - " + guestTeam.name + " " + hostScore + ":" + guestScore;
    }
}
