/*
 * Base class for the app's Robolectric tests, giving each test a running AppServer and helpers to
 * drive and inspect MainActivity. Before each test the UrlHandler's cached instance is cleared and
 * this class's URL is written to the app's preferences, then an AppServer serving stubs/data
 * starts on PORT; after the test it is stopped. launch drives the activity to a visible state and
 * polls the main looper until no tab shows its loading bar. Other helpers select tabs, collect the
 * texts a view shows, read the activity's SQLite database and call the server directly with the
 * player's token.
 */
package com.bralelix.guessingleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelix.guessingleague.util.UrlHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServer;

/**
 * Runs MainActivity against a fresh server replacement (stubs/data) on a port of its own, stored
 * as the server URL in the app's preferences, and reads what its views show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * The socket binds port 0 so the system picks a free port, and closes again before returning
     * so the AppServer can bind it; the value is computed once per test JVM and shared by every
     * test.
     */
    public static final int PORT = freePort();
    /**
     * URL ends in a slash, so paths passed to call start without one, e.g. "predictions/".
     */
    public static final String URL = "http://localhost:" + PORT + "/";
    static final String TOKEN = "token-100001";

    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        // The cache is cleared first so a URL kept from an earlier test is not reused.
        resetUrlHandler();
        // Written before any activity launches so the app's preferences point at this test's port.
        context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("APP_SERVER_URL", URL).commit();
        // A new AppServer per test, serving the files under stubs/data on PORT.
        server = new AppServer(PORT, new File("stubs/data"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** UrlHandler keeps the server URL of its first use; this makes the next use read it again. */
    public static void resetUrlHandler() throws ReflectiveOperationException {
        Field instance = UrlHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // setAccessible lets the write succeed even if the field is private; null as the target
        // means a static field.
        instance.set(null, null);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Calls the server replacement as the signed-in player; returns the answer's body. */
    static String call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        // Every direct call identifies itself with the same token as the signed-in player.
        connection.setRequestProperty("FB_USER_TOKEN", TOKEN);
        if (body != null) {
            // Output is enabled only when there is a body, and it must be set before
            // getOutputStream.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For an error status HttpURLConnection throws from getInputStream, so call fails rather
        // than returning an error body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void idle() {
        // Advances the paused main looper's clock by 50 ms, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock, because the awaited work runs on background threads as well
        // as the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            // The sleep gives background threads time to make progress; idle then runs whatever
            // they posted to the main looper.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    public static MainActivity launch() {
        return launch(Robolectric.buildActivity(MainActivity.class));
    }

    /** Launches MainActivity in a visible window and waits until no tab shows its loading view. */
    public static MainActivity launch(ActivityController<MainActivity> controller) {
        // setup drives the activity through create, start and resume, and visible attaches its
        // window so isShown checks work.
        MainActivity activity = controller.setup().visible().get();
        // Any visibility other than VISIBLE counts as done, so launch also returns when a tab
        // ended in its connection error rather than a list.
        waitUntil("every tab has loaded", () -> {
            for (Fragment fragment : activity.fragments) {
                if (fragment.getView().findViewById(R.id.loadingBar).getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
        return activity;
    }

    public static void assertEveryTabShowsTheConnectionError(MainActivity activity) {
        String message = activity.getString(R.string.connection_error_msg);
        for (Fragment fragment : activity.fragments) {
            TextView msgToUser = fragment.getView().findViewById(R.id.msgToUser);
            assertEquals(message, msgToUser.getText().toString());
            // The visibility flag is checked instead of isShown, so tabs that are hidden still
            // pass as long as their message itself is VISIBLE.
            assertEquals(View.VISIBLE, msgToUser.getVisibility());
        }
    }

    public static void selectTab(MainActivity activity, int index) {
        // Selecting the item makes the action bar call onTabUnselected and onTabSelected; idle
        // lets the resulting show and hide take effect.
        activity.getActionBar().setSelectedNavigationItem(index);
        idle();
    }

    /** The first child of the list whose shown texts include the text. */
    public static View rowShowing(ViewGroup list, String text) {
        // A list's children are only the rows currently laid out, so a row scrolled away or inside
        // a collapsed group is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists every text the whole list shows, to tell what was there instead.
        throw new AssertionError("no row shows " + text + " in " + visibleTexts(list));
    }

    /** The rows of the query, each as its columns' texts joined by ':'. */
    public static List<String> query(MainActivity activity, String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = activity.db.getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // With two columns holding 1 and 0 the row becomes "1:0"; a count query gives one
                // row such as "10".
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.append(':').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks every ancestor, so a hidden container skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews, so their labels are collected too; texts are trimmed and empty
        // ones dropped.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            // Children are walked depth first in child order, which gives the layout order the
            // list keeps.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
