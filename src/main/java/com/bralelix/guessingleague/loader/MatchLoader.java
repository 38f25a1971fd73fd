/*
 * Loads matches from the local SQLite table and from the server at the same time, and sorts them
 * by date into upcoming and finished maps keyed by match id. The constructor starts both loads,
 * and each one calls loadMatchesCompleted when it is done. That method continues only once the
 * database maps and the parsed network list both exist. It then lets network matches replace
 * database ones, re-files them by date, saves copies back to the database, sets loadingComplete
 * and fires the aggregate callback. If the network load or its parsing fails, the network list
 * stays null and the aggregate callback never fires.
 */
package com.bralelix.guessingleague.loader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.bralelix.guessingleague.connection.HttpClientHelper;
import com.bralelix.guessingleague.db.DatabaseHandler;
import com.bralelix.guessingleague.entities.Match;
import com.bralelix.guessingleague.util.Log;
import com.bralelix.guessingleague.util.Preferences;
import com.bralelix.guessingleague.util.UrlHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class MatchLoader {

	private MatchLoaderListener mListener;
	private DatabaseHandler mDbHelper;
	public HashMap<Integer, Match> upcomingMatches;
	public HashMap<Integer, Match> finishedMatches;
	/**
	 * Stays null until a full response has been parsed, and serves as the signal that the network
	 * side is done.
	 */
	private ArrayList<Match> matchesFromNetwork;
	public boolean loadingComplete = false;

	public MatchLoader(DatabaseHandler dbHandler) {
		mDbHelper = dbHandler;

		new LoadMatchesFromDb().execute();
		new LoadMatchesFromNetwork().execute();
	}

	/**
	 * Called by both loads in either order. For example, if the database finishes first, the
	 * network list is still null and this returns; the later call from processMatches finds all
	 * three set and merges.
	 */
	private void loadMatchesCompleted() {
		if (upcomingMatches != null && finishedMatches != null
				&& matchesFromNetwork != null) {
			Date now = new Date();

			if (matchesFromNetwork.size() > 0) {
				for (Match matchFromNetwork : matchesFromNetwork) {
					// A network match whose date is now past is removed from upcoming; one whose
					// date is now future is removed from finished. The put below then files it in
					// the correct map, replacing any database version with the same id.
					if (upcomingMatches.containsKey(matchFromNetwork.id)
							&& !matchFromNetwork.date.after(now)) {
						upcomingMatches.remove(matchFromNetwork.id);
					} else if (finishedMatches.containsKey(matchFromNetwork.id)
							&& matchFromNetwork.date.after(now)) {
						finishedMatches.remove(matchFromNetwork.id);
					}

					if (matchFromNetwork.date.after(now)) {
						upcomingMatches.put(matchFromNetwork.id,
								matchFromNetwork);
					} else {
						finishedMatches.put(matchFromNetwork.id,
								matchFromNetwork);
					}
				}

				// Save a deep copy of the matches from network to db
				Match[] matchesToSave = deepCopy(matchesFromNetwork
						.toArray(new Match[0]));
				new SaveMatchesFromNetworkToDb().execute(matchesToSave);
			}

			// An empty network list skips the merge and the save but still completes loading.
			loadingComplete = true;

			if (mListener != null)
				mListener.onMatchesAggregateLoadCompleted();
		}
	}

	private Match[] deepCopy(Match[] matches) {
		int len = matches.length;
		Match[] copyOfMatches = new Match[len];
		for (int i = 0; i < len; i++) {
			copyOfMatches[i] = new Match(matches[i]);
		}

		return copyOfMatches;
	}

	/**
	 * The body must be a top-level JSON array whose elements Match.readFromJson reads one by one;
	 * the reader is closed in every case.
	 */
	public void processMatches(String result) throws IOException {
		ByteArrayInputStream inStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
		JsonReader reader = new JsonReader(new InputStreamReader(inStream,
				"UTF-8"));

		try {
			ArrayList<Match> matches = new ArrayList<Match>();

			reader.beginArray();
			while (reader.hasNext()) {
				matches.add(Match.readFromJson(reader));
			}
			reader.endArray();
			// Set only once the whole body has been read, so a partly read list is never merged.
			matchesFromNetwork = matches;
			loadMatchesCompleted();
		} finally {
			reader.close();
		}
	}

	class LoadMatchesFromNetwork extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			HttpClient httpclient = HttpClientHelper.getHttpClient();
			String responseString = null;
			try {
				HttpGet httpGet = HttpClientHelper
						.getHttpGetWithToken(UrlHandler.getInstance().matches());
				HttpResponse response = httpclient.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ConnectTimeoutException e) {
				Log.e("Connection timeout exception in LoadMatchesFromNetwork");
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// The network-completed callback fires before parsing, so it fires even when
			// processMatches later fails.
			if (result != null) {
				if (mListener != null)
					mListener.onMatchesLoadFromNetworkCompleted();

				try {
					processMatches(result);
				} catch (IOException e) {
					Log.e("Error on parsing matches data");
					e.printStackTrace();
				}

			} else {
				if (mListener != null)
					mListener.onMatchesLoadFromNetworkFailed();
			}
		}

	}

	class LoadMatchesFromDb extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			String[] projection = { "_id", "host_team",
					"guest_team", "location",
					"stadium", "host_score",
					"guest_score", "host_goals",
					"guest_goals", "stage_id",
					"group_id", "date" };

			// New maps are created on every run, replacing any earlier ones.
			upcomingMatches = new HashMap<Integer, Match>();
			finishedMatches = new HashMap<Integer, Match>();

			Cursor cursor = db.query("match", projection, null,
					null, null, null, null);

			// Read matches from cursor
			Match match;
			Date now = new Date();
			while (cursor.moveToNext()) {
				match = Match.readFromDb(cursor);
				// Date.after is strict, so a match dated exactly now is filed as finished.
				if (match.date.after(now)) {
					upcomingMatches.put(match.id, match);
				} else {
					finishedMatches.put(match.id, match);
				}
			}
			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mListener != null) {
				mListener.onMatchesLoadFromDbCompleted();
			}

			loadMatchesCompleted();
		}
	}

	class SaveMatchesFromNetworkToDb extends AsyncTask<Match, Void, String> {

		@Override
		protected String doInBackground(Match... matches) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			String[] projection = { "_id" };
			String selection = "_id = ?";

			int updatedCount = 0;
			int newlyInsertedCount = 0;
			// A one-column lookup by id decides between update and insert for each match.
			for (Match match : matches) {
				String[] selectionArgs = { Integer.toString(match.id) };
				Cursor cursor = db.query("match", projection,
						selection, selectionArgs, null, null, null);
				ContentValues values = new ContentValues();

				values.put("host_team", match.hostTeam.id);
				values.put("guest_team", match.guestTeam.id);
				values.put("location", match.location);
				values.put("stadium", match.stadium);
				values.put("host_score", match.hostScore);
				values.put("guest_score", match.guestScore);
				values.put("host_goals", match.hostGoals);
				values.put("guest_goals", match.guestGoals);
				values.put("stage_id", match.stage.id);
				values.put("group_id", match.group);
				values.put("date", match.date.getTime());

				if (cursor.moveToFirst()) {
					// Match is already in db. Update it.
					int count = db.update("match", values,
							selection, selectionArgs);
					// Anything other than exactly one updated row throws and ends the save task.
					if (count != 1) {
						throw new RuntimeException(
								"Updated rows count is not 1, but " + count);
					} else {
						updatedCount++;
					}
				} else {
					// Match is not in db. Insert it.
					values.put("_id", match.id);
					long newRowId = db.insert("match", null,
							values);
					// The returned row id must equal the match id; insert returns -1 on error,
					// which also fails this check and throws.
					if (newRowId != match.id) {
						throw new RuntimeException(
								"New row ID returned by insert() does not match with the ID provided by ContentValues");
					} else {
						newlyInsertedCount++;
					}
				}

				cursor.close();
			}

			// The empty string is non-null, so a save that finishes without throwing always
			// records the update time.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (mListener != null)
				mListener.onMatchesSaveToDbCompleted();

			// Stored in whole seconds: a current time of 1700000000123 ms is saved as 1700000000.
			if (result != null)
				Preferences.getInstance().setMatchesLastUpdated(
						new Date().getTime() / 1000);
		}

	}

	public void setListener(MatchLoaderListener listener) {
		mListener = listener;
	}

	public interface MatchLoaderListener {
		/**
		 * Fires when loading matches from local database is complete
		 */
		public void onMatchesLoadFromDbCompleted();

		/**
		 * Fires when loading matches from server is successfully complete
		 */
		public void onMatchesLoadFromNetworkCompleted();

		/**
		 * Fires when loading of matches from server has failed due to network
		 * or server error
		 */
		public void onMatchesLoadFromNetworkFailed();

		/**
		 * Fires when updating the local database with matches from server is
		 * finished
		 */
		public void onMatchesSaveToDbCompleted();

		/**
		 * Fires when matches from both the local database and the server
		 * have been loaded and merged
		 */
		public void onMatchesAggregateLoadCompleted();
	}
	
}
