/*
 * Shows a ranking of users, sortable by total points or by average points, where each row can
 * expand to show that user's predictions. The constructor reads the saved sort choice from
 * Preferences and calls rearrange. rearrange sorts the adapter's list and rewrites each user's
 * rank from its new position, and pointsTotalShown also decides which number getView prints. The
 * top three rows get tinted backgrounds, built once in the constructor in two variants: a plain
 * tint for expanded rows and a tint layered under spinner_bg for collapsed rows. Profile pictures
 * come from a cache passed in through updatePictures, with a placeholder until a bitmap exists.
 */
package com.bralelix.guessingleague.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.entities.User;
import com.bralelix.guessingleague.util.Preferences;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;

public class RankingAdapter extends ArrayAdapter<User> {
	
	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip the lookups.
	 */
	class ViewHolder {
		
		TextView rank;
		ImageView userProfile;
		TextView username;
		TextView point;

		ProgressBar loading;
		TextView userPredictions;
		TextView userPredictionsShowAll;
		
	}
	
	Context mContext;
	/**
	 * Keyed by Facebook id; it is null until updatePictures is first called, and getView treats
	 * null the same as a missing entry.
	 */
	LongSparseArray<Bitmap> mUserProfilePicCache;
	LayoutInflater inflater;
	String mTxtShowMore;
	Drawable mPlaceHolderImage;
	/**
	 * True when ranking by total points; set through rearrange and read by getView to choose
	 * between the integer total and the average.
	 */
	boolean pointsTotalShown;
	Comparator<User> comparatorByTotal;
	Comparator<User> comparatorByAverage;
	/**
	 * Averages always print with two decimals, so 7.5 shows as 7.50.
	 */
	DecimalFormat avgPointFormatter = new DecimalFormat("0.00");
	
	/**
	 * Backgrounds for expanded rows; itemBgOther is null, so expanded rows below third place get
	 * no background.
	 */
	Drawable itemBgFirst;
	Drawable itemBgSecond;
	Drawable itemBgThird;
	Drawable itemBgOther;
	
	/**
	 * Backgrounds for collapsed rows, each a tint layered under spinner_bg, except
	 * itemBgOtherSpinner, which is spinner_bg alone.
	 */
	Drawable itemBgFirstSpinner;
	Drawable itemBgSecondSpinner;
	Drawable itemBgThirdSpinner;
	Drawable itemBgOtherSpinner;
	
	public RankingAdapter(Context context, int resource, List<User> objects) {
		// resource is passed on as ArrayAdapter's layout resource, but getView inflates
		// rank_child_item itself.
		super(context, resource, objects);
		
		mContext = context;
		inflater = LayoutInflater.from(context);
		
		mTxtShowMore = context.getString(R.string.show_more);
		
		int bgColor = context.getResources().getColor(R.color.actionbarbgstack);
		// ANDing keeps the color's RGB channels and limits its alpha to the mask bits, so an
		// opaque color ends with alpha 0x30, 0x20 and 0x10 for first, second and third place.
		itemBgFirstSpinner = getCombinedDrawable(context, bgColor & 0x30FFFFFF);
		itemBgSecondSpinner = getCombinedDrawable(context, bgColor & 0x20FFFFFF);
		itemBgThirdSpinner = getCombinedDrawable(context, bgColor & 0x10FFFFFF);
		// getCombinedDrawable checks for 0xFFFFFFFF to return spinner_bg with no tint layer; the
		// masked colors above can't equal it, because their alpha is at most 0x30.
		itemBgOtherSpinner = getCombinedDrawable(context, 0xFFFFFFFF);
		
		itemBgFirst = new ColorDrawable(bgColor & 0x30FFFFFF);
		itemBgSecond = new ColorDrawable(bgColor & 0x20FFFFFF);
		itemBgThird = new ColorDrawable(bgColor & 0x10FFFFFF);
		itemBgOther = null;
		
		mPlaceHolderImage = context.getResources().getDrawable(R.drawable.ic_action_person);
		comparatorByTotal = new ComparatorByTotalScore();
		comparatorByAverage = new ComparatorByAverageScore();
		pointsTotalShown = Preferences.getInstance().getRankSortByTotal();
		
		// Arrange list appropriately
		rearrange(pointsTotalShown);
	}
	
