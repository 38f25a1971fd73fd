/*
 * Checks submitting predictions from the upcoming tab: only new or changed predictions are posted
 * and then saved in the database, a second submit with no changes shows a toast and posts nothing,
 * a failed submit shows a toast and sends the same changes on the next click, and an answer
 * arriving after the activity is destroyed leaves the button enabled again.
 */
package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.bralelix.guessingleague.util.Preferences;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SubmitTest extends AppTestSupport {
    @Test
    public void postsOnlyNewOrChangedPredictionsAndSavesThem() {
        MainActivity activity = launch();
        ExpandableListView list = activity.findViewById(R.id.upcomingMatchesList);
        // The row is found by its stadium text; it belongs to match 8, which has no stored
        // prediction.
        View row = rowShowing(list, "Beira-Rio, Porto Alegre");
        Button submit = activity.findViewById(R.id.btnSubmit);
        // An unset score becomes 0 on its first click, so two host clicks and one guest click give
        // the 1:0 that is posted.
        row.findViewById(R.id.hostScore).findViewById(R.id.incrementScore).performClick();
        row.findViewById(R.id.hostScore).findViewById(R.id.incrementScore).performClick();
        row.findViewById(R.id.guestScore).findViewById(R.id.incrementScore).performClick();

        submit.performClick();

        // The button changes at once, before the server answers, and stays disabled until the
        // submit ends.
        assertEquals(activity.getString(R.string.submitting), submit.getText().toString());
        assertFalse(submit.isEnabled());
        waitUntil("submitted", () -> submit.getText().toString().equals(activity.getString(R.string.submitted)));
        // The server records a POST as its path, a space and the body, so this prefix selects only
        // prediction posts.
        List<String> posts = server.requests.stream().filter(r -> r.startsWith("/predictions/ ")).collect(Collectors.toList());
        // Only match 8 is posted; the stored predictions left unchanged are not sent again.
        assertEquals(Arrays.asList("/predictions/ {\"predictions\":[{\"match\":8,\"fbuser\":100001,\"hostScore\":1,\"guestScore\":0}]}"), posts);
        // Saving to the database completes after the answer, so the test polls for it.
        waitUntil("the prediction is saved",
                () -> query(activity, "select host_score, guest_score from prediction where match_id = 8").equals(Arrays.asList("1:0")));
        // Two seconds of looper time bring the button from its submitted text back to its normal,
        // enabled state.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.submit), submit.getText().toString());
        assertTrue(submit.isEnabled());

        // Nothing has changed since the save, so this click only shows a toast.
        submit.performClick();

        assertEquals(activity.getString(R.string.toast_at_least_one_prediction), ShadowToast.getTextOfLatestToast());
        // Still the single earlier post, so the second click sent nothing.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/predictions/ ")).count());
    }

    /** Points the app at a path where the server replacement answers 404 to everything. */
    private static void failEveryRequest(boolean fail) throws ReflectiveOperationException {
        Preferences.getInstance().setAppserverUrl(fail ? URL + "down/" : URL);
        // The reset makes UrlHandler read the changed URL on its next use instead of keeping the
        // one from its first.
        resetUrlHandler();
    }

    @Test
    public void failedSubmitShowsAToastAndIsSentAgainOnTheNextClick() throws Exception {
        MainActivity activity = launch();
        ExpandableListView list = activity.findViewById(R.id.upcomingMatchesList);
        Button submit = activity.findViewById(R.id.btnSubmit);
        // match 7 holds the stored guess 1:2, which becomes 2:2; match 8 gets a new 0:0
        rowShowing(list, "Arena da Amazônia, Manaus").findViewById(R.id.hostScore).findViewById(R.id.incrementScore).performClick();
        // Match 8 has no stored guess, so one click on each side gives 0:0.
        rowShowing(list, "Beira-Rio, Porto Alegre").findViewById(R.id.hostScore).findViewById(R.id.incrementScore).performClick();
        rowShowing(list, "Beira-Rio, Porto Alegre").findViewById(R.id.guestScore).findViewById(R.id.incrementScore).performClick();
        // The app is pointed at the failing path only after the edits, so just the submit fails.
        failEveryRequest(true);

        submit.performClick();

        String failure = activity.getString(R.string.connection_failure);
        waitUntil("the failure toast", () -> failure.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the button is enabled and labelled submit again, ready for another
        // try.
        assertTrue(submit.isEnabled());
        assertEquals(activity.getString(R.string.submit), submit.getText().toString());

        failEveryRequest(false);
        // The edits from the failed attempt are still pending, so this click sends both matches
        // together.
        submit.performClick();

        waitUntil("submitted", () -> submit.getText().toString().equals(activity.getString(R.string.submitted)));
        // A single post: the failed attempt went to a path under down/, which this filter does not
        // count.
        assertEquals(Arrays.asList("/predictions/ {\"predictions\":[{\"match\":7,\"fbuser\":100001,\"hostScore\":2,\"guestScore\":2},"
                + "{\"match\":8,\"fbuser\":100001,\"hostScore\":0,\"guestScore\":0}]}"),
                server.requests.stream().filter(r -> r.startsWith("/predictions/ ")).collect(Collectors.toList()));
    }

    @Test
    public void aSubmitFailingAfterTheUserHasLeftIsNoCrash() throws Exception {
        // The controller is kept so the test can destroy the activity while a submit is still
        // waiting.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = launch(controller);
        Button submit = activity.findViewById(R.id.btnSubmit);
        rowShowing(activity.findViewById(R.id.upcomingMatchesList), "Beira-Rio, Porto Alegre")
                .findViewById(R.id.hostScore).findViewById(R.id.incrementScore).performClick();
        rowShowing(activity.findViewById(R.id.upcomingMatchesList), "Beira-Rio, Porto Alegre")
                .findViewById(R.id.guestScore).findViewById(R.id.incrementScore).performClick();
        failEveryRequest(true);

        // the server replacement answers while holding its own lock, so this holds the answer back
        synchronized (server) {
            // The click starts the submit while the lock keeps its answer from coming back.
            submit.performClick();
            // The activity is taken down before the lock is released, so the failure arrives after
            // destroy.
            controller.pause().stop().destroy();
        }

        // The test passes once the failure has come back and re-enabled the button without an
        // exception.
        waitUntil("the button is enabled again", submit::isEnabled);
    }
}
