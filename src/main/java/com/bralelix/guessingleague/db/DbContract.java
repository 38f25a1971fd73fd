/*
 * Names the two cache tables and their columns as constants shared by the schema SQL in
 * DatabaseHandler and the cursor readers in Match and Prediction.
 */
package com.bralelix.guessingleague.db;

import android.provider.BaseColumns;

public final class DbContract {
    //prevent someone accidentally instantiate the contract
    private DbContract(){}

    /* Inner class that defines the table contents */
    public static abstract class MatchEntry implements BaseColumns {
        /**
         * BaseColumns contributes the _ID column name used as the integer primary key.
         */
        public static final String TABLE_NAME = "match";
        public static final String COLUMN_NAME_HOST_TEAM = "host_team";
        public static final String COLUMN_NAME_GUEST_TEAM = "guest_team";
        public static final String COLUMN_NAME_LOCATION = "location";
        public static final String COLUMN_NAME_STADIUM = "stadium";
        public static final String COLUMN_NAME_HOST_SCORE = "host_score";
        public static final String COLUMN_NAME_GUEST_SCORE = "guest_score";
        public static final String COLUMN_NAME_HOST_GOALS = "host_goals";
        public static final String COLUMN_NAME_GUEST_GOALS = "guest_goals";
        public static final String COLUMN_NAME_STAGE_ID = "stage_id";
        public static final String COLUMN_NAME_GROUP_ID = "group_id";
        public static final String COLUMN_NAME_DATE = "date";
    }

    /**
     * Prediction rows point to a match through match_id, and the schema declares no foreign key
     * constraint on it. The host_score and guest_score names repeat the match table's names but
     * belong to this table.
     */
    public static abstract class PredictionEntry implements BaseColumns {
        public static final String TABLE_NAME = "prediction";
        public static final String COLUMN_NAME_MATCH_ID = "match_id";
        public static final String COLUMN_NAME_HOST_SCORE = "host_score";
        public static final String COLUMN_NAME_GUEST_SCORE = "guest_score";
        public static final String COLUMN_NAME_POINT = "point";
    }
}