	/**
	 * Returns spinner_bg alone for the 0xFFFFFFFF value; otherwise it returns a two-layer drawable
	 * with the color at the bottom and spinner_bg drawn on top.
	 */
	private Drawable getCombinedDrawable(Context context, int bgColor) {
		Drawable finalBg;
		
		if(bgColor == 0xFFFFFFFF) {
			finalBg = context.getResources().getDrawable(R.drawable.spinner_bg);
		} else {
			Drawable[] layers = new Drawable[2];
			layers[0] = new ColorDrawable(bgColor);
			layers[1] = context.getResources().getDrawable(R.drawable.spinner_bg);
			finalBg = new LayerDrawable(layers);
		}
		
		return finalBg;
	}
	
	/**
	 * Binds one user row: rank, name, the number that matches the current sort, picture,
	 * background and the expandable predictions block. Each optional view's visibility is set on
	 * every path, so a recycled row doesn't inherit a previous user's state.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Get holder
		ViewHolder holder;
		if (convertView == null) {
	        convertView = inflater.inflate(R.layout.rank_child_item, null);
	        holder = new ViewHolder();
	        
	        holder.rank = (TextView) convertView.findViewById(R.id.txtRank);
	        holder.userProfile = (ImageView) convertView.findViewById(R.id.imgUserProfile);
	        holder.username = (TextView) convertView.findViewById(R.id.txtUsername);
	        holder.point = (TextView) convertView.findViewById(R.id.txtPoint);
	        holder.loading = (ProgressBar) convertView.findViewById(R.id.loadingContents);
	        holder.userPredictions = (TextView) convertView.findViewById(R.id.txtUserPredictions);
	        holder.userPredictionsShowAll = (TextView) convertView.findViewById(R.id.txtUserPredictionsShowAll);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
		
		final User user = getItem(position);

        // Set text views
        holder.rank.setText(Integer.toString(user.rank));
        holder.username.setText(user.username);
        
        // Set points
        String points;
        if (pointsTotalShown) {
        	points = Integer.toString(user.totalPoints);
		} else {
			points = avgPointFormatter.format(user.averagePoints);
		}
        holder.point.setText(points);

        // Set user profile if this user belongs to Facebook
        if (mUserProfilePicCache == null ||
        		mUserProfilePicCache.indexOfKey(user.fbId) < 0) {
        	holder.userProfile.setImageDrawable(mPlaceHolderImage);
        } else {
        	holder.userProfile.setImageBitmap(mUserProfilePicCache.get(user.fbId));
        }
        
        setConvertViewBg(convertView, user.expanded, position);
        
        // The spinner shows only while a row is expanded and its predictions array is still null.
        if (user.expanded) {
        	if (user.userPredictions == null) {
        		holder.loading.setVisibility(View.VISIBLE);
        	} else {
        		holder.loading.setVisibility(View.GONE);
        	}
        } else {
        	holder.loading.setVisibility(View.GONE);
        }

        // userPredictions holds up to two HTML fragments: index 0 is shown whenever it is present,
        // and index 1 is appended only once showAllActivated is set, either earlier or by tapping
        // the show-more link.
        if (user.expanded == true &&
        		user.userPredictions != null &&
        		user.userPredictions[0] != null) {
        	holder.userPredictions.setVisibility(View.VISIBLE);
        	if (user.userPredictions[1] != null) {
        		if (user.showAllActivated == true) {
        			holder.userPredictions.setText(Html.fromHtml(user.userPredictions[0] + user.userPredictions[1]));
        			holder.userPredictionsShowAll.setVisibility(View.GONE);
				} else {
					holder.userPredictions.setText(Html.fromHtml(user.userPredictions[0]));
	        		holder.userPredictionsShowAll.setVisibility(View.VISIBLE);
	        		holder.userPredictionsShowAll.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
	        				"<u><b>" + mTxtShowMore + "</b></u>"));
	        		// The click handler needs a final reference to this row's holder, so it can
	        		// rewrite the text in place without a full rebind.
	        		final ViewHolder holder1 = holder;
	        		holder.userPredictionsShowAll.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Storing the flag on the User keeps the full text showing when this
							// row is rebound later.
							user.showAllActivated = true;
							
							// Set visibilities
							v.setVisibility(View.GONE);
							holder1.userPredictions.setText(Html.fromHtml(user.userPredictions[0] +
									user.userPredictions[1]));
							
						}
					});
				}
        	} else {
        		holder.userPredictions.setText(Html.fromHtml(user.userPredictions[0]));
        		holder.userPredictionsShowAll.setVisibility(View.GONE);
        	}
		} else {
			holder.userPredictions.setVisibility(View.GONE);
			holder.userPredictionsShowAll.setVisibility(View.GONE);
		}
        
        // Full opacity is restored on every bind, so a recycled view keeps no alpha it was given
        // before.
        convertView.setAlpha(1.0f);

		return convertView;
	}

	/**
	 * focused receives user.expanded. Positions 0 to 2 get their own tint; later positions get no
	 * background when expanded and plain spinner_bg when collapsed.
	 */
	private void setConvertViewBg(View convertView, boolean focused, int position) {
		// Set background
		if (position == 0) {
			convertView.setBackgroundDrawable(focused == true ? itemBgFirst : itemBgFirstSpinner);
		} else if (position == 1) {
			convertView.setBackgroundDrawable(focused == true ? itemBgSecond : itemBgSecondSpinner);
		} else if (position == 2) {
			convertView.setBackgroundDrawable(focused == true ? itemBgThird : itemBgThirdSpinner);
		} else {
			convertView.setBackgroundDrawable(focused == true ? itemBgOther : itemBgOtherSpinner);
		}
	}

