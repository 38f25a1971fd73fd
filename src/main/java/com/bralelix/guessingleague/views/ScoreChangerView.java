package com.bralelix.guessingleague.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelix.guessingleague.R;

/**
 * Class for viewing score integer value in UI.<br/>
 * If editable in attributes, then user also able to increment/decrement value in UI.<br/> 
 * <br/>
 * Available extra XML attributes are;<br/>
 * <ul>
 * <li>width of text displaying field, independent text size</li>
 * <li>shall user be able to increment/decrement</li>
 * <li>text size of text field in pixels</li>
 * <li>drawable for decrement button</li>
 * <li>drawable for increment button</li>
 * </ul>
 * All the attributes are optional, default values used if not provided.
 */
public class ScoreChangerView extends RelativeLayout {
	/**
	 * Holds one score from -1 to 99, where -1 means "no score" and is shown as "-".
	 */
	TextView mTextScore;
	ImageButton mBtnDecrement;
	ImageButton mBtnIncrement;
	
	int currentScore = -1;
	
	boolean editable;
	
	OnScoreChangeListener mOnScoreChangeListener;

	public ScoreChangerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// get custom attributes
		TypedArray a = context
				.obtainStyledAttributes(attrs, R.styleable.ScoreChanger, 0, 0);
		
		int defTextWidth = context.getResources().getDimensionPixelSize(R.dimen.score_changer_default_text_width);
		int defTextSize = context.getResources().getDimensionPixelSize(R.dimen.score_changer_default_text_size);
		
		int textWidth = a.getDimensionPixelSize(R.styleable.ScoreChanger_textWidth, defTextWidth);
		int textSize = a.getDimensionPixelSize(R.styleable.ScoreChanger_textSize, defTextSize);
		// Editable is the default when the attribute is missing.
		editable = a.getBoolean(R.styleable.ScoreChanger_editable, true);
		
		// inflate our custom layout
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.score_changer, this, true);
		
		// obtain references to layout items
		mTextScore = (TextView) findViewById(R.id.score);
		mBtnDecrement = (ImageButton) findViewById(R.id.decrementScore);
		mBtnIncrement = (ImageButton) findViewById(R.id.incrementScore);
		
		// set width for desired value, text size
		LayoutParams lpTextScore = (LayoutParams) mTextScore.getLayoutParams();
		lpTextScore.width = textWidth;
		lpTextScore.addRule(CENTER_IN_PARENT);
		
		mTextScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		if (editable) {
			
			// These resource lookups must come before a.recycle() below.
			int btnIncrementDrawable = a.getResourceId(R.styleable.ScoreChanger_incrementDrawable, R.drawable.ic_action_next_item);
			int btnDecrementDrawable = a.getResourceId(R.styleable.ScoreChanger_decrementDrawable, R.drawable.ic_action_previous_item);
			
			// make custom layout params
			LayoutParams lpDecrement = (LayoutParams) mBtnDecrement.getLayoutParams();
			lpDecrement.addRule(CENTER_VERTICAL);
			// The buttons sit on either side of the centred score. This needs the score view to
			// have an id, which it gets from the inflated layout.
			lpDecrement.addRule(LEFT_OF, mTextScore.getId());
			
			LayoutParams lpIncrement = (LayoutParams) mBtnIncrement.getLayoutParams();
			lpIncrement.addRule(CENTER_VERTICAL);
			lpIncrement.addRule(RIGHT_OF, mTextScore.getId());
			
			// set drawables
			mBtnDecrement.setBackgroundResource(btnDecrementDrawable);
			mBtnIncrement.setBackgroundResource(btnIncrementDrawable);
			
			// set listeners
			mBtnDecrement.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					increment(-1);
				}
			});
			
			mBtnIncrement.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					increment(1);
				}
			});
		}
		else {
			mBtnIncrement.setVisibility(View.GONE);
			mBtnDecrement.setVisibility(View.GONE);
		}
		
		a.recycle();
		
		refreshState();
	}
	
	private void increment(int increment) {
		
		int oldScore = currentScore;
		
		currentScore += increment;
		
		// Clamps the score to -1..99. For example, increment(1) at 99 gives 100, which is clamped
		// back to 99, so oldScore equals currentScore and no callback fires.
		if (this.currentScore < -1) this.currentScore = -1;
		if (this.currentScore > 99) this.currentScore = 99;
		
		refreshState();
		
		if (oldScore != currentScore && mOnScoreChangeListener != null) {
			mOnScoreChangeListener.onScoreChange(currentScore);
		}
	}
	
	private void refreshState() {
		
		// Both buttons are re-enabled first, and the bound checks below disable only the one that
		// would go out of range.
		if (editable) {
			mBtnDecrement.setEnabled(true);
			mBtnIncrement.setEnabled(true);
		}
		
		if (currentScore == -1) {
			mTextScore.setText("-");
			if (editable) {
				mBtnDecrement.setEnabled(false);
			}
		}
		else if (currentScore == 99) {
			mTextScore.setText(Integer.toString(this.currentScore));
			if (editable) {
				mBtnIncrement.setEnabled(false);
			}
		}
		else {
			mTextScore.setText(Integer.toString(this.currentScore));
		}
	}
	
	public int getCurrentScore() {
		return this.currentScore;
	}
	
	/**
	 * Unlike increment, this neither clamps the value nor notifies the listener.
	 */
	public void setCurrentScore(int newScore) {
		this.currentScore = newScore;
		refreshState();
	}
	
	public void setOnScoreChangeListener(OnScoreChangeListener listener) {
		this.mOnScoreChangeListener = listener;
	}
	
	/*------------- LISTENERS -----------*/
	
	public interface OnScoreChangeListener {
		public void onScoreChange(int newScore);
	}
}
