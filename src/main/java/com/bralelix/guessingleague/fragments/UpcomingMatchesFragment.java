/*
 * Shows the upcoming matches in an expandable list, pre-filled with the user's stored scores, and
 * posts any new or changed predictions to the server when Submit is pressed.
 * loadMatchesAndPredictions must run after onCreateView, because it uses the views found there. It
 * also keeps the PredictionLoader that the Submit click and the post task read and update. On a
 * successful post, the sent predictions go into the loader's map and its database, and the button
 * shows a submitted state for two seconds before it resets.
 */
package com.bralelix.guessingleague.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.adapters.UpcomingMatchesAdapter;
import com.bralelix.guessingleague.connection.HttpClientHelper;
import com.bralelix.guessingleague.entities.Match;
import com.bralelix.guessingleague.entities.Prediction;
import com.bralelix.guessingleague.loader.PredictionLoader;
import com.bralelix.guessingleague.util.Log;
import com.bralelix.guessingleague.util.UrlHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;

public class UpcomingMatchesFragment extends BaseFragment {

	ExpandableListView listView;
	Button btnSubmit;
	View loadingView;
	RelativeLayout upcomingMatchesContainer;
	TextView txtUserMsg;
	PredictionLoader predictionLoader;
	Collection<Match> upcomingMatches;

	Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Built once per view creation and reused by every click that finds nothing to send.
		final Toast toastAtLeastOnePrediction = Toast.makeText(getActivity(),
				getString(R.string.toast_at_least_one_prediction),
				Toast.LENGTH_SHORT);

