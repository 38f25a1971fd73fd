package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SubmitTest extends AppTestSupport {
    @Test
    public void postsOnlyNewOrChangedPredictionsAndSavesThem() {
        MainActivity activity = launch();
        ExpandableListView list = activity.findViewById(R.id.upcomingMatchesList);
        View row = rowShowing(list, "Beira-Rio, Porto Alegre");
        Button submit = activity.findViewById(R.id.btnSubmit);
        row.findViewById(R.id.hostScore).findViewById(R.id.incrementScore).performClick();
        row.findViewById(R.id.hostScore).findViewById(R.id.incrementScore).performClick();
        row.findViewById(R.id.guestScore).findViewById(R.id.incrementScore).performClick();

        submit.performClick();

        assertEquals(activity.getString(R.string.submitting), submit.getText().toString());
        assertFalse(submit.isEnabled());
        waitUntil("submitted", () -> submit.getText().toString().equals(activity.getString(R.string.submitted)));
        List<String> posts = server.requests.stream().filter(r -> r.startsWith("/predictions/ ")).collect(Collectors.toList());
        assertEquals(Arrays.asList("/predictions/ {\"predictions\":[{\"match\":8,\"fbuser\":100001,\"hostScore\":1,\"guestScore\":0}]}"), posts);
        waitUntil("the prediction is saved",
                () -> query(activity, "select host_score, guest_score from prediction where match_id = 8").equals(Arrays.asList("1:0")));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.submit), submit.getText().toString());
        assertTrue(submit.isEnabled());

        submit.performClick();

        assertEquals(activity.getString(R.string.toast_at_least_one_prediction), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/predictions/ ")).count());
    }

    @Test
    public void failedSubmitShowsAToastAndEnablesTheButtonAgain() {
        MainActivity activity = launch();
        Button submit = activity.findViewById(R.id.btnSubmit);
        rowShowing(activity.findViewById(R.id.upcomingMatchesList), "Beira-Rio, Porto Alegre")
                .findViewById(R.id.hostScore).findViewById(R.id.incrementScore).performClick();
        rowShowing(activity.findViewById(R.id.upcomingMatchesList), "Beira-Rio, Porto Alegre")
                .findViewById(R.id.guestScore).findViewById(R.id.incrementScore).performClick();
        server.stop();

        submit.performClick();

        String failure = activity.getString(R.string.connection_failure);
        waitUntil("the failure toast", () -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(submit.isEnabled());
        assertEquals(activity.getString(R.string.submit), submit.getText().toString());
    }
}
