/*
 * Checks that BaseFragment.switchContent throws a RuntimeException on a fresh
 * FinishedMatchesFragment. It must still throw after initViews was given two views and a null
 * third.
 */
package com.bralelix.guessingleague.fragments;

import static org.junit.Assert.assertThrows;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {
    @Test
    public void switchContentThrowsUntilAllThreeViewsAreGiven() {
        BaseFragment fragment = new FinishedMatchesFragment();
        assertThrows(RuntimeException.class, () -> fragment.switchContent(BaseFragment.MAIN_CONTENT));

        View view = new View(RuntimeEnvironment.getApplication());
        fragment.initViews(view, view, null);
        assertThrows(RuntimeException.class, () -> fragment.switchContent(BaseFragment.MAIN_CONTENT));
    }
}
