/*
 * Launches the app's screens under Robolectric the way a launcher would and waits for their
 * background loading, both for the tests and for a run that saves a picture of one screen. launch
 * and settings build an activity through setup, then awaitLoading drains the main looper until the
 * latest dialog is closed. rows and findList read the list from the window's view tree. The start
 * test ties these steps together for the screen named by the screen system property.
 */
package org.norvirix.playtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Démarrage de l'application sous Robolectric (lancé par start.sh) : ouvre l'écran demandé par
 * -Dscreen=main|tv|preferences, attend la fin du chargement, enregistre target/<screen>.png et
 * affiche les textes de la liste et le dernier toast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "main");
        // Any value other than "preferences" or "tv", including the default "main", opens the
        // phone launcher screen.
        Activity activity = screen.equals("preferences") ? settings(null)
                : launch(screen.equals("tv") ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view was not laid out to a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Écran : " + activity.getClass().getSimpleName() + " (image : target/" + screen + ".png)");
        for (String row : rows(activity)) {
            System.out.println("  " + row);
        }
        System.out.println("Dernier toast : " + ShadowToast.getTextOfLatestToast());
    }

    /** Démarre l'activité que le manifeste déclare pour cette catégorie, comme le lanceur, et attend son chargement. */
    static Activity launch(String category) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching activity is taken; if the manifest declares none for the category,
        // get(0) throws IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        // Making the intent explicit gives the activity the same intent, with its category, that a
        // launcher would send.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup drives the activity through create, start, postCreate, resume and visible, so its
        // loading has begun before the wait.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        awaitLoading();
        return activity;
    }

    /** Démarre les préférences (par l'intent reçu, s'il y en a un) et attend leur chargement. */
    static PreferencesActivity settings(Intent intent) throws InterruptedException {
        // With a null intent, Robolectric builds a default one for PreferencesActivity.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        awaitLoading();
        return settings;
    }

    /** Les tâches tournent sur de vrais fils ; on vide la file principale jusqu'à ce que plus aucun dialogue ne soit affiché. */
    static void awaitLoading() throws InterruptedException {
        // At most 400 rounds of 50 ms, so about 20 s. If no dialog was shown, or only an older one
        // that is already closed, the method returns after the first idle.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("chargement non terminé");
    }

    /** Les textes de chaque ligne de la liste affichée, séparés par " | ". */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = findList(activity);
        // A screen with no list or no adapter gives an empty result instead of failing.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Each item's view is built fresh from the adapter, so rows off screen are read too,
            // not only the visible children.
            collectTexts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    static ListView findList(Activity activity) {
        // Runs pending main-thread work first, so layouts and adapter updates are done before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        return findList(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order; the first ListView found wins, and null means the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Subclasses of TextView such as Button and EditText are collected as well, in depth-first
        // order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
