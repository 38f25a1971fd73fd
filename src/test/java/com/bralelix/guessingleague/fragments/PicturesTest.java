/*
 * Tests the profile pictures of the ranking tab in a launched app, with native graphics so that
 * bitmaps have real pixels. One test writes a 10x10 red PNG per player to the files folder and
 * expects it on the first row. The other expects the placeholder first. It then points the
 * fragment at the test server's picture route, adds a player the server lacks and reloads. An
 * 80x80 round picture, saved files and a stored stamp must follow.
 */
package com.bralelix.guessingleague.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bralelix.guessingleague.AppTestSupport;
import com.bralelix.guessingleague.MainActivity;
import com.bralelix.guessingleague.R;
import com.bralelix.guessingleague.entities.User;
import com.bralelix.guessingleague.util.Preferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest extends AppTestSupport {
    /**
     * fbIds for which the saved-picture test writes one file each, named by the id.
     */
    private static final long[] PLAYERS = { 100001, 100002, 100003, 100004, 100005 };

    /**
     * The ranking is the third tab, so after selecting it its fragment is taken at index 2 of the
     * fragment manager's list.
     */
    private static RankFragment launchRanking() {
        MainActivity activity = launch();
        selectTab(activity, 2);
        return (RankFragment) activity.getFragmentManager().getFragments().get(2);
    }

    /**
     * Returns the first visible ranking row's picture, or null while the list has no row or the
     * image is no bitmap, so it can serve in a polling condition.
     */
    private static Bitmap firstPicture(RankFragment rank) {
        View row = rank.rankinglist.getChildAt(0);
        Drawable picture = row == null ? null : ((ImageView) row.findViewById(R.id.imgUserProfile)).getDrawable();
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap() : null;
    }

    @Test
    public void savedPicturesShowAtOnce() throws Exception {
        Bitmap saved = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        saved.eraseColor(0xFFFF0000);
        for (long fbId : PLAYERS) {
            try (FileOutputStream out = new FileOutputStream(new File(context().getFilesDir(), Long.toString(fbId)))) {
                saved.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        RankFragment rank = launchRanking();

        // Width 10 tells the saved file apart from the placeholder and from an 80-pixel downloaded
        // picture.
        waitUntil("the saved picture shows", () -> firstPicture(rank) != null && firstPicture(rank).getWidth() == 10);
        assertEquals(0xFFFF0000, firstPicture(rank).getPixel(5, 5));
    }

    @Test
    public void downloadedPicturesAreCroppedRoundShownAndSavedThoughOneFails() {
        RankFragment rank = launchRanking();
        // graph.facebook.com can't be reached here: the placeholder shows
        assertEquals(context().getResources().getDrawable(R.drawable.ic_action_person).getIntrinsicWidth(),
                firstPicture(rank).getWidth());

        rank.profilePicUrl = URL + "%d/picture";
        // ranked last with no points, so its picture is asked for last, and the server has none
        User unknown = new User();
        unknown.username = "Unknown";
        unknown.fbId = 999;
        rank.users.add(unknown);
        rank.loadUsers(rank.users);

        // Width 80 marks the downloaded picture. Its corner pixel must be fully transparent (alpha
        // 0) from the round crop, while its centre must be opaque 0xFF1565C0.
        waitUntil("the downloaded picture shows", () -> firstPicture(rank) != null && firstPicture(rank).getWidth() == 80);
        Bitmap picture = firstPicture(rank);
        assertEquals(80, picture.getHeight());
        assertEquals(0, picture.getPixel(0, 0) >>> 24);
        assertEquals(0xFF1565C0, picture.getPixel(40, 40));
        // Only after the stamp leaves -1 is the file of player 100005 checked. The recorded
        // requests show the server was asked for a known player and for the unknown one that
        // fails.
        waitUntil("the pictures are saved", () -> Preferences.getInstance().getLastFbImageUpdateTimestamp() != -1);
        assertTrue(new File(context().getFilesDir(), "100005").exists());
        assertTrue(server.requests.contains("/100002/picture"));
        assertTrue(server.requests.contains("/999/picture"));
    }
}
