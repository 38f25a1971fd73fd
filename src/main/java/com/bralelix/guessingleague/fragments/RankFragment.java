/*
 * Shows a ranking of users in a list, with a switch between total and average points whose choice
 * is saved in Preferences. It also shows rounded profile pictures and per-user prediction details
 * that are fetched when a row is first opened. onCreateView must run before loadUsers and
 * loadMatches. Rows only respond to clicks once both of those have run, in either order. Pictures
 * pass through mUserProfilePicCache: a disk task fills it from app-private files, a network task
 * downloads the missing ones (or all of them once a week), and a save task writes the cache back
 * and records the time.
 */
package com.bralelix.guessingleague.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.format.DateUtils;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.adapters.RankingAdapter;
import com.bralelix.guessingleague.connection.HttpClientHelper;
import com.bralelix.guessingleague.entities.Match;
import com.bralelix.guessingleague.entities.Prediction;
import com.bralelix.guessingleague.entities.User;
import com.bralelix.guessingleague.util.BitmapHelper;
import com.bralelix.guessingleague.util.Log;
import com.bralelix.guessingleague.util.Preferences;
import com.bralelix.guessingleague.util.UrlHandler;
import com.bralelix.guessingleague.views.AverageTotalSwitcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class RankFragment extends BaseFragment {
	/**
	 * Stagger per row index: the row at index 3 starts its fade 3*40 = 120 ms after the first.
	 */
	private static final int FADE_DURATION_BETWEEN_ITEMS = 40;
	/**
	 * Length of each row's fade. With 10 visible rows, the last fade ends at 9*40+80 = 440 ms.
	 */
	private static final int FADE_DURATION = 80;

	View loadingView;
	View rankingContainer;
	TextView txtUserMsg;
	ListView rankinglist;
	AverageTotalSwitcher switcher;

	RankingAdapter adapter;
	ArrayList<User> users;
	HashMap<Integer, Match> matches;
	
	/**
	 * Keyed by fbId. It is filled by the disk and network tasks, copied by the save task, and
	 * handed to the adapter.
	 */
	LongSparseArray<Bitmap> mUserProfilePicCache = new LongSparseArray<Bitmap>();
	/**
	 * The %d is replaced with the user's fbId in the network task.
	 */
	String profilePicUrl = "https://graph.facebook.com/%d/picture?type=normal&width=175&height=175";	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.ranking_layout, null);

		rankingContainer = parent.findViewById(R.id.rankingContainer);
		rankinglist = (ListView)parent.findViewById(R.id.rankingList);
		loadingView = parent.findViewById(R.id.loadingBar);
		txtUserMsg = (TextView)parent.findViewById(R.id.msgToUser);
		switcher = (AverageTotalSwitcher)parent.findViewById(R.id.pointSwitcher);
		// The switcher starts in the sort mode that was saved last time.
		switcher.setRankPointType(Preferences.getInstance().getRankSortByTotal());

		// The whole ranking container, not just the list, is what shows or hides as the main
		// content.
		initViews(rankingContainer, loadingView, txtUserMsg);

		return parent;
	}

	/**
	 * The click handler indexes this same list by row position.
	 */
	public void loadUsers(ArrayList<User> users) {
		this.users = users;
		adapter = new RankingAdapter(getActivity(), 0, users);
		// If the list is empty, only the message is shown: no switcher listener, picture loading
		// or click handling is set up.
		if (adapter.getCount() == 0) {
			txtUserMsg.setText(R.string.ranking_no_items);
			switchContent(MSG_TO_USER);
		} 
		else {
			switcher.setStateSwitchListener(new AverageTotalSwitcher.StateSwitchListener() {
				
				@Override
				public void onStateSwitched(final boolean totalShown) {
					// The choice is saved first, so the next onCreateView restores it even if the
					// animation is cut short.
					Preferences.getInstance().setRankSortType(totalShown);
					
					Runnable afterSortRunnable = new Runnable() {
						
						@Override
						public void run() {
							adapter.rearrange(totalShown);
						}
					};
					
					triggerRearrangeAnimation(afterSortRunnable);
				}
			});
			
			// Picture loading starts before the adapter is attached. The tasks push results to it
			// through updatePictures when they finish.
			loadFbAvatars(users.toArray(new User[users.size()]));
			
			rankinglist.setAdapter(adapter);
			switchContent(MAIN_CONTENT);
			
			// This call, together with the one in loadMatches, ensures click handling is installed
			// by whichever load arrives second.
			onUsersOrMatchesLoaded();
		}
	}
	
	@SuppressLint({ "NewApi", "Override" })
	private void triggerRearrangeAnimation(final Runnable afterSortRunnable) {
		// Only the row views currently on screen are faded, not every item in the adapter.
		int childCount = rankinglist.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = rankinglist.getChildAt(i);
			v.animate().alpha(0).setStartDelay(FADE_DURATION_BETWEEN_ITEMS * i)
			.setDuration(FADE_DURATION);
			
			// All fades have the same duration, so the last row, which starts latest, also ends
			// last. Attaching the listener only there makes the rearrange and fade-in run once.
			if (i == childCount-1) {
				v.animate().setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						afterSortRunnable.run();
						triggerFadeIn();
				    }
				});
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void triggerFadeIn() {
		// A pre-draw listener runs after the rearranged list has laid out its rows but before they
		// are drawn, so the new rows never appear at full opacity.
		rankinglist.getViewTreeObserver().addOnPreDrawListener(
			    new ViewTreeObserver.OnPreDrawListener() {
			        @Override
			        public boolean onPreDraw() {
			        	// The listener is removed first so it fires for this one frame only.
			        	rankinglist.getViewTreeObserver().removeOnPreDrawListener(this);
			        	for (int i = 0, count = rankinglist.getChildCount(); i < count; ++i) {
					        // Every row starts invisible, whether it was recycled from the
					        // fade-out or newly created.
					        rankinglist.getChildAt(i).setAlpha(0.0f);
				        }

				        // Next, iterate through each of the views in the ListView and animate them
				        // If this is too slow, the above for loop can be integrated into ths one
				        for (int i  = 0, count = rankinglist.getChildCount(); i < count; ++i) {
				            View v = rankinglist.getChildAt(i);
				            v.animate().alpha(1.0f)
				                .setStartDelay(FADE_DURATION_BETWEEN_ITEMS*i)
				                .setDuration(FADE_DURATION)
				                .setListener(null);
				        }
			        	
			        	// Returning true lets this frame draw.
			        	return true;
			        }
			    }
			);
	}
	
	public void loadMatches(Collection<Match> matchesCol) {
		// The map is rebuilt on every call. If two matches share an id, the later one wins.
		matches = new HashMap<Integer, Match>();
		for(Match match : matchesCol) {
			matches.put(match.id, match);
		}
		
		onUsersOrMatchesLoaded();
	}
	
	private void onUsersOrMatchesLoaded() {
		if (users != null && matches != null) {
			rankinglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					User user = users.get(position);
					user.expanded = !user.expanded;
					// Collapsing a row also resets showAllActivated, so reopening it starts in the
					// short view.
					if (!user.expanded) {
						user.showAllActivated = false;
					}
					
					// Redraws at once so the row opens or closes before any fetch completes.
					adapter.notifyDataSetChanged();
					
					// predictions already downloaded, no need to fetch them again
					if (user.userPredictions != null) {
						return;
					}
					
					new LoadUserPredictions().execute(new User[] {user});
				}
			});
		}
	}
	
	private void processUserPredictions(User user,
			ArrayList<Prediction> predictions) {
		// Both sorting and formatting look matches up by id. That works because this path is
		// reachable only after loadMatches has run.
		Collections.sort(predictions, new Prediction.PredictionForRankingComparator(matches));
		// The result is stored on the user, and the click handler checks it to skip refetching.
		user.userPredictions = Prediction.formatForRankingDetail(predictions, matches, getActivity());
		
		adapter.notifyDataSetChanged();
	}
	
	private void loadFbAvatars(User users[]) {
		// The disk task always runs. The network task also runs when the stored pictures are
		// stale.
		new LoadFacebookImagesFromDisk().execute(users);
		
		if (needToLoadNewImagesFromFbServers()) {
			new LoadFacebookImagesFromNetwork().execute(users);
		}
	}
	
	private boolean needToLoadNewImagesFromFbServers() {
		long lastUpdated = Preferences.getInstance().getLastFbImageUpdateTimestamp();
		long now = System.currentTimeMillis();
		long diff = now - lastUpdated;
		
		// -1 means no update has been stored yet. For example, a last update 8 days ago gives a
		// diff above one week, so the result is true.
		if (lastUpdated == -1 || diff > DateUtils.WEEK_IN_MILLIS) {
			return true;
		}
		return false;
	}
	
	private class LoadFacebookImagesFromNetwork extends AsyncTask<User, Void, Boolean> {
		// Filled in the background and copied into the cache on the UI thread, where the adapter
		// reads it.
		LongSparseArray<Bitmap> downloadedPics = new LongSparseArray<Bitmap>();

		@Override
		protected Boolean doInBackground(User... args) {
			boolean succeeded = false;
			for (User u : args) {
				try {
					// Each user gets a separate request, made one after another on this background
					// thread.
					URL imageURL = new URL(String.format(profilePicUrl, u.fbId));
					InputStream imageStream = imageURL.openConnection().getInputStream();
				    Bitmap bmp = BitmapFactory.decodeStream(imageStream);
				    imageStream.close();
				    bmp = BitmapHelper.getRoundedRectBitmap(bmp);
				    if (bmp != null) {
				    	// Keyed by fbId, like the shared cache it is later merged into.
				    	downloadedPics.put(u.fbId, bmp);
				    }
					// True once any request has gone through. A user whose request fails or whose
					// bitmap ends up null is just left out of the cache.
					succeeded = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return succeeded;
		}
		
		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				// The merge happens here on the UI thread, and the adapter then redraws with the
				// new pictures.
				mUserProfilePicCache.putAll(downloadedPics);
				adapter.updatePictures(mUserProfilePicCache);
				adapter.notifyDataSetChanged();
				// The save task copies the whole cache, so pictures loaded from disk are written
				// again as well.
				new SaveDownloadedImagesToDisk().execute();
			}
			else {
				Log.e("Could not retrieve user profile images from Facebook servers");
			}
		}
	}
	
	private class SaveDownloadedImagesToDisk extends AsyncTask<Void, Void, Boolean> {
		LongSparseArray<Bitmap> picsToSave;

		@Override
		protected void onPreExecute() {
			// Copied on the UI thread, which may add to the cache while this task writes.
			picsToSave = mUserProfilePicCache.clone();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Iterates by index over the snapshot taken in onPreExecute, not over the live cache.
			int mapLen = picsToSave.size();
			for (int i = 0; i < mapLen; i++) {
				long id = picsToSave.keyAt(i);
				Bitmap bitmap = picsToSave.get(id);
				
				FileOutputStream fos = null;
				try {
					// The file name is the fbId in decimal, the same name the disk task looks for.
					fos = getActivity().openFileOutput(Long.toString(id), Context.MODE_PRIVATE);
					
					// PNG is lossless, so the quality value of 100 is ignored.
					bitmap.compress(CompressFormat.PNG, 100, fos);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// Always returns true: a failed file is only printed and does not stop the others.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean succeeded) {
			// Recording the time restarts the one-week window checked by
			// needToLoadNewImagesFromFbServers.
			Preferences.getInstance().setLastFbImagesUpdateTimestamp();
		}
	}
	
	private class LoadFacebookImagesFromDisk extends AsyncTask<User, Void, Boolean> {
		/**
		 * Users with no picture file on disk; onPostExecute hands exactly these to the network
		 * task.
		 */
		ArrayList<User> remainingUsers;
		@Override
		protected void onPreExecute() {
			remainingUsers = new ArrayList<User>();
		}
		
		@Override
		protected Boolean doInBackground(User... args) {
			int remainingImagesCnt = 0;
			
			for (User u : args) {
				File f = new File(getActivity().getFilesDir(), Long.toString(u.fbId));
				
				if (!f.exists()) {
					remainingImagesCnt++;
					remainingUsers.add(u);
					continue;
				}
				
				Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
				// A file that fails to decode leaves that user without a picture, and the user is
				// not counted as remaining.
				if (bmp != null) {
					mUserProfilePicCache.put(u.fbId, bmp);
				}
			}
			
			// Success means every user had a file. For example, 5 users with 4 files gives false,
			// and the 1 user without a file is passed to the network task.
			boolean diskToCacheTransitionSuccessful = remainingImagesCnt == 0;
			return diskToCacheTransitionSuccessful;
		}
		
		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				adapter.updatePictures(mUserProfilePicCache);
				adapter.notifyDataSetChanged();
				
				if (!needToLoadNewImagesFromFbServers()) {
				}
			}
			else {
				// Only the users without a file are downloaded here.
				new LoadFacebookImagesFromNetwork().execute(remainingUsers.toArray(new User[0]));
			}
		}
	}
	
	class LoadUserPredictions extends AsyncTask<User, Void, String> {
		User user;
		@Override
		protected String doInBackground(User... params) {
			// Only the first user passed in is used and kept for onPostExecute.
			user = params[0];
			HttpClient httpclient = HttpClientHelper.getHttpClient();
			String resp = null;
			try {
				HttpGet httpGet = HttpClientHelper.getHttpGetWithToken(UrlHandler.getInstance().otherUserPredictionsGet(user.fbId));
				HttpResponse response = httpclient.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					resp = out.toString();
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					// Thrown into the IOException handler below, so resp stays null.
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ConnectTimeoutException e) {
				Log.e("Connection timeout exception in LoadUserPredictions");
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Null on any failure, in which case onPostExecute does nothing and userPredictions
			// stays null.
			return resp;
		}
		
		@Override
		protected void onPostExecute (String resp) {
			if (resp != null)  {
				 ByteArrayInputStream inputStream;
					try {
						inputStream = new ByteArrayInputStream(resp.getBytes("UTF-8"));
						JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
						try {
							// SUCCESS
							ArrayList<Prediction> predictions = new ArrayList<Prediction>();
							// The body must be a top-level JSON array, with one prediction object
							// per element.
							reader.beginArray();
							while (reader.hasNext()) {
								Prediction prediction = Prediction.readFromJson(reader);
								predictions.add(prediction);
							}
							reader.endArray();
							// Runs only after the whole array has parsed. A parse error leaves
							// userPredictions null, so the next click on that row fetches again.
							processUserPredictions(user, predictions);
						} catch(Exception e){
							Log.e("Error occured while parsing JSON data");
							e.printStackTrace();
						}
						finally {
							reader.close();
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					} 
			}
		}
	}
}
