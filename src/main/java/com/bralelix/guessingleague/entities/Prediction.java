/*
 * Represents one user's score guess for a match. It is read from server JSON or a cached row,
 * serialized back to JSON for upload, and formatted into localized text and HTML for ranking
 * screens. The point value selects which localized template is used. The ranking formatter opens a
 * heading whenever the stage id changes, so predictions sorted by PredictionForRankingComparator
 * with the same match map get one heading per stage. Every prediction passed to the formatter or
 * the comparator needs its match in that map.
 */
package com.bralelix.guessingleague.entities;

import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.db.DbContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prediction {
    /**
     * Per-instance caches of the localized templates, indexed by point, so point must be 0 to 4;
     * each slot is filled on first use.
     */
    private String[] myPredictions = new String[5];
    private String[] predictionsAtRanking = new String[5];

    public int id;
    public int matchId;
    public long fbId;
    public int hostScore;
    public int guestScore;
    public int point;

    /**
     * Keys are matched by name and unknown keys are skipped; fbuser is read as a long.
     */
    public static Prediction readFromJson(JsonReader reader) throws IOException{
        Prediction prediction = new Prediction();
        reader.beginObject();
        while(reader.hasNext()){
            String key = reader.nextName();
            if (key.equals("id"))
                prediction.id = reader.nextInt();
            else if (key.equals("match"))
                prediction.matchId = reader.nextInt();
            else if (key.equals("fbuser"))
                prediction.fbId = reader.nextLong();
            else if (key.equals("hostScore"))
                prediction.hostScore = reader.nextInt();
            else if (key.equals("guestScore"))
                prediction.guestScore = reader.nextInt();
            else if (key.equals("point"))
                prediction.point = reader.nextInt();
            else
                reader.skipValue();
        }
        reader.endObject();

        return prediction;
    }

    /**
     * Reads the cursor's current row; fbId is not a column of the prediction table and stays 0.
     */
    public static Prediction readFromDb(Cursor cursor){
        //TODO: Use projection?
        Prediction prediction = new Prediction();
        prediction.id = (int) cursor.getLong(cursor.getColumnIndexOrThrow(DbContract.PredictionEntry._ID));
        prediction.matchId = cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.PredictionEntry.COLUMN_NAME_MATCH_ID));
        prediction.hostScore = cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.PredictionEntry.COLUMN_NAME_HOST_SCORE));
        prediction.guestScore = cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.PredictionEntry.COLUMN_NAME_GUEST_SCORE));
        prediction.point = cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.PredictionEntry.COLUMN_NAME_POINT));

        return prediction;
    }

    public String getMyPrediction(Context context){
        if (myPredictions[point] == null){
            switch (point){
                case 0: myPredictions[0] = context.getString(R.string.my_prediction_zero);break;
                case 1: myPredictions[1] = context.getString(R.string.my_prediction_one);break;
                case 2: myPredictions[2] = context.getString(R.string.my_prediction_two);break;
                case 4: myPredictions[4] = context.getString(R.string.my_prediction_four);break;
            }
        }
        // The template receives hostScore and guestScore as its two format arguments, e.g. a 2:1
        // guess fills them with 2 and 1.
        return String.format(myPredictions[point], hostScore, guestScore);
    }

    public String getPredictionAtRanking(Context context){
        if (predictionsAtRanking[point] == null){
            switch (point){
                case 0: predictionsAtRanking[0] = context.getString(R.string.prediction_at_rank_zero);break;
                case 1: predictionsAtRanking[1] = context.getString(R.string.prediction_at_rank_one);break;
                case 2: predictionsAtRanking[2] = context.getString(R.string.prediction_at_rank_two);break;
                case 4: predictionsAtRanking[4] = context.getString(R.string.prediction_at_rank_four);break;
            }
        }
        return String.format(predictionsAtRanking[point], hostScore, guestScore);
    }

    /**
     * Builds {"predictions":[...]} with match, fbuser, hostScore and guestScore for each entry; id
     * and point are left out. An empty array gives {"predictions":[]}.
     */
    public static String convertToJson(Prediction[] predictions) throws JSONException {
        JSONArray dataArray = new JSONArray();
        for (Prediction prediction : predictions){
            JSONObject predictionObj = new JSONObject();
            predictionObj.put("match", prediction.matchId);
            predictionObj.put("fbuser", prediction.fbId);
            predictionObj.put("hostScore", prediction.hostScore);
            predictionObj.put("guestScore", prediction.guestScore);
            dataArray.put(predictionObj);
        }
        JSONObject jData = new JSONObject();
        jData.put("predictions", dataArray);

        return jData.toString();
    }

    /**
     * Returns null for a null or empty list; otherwise it returns a two-slot array of HTML, with
     * slot 0 holding the first stage's block and slot 1 everything after it. For stages 3, 3, 2, 1
     * in list order, slot 0 gets the stage 3 lines and slot 1 gets stages 2 and 1; with a single
     * stage, slot 1 stays null.
     */
    public static String[] formatForRankingDetail(ArrayList<Prediction> predictions, HashMap<Integer, Match> matches, Context context){
        String[] formattedPredictions;

        if (predictions == null || predictions.size() == 0){
            formattedPredictions = null;
        }else {
            formattedPredictions = new String[2];
            StringBuilder predictionSb = new StringBuilder();
            // -2 marks that no stage or group has been seen yet, so the first prediction always
            // opens a stage heading.
            int lastStageId = -2;
            int lastGroupId = -2;
            for (Prediction prediction : predictions){
                Match match = matches.get(prediction.matchId);
                if (match.stage.id != lastStageId){
                    // The first block is split off only once, at the first stage change; later
                    // changes keep appending to the same builder.
                    if (lastStageId != -2 && formattedPredictions[0] == null){
                        formattedPredictions[0] = predictionSb.toString();
                        predictionSb = new StringBuilder();
                    }
                    predictionSb.append("<b>");
                    lastStageId = match.stage.id;
                    predictionSb.append(match.stage.name);
                    predictionSb.append("</b><br/>");
                }

                // Group 0 gets no group heading; a nonzero group gets one only when it differs
                // from the previous group printed.
                if (match.group != 0 && match.group != lastGroupId){
                    lastGroupId = match.group;
                    predictionSb.append("&nbsp;&nbsp;&nbsp;-&nbsp;<b><i>");
                    predictionSb.append(match.getGroupAsString());
                    predictionSb.append("</i></b><br/>");
                }
                predictionSb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                predictionSb.append(match.hostTeam.name);
                predictionSb.append("&nbsp;-&nbsp;");
                predictionSb.append(match.guestTeam.name);
                predictionSb.append("&nbsp;");
                // Shows the match's actual score, followed on the next line by the prediction
                // text.
                predictionSb.append(match.hostScore);
                predictionSb.append(":");
                predictionSb.append(match.guestScore);

                predictionSb.append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                // Point 4 predictions are additionally shown in bold.
                if (prediction.point == 4)
                    predictionSb.append("<b>");
                predictionSb.append("<i>");
                predictionSb.append(prediction.getPredictionAtRanking(context));
                predictionSb.append("</i>");
                if (prediction.point == 4)
                    predictionSb.append("</b>");
                predictionSb.append("<br/>");
            }
            // Puts the remaining text in slot 0 if no stage change split it off, otherwise in slot
            // 1.
            if (predictionSb.length() != 0){
                if (formattedPredictions[0] == null)
                    formattedPredictions[0] = predictionSb.toString();
                else
                    formattedPredictions[1] = predictionSb.toString();
            }
        }

        return formattedPredictions;
    }

    /**
     * Orders predictions by their matches: higher stage id first, then lower group number, then
     * earlier date. Example: stage 2 against stage 1 gives compResult 1, which is returned as -1,
     * so stage 2 sorts first.
     */
    public static class PredictionForRankingComparator implements Comparator<Prediction>{
        HashMap<Integer, Match> matches;

        public PredictionForRankingComparator(HashMap<Integer, Match> matches){
            this.matches = matches;
        }

        @Override
        public int compare(Prediction lhs, Prediction rhs) {
            Match leftMatch = matches.get(lhs.matchId);
            Match rightMatch = matches.get(rhs.matchId);
            int compResult = leftMatch.stage.id - rightMatch.stage.id;
            if (compResult != 0)
                return -compResult;
            compResult = leftMatch.group - rightMatch.group;
            if (compResult != 0)
                return compResult;
            return leftMatch.date.compareTo(rightMatch.date);
        }
    }
}
