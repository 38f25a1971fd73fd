/*
 * Inflates the two match-row layouts and checks the hostScore ScoreChangerView in each. In the
 * finished row it is read-only. In the upcoming row it is clamped to -1..99 and reports changes to
 * a listener.
 */
package com.bralelix.guessingleague.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.bralelix.guessingleague.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreChangerViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * Inflates with no parent and picks out the host score view, which the layout must contain.
     */
    private ScoreChangerView inflate(int layout) {
        return LayoutInflater.from(activity).inflate(layout, null).findViewById(R.id.hostScore);
    }

    @Test
    public void readOnlyAttributeHidesTheButtons() {
        ScoreChangerView score = inflate(R.layout.finished_match_child_item);

        assertEquals(View.GONE, score.mBtnIncrement.getVisibility());
        assertEquals(View.GONE, score.mBtnDecrement.getVisibility());
    }

    /**
     * From 98 the first click reaches 99 and disables increment, so the second click does nothing.
     * From 0 one decrement reaches -1, shown as a dash, and the second does nothing.
     * setCurrentScore is not reported, so the listener hears only [99, -1].
     */
    @Test
    public void buttonsStopAt99AndMinus1() {
        ScoreChangerView score = inflate(R.layout.upcoming_match_child_item);
        List<Integer> changes = new ArrayList<>();
        score.setOnScoreChangeListener(changes::add);
        score.setCurrentScore(98);

        score.mBtnIncrement.performClick();
        score.mBtnIncrement.performClick();
        assertEquals(99, score.getCurrentScore());
        assertFalse(score.mBtnIncrement.isEnabled());

        score.setCurrentScore(0);
        score.mBtnDecrement.performClick();
        score.mBtnDecrement.performClick();
        assertEquals(-1, score.getCurrentScore());
        assertEquals("-", score.mTextScore.getText().toString());
        assertFalse(score.mBtnDecrement.isEnabled());
        assertEquals("[99, -1]", changes.toString());
    }
}
