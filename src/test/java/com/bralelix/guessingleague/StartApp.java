package com.bralelix.guessingleague;

import static com.bralelix.guessingleague.AppTestSupport.launch;
import static com.bralelix.guessingleague.AppTestSupport.selectTab;
import static com.bralelix.guessingleague.AppTestSupport.visibleTexts;

import android.app.Fragment;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

/**
 * The start command (see README): runs the app in Robolectric against the server replacement on
 * the default server URL's port and prints what each tab shows. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppServer server = new AppServer(8080, new File("stubs/data"));
        server.start();
        // the app's own stack traces (no store or Facebook host here) are not what the tabs show
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            MainActivity activity = launch();
            Fragment[] fragments = activity.fragments;
            for (int i = 0; i < fragments.length; i++) {
                selectTab(activity, i);
                System.out.println("== " + activity.getActionBar().getTabAt(i).getText() + " ==");
                for (String text : visibleTexts(fragments[i].getView())) {
                    System.out.println(text);
                }
            }
        } finally {
            System.setErr(err);
            server.stop();
        }
    }
}