		View parent = inflater.inflate(R.layout.upcoming_matches_layout, null);
		listView = (ExpandableListView) parent
				.findViewById(R.id.upcomingMatchesList);
		loadingView = parent.findViewById(R.id.loadingBar);
		upcomingMatchesContainer = (RelativeLayout) parent
				.findViewById(R.id.upcomingMatchesContainer);
		btnSubmit = (Button) parent.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every child of every group is visited; a score of -1 marks a missing guess, so a
				// match is sent only when both scores are set.
				UpcomingMatchesAdapter adapter = (UpcomingMatchesAdapter) listView
						.getExpandableListAdapter();
				int groupCount = adapter.getGroupCount();
				ArrayList<Prediction> predictions = new ArrayList<Prediction>();
				for (int i = 0; i < groupCount; i++) {
					int childCount = adapter.getChildrenCount(i);
					for (int j = 0; j < childCount; j++) {
						Match match = adapter.getChild(i, j);
						boolean predictionMade = match.hostScore != -1
								&& match.guestScore != -1;
						if (predictionMade) {
							// A match that already has a stored prediction is sent only if a score
							// differs; for example, stored 2-1 with the list showing 2-1 is
							// skipped, while 3-1 is sent.
							if (predictionLoader.userPredictions
									.containsKey(match.id)) {
								// The stored Prediction is copied, so the loader's map keeps the
								// old scores until the post succeeds.
								Prediction stored = predictionLoader.userPredictions
										.get(match.id);
								// Prediction has changed
								if (stored.hostScore != match.hostScore
										|| stored.guestScore != match.guestScore) {
									Prediction p = new Prediction();
									p.id = stored.id;
									p.matchId = stored.matchId;
									p.point = stored.point;
									// The user id string is parsed to a long; a non-numeric id
									// makes Long.parseLong throw NumberFormatException.
									p.fbId = Long.parseLong(fbUser.getId());
									p.hostScore = match.hostScore;
									p.guestScore = match.guestScore;
									predictions.add(p);
								}
							} else {
								// Make new prediction
								Prediction p = new Prediction();
								p.fbId = Long.parseLong(fbUser.getId());
								p.matchId = match.id;
								p.hostScore = match.hostScore;
								p.guestScore = match.guestScore;
								predictions.add(p);
							}
						}
					}
				}
				// With nothing new or changed, no request is made and only the toast is shown.
				if (predictions.size() == 0) {
					toastAtLeastOnePrediction.show();
				} else {
					Prediction[] predictionsArr = predictions
							.toArray(new Prediction[predictions.size()]);
					initPostRequest(predictionsArr);
					// The button stays disabled until onPostExecute resets it, so a second click
					// cannot start a duplicate post while the first one is in flight.
					btnSubmit.setEnabled(false);
					btnSubmit.setText(R.string.submitting);
				}
			}
		});

		txtUserMsg = (TextView) parent.findViewById(R.id.msgToUser);

		initViews(upcomingMatchesContainer, loadingView, txtUserMsg);

		return parent;
	}

	private void initPostRequest(Prediction[] predictions) {
		new SubmitPredictions().execute(predictions);

	}

	private void resetSubmitButtonState() {
		btnSubmit.setEnabled(true);
		btnSubmit.setText(R.string.submit);
	}

	/**
	 * Stored scores are written onto the Match objects before the adapter is built, so the list
	 * opens showing the user's earlier guesses.
	 */
	public void loadMatchesAndPredictions(Collection<Match> matches,
			PredictionLoader predictionLoader) {
		this.predictionLoader = predictionLoader;
		this.upcomingMatches = matches;

		// Load predictions for each match
		applyPredictionsToMatches(predictionLoader.userPredictions,
				upcomingMatches);

		UpcomingMatchesAdapter adapter = new UpcomingMatchesAdapter(
				getActivity(), 0, upcomingMatches);

		if (adapter.getGroupCount() == 0) {
			txtUserMsg.setText(R.string.upcoming_no_matches);
			switchContent(MSG_TO_USER);
		} else {
			listView.setAdapter(adapter);

			int groupCount = adapter.getGroupCount();
			listView.setFooterDividersEnabled(false);

			// Footer is present because of submit button having absolute
			// position
			if (groupCount > 0 && listView.getFooterViewsCount() == 0) {
				ViewTreeObserver.OnPreDrawListener repaintClipHeight = new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// The listener removes itself so it runs for a single pre-draw; the button
						// height is read at this point because before layout getHeight returns 0.
						listView.getViewTreeObserver().removeOnPreDrawListener(
								this);

						int submitBtnHeight = btnSubmit.getHeight();
						View emptyViewAsFooter = new View(getActivity());
						emptyViewAsFooter.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, submitBtnHeight));
						// The spacer is as tall as the button and cannot be selected, so the last
						// rows can scroll clear of the button that overlays the list.
						listView.addFooterView(emptyViewAsFooter, null, false);
						return true;
					}
				};
				listView.getViewTreeObserver().addOnPreDrawListener(
						repaintClipHeight);
			}

			// Every group is expanded so all matches are visible without a tap.
			for (int i = 0; i < groupCount; i++) {
				listView.expandGroup(i);
			}
			switchContent(MAIN_CONTENT);
		}
	}

	/**
	 * Matches are looked up by id; a match with no stored prediction keeps whatever scores it
	 * already holds.
	 */
	private void applyPredictionsToMatches(
			HashMap<Integer, Prediction> userPredictions,
			Collection<Match> matches) {
		for (Match match : matches) {
			if (userPredictions.containsKey(match.id)) {
				Prediction p = userPredictions.get(match.id);
				match.hostScore = p.hostScore;
				match.guestScore = p.guestScore;
			}
		}
	}

	/**
	 * Relies on predictionLoader having been set by loadMatchesAndPredictions, since its map is
	 * cleared here.
	 */
	@Override
	public void reset() {
		super.reset();

		upcomingMatches = null;
		predictionLoader.userPredictions = null;
		btnSubmit.setText(R.string.submit);
		btnSubmit.setEnabled(true);

	}

	/**
	 * Turns the predictions into JSON, posts them with the token request from HttpClientHelper,
	 * and returns the response body, or null on any failure.
	 */
	class SubmitPredictions extends AsyncTask<Prediction, Void, String> {

		private Prediction[] predictions;

		@Override
		protected String doInBackground(Prediction... predictions) {
			// Kept for onPostExecute, which stores exactly the predictions that were sent.
			this.predictions = predictions;

			String jsonString = null;
			try {
				jsonString = Prediction.convertToJson(predictions);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}

			HttpClient httpclient = HttpClientHelper.getHttpClient();
			String responseString = null;
			try {
				HttpPost httpPost = HttpClientHelper
						.getHttpPostWithToken(UrlHandler.getInstance()
								.predictionsPost());
				StringEntity entity = new StringEntity(jsonString);
				entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));
				httpPost.setEntity(entity);
				HttpResponse response = httpclient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				// Only 200 counts as success; any other status throws an IOException carrying the
				// reason phrase, and the catch below leaves the result null.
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
			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any non-null body counts as success, even an empty one.
			if (result != null) {
				btnSubmit.setText(R.string.submitted);
				// After 2000 ms the button goes back to its enabled Submit state.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						resetSubmitButtonState();
					}
				}, 2000);
				// Stored only now, so a failed post is sent again on the next click.
				for (Prediction p : predictions) {
					predictionLoader.userPredictions.put(p.matchId, p);
				}
				// Post to database
				predictionLoader.savePredictionsToDb(predictions);
			} else {
				// No toast once the user has left the screen.
				if (isAdded()) {
					Toast.makeText(getActivity(),
							getString(R.string.connection_failure),
							Toast.LENGTH_SHORT).show();
				}
				resetSubmitButtonState();
				Log.e("Sending predictions failed");
			}
		}
	};
}
