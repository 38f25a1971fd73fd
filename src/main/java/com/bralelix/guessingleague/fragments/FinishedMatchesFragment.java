/*
 * Shows the user's finished matches, each with its prediction, in an expandable list that uses the
 * base fragment's three view states. onCreateView must run first, because it registers the list,
 * the loading bar and the message view through initViews. Only after that may
 * loadMatchesAndPredictions be called. It builds the adapter and then either shows a no-matches
 * message or fills the list, opens its first group and shows it.
 */
package com.bralelix.guessingleague.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.adapters.FinishedMatchesAdapter;
import com.bralelix.guessingleague.entities.Match;
import com.bralelix.guessingleague.entities.Prediction;

import java.util.Collection;
import java.util.HashMap;

public class FinishedMatchesFragment extends BaseFragment {
	ExpandableListView listView;
	View loadingView;
	TextView txtUserMsg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.finished_matches_layout, null);
		
		listView = (ExpandableListView)parent.findViewById(R.id.finishedMatchesList);
		loadingView = parent.findViewById(R.id.loadingBar);
		txtUserMsg = (TextView)parent.findViewById(R.id.msgToUser);
		
		// The list counts as the main content. If any of the three lookups returns null,
		// initCompleted stays false and every later switchContent call throws.
		initViews(listView, loadingView, txtUserMsg);
		
		return parent;
	}

	public void loadMatchesAndPredictions(Collection<Match> matches, HashMap<Integer, Prediction> predictions) {
		FinishedMatchesAdapter adapter = new FinishedMatchesAdapter(getActivity(), 0, matches, predictions);
		// Emptiness is judged by the adapter's group count, not by the size of the input
		// collection.
		if (adapter.getGroupCount() == 0) {
			txtUserMsg.setText(R.string.finished_no_matches);
			switchContent(MSG_TO_USER);
		} 
		else {
			listView.setAdapter(adapter);
			expandFirst(adapter);
			switchContent(MAIN_CONTENT);
		}
	}
	
	private void expandFirst(ExpandableListAdapter adapter) {
		int len = adapter.getGroupCount();
		// With no groups there is nothing to expand, and expandGroup(0) is never called.
		if (len > 0) {
			listView.expandGroup(0);
		}
	}
}
