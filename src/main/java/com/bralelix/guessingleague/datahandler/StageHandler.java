/*
 * Keeps the stage array loaded from resources as a process-wide singleton; init must run before
 * getInstance, which otherwise throws.
 */
package com.bralelix.guessingleague.datahandler;

import android.content.Context;

import com.bralelix.guessingleague.entities.Stage;

public class StageHandler {
    private static StageHandler instance;
    Stage[] stages;

    private StageHandler(){}

    public static void init(Context context){
        instance = new StageHandler();
        try {
            instance.stages = AssetDataLoader.loadStages(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static StageHandler getInstance(){
        if (instance == null)
            throw new RuntimeException("Stage entities are not yet loaded");
        else
            return instance;
    }

    public Stage getStageById(int stageId){
        // Ids are 1-based positions in the loaded array: id 1 reads stages[0], id 3 reads
        // stages[2].
        return stages[stageId - 1];
    }
}
