/*
 * Checks three utilities against Robolectric's captured log and preferences. TrafficMeasurer must
 * write one diff line per closed window, and Log.w must tag its lines "guesscup". UrlHandler must
 * build each endpoint from the stored server URL and sync stamps.
 */
package com.bralelix.guessingleague.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.bralelix.guessingleague.AppTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    @Test
    public void trafficMeasurerLogsKilobytesOfEachWindow() {
        Context context = RuntimeEnvironment.getApplication();
        // Each start–end pair closes one window, so the four calls must give exactly two lines,
        // the overall one first and the images one second. Every value ends in K, and the patterns
        // allow a minus sign.
        TrafficMeasurer measurer = TrafficMeasurer.getInstance();

        measurer.setTotalStart(context);
        measurer.setTotalEnd(context);
        measurer.setFbImagesLoadStart(context);
        measurer.setFbImagesLoadEnd(context);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TrafficMeasurer");
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("TRAFFICSTATS \\(DIFF\\), totalReceived=-?\\d+K, "
                + "totalTransmitted=-?\\d+K, uidReceived=-?\\d+K, uidTransmitted=-?\\d+K"));
        assertTrue(logs.get(1).msg, logs.get(1).msg.matches("TRAFFICSTATS FBIMAGES \\(DIFF\\), received=-?\\d+K, transmitted=-?\\d+K"));
    }

    @Test
    public void logWritesTaggedLines() {
        // Log here resolves to the util package's own Log class, not android.util.Log, which is
        // used only for the WARN constant.
        Log.w("careful");

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("guesscup").get(0);
        assertEquals(android.util.Log.WARN, item.type);
        assertEquals("careful", item.msg);
    }

    /**
     * Before any URL is stored, the default is the localhost:8080 one. The stored URL has no
     * trailing slash, yet each path must still follow exactly one slash.
     */
    @Test
    public void urlsUseTheStoredServerUrlOverTheDefault() throws Exception {
        Preferences.load(Robolectric.buildActivity(Activity.class).get());
        assertEquals("http://localhost:8080/", Preferences.getInstance().getAppserverUrl());
        Preferences.getInstance().setAppserverUrl("http://league.test:9000");
        Preferences.getInstance().setMatchesLastUpdated(1400000000L);
        // UrlHandler is reset so its instance is rebuilt from the new preferences. The matches URL
        // then carries the stored stamp, while the predictions stamp, never set here, gives -1.
        AppTestSupport.resetUrlHandler();

        UrlHandler urls = UrlHandler.getInstance();

        assertEquals("http://league.test:9000/login/", urls.login());
        assertEquals("http://league.test:9000/matches/?lastModified=1400000000", urls.matches());
        assertEquals("http://league.test:9000/predictions/?lastUpdated=-1", urls.predictionsGet());
        assertEquals("http://league.test:9000/predictions/", urls.predictionsPost());
        assertEquals("http://league.test:9000/ranking/", urls.ranking());
        assertEquals("http://league.test:9000/feedback/", urls.feedbackPost());
        assertEquals("http://league.test:9000/otheruserpredictions/?userId=100002", urls.otherUserPredictionsGet(100002));
    }
}
