/*
 * Turns a collection of finished matches into an expandable list with one group per stage and one
 * row per match. The constructor buckets matches by stage id in a SparseArray, which keeps its
 * keys ascending, then walks it backwards so the highest stage id becomes group 0. Each bucket is
 * sorted by kickoff time and then by group number. groupItems and childItems are parallel arrays
 * built once there, and every later callback indexes both by group position. Rows show final
 * goals, the user's own prediction looked up by match id, and the date with a daylight-aware zone
 * label.
 */
package com.bralelix.guessingleague.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.datahandler.StageHandler;
import com.bralelix.guessingleague.entities.Match;
import com.bralelix.guessingleague.entities.Prediction;
import com.bralelix.guessingleague.entities.Stage;
import com.bralelix.guessingleague.util.Localizer;
import com.bralelix.guessingleague.views.ScoreChangerView;
import com.bralelix.guessingleague.views.TeamLogosLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class FinishedMatchesAdapter extends BaseExpandableListAdapter {

    LayoutInflater inflater;
    ArrayList<Stage> stages = new ArrayList<Stage>();
    /**
     * groupItems[i] is the Stage for group i and childItems[i] holds its sorted matches; both
     * arrays have one slot per distinct stage id found in the input.
     */
    Stage[] groupItems;
    ArrayList<Match>[] childItems;
    /**
     * Keyed by match id; a match with no entry has its prediction line hidden.
     */
    HashMap<Integer, Prediction> userPredictions;
    Context context;
    
    /**
     * Filled once from Localizer, so every row shares one formatter and one pair of zone labels.
     */
    final SimpleDateFormat dateFormat;
    final String localTime;
    final String localDaylightTime;

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView group;
        TeamLogosLayout teamLogosLayout;
        ScoreChangerView hostScore;
        ScoreChangerView guestScore;
        TextView hostGoals;
        TextView guestGoals;
        TextView date;
        TextView locationStadium;
        TextView myPrediction;
    }

    public FinishedMatchesAdapter(Context context, int WrapContent, Collection<Match> matches, HashMap<Integer, Prediction> userPredictions) {
        this.inflater = LayoutInflater.from(context);
        this.userPredictions = userPredictions;
        this.context = context;
        
        SparseArray<ArrayList<Match>> matchesFiltered = new SparseArray<ArrayList<Match>>();
        
        // Put matches to SparseArray according to their stages
        for (Match m : matches) {
            // One bucket per stage id, created on the first match of that stage; matches keep
            // their input order until the sort below.
            int id = m.stage.id;
            if (matchesFiltered.get(id) == null) {
                matchesFiltered.put(id, new ArrayList<Match>());
            }
            matchesFiltered.get(id).add(m);
        }
        
        // Now matches in sparse array are grouped by stages
        // Load them in descending order of stages
        
        final int matchesFilteredSize = matchesFiltered.size();
        groupItems =  new Stage[matchesFilteredSize];
        // Generic arrays can't be created directly, so a raw ArrayList array is cast; each slot is
        // filled in the loop below.
        childItems = (ArrayList<Match>[]) new ArrayList[matchesFilteredSize];
        
        Comparator<Match> mCompForMatches = new Comparator<Match>() {

			// Orders by kickoff time, earliest first; matches at the same instant fall back to
			// ascending group number, so groups 3 and 1 at the same time list group 1 first.
			public int compare(Match lhs, Match rhs) {
				long l = lhs.date.getTime() - rhs.date.getTime();
				if(l > 0) {
					return 1;
				} else if(l < 0) {
					return -1;
				} else {
					return lhs.group - rhs.group;
				}
			}
        
        };
        
        for (int i = 0; i < matchesFilteredSize; i++) {
            // Reads the SparseArray from its last index, so with stage ids 1, 2 and 5, group 0 is
            // stage 5, group 1 is stage 2 and group 2 is stage 1.
            final int position = matchesFilteredSize - 1 - i;
            ArrayList<Match> matchesOfStage = matchesFiltered.valueAt(position);
            Collections.sort(matchesOfStage, mCompForMatches);
            // The header's Stage comes from StageHandler by id, not from the Match objects
            // themselves.
            groupItems[i] = StageHandler.getInstance().getStageById(matchesFiltered.keyAt(position));
            childItems[i] = matchesOfStage;
        }
        
        dateFormat = Localizer.getDateFormat();
        localTime = Localizer.getLocalTime(false);
        localDaylightTime = Localizer.getLocalTime(true);
    }


    public Match getChild(int groupPosition, int childPosition) {
        return childItems[groupPosition].get(childPosition);
    }

    /**
     * Every id is 0 and hasStableIds returns false, so the list can't track rows by id across data
     * changes.
     */
    public long getChildId(int groupPosition, int childPosition) {
    	return 0L;
    }

    /**
     * Binds one match row, reusing the cached holder when convertView is recycled; each optional
     * view's visibility is set on both branches, so a reused row never keeps the previous match's
     * state.
     */
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.finished_match_child_item, null);
            holder = new ViewHolder();
            holder.group = (TextView) convertView.findViewById(R.id.group);
            holder.teamLogosLayout = (TeamLogosLayout) convertView.findViewById(R.id.teams);
            holder.hostScore = (ScoreChangerView) convertView.findViewById(R.id.hostScore);
            holder.guestScore = (ScoreChangerView) convertView.findViewById(R.id.guestScore);
            holder.hostGoals = (TextView) convertView.findViewById(R.id.hostGoals);
            holder.guestGoals = (TextView) convertView.findViewById(R.id.guestGoals);
            holder.myPrediction = (TextView) convertView.findViewById(R.id.myprediction);
            holder.date = (TextView) convertView.findViewById(R.id.matchdate);
            holder.locationStadium = (TextView) convertView.findViewById(R.id.locationStadium);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        Match m = getChild(groupPosition, childPosition);
        
        if (m.group == 0) { // No entered group
        	holder.group.setVisibility(View.GONE);
        } else {
        	holder.group.setVisibility(View.VISIBLE);
        	holder.group.setText(m.getGroupAsString());
        }

        holder.teamLogosLayout.setHostImageResource(m.hostTeam.logoResId);
        holder.teamLogosLayout.setGuestImageResource(m.guestTeam.logoResId);
        holder.teamLogosLayout.setHostText(m.hostTeam.name);
        holder.teamLogosLayout.setGuestText(m.guestTeam.name);
        holder.hostScore.setCurrentScore(m.hostScore);
        holder.guestScore.setCurrentScore(m.guestScore);
        
        // Goals are hidden only when both sides are blank after trimming; if only one side has
        // text, both views show and the blank one stays empty.
        if (m.hostGoals.trim().equals("") && m.guestGoals.trim().equals("")) {
        	holder.hostGoals.setVisibility(View.GONE);
            holder.guestGoals.setVisibility(View.GONE);
        } else {
        	holder.hostGoals.setVisibility(View.VISIBLE);
            holder.guestGoals.setVisibility(View.VISIBLE);
            holder.hostGoals.setText(formatGoals(m.hostGoals));
            holder.guestGoals.setText(formatGoals(m.guestGoals));
        }

        holder.date.setText(formatDate(m.date));
        
        holder.locationStadium.setText(m.stadium + ", " + m.location);
        
        Prediction p = userPredictions.get(m.id);
        if (p == null) {
        	holder.myPrediction.setVisibility(View.GONE);
        } else {
        	holder.myPrediction.setVisibility(View.VISIBLE);
        	holder.myPrediction.setText(p.getMyPrediction(context));
        }
        
        return convertView;
    }
    
    private CharSequence formatGoals(String goals) {
    	// "; " is replaced before a bare ';', so "A 12; B 45" becomes two lines with no leading
    	// space on the second; reversing the order would leave that space in place.
    	return goals.replace("; ", "\n").replace(';', '\n');
    }
    
    private String formatDate(Date date) {
        // The zone label is chosen per date, so a match during daylight time shows
        // localDaylightTime and one outside it shows localTime, though both use the same
        // formatter.
        return dateFormat.format(date) + " ("
                + (TimeZone.getDefault().inDaylightTime(date) ? localDaylightTime : localTime) + ")";
    }

    public int getChildrenCount(int groupPosition) {
        return childItems[groupPosition].size();
    }

    /**
     * Returns the stage name, which getGroupView sets as the header text.
     */
    public String getGroup(int groupPosition) {
        return groupItems[groupPosition].name;
    }

    public int getGroupCount() {
        return groupItems.length;
    }

    public long getGroupId(int groupPosition) {
    	return 0L;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	TextView holder;
        if (convertView == null) {
            // The inflated root is cast straight to TextView below, so match_group_item must have
            // a TextView as its root.
            convertView = inflater.inflate(R.layout.match_group_item, null);
        }
        String group = getGroup(groupPosition);
        holder = (TextView) convertView;
        holder.setText(group);
        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are display-only, so none of them can be selected.
        return false;
    }

}
