package com.bralelix.guessingleague.fragments;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.bralelix.guessingleague.R;

/**
 * Base class to be inherited by all the fragments used in this application
 *
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * The three states for switchContent. Exactly one of the three views is VISIBLE and the other
	 * two are GONE, so hidden views take no layout space.
	 */
	public static final int MAIN_CONTENT = 0;
    public static final int LOADING_VIEW = 1;
    public static final int MSG_TO_USER  = 2;
    
    // data fethed from Facebook
    GraphUser fbUser;
    
    // views that should be shown depending on state of the content
    View mainContent;
    View progressBar;
    View errorMsg;
    
    // determines whether views have been initalized
    boolean initCompleted = false;
    
    // called when application server login succeeds
    public void onAppServerLoginCompleted() {}
    
    // called when info about current user have been fetched from Facebook
    public void onUserInfoFetched(GraphUser user) {
        // Kept in the base class so subclasses can read the Facebook user after this callback.
        fbUser = user;
    }
    
	/**
     * Triggers transition of the UI elements to appropriate one, based on 
     * supplied constant expression
     * 
     * @param type determines how UI should look like (one of the constants of this class)
     * @throws a RuntimeException if initViews was not called properly
     */
    public void switchContent(int type) {
    	// The three views must be set by initViews with non-null values first. Otherwise this
    	// throws before touching any view.
    	if (!initCompleted) {
    		throw new RuntimeException("Views to switch are not yet initialized");
    	}
    	
        switch (type) {
            case MAIN_CONTENT:
            	mainContent.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorMsg.setVisibility(View.GONE);
                break;
            case LOADING_VIEW:
            	mainContent.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                errorMsg.setVisibility(View.GONE);
                break;
            case MSG_TO_USER:
            	mainContent.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                errorMsg.setVisibility(View.VISIBLE);
                break;
            
            default:
                throw new RuntimeException("Invalid view type is chosen");
        }
    }
    
    public void reset() {}
    
    /**
     * Remembers given views and determines whether these views has been initalized.
     * If this method wasn't called, initCompleted is set to false
     * 
     */
    public void initViews(View main, View progress, View error) {
    	this.mainContent = main;
    	this.progressBar = progress;
    	this.errorMsg = error;
    	// Recomputed on every call, so a later call with any null view turns switching off again.
    	initCompleted = mainContent != null && progressBar != null && errorMsg != null;
    }
    
    public void onConnectionError() {
    	// The error view passed to initViews must be a TextView, or this cast fails.
    	TextView errorContent = (TextView)errorMsg;
    	errorContent.setText(R.string.connection_error_msg);
    	
    	switchContent(MSG_TO_USER);
    }
}
