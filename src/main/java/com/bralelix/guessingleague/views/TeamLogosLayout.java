/*
 * Shows a horizontal row with a host team and a guest team, each a logo image and name label
 * inflated from the same team_logo layout, with a blank spacer between them. The weights 10, 1 and
 * 10 add up to the weight sum of 21. Each team therefore takes 10/21 of the width and the spacer
 * 1/21. The setters write to the image and text views found inside each inflated team view.
 */
package com.bralelix.guessingleague.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelix.guessingleague.R;

public class TeamLogosLayout extends LinearLayout {

	ImageView imgHost;
	ImageView imgGuest;
	
	TextView txtHost;
	TextView txtGuest;

	public TeamLogosLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		// Must equal the sum of the child weights set below for the 10/1/10 split to fill the
		// width exactly.
		setWeightSum(21);

		// inflate and add host and guest team logo views with a spacer between them

		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Inflated with no parent, so layout params are set explicitly. Width 0 lets the weight
		// decide the width.
		View inflatedViewHost = inflater.inflate(R.layout.team_logo, null);
		LinearLayout.LayoutParams hostViewLP = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		hostViewLP.weight = 10;
		inflatedViewHost.setLayoutParams(hostViewLP);
		addView(inflatedViewHost);
		// Searches only the host subtree, because both inflated copies use the same view ids.
		imgHost = (ImageView) inflatedViewHost.findViewById(R.id.imgLogo);
		
		txtHost = (TextView) inflatedViewHost.findViewById(R.id.txtTeam);

		// empty spacer between the two team views
		View space = new View(context, attrs);
		LinearLayout.LayoutParams spaceLP = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		spaceLP.weight = 1;
		space.setLayoutParams(spaceLP);
		
		addView(space);

		// Built the same way as the host view, so both teams get equal width.
		View inflatedViewGuest = inflater.inflate(R.layout.team_logo, null);
		LinearLayout.LayoutParams guestViewLP = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		guestViewLP.weight = 10;
		inflatedViewGuest.setLayoutParams(guestViewLP);
		addView(inflatedViewGuest);
		
		imgGuest = (ImageView) inflatedViewGuest.findViewById(R.id.imgLogo);
		txtGuest = (TextView) inflatedViewGuest.findViewById(R.id.txtTeam);
	}

	/**
	 * Expects a drawable resource id.
	 */
	public void setHostImageResource(int resId) {
			imgHost.setImageResource(resId);
	}

	public void setHostText(String text) {
		txtHost.setText(text);
	}
	
	public void setGuestImageResource(int resId) {
		imgGuest.setImageResource(resId);
	}

	public void setGuestText(String text) {
		txtGuest.setText(text);
	}
}
