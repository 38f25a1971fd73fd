/*
 * Holds one ranking entry built from a server JSON object, plus fields such as expanded and
 * userPredictions that readFromJson does not fill.
 */
package com.bralelix.guessingleague.entities;

import android.util.JsonReader;

import java.io.IOException;

public class User {
    public boolean expanded = false;
    public boolean showAllActivated;
    public String profilePicLink;
    public String[] userPredictions;
    private int predictionCount;
    public String username;
    public int totalPoints;
    public float averagePoints;
    public int rank;
    public long fbId;

    public static User readFromJson(JsonReader reader) throws IOException{
        User user = new User();
        reader.beginObject();
        while(reader.hasNext()){
            String key = reader.nextName();
            if (key.equals("username"))
                user.username = reader.nextString();
            else if (key.equals("fbId"))
                user.fbId = reader.nextLong();
            else if (key.equals("point"))
                user.totalPoints = reader.nextInt();
            else if (key.equals("predictionCount"))
                user.predictionCount = reader.nextInt();
            else
                reader.skipValue();
        }
        reader.endObject();
        // Computed after the loop so key order does not matter, e.g. point 10 over predictionCount
        // 4 gives 2.5; with predictionCount 0, float division yields NaN or Infinity instead of
        // throwing.
        user.averagePoints = (float)user.totalPoints / user.predictionCount;

        return user;
    }
}
