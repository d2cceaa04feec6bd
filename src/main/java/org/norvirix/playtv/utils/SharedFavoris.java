/*
 * Stores the favourite channels as one Gson JSON array under a single key in private
 * SharedPreferences. Each change reads the whole list with getFavorites, edits it and writes it
 * all back through saveFavorites. getFavorites returns null when nothing has ever been saved, so
 * callers must check for it. Channels are matched by uuid.
 */
package org.norvirix.playtv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.norvirix.playtv.Chaine;

public class SharedFavoris {

    public static final String PREFS_NAME = "CHAINE_APP";
    public static final String FAVORITES = "Chaine_Favorite";

    public SharedFavoris() {
        super();
    }

    public void saveFavorites(Context context, List<Chaine> favorites) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(favorites);

        editor.putString(FAVORITES, jsonFavorites);

        // commit writes to storage synchronously and returns only when the write has finished.
        editor.commit();
    }

    public void addFavorite(Context context, Chaine chaine) {
        List<Chaine> favorites = getFavorites(context);
        if (favorites == null)
            favorites = new ArrayList<Chaine>();

        // Duplicates are not checked, so adding the same channel twice stores it twice;
        // removeFavorite removes every copy with that uuid.
        favorites.add(chaine);
        saveFavorites(context, favorites);
    }

    public void removeFavorite(Context context, Chaine chaine) {

        List<Chaine> favorites = getFavorites(context);
        if (favorites != null) {
            Iterator<Chaine> iterator = favorites.iterator();
            while (iterator.hasNext()) {
                Chaine item = iterator.next();
                if (item.getUuid().equals(chaine.getUuid())) {
                    Log.e("FAVORIS", "Suppression de " + item.getName());
                    iterator.remove();
                }
            }
            saveFavorites(context, favorites);
        }
    }

    public void clearFavorite(Context context) {
        saveFavorites(context, new ArrayList<Chaine>());
    }

    public static ArrayList<Chaine> getFavorites(Context context) {
        SharedPreferences settings;
        List<Chaine> favorites;

        settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        // Checking for the key lets a list that was never saved (null) be told apart from one that
        // was cleared (an empty list).
        if (settings.contains(FAVORITES)) {
            String jsonFavorites = settings.getString(FAVORITES, null);
            Gson gson = new Gson();
            Chaine[] favoriteItems = gson.fromJson(jsonFavorites,
                    Chaine[].class);

            favorites = Arrays.asList(favoriteItems);
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that the
            // add and remove callers can change.
            favorites = new ArrayList<Chaine>(favorites);
        } else
            return null;

        return (ArrayList<Chaine>) favorites;
    }

    public boolean checkFavoriteItem(Context ctx, String uuid) {
        boolean check = false;
        List<Chaine> favorites = getFavorites(ctx);
        if (favorites != null) {
            for (Chaine chaine : favorites) {
                if (chaine.getUuid().equals(uuid)) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }
}
