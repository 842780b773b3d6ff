/*
 * Shows a ranked leaderboard. On creation it reads the stored username, binds an empty list
 * adapter to the list view, and starts a background thread that downloads the leaderboard text.
 * That thread scans the text by hand for user tags and turns each one into an entry ranked by its
 * order in the response. It then hands the list to the UI thread, which hides the progress views
 * and fills the adapter. A failed download, or a reply not starting with the Leaderboard tag,
 * shows an error message on the UI thread instead.
 */
package com.ElsaVia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

public class LeaderboardView extends Activity {
    ProgressBar progressBar;
    TextView loadingTextView;
    Runnable loadLeaderboardRunnable;
    ArrayList<LeaderboardEntry> leaderboardEntries;
    ListView leaderboardListView;
    LeaderboardListAdapter leaderboardListAdapter;
    /**
     * GetUrl sets this on the background thread, and LoadLeaderboard reads it straight after on
     * the same thread; true means the last request threw.
     */
    boolean InternetErrorDetected;

    /**
     * The %s is filled with the current time in milliseconds, so successive requests differ in
     * their query string.
     */
    static String GetLeaderboardRestFormat = "http://www.checkersserver.example/elsavia/methods/leaderboard.php?cache=%s";

    /**
     * Posted from the background thread through runOnUiThread, because views may only be changed
     * on the UI thread.
     */
    private Runnable IndicateInternetError = new Runnable() {
        public void run() {
            progressBar.setVisibility(View.INVISIBLE);
            loadingTextView.setText("Internet error.  Failed to load.");
        }
    };

    private Runnable ShowLeaderboardResult = new Runnable() {
        public void run () {
            OnShowLeaderboardEntries();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.leaderboardview);

        progressBar = (ProgressBar) findViewById(R.id.leaderboardViewProgress);

        loadingTextView = (TextView) findViewById(R.id.leaderboardViewLoadingTextView);

        SettingsDatabase mySettings = new SettingsDatabase(this);
        mySettings.open();
        String username = mySettings.getSetting("username");
        mySettings.close();

        leaderboardListAdapter  = new LeaderboardListAdapter(this, R.layout.leaderboardrow, new ArrayList<LeaderboardEntry>(), username);

        leaderboardListView = (ListView)findViewById(R.id.leaderboardListView);
        leaderboardListView.setAdapter(leaderboardListAdapter);

        // kick off loading of leaderboard on background thread...
        loadLeaderboardRunnable = new Runnable() {
            public void run(){
                LoadLeaderboard();
            }
        };
        // The request runs on its own thread, so onCreate returns without waiting for the network.
        Thread loadLeaderboardThread = new Thread(null, loadLeaderboardRunnable, "LoadLeaderboardBackground");
        loadLeaderboardThread.start();
    }

    private void LoadLeaderboard() {
        long milliseconds = new Date().getTime();
        String leaderboardXml = GetUrl(String.format(GetLeaderboardRestFormat, milliseconds));

        // A failed download returns the empty string and sets InternetErrorDetected, so either
        // check leads to the error message.
        if (leaderboardXml != "" && InternetErrorDetected == false) {
            if (leaderboardXml.startsWith("<Leaderboard>")) {
                leaderboardEntries = new ArrayList<LeaderboardEntry>();

                // Rank comes from position in the response: the first user tag is rank 1, the next
                // rank 2, and so on.
                int rank = 1;
                int userIndex = leaderboardXml.indexOf("<user");
                while (userIndex != -1) {
                    // Each field runs from a fixed offset to the next single quote. If "<user" is
                    // at index 20, the name starts at 29 and ends before the first quote after
                    // that. Each later field starts 5 characters past the previous field's closing
                    // quote.
                    int nameStart = userIndex + 9;
                    int nameEnd = leaderboardXml.indexOf("'", nameStart);
                    String name =  leaderboardXml.substring(nameStart, nameEnd);
                    int scoreStart = nameEnd + 5;
                    int scoreEnd = leaderboardXml.indexOf("'", scoreStart);
                    String score  =  leaderboardXml.substring(scoreStart, scoreEnd);

                    // the server sends year, day and month in that order; shown as year-month-day
                    int yearStart = scoreEnd + 5;
                    int yearEnd = leaderboardXml.indexOf("'", yearStart);
                    String year = leaderboardXml.substring(yearStart, yearEnd);
                    int dayStart = yearEnd + 5;
                    int dayEnd = leaderboardXml.indexOf("'", dayStart);
                    String day = leaderboardXml.substring(dayStart, dayEnd);
                    int monthStart = dayEnd + 5;
                    int monthEnd = leaderboardXml.indexOf("'", monthStart);
                    String month = leaderboardXml.substring(monthStart, monthEnd);

                    // The date is rebuilt in year-month-day order; year Y, day D and month M give
                    // "Y-M-D".
                    LeaderboardEntry le = new LeaderboardEntry(String.format("%s", rank), name, score, year + "-" + month + "-" + day);
                    leaderboardEntries.add(le);

                    // Searching resumes after the month's closing quote, so the same tag is not
                    // found again. A response with no user tags gives an empty list.
                    userIndex  = leaderboardXml.indexOf("<user", monthEnd);
                    rank++;
                }

                runOnUiThread(ShowLeaderboardResult);
            } else {
                runOnUiThread(IndicateInternetError);
            }
        } else {
            runOnUiThread(IndicateInternetError);
        }
    }

    private void OnShowLeaderboardEntries() {
        progressBar.setVisibility(View.INVISIBLE);

        loadingTextView.setVisibility(View.INVISIBLE);
        leaderboardListAdapter.clear();
        for (LeaderboardEntry le : leaderboardEntries) {
            leaderboardListAdapter.add(le);
        }
    }

    /**
     * Reads the whole response into memory in 50-byte chunks and decodes it with the platform
     * default charset. Any exception, such as a malformed URL or a failed connection, returns the
     * empty string and sets InternetErrorDetected; success clears the flag.
     */
    private String GetUrl(String urlName) {
        try {
            URL url = new URL(urlName);
            URLConnection urlConnection = url.openConnection();
            InputStream is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[50];
            int actual = 0;

            while (actual != -1) {
                actual = bis.read(buffer, 0, buffer.length);
                if (actual != -1) {
                    baos.write(buffer, 0, actual);
                }
            }
            bis.close();

            InternetErrorDetected = false;
            return baos.toString();
        } catch (Exception e){
            InternetErrorDetected = true;
            return "";
        }
    }
}
