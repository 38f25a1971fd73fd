/*
 * Shows a vertical stack of three labels that works as a tap toggle between total and average
 * points. The selected label is fully opaque and the other is faded to 0.3 alpha. A tap or
 * toggle() flips currentShownTotal, notifies the optional StateSwitchListener and calls
 * applyChanges. setRankPointType sets the state without notifying. While the 400 ms fade runs,
 * both toggle and setRankPointType return at once, so any state request in that window is dropped.
 */
package com.bralelix.guessingleague.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelix.guessingleague.R;

public class AverageTotalSwitcher extends LinearLayout {
	private static final float OPAQUE = 1f;
	private static final float SEMITRANSPARENT = 0.3f;
	private static final int FADE_DURATION = 400;
	
	/**
	 * Read before any label is created, because addTextView applies it to each TextView.
	 */
	final float mTextSizeInPixel;
	
	TextView mTxtTotal;
	TextView mTxtAverage;
	TextView mTxtPoints;
	
	StateSwitchListener mListener;
	
	/**
	 * True means the total label is highlighted. It starts true, so a new view shows total
	 * selected.
	 */
	boolean currentShownTotal = true;
	
	/**
	 * Set and cleared by the shared animator listener below. It blocks state changes until a
	 * running fade ends.
	 */
	private boolean animating = false;
	
	private boolean isAttachedToWindow = false;
	
	/**
	 * Attached to every AnimatorSet that applyChanges starts.
	 */
	private Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
		
		@Override
		public void onAnimationStart(Animator animation) {
			animating = true;
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			animating = false;
		}
	};
	
	public AverageTotalSwitcher(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AverageTotalSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setOrientation(LinearLayout.VERTICAL);
		
		this.mTextSizeInPixel = context.getResources().getDimensionPixelSize(R.dimen.rank_table_header_text_size);

		this.mTxtTotal = addTextView(context);
		this.mTxtTotal.setText(R.string.point_total);
	
		this.mTxtAverage = addTextView(context);
		this.mTxtAverage.setText(R.string.point_average);
		
		this.mTxtPoints = addTextView(context);
		this.mTxtPoints.setText(R.string.point);
		
		// The whole layout is clickable, so a tap on any label toggles the state.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		
		// Not yet attached during construction, so this sets alpha directly and the initial state
		// appears without a fade.
		applyChanges();
	}
	
	public void toggle() {
		if (animating) return;
		
		this.currentShownTotal = !this.currentShownTotal;
		
		// The listener receives the new value before the labels begin to fade.
		if (this.mListener!=null) {
			this.mListener.onStateSwitched(this.currentShownTotal);
		}
		
		applyChanges();
	}
	
	public void setRankPointType(boolean total) {
		// Unlike toggle, this does not notify the listener.
		if (animating) return;
		
		this.currentShownTotal = total;
		
		applyChanges();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.isAttachedToWindow = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.isAttachedToWindow = false;
	}

	private void applyChanges() {
		
		float totalTxtNewVal, avgTxtNewVal;
		
		if (currentShownTotal) {
			totalTxtNewVal = OPAQUE;
			avgTxtNewVal = SEMITRANSPARENT;
		}
		else {
			totalTxtNewVal = SEMITRANSPARENT;
			avgTxtNewVal = OPAQUE;
		}
		
		// animate only when attached, otherwise apply alpha directly
		if (isAttachedToWindow) {
			// ofFloat with one value animates from each label's current alpha to the target, so a
			// label already at its target stays unchanged.
			AnimatorSet set = new AnimatorSet();
			
			ObjectAnimator animTotal = ObjectAnimator.ofFloat(this.mTxtTotal, View.ALPHA, totalTxtNewVal);
			ObjectAnimator animAvg = ObjectAnimator.ofFloat(this.mTxtAverage, View.ALPHA, avgTxtNewVal);
			
			set.playTogether(animTotal, animAvg);
			set.addListener(listener);
			set.setDuration(FADE_DURATION);
			set.start();
		}
		else {
			this.mTxtTotal.setAlpha(totalTxtNewVal);
			this.mTxtAverage.setAlpha(avgTxtNewVal);
		}
	}
	
	public boolean isTotalShown() {
		return this.currentShownTotal;
	}
	
	/**
	 * Convenience method for adding text view into layout.
	 */
	private TextView addTextView(Context context) {
		TextView txt = new TextView(context);
		txt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Placeholder text only; the constructor sets each label's real text right after this
		// returns.
		txt.setText(R.string.point_total);
		txt.setTypeface(null, Typeface.ITALIC);
		// COMPLEX_UNIT_PX is used because the dimension was already converted to pixels.
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mTextSizeInPixel);
		txt.setGravity(Gravity.RIGHT);
		addView(txt);
		
		return txt;
	}
	
	public void setStateSwitchListener(StateSwitchListener l) {
		this.mListener = l;
	}
	
	public interface StateSwitchListener {
		public void onStateSwitched(boolean totalShown);
	}
}
