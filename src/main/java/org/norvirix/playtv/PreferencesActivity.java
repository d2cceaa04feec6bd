/*
 * Lists every channel the API marks available, sorted by id, and lets the user toggle each one as
 * a favourite stored through SharedFavoris. onCreate shows the app version and starts
 * ListeChaines. ListeChaines fetches and parses the channel list in the background and, on
 * success, calls updateView, which binds the list to a FavorisAdapter or, when there is no
 * channel, shows a centred message. A tap on a row reads the icon tag set by FavorisAdapter to
 * choose between adding and removing the favourite. Leaving through back or D-pad left returns
 * RESULT_OK, which makes MainActivity reload its favourites.
 */
package org.norvirix.playtv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.norvirix.playtv.utils.SharedFavoris;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class PreferencesActivity
 */
public class PreferencesActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the context for SharedFavoris calls and Toasts inside
     * listeners.
     */
    Activity activity;
    private Context mContext;
    /**
     * The channel API "result" object, keyed by channel; each ListeChaines run overwrites it.
     */
    private JSONObject chainesJson;
    private RelativeLayout mListChaines;
    /**
     * Rows for FavorisAdapter, which ListeChaines appends from its background thread and then
     * sorts by id.
     */
    private List<Chaine> chaines = new ArrayList<>();
    private SharedFavoris sharedFavoris;
    private ListView mListView;

    private String baseUrl = "http://mafreebox.freebox.fr";
    private String apiUrl = baseUrl + "/api/v3/";
    private String channelUrl = apiUrl + "tv/channels/";        // URL de l'api pour les infos utiles des chaines
    private String iconUrl = apiUrl + "tv/img/channels/logos68x60/";  // URL d'accès aux icones des chaines

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Has to come before setContentView, as window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full Screen Mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preferences);

        // La fenetre contenant la liste des chaines
        mContext = this;
        mListView = findViewById(R.id.listFavoris);
        mListChaines = findViewById(R.id.list_favoris);
        activity = this;

        sharedFavoris = new SharedFavoris();

        // version
        PackageInfo pInfo = null;
        try {
            // The versionName of this package is shown in the version TextView below.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        TextView showVersion = findViewById(R.id.version);
        showVersion.setText(version);

        //On récupère les infos des chaines
        chaines.clear();
        // chaines was cleared just before, so the list holds only what this load adds.
        new ListeChaines().execute();
    }

    public void clearFavorites(View view) {
        // All stored favourites are removed first. The list is then reloaded so that
        // FavorisAdapter recomputes each row's icon from SharedFavoris and shows every channel as
        // not favourite.
        sharedFavoris.clearFavorite(activity);
        // A new list: ListeChaines fills it on its own thread while the adapter shows the old one.
        chaines = new ArrayList<>();
        Toast.makeText(activity, activity.getResources().getString(R.string.clear_fav), Toast.LENGTH_SHORT).show();

        new ListeChaines().execute();
    }

    /**
     * Reads until read returns -1, one char at a time, and returns the whole text; the caller
     * closes the reader.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();  // Creation de l'objet utilisé pour stocker la réponse de l'api
        int cp;  // CodePoint

        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }

        return sb.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys go through onBackPressed so the result is set before the activity finishes;
        // the event then still reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            onBackPressed();

            Log.e("PREF", "BACK PRESSED !");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is what MainActivity.onActivityResult waits for before reloading; the "result"
        // extra is not read there.
        Intent returnIntent = new Intent(Intent.ACTION_MAIN);
        returnIntent.putExtra("result","valeur de retour si besoin");
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    // Mise à jour de la vue, affiche la liste des chaines
    private void updateView() {

        // Update de la liste
        if (chaines.size() > 0) {
            // Built over the current chaines object, which clearFavorites replaces before
            // reloading.
            FavorisAdapter adapter = new FavorisAdapter(PreferencesActivity.this, chaines);

            mListView.setAdapter(adapter);
            // Selecting and focusing the first row lets a D-pad move through the list right away.
            mListView.setSelection(0);
            mListView.requestFocus();
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Chaine mChaine = (Chaine) parent.getItemAtPosition(position);
                    ImageView fav = view.findViewById(R.id.favoris_icon);

                    // The tag, "grey" or "red", was set by FavorisAdapter from SharedFavoris. It
                    // is updated here together with the icon, so repeated taps alternate between
                    // add and remove without rebuilding the list.
                    if (fav.getTag().toString().equalsIgnoreCase("grey")) {
                        sharedFavoris.addFavorite(activity, mChaine);

                        // This flag on the Chaine mirrors the stored state; the icon is driven by
                        // the tag and SharedFavoris, not by it.
                        mChaine.setFavoris(1);
                        fav.setTag("red");
                        fav.setImageResource(R.drawable.favorite_on);
                        Toast.makeText(activity, activity.getResources().getString(R.string.add_fav), Toast.LENGTH_SHORT).show();
                    } else {
                        sharedFavoris.removeFavorite(activity, mChaine);

                        mChaine.setFavoris(0);
                        fav.setTag("grey");
                        fav.setImageResource(R.drawable.favorite_off);
                        Toast.makeText(activity, activity.getResources().getString(R.string.remove_fav), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Shown when the load produced no available channel. The message is added to the
            // list_favoris layout rather than to the ListView.
            TextView noChannel = new TextView(this);
            noChannel.setText("Vous devez être connecté sur le même réseau qu'une freebox avec l'option multiTV.");
            noChannel.setTextSize(getResources().getDimension(R.dimen.no_channel_txt));
            noChannel.setTextColor(getResources().getColor(R.color.colorAccent));
            mListChaines.addView(noChannel);

            // Add Layout params
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)noChannel.getLayoutParams();
            // After addView the view carries default RelativeLayout params, which is what makes
            // the cast above valid; CENTER_IN_PARENT then centres the message.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            noChannel.setLayoutParams(params);
        }
    }

    private class ListeChaines extends AsyncTask<String, Integer, String> {

        /**
         * A non-cancelable dialog shown from onPreExecute until onPostExecute dismisses it.
         */
        ProgressDialog pDialog = new ProgressDialog(PreferencesActivity.this);

        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog.setMessage("Chargement des chaines en cours");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String err = "";
            try {
                URL url = new URL(channelUrl);  // Creation de l'URL de l'api
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  // Ouverture de la connection à l'api
                // Short connect and read timeouts send an unreachable host into the IOException
                // catch, which reports the error.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());  // Preparation du buffer à recevoir

                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String jsonText = readAll(rd);
                rd.close();

                chainesJson = new JSONObject(jsonText);
                // Channels sit under "result"; each value is expected to hold the available, uuid,
                // name and logo_url fields read below.
                chainesJson = chainesJson.getJSONObject("result");

                // Pour chaque chaine dans le fichier JSON
                Iterator<String> keys = chainesJson.keys();
                while (keys.hasNext()) {

                    String key = keys.next();
                    Log.i("JSON_CHAINES", "CHECK : " + key);
                    JSONObject channel = chainesJson.getJSONObject(key);

                    // getString returns the text form of the value, so a boolean true and the
                    // string "true" both pass; any other value skips the channel.
                    if ("true".equals(channel.getString("available"))) {
                        String UUID = channel.getString("uuid");
                        String nom = channel.getString("name");
                        String logo = channel.getString("logo_url");

                        Chaine chaine = new Chaine(nom);
                        // setUuid derives the numeric id from the last dash-separated part, so
                        // "a-b-201" gives 201, and that id drives both the sort and the stream
                        // URL.
                        chaine.setUuid(UUID);
                        // Unlike in MainActivity, the full URL, not the relative path, is stored
                        // as the logo here.
                        chaine.setLogo(baseUrl + logo);

                        Log.i("JSON_CHAINES","UUID : " + UUID + " ID : " + chaine.getId());
                        chaines.add(chaine);
                    }
                }

                // After disconnecting, the list is sorted in ascending id order with
                // ChaineComparator.
                urlConnection.disconnect();

                // Tri de la liste par ID
                Collections.sort(chaines, new ChaineComparator());

                Log.i("COLLECTION", "NB Chaines Dispo : " + chaines.size());

            } catch (MalformedURLException e) {
                Log.e("CHAINE", "Malformed : " + e.getMessage());
                err = e.getMessage();

            } catch (IOException e) {
                Log.e("CHAINE", "IO : " + e.getMessage());
                err = e.getMessage();

            } catch (JSONException jsone) {
                Log.e("JSON_ERROR", "JSON : " + jsone.getMessage());
                err = jsone.getMessage();
            }

            // Empty on success, otherwise the caught exception's message.
            return err;
        }

        /**
         * Updating parsed JSON data into ListView
         */
        protected void onPostExecute(String err) {
            // Dismiss the progress dialog after loading the channels

            if (pDialog.isShowing())
                pDialog.dismiss();

            // On failure only the Toast appears and the list is left as it was; only a successful
            // load rebuilds the view.
            if (err != "") {
                Toast.makeText(mContext, "Accès à la freebox impossible", Toast.LENGTH_LONG).show();
            } else {

                updateView();
            }
        }
    }
}
