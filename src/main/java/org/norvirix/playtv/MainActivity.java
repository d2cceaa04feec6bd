/*
 * Shows the user's favourite TV channels with their current programme, and plays one through an
 * RTSP viewer when it is tapped. Loading runs in two chained background tasks. getProgrammes
 * fetches the guide for the current time into programmesJson and, only on success, starts
 * ListeChaines. ListeChaines fetches the channel list, keeps the favourites found in it, downloads
 * their logos and programme pictures, and fills chaines. Each task's onPostExecute runs on the UI
 * thread, and ListeChaines ends by calling updateView to bind chaines to a ChaineAdapter. The
 * settings button opens PreferencesActivity with request code 1, and a RESULT_OK return repeats
 * the whole load.
 */
package org.norvirix.playtv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.norvirix.playtv.utils.SharedFavoris;
import org.norvirix.playtv.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class MainActivity
 * Activité principale qui charge et affiche la liste des chaines sélectionnées dans les préférences
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read by the background tasks to load favourites and to show the error
     * Toast.
     */
    private Context mContext;
    /**
     * The "result" object of the channel API response, keyed by channel UUID; ListeChaines
     * overwrites it on each load.
     */
    private JSONObject chainesJson;
    /**
     * The "result" object of the guide response, keyed by channel UUID, each value holding that
     * channel's programmes under their own keys; written by getProgrammes and read by
     * ListeChaines, which starts only after it.
     */
    private JSONObject programmesJson;
    private RelativeLayout mListChaines;
    /**
     * Channels shown by updateView; ListeChaines appends to it from its background thread, which
     * is why a reload replaces the list instead of clearing it.
     */
    private List<Chaine> chaines = new ArrayList<>();
    /**
     * Favourites loaded from SharedFavoris; the same Chaine objects are filled in and then added
     * to chaines.
     */
    List<Chaine> favorites;  // Liste des chaines en favoris
    private ListView mListView;
    private ChaineAdapter adapter;
    private String playlist;

    SharedFavoris sharedFavoris;

    private AsyncTask<String, Integer, String> mTask; // Tache en arrière-plan

    private String baseUrl = "http://mafreebox.freebox.fr";
    private String apiUrl = baseUrl + "/api/v3/";
    private String channelUrl = apiUrl + "tv/channels/";        // URL de l'api pour les infos utiles des chaines
    private String iconUrl = apiUrl + "tv/img/channels/logos68x60/";  // URL d'accès aux icones des chaines
    private String epgUrl = apiUrl + "tv/epg/by_channel/";      // URL de l'api pour la liste des prog
    /**
     * The current time in epoch seconds is appended to this when the guide request is built.
     */
    private String epgTimeUrl = apiUrl + "/tv/epg/by_time/";
    private String progUrl = apiUrl + "tv/epg/programs/";       // URL de l'api pour le détail d'un prog
    /**
     * Same prefix as the default url in Chaine, whose getUrl appends the channel id to it.
     */
    private String streamUrl = "rtsp://mafreebox.freebox.fr/fbxtv_pub/stream?namespace=1&service=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, since Android refuses
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full Screen Mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Bouton des paramètres
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, PreferencesActivity.class);
                // Request code 1 is the value onActivityResult checks before deciding to reload.
                startActivityForResult(intent, 1);
            }
        });

        // La fenetre contenant la liste des chaines
        mContext = this;
        mListView = findViewById(R.id.listView);
        mListChaines = findViewById(R.id.list_chaines);

        playlist = channelUrl;

        sharedFavoris = new SharedFavoris();

        // On récupère les programmes puis la liste des chaines en arriere plan
        mTask = new getProgrammes().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from PreferencesActivity with RESULT_OK, which its onBackPressed sets,
        // triggers a reload; any other result leaves the current list in place.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A new list, because ListeChaines appends to it on its own thread while the
                // adapter still shows the old one.
                chaines = new ArrayList<>();
                // On récupère les programmes puis la liste des chaines en arriere plan
                mTask = new getProgrammes().execute();
            }
        }
    }

    /**
     * Reads the reader one char at a time until read returns -1 and returns the whole text as one
     * string; an empty stream gives an empty string, and the caller closes the reader.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();  // Creation de l'objet utilisé pour stocker la réponse de l'api
        int cp;  // CodePoint

        while ((cp = rd.read()) != -1) {
            // read returns a single UTF-16 unit or -1, and -1 has already ended the loop, so the
            // cast keeps every character intact.
            sb.append((char) cp);
        }

        return sb.toString();
    }

    // Mise à jour de la vue, affiche la liste des chaines
    private void updateView() {
        // Restores the splash image behind the list on every refresh.
        ImageView background = findViewById(R.id.mainMobile).findViewById(R.id.splash);
        background.setImageResource(R.drawable.splash);

        // Update de la liste
        if (chaines.size() > 0) {
            // A fresh adapter is built on each call because a reload replaces the chaines list
            // object.
            adapter = new ChaineAdapter(MainActivity.this, chaines);

            mListView.setAdapter(adapter);

            // Focusing the list and selecting its first row lets a remote's D-pad navigate it
            // straight away.
            mListView.requestFocus();
            mListView.setSelection(0);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Chaine mChaine = (Chaine) parent.getItemAtPosition(position);

                    // Hands the RTSP stream URL (base URL plus channel id) to whichever installed
                    // app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mChaine.getUrl()));
                    startActivity(intent);

                }
            });
        } else {
            // Removing the adapter empties any list left over from an earlier load when no
            // favourite was found.
            mListView.setAdapter(null);
            Toast.makeText(this, "Aucune chaine en favoris, veuillez en sélectionner dans les paramètres.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad left closes the activity, but the key event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ListeChaines extends AsyncTask<Void, Integer, Void> {

        /**
         * One dialog per task instance, created on the UI thread together with the task.
         */
        ProgressDialog pDialog = new ProgressDialog(MainActivity.this);

        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog.setMessage("Chargement des chaines en cours");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(channelUrl);  // Creation de l'URL de l'api
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  // Ouverture de la connection à l'api

                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());  // Preparation du buffer à recevoir

                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String jsonText = readAll(rd);
                rd.close();

                // Channel objects sit under "result", keyed by UUID, which the loop below looks
                // up.
                chainesJson = new JSONObject(jsonText);
                chainesJson = chainesJson.getJSONObject("result");
                // Favourites are read on this background thread at every load, so changes saved in
                // PreferencesActivity are picked up after each return.
                favorites = SharedFavoris.getFavorites(mContext);
                // Pour chaque chaine en favoris
                for (Chaine chaine : favorites) {

                    String UUID = chaine.getUuid();
                    // A favourite whose UUID the API no longer lists is skipped and never shown.
                    if (chainesJson.has(UUID)) {

                        String logo = chainesJson.getJSONObject(UUID).getString("logo_url");
                        // logo_url is a path relative to the host, so it is joined to baseUrl for
                        // the download; the Chaine itself keeps only the path.
                        String logoUrl = baseUrl + logo;

                        InputStream logoStream = new URL(logoUrl).openStream();
                        // decodeStream returns null for data it cannot decode, in which case the
                        // row shows no logo.
                        chaine.setLogoBitmap(BitmapFactory.decodeStream(logoStream));
                        logoStream.close();
                        chaine.setLogo(logo);

                        if (programmesJson.has(UUID)) {
                            JSONObject programme = programmesJson.getJSONObject(UUID);
                            Iterator emissions = programme.keys();

                            // Only the first key the iterator returns is used as the current
                            // programme. An empty programme object makes next() throw, which the
                            // last catch logs, ending the loop with only the channels added so
                            // far.
                            JSONObject emission = programme.getJSONObject((String) emissions.next());

                            String infos = "";
                            if (emission.has("category_name")) {
                                infos = emission.getString("category_name");
                            }

                            String titre = "";
                            if (emission.has("title")) {
                                titre = emission.getString("title");
                            }

                            if (emission.has("sub_title")) {
                                // With a sub-title, a title "News" and sub_title "Evening" become
                                // "News : Evening".
                                titre += " : " + emission.getString("sub_title");
                            }

                            if (emission.has("picture")) {
                                String picPath = emission.getString("picture");
                                String picUrl = baseUrl + picPath;

                                InputStream picStream = new URL(picUrl).openStream();
                                // The programme picture is also downloaded synchronously, so each
                                // favourite can cost two extra HTTP fetches.
                                chaine.setPicture(BitmapFactory.decodeStream(picStream));
                                picStream.close();
                            }

                            if (emission.has("duration")) {
                                int duration = emission.getInt("duration");
                                String durationText = Utils.convertSeconds(duration);

                                if (emission.has("date")) {
                                    int start = emission.getInt("date");

                                    DateFormat formatter = new SimpleDateFormat("HH:mm");
                                    // Multiplying epoch seconds by 1000L makes the product a long;
                                    // as an int it would overflow for present-day timestamps. For
                                    // start 7200 and duration 1800, the end is 9000 seconds, and
                                    // in a UTC time zone the range reads 02:00 - 02:30.
                                    String dateStart = formatter.format(new Date(start * 1000L));
                                    String dateEnd = formatter.format(new Date((start + duration) * 1000L));

                                    // infos ends up as the category followed by start time, end
                                    // time and formatted duration, or as the category alone when
                                    // date or duration is missing.
                                    infos += " " + dateStart + " - " + dateEnd + " (" + durationText + ")";
                                }
                            }

                            chaine.setInfos(infos);
                            chaine.setProgramme(titre);

                        }

                        // Only favourites found in the channel list are added, in the order
                        // SharedFavoris returned them; no sort is applied here.
                        chaines.add(chaine);
                    }
                }
            } catch (MalformedURLException e) {
                Log.e("CHAINE", "Malformed : " + e.getMessage());
            } catch (IOException e) {
                Log.e("CHAINE", "IO : " + e.getMessage());
            } catch (JSONException jsone) {
                Log.e("JSON_ERROR", "JSON : " + jsone.getMessage());
            } catch (Exception e) {
                Log.e("MAIN_ERRORRRR", "ERR : " + e.getMessage());
            }
            // No error is passed on: onPostExecute always shows whatever chaines holds, which may
            // be a partial list.
            return null;
        }

        /**
         * Updating parsed JSON data into ListView
         */
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog after loading the channels

            if (pDialog.isShowing())
                pDialog.dismiss();

            // Runs on the UI thread once doInBackground has finished filling chaines.
            updateView();
        }
    }

    private class getProgrammes extends AsyncTask<String, Integer, String> {

        ProgressDialog pDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog.setMessage("Récupération des programmes en cours");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String err = "";
            try {
                // The guide endpoint is given the current time in epoch seconds, so its result
                // covers the programmes airing now.
                long time = System.currentTimeMillis() / 1000L;

                URL url = new URL(epgTimeUrl + time);  // Creation de l'URL de l'api
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  // Ouverture de la connection à l'api
                // Timeouts of 5 s to connect and 10 s to read make an unreachable host end in the
                // IOException catch below instead of waiting on the default timeouts.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());  // Preparation du buffer à recevoir

                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String jsonText = readAll(rd);
                rd.close();

                JSONObject programmes = new JSONObject(jsonText);
                // Only "result" is kept; a response without it throws JSONException and counts as
                // a failure.
                programmesJson = programmes.getJSONObject("result");


            } catch (MalformedURLException e) {
                Log.e("CHAINE", "Malformed : " + e.getMessage());
                err = e.getMessage();

            } catch (IOException e) {
                Log.e("CHAINE", "IO : " + e.getMessage());
                err = e.getMessage();

            } catch (JSONException jsone) {
                Log.e("JSON_ERROR", "JSON : " + jsone.getMessage());
                err = jsone.getMessage();

            } catch (Exception e) {
                Log.e("HTTP ERROR", "Error : " + e.getMessage());
                err = e.getMessage();
            }

            // An empty string means success; otherwise the caught exception's message is returned.
            return err;
        }

        @Override
        protected void onPostExecute(String err) {
            pDialog.dismiss();

            // The channel task is started only from here, on success, so programmesJson is already
            // set when ListeChaines reads it.
            if (err != "") {
                Toast.makeText(mContext, "Accès à la freebox impossible", Toast.LENGTH_LONG).show();
            } else {
                // On récupère la liste des chaines en arriere plan
                new ListeChaines().execute();
            }
        }
    }
}
