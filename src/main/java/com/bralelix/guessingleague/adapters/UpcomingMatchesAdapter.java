/*
 * Turns upcoming matches into an editable expandable list with one group per stage and one row per
 * match, where the user sets a score for each team. The constructor buckets matches by stage id in
 * a SparseArray and keeps its ascending key order for the groups. Each bucket is sorted by kickoff
 * time. groupItems and childItems are parallel arrays indexed by group position. Score changes
 * made in a row are written straight into the Match objects held in childItems, which are the same
 * objects taken from the collection passed in.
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
import java.util.Locale;
import java.util.TimeZone;

public class UpcomingMatchesAdapter extends BaseExpandableListAdapter {

    LayoutInflater inflater;
    ArrayList<Stage> stages = new ArrayList<Stage>();
    /**
     * groupItems[i] is the Stage and childItems[i] its matches sorted by date, with one slot per
     * distinct stage id.
     */
    Stage[] groupItems;
    ArrayList<Match>[] childItems;
    
    /**
     * dateFormat and localTime are built in the constructor from the default locale; only
     * localDaylightTime comes from Localizer.
     */
    final SimpleDateFormat dateFormat;
    final String localTime;
    final String localDaylightTime;

    static class ViewHolder {
        TextView group;
        TeamLogosLayout teamLogosLayout;
        ScoreChangerView hostScore;
        ScoreChangerView guestScore;
        TextView date;
        TextView locationStadium;
    }

    public UpcomingMatchesAdapter(Context context, int WrapContent, Collection<Match> matches) {
        this.inflater = LayoutInflater.from(context);

        SparseArray<ArrayList<Match>> matchesFiltered = new SparseArray<ArrayList<Match>>();
        
        // Put matches to SparseArray according to their stages
        for (Match m : matches) {
            // One bucket per stage id, created on the first match of that stage.
            int id = m.stage.id;
            if (matchesFiltered.get(id) == null) {
                matchesFiltered.put(id, new ArrayList<Match>());
            }
            matchesFiltered.get(id).add(m);
        }
        
        final int matchesFilteredSize = matchesFiltered.size();
        groupItems =  new Stage[matchesFilteredSize];
        // A raw array is cast because generic arrays can't be created directly.
        childItems = (ArrayList<Match>[]) new ArrayList[matchesFilteredSize];
        
        Comparator<Match> mCompForMatches = new Comparator<Match>() {

			// Earliest kickoff comes first; equal times return 0, and since Collections.sort is
			// stable, such matches keep their input order.
			public int compare(Match lhs, Match rhs) {
				long l = lhs.date.getTime() - rhs.date.getTime();
				if(l > 0) {
					return 1;
				} else if(l < 0) {
					return -1;
				} else {
					return 0;
				}
			}
        
        };
        
        // Walks the SparseArray in ascending key order, so stage ids 5, 1 and 2 become the groups
        // for 1, 2 and 5 in that order.
        for (int i = 0; i < matchesFilteredSize; i++) {
            ArrayList<Match> matchesOfStage = matchesFiltered.valueAt(i);
            Collections.sort(matchesOfStage, mCompForMatches);
            groupItems[i] = StageHandler.getInstance().getStageById(matchesFiltered.keyAt(i));
            childItems[i] = matchesOfStage;
        }
        
        // A Russian locale gets a day-first pattern and zone names in the default locale; any
        // other language gets a month-first pattern and US zone names.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            dateFormat = new SimpleDateFormat("d MMMM, yyyy HH:mm");
            // The standard-time name; formatDate uses localDaylightTime for dates in daylight time.
            localTime = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("MMMM d, yyyy HH:mm", Locale.US);
            localTime = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US);
        }
        localDaylightTime = Localizer.getLocalTime(true);
    }


    public Match getChild(int groupPosition, int childPosition) {
        return childItems[groupPosition].get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
    	return 0L;
    }


    /**
     * Binds one match row; the score listeners are replaced on every bind because rows are
     * recycled across matches.
     */
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.upcoming_match_child_item, null);
            holder = new ViewHolder();
            holder.group = (TextView) convertView.findViewById(R.id.group);
            holder.teamLogosLayout = (TeamLogosLayout) convertView.findViewById(R.id.teams);
            holder.hostScore = (ScoreChangerView) convertView.findViewById(R.id.hostScore);
            holder.guestScore = (ScoreChangerView) convertView.findViewById(R.id.guestScore);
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
        // Each listener looks up the match by its captured positions and writes the new score into
        // it. It is attached before setCurrentScore, so any callback that call raises goes to this
        // row's match and not to the match the recycled row showed before.
        holder.hostScore.setOnScoreChangeListener(new ScoreChangerView.OnScoreChangeListener() {

            public void onScoreChange(int score) {
                getChild(groupPosition, childPosition).hostScore = score;
            }
        });
        holder.hostScore.setCurrentScore(m.hostScore);
        holder.guestScore.setOnScoreChangeListener(new ScoreChangerView.OnScoreChangeListener() {

            public void onScoreChange(int score) {
                getChild(groupPosition, childPosition).guestScore = score;
            }
        });

        holder.guestScore.setCurrentScore(m.guestScore);
        
        holder.date.setText(formatDate(m.date));
        
        holder.locationStadium.setText(m.stadium + ", " + m.location);


        return convertView;
    }

    private String formatDate(Date date) {
        // The zone label is chosen per date: a date in daylight time gets localDaylightTime, and
        // any other date gets the standard-time localTime.
        return dateFormat.format(date) + " ("
                + (TimeZone.getDefault().inDaylightTime(date) ? localDaylightTime : localTime) + ")";
    }

    public int getChildrenCount(int groupPosition) {
        return childItems[groupPosition].size();
    }

    public String getGroup(int groupPosition) {
        return groupItems[groupPosition].name;
    }

    public int getGroupCount() {
        return groupItems.length;
    }

    /**
     * Every id is 0 and hasStableIds returns false, so positions are the only identity the list
     * has.
     */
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

    /**
     * Rows can't be selected; editing happens through the score views inside them.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}