	/**
	 * Only swaps the cache reference; rows show the new bitmaps the next time getView runs for
	 * them.
	 */
	public void updatePictures(LongSparseArray<Bitmap> newProfilePicCache) {
		mUserProfilePicCache = newProfilePicCache;
	}

	/**
	 * sort reorders the adapter's own list, and assignRanks must run after it because ranks are
	 * just positions plus one; switching modes re-ranks every user.
	 */
	public void rearrange(boolean tabTotal) {
		pointsTotalShown = tabTotal;
		sort(pointsTotalShown ? comparatorByTotal : comparatorByAverage);
		assignRanks();
	}
	
	private class ComparatorByTotalScore implements Comparator<User> {

		@Override
		public int compare(User lhs, User rhs) {
			
			// Firstly compare by total points,
			// then by average points.
			// Values are subtracted rhs - lhs so that higher points come first
			int c = rhs.totalPoints - lhs.totalPoints;
			// Ties on total fall back to the average, so two users on 20 points with averages 2.5
			// and 2.0 put the 2.5 user first.
			if (c == 0) {
				float averageDiff = rhs.averagePoints - lhs.averagePoints;
				if (averageDiff > 0) {
					c = 1;
				} else if (averageDiff < 0) {
					c = -1;
				} else {
					c = 0;
				}
			}
			return c;
		}

	}
	
	private class ComparatorByAverageScore implements Comparator<User> {

		@Override
		public int compare(User lhs, User rhs) {
			// The float difference is mapped to -1, 0 or 1 rather than cast to int, since a gap
			// such as 0.4 would truncate to 0 and count as a tie.
			float c = rhs.averagePoints - lhs.averagePoints;

			if (c > 0) {
				return 1;
			} else if (c < 0) {
				return -1;
			} else {
				// Same as the pattern in above comparator
				return rhs.totalPoints - lhs.totalPoints;
			}
		}

	}
	
	/**
	 * Ranks are positions plus one, so users with identical points still get distinct consecutive
	 * ranks, in whatever order the sort left them.
	 */
	private void assignRanks() {
		int size = getCount();
		for (int i = 0; i < size; i++) {
			getItem(i).rank = i + 1;
		}
	}
}
