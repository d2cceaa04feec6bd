/*
 * Runs under Robolectric with the default time zone pinned to Asia/Kolkata, so the programme times
 * built by ScreensTest.times match what the screens show. The favourite tests work on stored
 * preferences through the ScreensTest helpers. The screen tests either fill the local HTTP server
 * through Box.serve or stop it, then open activities with StartScreen and read their rows and
 * toasts. Box keeps one server process across tests, so after the test that stops it, the next
 * serve call starts a new process.
 */
package org.norvirix.playtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvirix.playtv.utils.SharedFavoris;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone zone;

    @Before
    public void setUp() {
        // The default zone is JVM-wide, so the previous one is saved here and restored in
        // tearDown; otherwise later tests would run in Kolkata time.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void storedFavouritesKeepDuplicatesUntilRemovedAndClearLeavesAnEmptyList() {
        SharedFavoris sharedFavoris = new SharedFavoris();
        // Before anything is stored, the expected result is null rather than an empty list; after
        // clearFavorite it is an empty list.
        assertNull(SharedFavoris.getFavorites(context));

        ScreensTest.favourite(context, "Info", "uuid-webtv-201");
        ScreensTest.favourite(context, "Sport", "uuid-webtv-45");
        // Adding the same uuid a second time is expected to keep both copies, giving three
        // entries.
        ScreensTest.favourite(context, "Info", "uuid-webtv-201");
        assertEquals(Arrays.asList("uuid-webtv-201", "uuid-webtv-45", "uuid-webtv-201"), ScreensTest.uuids(context));

        Chaine info = new Chaine("Info");
        info.setUuid("uuid-webtv-201");
        // A fresh Chaine with only the uuid set is enough to remove, and both copies of 201 are
        // expected to go.
        sharedFavoris.removeFavorite(context, info);
        assertEquals(Arrays.asList("uuid-webtv-45"), ScreensTest.uuids(context));
        assertFalse(sharedFavoris.checkFavoriteItem(context, "uuid-webtv-201"));
        assertTrue(sharedFavoris.checkFavoriteItem(context, "uuid-webtv-45"));

        sharedFavoris.clearFavorite(context);
        assertEquals(Arrays.asList(), SharedFavoris.getFavorites(context));
    }

    @Test
    public void rowsLeaveOutAbsentFieldsAndListAChannelWithNoProgramme() throws Exception {
        // Doc's programme has only a sub_title, and CINE has no programme at all. This checks what
        // a row shows when fields are missing.
        Box.serve(Box.channel("uuid-webtv-3", "Doc", true, Box.onAir("\"sub_title\": \"Voyages\"")), ScreensTest.CINE);
        ScreensTest.favourite(context, "Doc", "uuid-webtv-3");
        ScreensTest.favourite(context, "Ciné", "uuid-webtv-612");

        for (String launcher : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Activity screen = StartScreen.launch(launcher);
            // The missing category leaves a leading space before the times, and the missing title
            // leaves " : Voyages". A channel with nothing on air still gets a row, with three
            // empty texts.
            assertEquals(Arrays.asList("Doc |  " + ScreensTest.times(Box.START) + " |  : Voyages", "Ciné |  | "), StartScreen.rows(screen));
            ImageView picture = StartScreen.findList(screen).getChildAt(0).findViewById(R.id.picture);
            // Doc has no picture field, so the picture view is expected to hold a BitmapDrawable
            // with no bitmap rather than no drawable.
            assertNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        }
    }

    @Test
    public void anUnreachableBoxIsToldOnEveryScreen() throws Exception {
        // This ends the server process, so every request from the app fails to connect.
        Box.stop();
        ScreensTest.favourite(context, "Info", "uuid-webtv-201");
        for (String launcher : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER, null}) {
            ShadowToast.reset();
            // A null launcher stands for the settings screen, so the same check runs on all three
            // activities.
            Activity screen = launcher == null ? StartScreen.settings(null) : StartScreen.launch(launcher);
            // The class name is the assertion message, so a failure names the screen that missed
            // the toast.
            assertEquals(screen.getClass().getSimpleName(), "Accès à la freebox impossible", ShadowToast.getTextOfLatestToast());
            assertEquals(0, StartScreen.findList(screen).getChildCount());
        }
    }

    @Test
    public void settingsWithNoChannelShowTheCentredMessage() throws Exception {
        // With no arguments, serve writes {"channels": []}, so the box answers but lists nothing.
        Box.serve();
        PreferencesActivity settings = StartScreen.settings(null);

        RelativeLayout list = settings.findViewById(R.id.list_favoris);
        // The message is expected to be the last child added to list_favoris, centred by its
        // CENTER_IN_PARENT rule.
        TextView message = (TextView) list.getChildAt(list.getChildCount() - 1);
        assertEquals("Vous devez être connecté sur le même réseau qu'une freebox avec l'option multiTV.", message.getText().toString());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) message.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);
    }
}
