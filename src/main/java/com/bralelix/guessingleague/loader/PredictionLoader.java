/*
 * Builds a map of the user's predictions, keyed by match id, by reading the local prediction table
 * and fetching the server's list at the same time. The constructor starts each load in its own
 * AsyncTask, and both finish on the main thread by calling loadPredictionsCompleted. That method
 * acts only once both the map and the network list exist. It then overlays the server entries onto
 * the map, writes them back to the table in a third task, sets loadingComplete and notifies the
 * listener.
 */
package com.bralelix.guessingleague.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.bralelix.guessingleague.connection.HttpClientHelper;
import com.bralelix.guessingleague.db.DatabaseHandler;
import com.bralelix.guessingleague.entities.Prediction;
import com.bralelix.guessingleague.util.Log;
import com.bralelix.guessingleague.util.Preferences;
import com.bralelix.guessingleague.util.UrlHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Loads user predictions from local database
 * and then adds from the server if any new one's are available
 *
 */
public class PredictionLoader {

	private DatabaseHandler mDbHelper;
	private PredictionLoader.PredictionLoaderListener mListener;
	
	private Context mContext;
	private ArrayList<Prediction> userPredictionsFromNetwork;
	
	/**
	 * Filled by the database task and keyed by match id, so each match holds at most one
	 * prediction; it holds the merged result only once loadingComplete is true.
	 */
	public HashMap<Integer,Prediction> userPredictions;
	public boolean loadingComplete = false; 
	
	/**
	 * Starts both loads at once; their results arrive later in onPostExecute on the main thread,
	 * so a listener set right after construction on that thread still receives the callbacks.
	 */
	public PredictionLoader(Context context, DatabaseHandler dbHandler){
		mDbHelper = dbHandler;
		new LoadPredictionsFromDb().execute();
		new LoadPredictionsFromNetwork().execute();
	}
	
	public void setListener(PredictionLoader.PredictionLoaderListener listener) {
		this.mListener = listener;
	}
	
	//Intermediate result aggregation is completed
	private void loadPredictionsCompleted(){
		
		// Each finished load calls this, and only a call that finds both results present goes on;
		// if the network load fails, userPredictionsFromNetwork stays null and loadingComplete
		// stays false.
		if(userPredictionsFromNetwork != null && userPredictions != null){
			//Merge items from db and network
			if(userPredictionsFromNetwork.size() > 0){
				for(Prediction prediction: userPredictionsFromNetwork){
					// Server entries replace local ones with the same match id: a stored 1:0 for
					// match 7 becomes the server's 2:1.
					userPredictions.put(prediction.matchId, prediction);
				}
				
				// Only the server entries are written back, and only when there are any; an empty
				// list skips the save and its callback.
				savePredictionsToDb(userPredictionsFromNetwork.toArray(new Prediction[] {}));
			}
			
			loadingComplete = true;
			if(mListener!= null)
				mListener.onPredictionAggregateCompleted();
		}
	}
	
	// Saves predictions to the database in the background
	public void savePredictionsToDb(Prediction[] aPrediction){
		new SavePredictionsFromNetworkToDb().execute(aPrediction);
	}
	
	class SavePredictionsFromNetworkToDb extends AsyncTask<Prediction, Void, String>{
		@Override
		protected String doInBackground(Prediction... params) {
			
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			
			for(Prediction prediction: params){
				ContentValues values = new ContentValues();
				values.put("_id", prediction.id);
				values.put("match_id", prediction.matchId);
				values.put("host_score", prediction.hostScore);
				values.put("guest_score", prediction.guestScore);
				values.put("point", prediction.point);
			    
				// replace() inserts the row or overwrites the one with the same _id and returns
				// the row id it wrote, which must equal prediction.id or the task throws.
				long newRowId = db.replace("prediction", null, values);
			    if(newRowId != prediction.id)
			    	throw new RuntimeException("New row ID returned by replace() does not match with the ID provided by ContentValues");
			    
			}
			
			return "";
		}
		
		@Override
		protected void onPostExecute(String result){
			if(mListener != null)
				mListener.onPredictionSaveToDbCompleted();	
			
			// doInBackground returns an empty, non-null string, so a finished save records the
			// current time in seconds, the unit Preferences uses for this key.
			if(result != null)
				Preferences.getInstance().setPredictionsLastUpdated(new Date().getTime()/1000);
		}
	}
	
