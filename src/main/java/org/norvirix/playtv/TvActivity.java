/*
 * Shows the stored favourite TV channels, each with the programme airing now, and opens a
 * channel's stream when it is clicked. onCreate starts getProgrammes, which fetches the guide for
 * the current second into programmesJson. Only if that succeeds does it start ListeChaines, which
 * fetches the channel list, keeps the favourites found in it, downloads their logos and programme
 * details into chaines, and then calls updateView on the UI thread. This order is required because
 * ListeChaines reads programmesJson. Right on the D-pad opens the preferences and a RESULT_OK
 * return reruns the whole chain; left closes the activity.
 */
package org.norvirix.playtv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
import java.util.List;

import org.norvirix.playtv.utils.SharedFavoris;
import org.norvirix.playtv.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class TvActivity extends AppCompatActivity {

    /**
     * Filled on ListeChaines' background thread and later given to the adapter by updateView; it
     * is replaced, not cleared, before each reload.
     */
    private List<Chaine> chaines = new ArrayList<>();
    /**
     * Null when nothing has been saved yet (see SharedFavoris.getFavorites).
     */
    List<Chaine> favorites;

    /**
     * Holds the "result" object of the channel list, keyed by channel uuid.
     */
    private JSONObject chainesJson;
    /**
     * Holds the "result" object of the by-time guide, keyed by channel uuid and then by programme
     * id.
     */
    private JSONObject programmesJson;

    private String playlist;
    private String baseUrl = "http://mafreebox.freebox.fr";
    /**
     * The URLs below are built from the fields above them, so these initialisers depend on their
     * order and a change to baseUrl moves all of them.
     */
    private String apiUrl = baseUrl+"/api/v3/";
    private String channelUrl = apiUrl+"tv/channels/";
    private String iconUrl = apiUrl+"tv/img/channels/logos68x60/";
    private String epgUrl = apiUrl+"tv/epg/by_channel/";
    private String epgTimeUrl = apiUrl+"/tv/epg/by_time/";
    private String progUrl = apiUrl + "tv/epg/programs/";
    private String streamUrl = "rtsp://mafreebox.freebox.fr/fbxtv_pub/stream?namespace=1&service=";

    private Context mContext;

    private ListView mListView;
    private RelativeLayout mListChaines;

    SharedFavoris sharedFavoris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);

        // Starts on the normal splash image; updateView swaps it for splashinfo when there are no
        // channels to show.
        View splash = findViewById(R.id.mainTV);
        ((ImageView) splash.findViewById(R.id.splash)).setImageResource(R.drawable.splash);

        mContext = this;

        mListView = findViewById(R.id.listViewTv);
        mListChaines = findViewById(R.id.list_chaines_tv);
        playlist = channelUrl;

        sharedFavoris = new SharedFavoris();

        new getProgrammes().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the request code used by onKeyDown when it opens PreferencesActivity.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                // A new list before reloading, so the refreshed favourites are not appended after
                // the old ones, and the adapter's list is not changed from ListeChaines' thread.
                chaines = new ArrayList<>();
                new getProgrammes().execute();
            }
        }
    }

    /**
     * Reads one char at a time until the reader returns -1; callers pass a BufferedReader, so each
     * read is served from the buffer.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    private class ListeChaines extends AsyncTask<Void, Integer, Void> {

        ProgressDialog pDialog;

        /**
         * The dialog is created when the task is constructed, on the UI thread, and shown in
         * onPreExecute.
         */
        public ListeChaines() {
            pDialog = new ProgressDialog(TvActivity.this);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setMessage("Chargement des chaines en cours");
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                URL url = new URL(channelUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));

                String jsonText = readAll(rd);
                rd.close();

                chainesJson = new JSONObject(jsonText);
                // Only the "result" object is kept; each of its keys is a channel uuid.
                chainesJson = chainesJson.getJSONObject("result");

                // The stored order of the favourites sets the order of the list on screen. If
                // nothing is stored this is null, and the loop below throws a NullPointerException
                // that the last catch logs, leaving chaines empty.
                favorites = SharedFavoris.getFavorites(mContext);

                for(Chaine chaine : favorites) {
                    String chaineId = chaine.getUuid();

                    // Favourites that no longer appear in the channel list are skipped and never
                    // shown.
                    if (chainesJson.has(chaineId)) {
                        String logo = chainesJson.getJSONObject(chaineId).getString("logo_url");

                        // logo_url is a path on the box, so it is appended to baseUrl.
                        InputStream logoStream = new URL(baseUrl + logo).openStream();
                        chaine.setLogoBitmap(BitmapFactory.decodeStream(logoStream));
                        logoStream.close();
                        chaine.setLogo(logo);

                        // programmesJson was set by getProgrammes, which starts this task only
                        // after a successful fetch.
                        if(programmesJson.has(chaineId)) {
                            JSONObject channelJson = programmesJson.getJSONObject(chaineId);

                            // Only the first programme listed for the channel is shown
                            String programmeId = channelJson.keys().next();
                            JSONObject prog = channelJson.getJSONObject(programmeId);
                            String infos = "";

                            if (prog.has("category_name"))
                                infos = prog.getString("category_name");

                            // For a category of "Film", a duration of 5400 and a start of 20:50,
                            // infos becomes "Film 20:50 - 22:20 (1h30min)". The times are
                            // formatted in the device's default time zone.
                            if (prog.has("duration")) {
                                int duration = prog.getInt("duration");
                                String dureeEmission = Utils.convertSeconds(duration);

                                if (prog.has("date")) {
                                    int timeBeg = prog.getInt("date");
                                    DateFormat df = new SimpleDateFormat("HH:mm");
                                    // The seconds are cast to long before the multiplication by
                                    // 1000, because a current timestamp of about 1.7e9 times 1000
                                    // would overflow an int.
                                    infos += " " + df.format(new Date(((long) timeBeg) * 1000))
                                            + " - "
                                            + df.format(new Date(((long) (timeBeg + duration)) * 1000))
                                            + " (" + dureeEmission + ")";
                                }
                            }

                            String title = "";
                            // A title of "Journal" with a sub_title of "Soir" gives "Journal :
                            // Soir"; with only a sub_title the result starts with " : ".
                            if (prog.has("title"))
                                title = prog.getString("title");

                            if (prog.has("sub_title"))
                                title = title + " : " + prog.getString("sub_title");

                            if (prog.has("picture")) {
                                InputStream picStream = new URL(baseUrl + prog.getString("picture")).openStream();
                                chaine.setPicture(BitmapFactory.decodeStream(picStream));
                                picStream.close();
                            }

                            chaine.setInfos(infos);
                            chaine.setProgramme(title);
                        }

                        // A favourite found in the channel list is added even when the guide has
                        // no entry for it; it then simply has no programme data.
                        chaines.add(chaine);
                    }
                }

            } catch (MalformedURLException e) {
                Log.e("CHAINE", "Malformed : " + e.getMessage());
            } catch (IOException e) {
                Log.e("CHAINE", "IO : " + e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON_ERROR", "JSON : " + e.getMessage());
            } catch (Exception e) {
                Log.e("TV_ERRORRRR", "ERR : " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pDialog.isShowing())
                pDialog.dismiss();

            // Runs on the UI thread, so the list view can be updated here.
            updateView();
        }
    }

    /**
     * Returns an empty string on success and the exception message on failure; onPostExecute uses
     * this to decide whether to load the channels.
     */
    private class getProgrammes extends AsyncTask<String, Integer, String> {

        ProgressDialog pDialog;

        public getProgrammes() {
            pDialog = new ProgressDialog(TvActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setMessage("Récupération des programmes en cours");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {

            String message = "";

            try {
                // The guide is requested for the current Unix time in seconds.
                long currentTimestamp = System.currentTimeMillis() / 1000;
                URL url = new URL(epgTimeUrl + currentTimestamp);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // A timeout raises a SocketTimeoutException, which is an IOException and is
                // handled by the catch below.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));

                String jsonText = readAll(rd);
                rd.close();
                JSONObject json = new JSONObject(jsonText);
                programmesJson = json.getJSONObject("result");

            } catch (MalformedURLException e) {
                message = e.getMessage();
                Log.e("CHAINE", "Malformed : " + e.getMessage());
            } catch (IOException e) {
                message = e.getMessage();
                Log.e("CHAINE", "IO : " + e.getMessage());
            } catch (JSONException e) {
                message = e.getMessage();
                Log.e("JSON_ERROR", "JSON : " + e.getMessage());
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pDialog.isShowing())
                pDialog.dismiss();

            // On failure a toast is shown and ListeChaines is never started, so the list keeps its
            // previous contents.
            if(result != "") {
                Toast.makeText(mContext, "Accès à la freebox impossible", Toast.LENGTH_LONG).show();
            } else {
                new ListeChaines().execute();
            }
        }
    }

    private void updateView() {
        if(chaines.size() > 0) {
            View splash = findViewById(R.id.mainTV);
            ((ImageView) splash.findViewById(R.id.splash)).setImageResource(R.drawable.splash);

            // The adapter receives the chaines list itself.
            ChaineAdapter adapter = new ChaineAdapter(TvActivity.this, chaines);

            mListView.setAdapter(adapter);
            // Selecting the first row and taking focus lets the D-pad move through the list at
            // once.
            mListView.setSelection(0);
            mListView.requestFocus();

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Chaine chaine = (Chaine) parent.getItemAtPosition(position);
                    // ACTION_VIEW passes the channel's URL to whatever app can open it, which
                    // plays the stream.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(chaine.getUrl()));
                    startActivity(i);
                }
            });
        } else {
            // Removing the adapter clears any list left over from before a reload that found no
            // channels.
            mListView.setAdapter(null);
            Toast.makeText(TvActivity.this, "Aucune chaine en favoris, veuillez en sélectionner dans les paramètres.", Toast.LENGTH_LONG).show();
            View splash = findViewById(R.id.mainTV);
            ((ImageView) splash.findViewById(R.id.splash)).setImageResource(R.drawable.splashinfo);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Intent i = new Intent(TvActivity.this, PreferencesActivity.class);
                startActivityForResult(i, 1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                finish();
                break;
        }
        // The superclass is called for every key, so default handling such as Back still applies
        // after the two cases above.
        return super.onKeyDown(keyCode, event);
    }
}
