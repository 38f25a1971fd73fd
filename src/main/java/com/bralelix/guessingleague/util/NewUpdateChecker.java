package com.bralelix.guessingleague.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.connection.HttpClientHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * A single instance, which keeps the activity most recently passed to init().
 */
public class NewUpdateChecker {
	
	// Minimum time interval between app requests to check new app update
	private static final long APP_UPDATE_CHECK_INTERVAL = 2 * 24 * 3600 * 1000; // two days
	
	private static NewUpdateChecker mInstance;
	private Activity mActivity;
	
	private NewUpdateChecker () {
		
	}
	
    /**
     * Initializes the update checker process if at least two days have passed after the last app update check
     * @param enclosedActivity The activity context of the application
     */
    public static void init(Activity enclosedActivity) {
        if (null == mInstance) {
            mInstance = new NewUpdateChecker();
        }
        
        // Replaced on every call, so a running check uses whichever activity was set last.
        mInstance.mActivity = enclosedActivity;
        mInstance.initCheckUpdateIfNeeded();
    }
    
    /**
     * Performs the update checking procedure if needed
     */
    private void initCheckUpdateIfNeeded() {
        if (triggerUpdate()) {
            new AppUpdateCheck().execute();
        }
    }

    /**
     *  Determines if the update checking procedure has to be performed 
     */
    private boolean triggerUpdate() {
        long lastAppUpdateCheck = Preferences.getInstance().getLastAppUpdateCheckedTimestamp();
        // -1 means no check has been stored yet. A stored time can lie in the future after a
        // dismiss, or in the past after a failure.
        return lastAppUpdateCheck == -1 ||
                (System.currentTimeMillis() - lastAppUpdateCheck > APP_UPDATE_CHECK_INTERVAL);
    }
    
