/*
 * Drives each feature through the activities that the manifest declares for the phone and TV
 * launchers, and through the settings screen, under Robolectric with the zone fixed to
 * Asia/Kolkata. Before every test, setUp serves four channels: Info and Sport on air, Ciné with no
 * programme, and Radio not available. Tests store favourites the way settings do, launch a screen
 * through StartScreen, which waits for the loading dialog to close, then compare rows, icons,
 * toasts and started intents. The channel constants and static helpers are also used by
 * ScreenRulesTest.
 */
package org.norvirix.playtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvirix.playtv.utils.SharedFavoris;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** One test per feature of the app, through the activities as the manifest registers them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * INFO carries every optional field, so its row exercises the category, the "title :
     * sub_title" text and a picture loaded from the server.
     */
    static final String INFO = Box.channel("uuid-webtv-201", "Info", true,
            Box.onAir("\"title\": \"Journal\", \"sub_title\": \"Nuit\", \"category_name\": \"Information\", \"picture\": \"/pics/201.png\""));
    /**
     * SPORT has only a title, and its row is expected to show the title alone, with no " : ".
     */
    static final String SPORT = Box.channel("uuid-webtv-45", "Sport", true, Box.onAir("\"title\": \"Multiplex\""));
    static final String CINE = Box.channel("uuid-webtv-612", "Ciné", true);
    /**
     * RADIO is marked not available. The settings list expected in
     * settingsListAvailableChannelsSortedByIdWithTheVersion leaves it out, even though its id 7 is
     * the lowest.
     */
    static final String RADIO = Box.channel("uuid-webtv-7", "Radio", false);

    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // times() adds a fixed +5:30 offset, so the zone must be Asia/Kolkata for the expected
        // strings to match.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // This rewrites the data file before each test. The running server reads it again at each
        // request, so a test never sees the channels of an earlier one.
        Box.serve(INFO, SPORT, CINE, RADIO);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Stores favourites as the settings screen builds them. */
    static void favourite(Context context, String name, String uuid) {
        Chaine chaine = new Chaine(name);
        chaine.setUuid(uuid);
        new SharedFavoris().addFavorite(context, chaine);
    }

    /**
     * Needs getFavorites to return a list. ScreenRulesTest expects null before anything was ever
     * stored, and this loop would then throw NullPointerException.
     */
    static List<String> uuids(Context context) {
        List<String> uuids = new ArrayList<>();
        for (Chaine chaine : SharedFavoris.getFavorites(context)) {
            uuids.add(chaine.getUuid());
        }
        return uuids;
    }

    /** Start and end of a 3 h programme in Asia/Kolkata (UTC+5:30), and its duration. */
    static String times(long start) {
        // START is a whole UTC hour and 19800 s is 5 h 30 min. For example, 10:00 UTC gives "15:30
        // - 18:30 (3h0min)", and 21:00 UTC wraps through the modulo to "02:30 - 05:30 (3h0min)".
        // LocalTime prints no seconds when they are zero.
        return LocalTime.ofSecondOfDay((start + 19800) % 86400) + " - " + LocalTime.ofSecondOfDay((start + 19800 + 10800) % 86400) + " (3h0min)";
    }

    static void click(Activity activity, int position) {
        ListView list = StartScreen.findList(activity);
        // getChildAt uses the index among visible children, which matches the adapter position
        // only while the list is scrolled to its top; the id passed is simply the position.
        list.performItemClick(list.getChildAt(position), position, position);
        // Runs the work the click posted to the main thread, such as toasts and started
        // activities, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int drawable(ImageView view) {
        // Gives the resource id the drawable was loaded from, so icons can be compared with
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void phoneScreenShowsStoredFavouritesInTheirOrder() throws Exception {
        // Sport is stored before Info, and the rows are expected in that stored order, not in id
        // order.
        favourite(context, "Sport", "uuid-webtv-45");
        favourite(context, "Info", "uuid-webtv-201");
        Activity main = StartScreen.launch(Intent.CATEGORY_LAUNCHER);

        assertTrue(main instanceof MainActivity);
        assertEquals(Arrays.asList("Sport |  " + times(Box.START) + " | Multiplex",
                "Info | Information " + times(Box.START) + " | Journal : Nuit"), StartScreen.rows(main));
        View info = StartScreen.findList(main).getChildAt(1);
        // The server's PNGs are 68 pixels wide, so this width shows that both the logo and the
        // programme picture were fetched and decoded.
        assertEquals(68, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.logo)).getDrawable()).getBitmap().getWidth());
        assertEquals(68, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.picture)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void clickOnRowOpensTheStreamOnBothScreens() throws Exception {
        favourite(context, "Info", "uuid-webtv-201");
        for (String launcher : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Activity screen = StartScreen.launch(launcher);
            // Row 0 is Info, whose id 201 is expected at the end of the rtsp URL of the
            // ACTION_VIEW intent.
            click(screen, 0);

            Intent watch = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, watch.getAction());
            assertEquals("rtsp://mafreebox.freebox.fr/fbxtv_pub/stream?namespace=1&service=201", watch.getDataString());
        }
    }

    @Test
    public void settingsOpenForResultAndTheirReturnReloadsTheList() throws Exception {
        favourite(context, "Info", "uuid-webtv-201");
        Activity main = StartScreen.launch(Intent.CATEGORY_LAUNCHER);
        // The phone opens settings with the fab and the TV with DPAD_RIGHT; both are expected to
        // start PreferencesActivity for result with request code 1.
        main.findViewById(R.id.fab).performClick();
        Activity tv = StartScreen.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        for (Activity screen : new Activity[] {main, tv}) {
            ListView list = StartScreen.findList(screen);
            ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(PreferencesActivity.class.getName(), open.intent.getComponent().getClassName());
            assertEquals(1, open.requestCode);

            // Settings are built with the intent that was captured, as the framework would deliver
            // it.
            PreferencesActivity settings = StartScreen.settings(open.intent);
            // Settings sort by id, so row 0 is Sport (45), and clicking it adds Sport after the
            // stored Info.
            click(settings, 0);
            // Closing differs per device: BACK on the phone and DPAD_LEFT on the TV, and each must
            // finish with RESULT_OK.
            settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, screen == main ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_DPAD_LEFT));
            assertTrue(settings.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

            // Hands the result back to the calling screen, which should start reloading its
            // favourites.
            shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
            // ListView throws at its next layout if its adapter's count changed without notice.
            assertEquals(list.getCount(), list.getAdapter().getCount());
            StartScreen.awaitLoading();
            List<String> rows = StartScreen.rows(screen);
            // Sport was added last, so after the reload it is expected as the last row.
            assertEquals("Sport", rows.get(rows.size() - 1).split(" \\| ")[0]);
            // Clearing here means the TV pass does not start with the Sport added during the phone
            // pass.
            new SharedFavoris().clearFavorite(context);
        }
    }

    @Test
    public void settingsListAvailableChannelsSortedByIdWithTheVersion() throws Exception {
        favourite(context, "Info", "uuid-webtv-201");
        PreferencesActivity settings = StartScreen.settings(null);

        // "1.0" is the version name this build is expected to show.
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        // The expected order is 45, 201, 612, so rows are sorted by the number after the uuid's
        // last dash, and the unavailable Radio is absent.
        assertEquals(Arrays.asList("Sport", "Info", "Ciné"), StartScreen.rows(settings));
        int[] icons = {R.drawable.favorite_off, R.drawable.favorite_on, R.drawable.favorite_off};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], drawable(StartScreen.findList(settings).getChildAt(i).findViewById(R.id.favoris_icon)));
        }
    }

    @Test
    public void clickOnSettingsRowAddsThenRemovesTheFavourite() throws Exception {
        PreferencesActivity settings = StartScreen.settings(null);
        // The icon is taken once before the clicks, so the later checks require the same row view
        // to be updated in place.
        ImageView icon = StartScreen.findList(settings).getChildAt(1).findViewById(R.id.favoris_icon);

        // Position 1 is Info (201) in the id-sorted settings list.
        click(settings, 1);
        assertEquals(Arrays.asList("uuid-webtv-201"), uuids(context));
        assertEquals(R.drawable.favorite_on, drawable(icon));
        assertEquals(context.getString(R.string.add_fav), ShadowToast.getTextOfLatestToast());

        click(settings, 1);
        assertEquals(Arrays.asList(), uuids(context));
        assertEquals(R.drawable.favorite_off, drawable(icon));
        assertEquals(context.getString(R.string.remove_fav), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearButtonEmptiesTheFavouritesAndTurnsEveryIconOff() throws Exception {
        favourite(context, "Sport", "uuid-webtv-45");
        favourite(context, "Ciné", "uuid-webtv-612");
        PreferencesActivity settings = StartScreen.settings(null);
        ListView list = StartScreen.findList(settings);

        settings.findViewById(R.id.clear).performClick();
        // Same adapter-count check as in the settings-return test, for the list that the clear
        // button reloads.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        StartScreen.awaitLoading();

        assertEquals(Arrays.asList(), uuids(context));
        assertEquals(context.getString(R.string.clear_fav), ShadowToast.getTextOfLatestToast());
        // All three listed channels must show the off icon, including the two that were
        // favourites.
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.favorite_off, drawable(StartScreen.findList(settings).getChildAt(i).findViewById(R.id.favoris_icon)));
        }
    }

    @Test
    public void tvScreenShowsFavouritesOverTheSplashAndSplashInfoWithoutAny() throws Exception {
        // No favourite is stored yet, so the TV screen is expected to show splashinfo, an empty
        // list and a toast pointing to the settings.
        Activity empty = StartScreen.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        assertTrue(empty instanceof TvActivity);
        assertEquals(R.drawable.splashinfo, drawable(empty.findViewById(R.id.splash)));
        assertEquals(0, StartScreen.findList(empty).getCount());
        assertTrue(ShadowToast.showedToast("Aucune chaine en favoris, veuillez en sélectionner dans les paramètres."));

        favourite(context, "Info", "uuid-webtv-201");
        Activity tv = StartScreen.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // With one favourite, the plain splash is expected instead, with the list drawn over it.
        assertEquals(R.drawable.splash, drawable(tv.findViewById(R.id.splash)));
        assertEquals(Arrays.asList("Info | Information " + times(Box.START) + " | Journal : Nuit"), StartScreen.rows(tv));
    }

    @Test
    public void dpadLeftClosesThePhoneAndTvScreens() throws Exception {
        for (String launcher : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Activity screen = StartScreen.launch(launcher);
            // DPAD_LEFT is expected to finish both launcher screens, even with no favourite
            // stored.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            assertTrue(screen.isFinishing());
        }
    }
}