	//Request all predictions from database
	class LoadPredictionsFromDb extends AsyncTask<Void, Void, Void> {

	    @Override
	    protected Void doInBackground(Void... params) {
	        SQLiteDatabase db = mDbHelper.getReadableDatabase();

	        // Define a projection that specifies which columns from the database
	        // you will actually use after this query.
	        String[] projection = {
	        		"_id",
	        		"match_id",
	        		"host_score",
	        		"guest_score",
	        		"point"
	        };

	        // Created before the query, so an empty table still gives an empty, non-null map,
	        // which counts as a finished database load.
	        userPredictions = new HashMap<Integer, Prediction>();

	        Cursor cursor = db.query(
	        		"prediction",  // The table to query
	                projection,            // The columns to return
	                null,                  // The columns for the WHERE clause
	                null,                  // The values for the WHERE clause
	                null,                  // don't group the rows
	                null,                  // don't filter by row groups
	                null                   // The sort order
	                );

	        while (cursor.moveToNext()) {
	        	Prediction prediction = Prediction.readFromDb(cursor);
	        	// Rows sharing a match id overwrite each other, and the last row read wins.
	        	userPredictions.put(prediction.matchId, prediction);
	        }

	        //Cleanup cursor
	        cursor.close();
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result){
	    	if(mListener != null)
	    		mListener.onPredictionLoadFromDbCompleted();	
	    	
	    	loadPredictionsCompleted();
	    }
	}
	
    class LoadPredictionsFromNetwork extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
    		HttpClient httpclient = HttpClientHelper.getHttpClient();
    		String responseString = null;
    		
    		try {
    			
    			HttpGet httpGet = HttpClientHelper.getHttpGetWithToken(UrlHandler.getInstance()
						.predictionsGet());
    			HttpResponse httpResponse = httpclient.execute(httpGet);
    			StatusLine statusLine = httpResponse.getStatusLine();
    			
    			// Any status other than 200 closes the body and throws into the IOException catch
    			// below, leaving responseString null, which onPostExecute reports as a failed
    			// load.
    			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else{
                    //Closes the connection.
                    httpResponse.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
			}  catch (ConnectTimeoutException e) {
				Log.e("Connection timeout exception in LoadMatchesFromNetwork");
    			e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Catch here. properly handle in UI thread
				e.printStackTrace();
			}
    		return responseString;
    	}

        @Override
        protected void onPostExecute(String result){
        	if(null != result){
        		try {
					// This can fire onPredictionAggregateCompleted before
					// onPredictionLoadFromNetworkCompleted, because processPredictions merges as
					// soon as the database map exists; JSON errors are caught inside it, so the
					// completed callback still fires.
					processPredictions(result);
					
					if(null != mListener)
						mListener.onPredictionLoadFromNetworkCompleted();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} else {
    			//LoadPredictions request failed for some reason
    			Log.e("Load predictions failed");
    			
    			if(null != mListener)
					mListener.onPredictionLoadFromNetworkFailed();
    		}
        }

    }
    
    private void processPredictions(String result) throws IOException {
		InputStream inputStream = new ByteArrayInputStream(
				result.getBytes("UTF-8"));
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream,
				"UTF-8"));
		try {
			// Assigned before parsing, so an empty JSON array gives an empty list, which still
			// completes the aggregate with no save.
			userPredictionsFromNetwork = new ArrayList<Prediction>();
			reader.beginArray();
			while (reader.hasNext()) {
				// Read a single row of prediction and process it
				Prediction prediction = Prediction.readFromJson(reader);
				userPredictionsFromNetwork.add(prediction);
			}
			reader.endArray();
			
			// Reached only when the whole array parsed; a malformed item jumps to the catch and
			// skips the merge here.
			loadPredictionsCompleted();
		} catch (Exception e) {
			Log.e("Error occured while parsing JSON data");
			e.printStackTrace();
		} finally {
			reader.close();
		}

	}
	
	public interface PredictionLoaderListener {
		public void onPredictionLoadFromNetworkCompleted();
		public void onPredictionLoadFromNetworkFailed();
		public void onPredictionLoadFromDbCompleted();
		public void onPredictionSaveToDbCompleted();
		public void onPredictionAggregateCompleted();
	}

}
