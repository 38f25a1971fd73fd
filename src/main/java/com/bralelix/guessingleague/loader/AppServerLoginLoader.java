/*
 * Logs a Facebook user into the app server on a background task that starts as soon as the loader
 * is constructed, then reports success or failure to a listener on the UI thread. Only an HTTP 202
 * response counts as success; any other status or an I/O error yields a null result and the
 * failure callback. The listener is read only when the task finishes, so it must be set before
 * then or no callback fires.
 */
package com.bralelix.guessingleague.loader;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;
import com.bralelix.guessingleague.connection.HttpClientHelper;
import com.bralelix.guessingleague.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class AppServerLoginLoader {

	public interface AppServerLoginListener {
		public void onAppServerLoginCompleted();

		public void onAppServerLoginFailed();
	}

	AppServerLoginListener mListener;

	/**
	 * The request starts here, before a listener can be attached.
	 */
	public AppServerLoginLoader(GraphUser user) {
		new AppServerLogin().execute(user);
	}

	public void setListener(AppServerLoginListener listener) {
		mListener = listener;
	}

	class AppServerLogin extends AsyncTask<GraphUser, Void, String> {

		@Override
		protected String doInBackground(GraphUser... args) {
			GraphUser user = args[0];
			HttpClient httpclient = HttpClientHelper.getHttpClient();
			String responseString = null;
			try {
				HttpPost httpPost = HttpClientHelper.getHttpPostForLogin(user);
				HttpResponse response = httpclient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				// Success is 202 Accepted, not 200; other codes throw an IOException so they land
				// in the same failure path as network errors.
				if (statusLine.getStatusCode() == HttpStatus.SC_ACCEPTED) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				Log.d("AppServerLoginLoader. ClientProtocolException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.d("AppServerLoginLoader. IOException");
				e.printStackTrace();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null listener swallows the result silently.
			if (mListener != null) {
				if (result != null) {
					mListener.onAppServerLoginCompleted();
				} else {
					mListener.onAppServerLoginFailed();
				}
			}
		}

	}

}
