package com.bralelix.guessingleague.loader;

import android.os.AsyncTask;
import android.util.JsonReader;

import com.bralelix.guessingleague.connection.HttpClientHelper;
import com.bralelix.guessingleague.entities.User;
import com.bralelix.guessingleague.util.Log;
import com.bralelix.guessingleague.util.UrlHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Loads ranking from server
 * 
 */
public class RankingLoader {
	// Listens to ranking loaded events
	RankingLoaderListener mListener;

	/**
	 * The request starts here. When constructed on the UI thread, a listener set right after
	 * construction is in place before any callback runs.
	 */
	public RankingLoader() {
		new LoadRanking().execute();
		

	}

	public void setListener(RankingLoaderListener listener) {
		mListener = listener;
	}

	// Parses JSON results returned from Network into POJO
	private void processRankings(String result) throws IOException {
		InputStream inputStream = new ByteArrayInputStream(
				result.getBytes("UTF-8"));
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream,
				"UTF-8"));
		try {
			ArrayList<User> users = new ArrayList<User>();
			reader.beginArray();
			while (reader.hasNext()) {
				// Read a single user row, convert it to POJO and advance
				// to the next
				User user = User.readFromJson(reader);
				users.add(user);
			}
			reader.endArray();
			if (null != mListener)
				mListener.onLoadRankingParsingCompleted(users);
		} finally {
			reader.close();
		}
	}

	/**
	 * Returns null on a timeout, a protocol error or any status other than 200.
	 */
	class LoadRanking extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpclient = HttpClientHelper.getHttpClient();
			
			String responseString = null;
			try {
				HttpGet httpGet = HttpClientHelper.getHttpGetWithToken(UrlHandler
						.getInstance().ranking());
				HttpResponse httpResponse = httpclient.execute(httpGet);

				StatusLine statusLine = httpResponse.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					//Retrieving data for later JSON parsing
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpResponse.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Closes the connection.
					httpResponse.getEntity().getContent().close();
					// Throwing to get to onPostExecute(), and do UI related works there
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
			if (null == result) {
				//callback for failed Loading
				// Failed to fetch results
				if (null != mListener)
					mListener.onLoadRankingFailed();

			} else {
				// callback for successful Loading
				if (null != mListener)
					mListener.onLoadRankingCompleted();

				try {
					processRankings(result);
				} catch (IOException e) {
					// A body that can't be parsed counts as a failed load.
					e.printStackTrace();
					if (null != mListener)
						mListener.onLoadRankingFailed();
				}

			}

		}

	}

	public interface RankingLoaderListener {
		public void onLoadRankingCompleted();

		public void onLoadRankingFailed();

		public void onLoadRankingParsingCompleted(ArrayList<User> rankings);
	}

}