    /**
     * Parses JSON response from the server and displays a notification if a new current version is available
     * @param result - JSON string sent from the server
     * @throws IOException
     * @throws PackageManager.NameNotFoundException
     */
    private void parseAppUpdateJsonRequest(String result) 
            throws IOException, PackageManager.NameNotFoundException {
        InputStream inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("version")) {
                    String currentAvailableVersion = reader.nextString();
                    PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                    // Versions compare part by part as numbers: "1.10" is newer than "1.9".
                    if (compareVersions(packageInfo.versionName, currentAvailableVersion) < 0) {
                    	// Current installed GuessingLeague version is not the latest, 
                    	// showing the new update dialog notification to the user
                        Log.i("Current installed GuessingLeague version is " + packageInfo.versionName
                                + ", but the latest version in GooglePlay is " 
                                + currentAvailableVersion + ". Update required.");
                        
                        // Requires the current activity's layout to contain
                        // newUpdateAvailableView.
                        displayNewUpdateAvailability(currentAvailableVersion);
                    } else {
                    	// Current installed GuessingLeague version is the latest
                        Log.i("Current installed GuessingLeague version is the latest. No update is required");
                    }
                    
                    // Storing the current time as last app update check timestamp in local user preferences
                    Preferences.getInstance().updateLastAppUpdateCheckingTime(0);
                    continue;
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
        } finally {
            reader.close();
        }
    }
    
    /**
     * Compares dot-separated versions part by part. Of two digit runs the longer is the larger
     * number, so "1.9" comes before "1.10"; a missing part comes before any other.
     */
    private static int compareVersions(String installed, String available) {
        String[] installedParts = installed.split("\\.");
        String[] availableParts = available.split("\\.");
        for (int i = 0; i < Math.max(installedParts.length, availableParts.length); i++) {
            String installedPart = i < installedParts.length ? installedParts[i] : "";
            String availablePart = i < availableParts.length ? availableParts[i] : "";
            if (installedPart.length() != availablePart.length()) {
                return installedPart.length() - availablePart.length();
            }
            if (!installedPart.equals(availablePart)) {
                return installedPart.compareTo(availablePart);
            }
        }
        return 0;
    }
    
    /**
     * Displays the notification which notifies the user about the new update availability
     * @param newVersion - Newly available application version
     */
    private void displayNewUpdateAvailability(String newVersion) {
    	String updateText = String.format(mActivity.getResources().getString(
    	        R.string.new_update_available), newVersion);
    	
    	final View newUpdateAvailableView = mActivity.findViewById(R.id.newUpdateAvailableView);
		TextView txtNewUpdateAvailable = (TextView) newUpdateAvailableView
				.findViewById(R.id.txt_new_update_available);
		txtNewUpdateAvailable.setText(updateText);
		
		// Animating notification dialog box
		fadeInAndTranslate(newUpdateAvailableView);
		
		// Adding click listener to Update button (redirects to Play Market on click)
		Button btnUpdate = (Button) newUpdateAvailableView.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
				        Uri.parse("market://details?id=" + mActivity.getPackageName()));
				try {
					// The notification is hidden only if a store activity opened. Otherwise it
					// stays visible and a toast is shown.
					mActivity.startActivity(intent);
					
					// Animating disappearance of the notification dialog
					fadeOut(newUpdateAvailableView);
					
				} catch (ActivityNotFoundException e) {
					// In case notification is presented on the devices which does not have Play Market application.
					e.printStackTrace();
					Toast.makeText(mActivity, mActivity.getString(R.string.play_market_not_available), Toast.LENGTH_LONG).show();
					
				}
			}
		});
		
		// Adding click listener to Dismiss button (postpones the next update check by a week)
		Button btnDismiss = (Button) newUpdateAvailableView.findViewById(R.id.btnDismiss);
		btnDismiss.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Animating disappearance of the notification dialog
				fadeOut(newUpdateAvailableView);
				
				// Moving the last check timestamp one week ahead
				Preferences.getInstance().updateLastAppUpdateCheckingTime((long) (APP_UPDATE_CHECK_INTERVAL * 3.5f));
				
			}
		});
    }
    
    /**
     * Hides notification dialog
     * @param view - the view to fade out
     */
    private void fadeOut(final View view) {
    	view.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Alpha is restored once the view is GONE, so showing it again does not leave it
				// transparent.
				view.setAlpha(1f);
				view.setVisibility(View.GONE);
			}
        });
    }
    
    /**
     * Animating notification messagebox appearance on the screen
     * @param view - the view to fade in and to translate down on the screen
     */
    private void fadeInAndTranslate(final View view) {
    	view.setVisibility(View.VISIBLE);
    	ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				ViewTreeObserver observer = view.getViewTreeObserver();
				// Removed at once, so the entrance animation runs only on the first draw after the
				// view becomes visible.
				observer.removeOnPreDrawListener(this);
				
				// The height is known only after layout, which is why this runs before drawing.
				// The view starts one full height above its place.
				int translateY = view.getHeight();
				view.setTranslationY(-translateY);
				view.setAlpha(0f);
				view.animate().translationY(0f).alpha(1f);
				
				return true;
			}
		});
    }
    
    /**
     * Class responsible for the application update checking procedure
     *
     */
	class AppUpdateCheck extends AsyncTask<Void, Void, String> {

	    @Override
	    protected String doInBackground(Void... params) {
	        String responseString = null;
	        HttpClient httpClient = HttpClientHelper.getHttpClient();

	        try {
	            HttpGet httpGet = HttpClientHelper.getHttpGetForAppUpdateCheck(mActivity);

	            HttpResponse httpResponse = httpClient.execute(httpGet);
	            StatusLine statusLine = httpResponse.getStatusLine();

	            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
	                // Storing server response for further JSON parsing
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                httpResponse.getEntity().writeTo(out);
	                out.close();
	                responseString = out.toString();
	                Log.i("AppUpdateCheck is successful");
	            } else {
	                // Closes the connection.
	                httpResponse.getEntity().getContent().close();
	                throw new IOException(statusLine.getReasonPhrase());
	            }

	        } catch (ClientProtocolException e) {
	            Log.d("AppUpdateCheck. ClientProtocolException");
	            e.printStackTrace();
	            
	            // Trying to repeat update check procedure the next day
	            Preferences.getInstance().updateLastAppUpdateCheckingTime(-1 * APP_UPDATE_CHECK_INTERVAL / 2);
	        } catch (IOException e) {
	            Log.d("AppUpdateCheck. IOException");
	            e.printStackTrace();
	            Preferences.getInstance().updateLastAppUpdateCheckingTime(-1 * APP_UPDATE_CHECK_INTERVAL / 2);
	        }

	        return responseString;
	    }


	    @Override
	    protected void onPostExecute(String result) {
	        if (null != result) {
	            // A parse failure leaves the check timestamp unchanged, so the next init() checks
	            // again.
	            try {
					parseAppUpdateJsonRequest(result);
				} catch (IOException e) {
					Log.e("Error on parsing app update check request");
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					// Ignorable here
                }
	        }
	    }
	}
}
