/*
 * Checks the home screen's normal flow under Robolectric against FeedStub serving MATCHES. It
 * covers the first full list, the bottom tabs that switch between all and live matches, the
 * one-minute refresh, the once-a-second online check, and taps that open the stream or contact
 * screen. Refresh behaviour is measured by FeedStub's per-api call counts after Host.minute()
 * moves the main looper's clock. sample() and shown() build the expected rows from the same file
 * the feed serves, so the tests hold for any file given with -Dmatches.
 */
package com.bralazo.doballprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import feed.FeedStub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Neo_HomeTest {

    /**
     * This path is relative to the working directory, and Neo_HomeErrorTest reuses it.
     */
    static final String MATCHES = System.getProperty("matches", "stubs/matches.json");

    private FeedStub feed;
    private Activity home;
    private ListView list;

    /**
     * Every test starts after the first load has settled, with api=all and api=online each called
     * once.
     */
    @Before
    public void start() throws Exception {
        feed = Host.feed(MATCHES);
        home = Host.launch();
        list = Host.listIn(home);
    }

    @After
    public void stop() {
        feed.stop();
    }

    @Test
    public void startShowsTheFullListWithLogos() throws Exception {
        assertEquals(shown(sample(false)), Host.rows(list));
        assertFalse(((AppCompatActivity) home).getSupportActionBar().isShowing());
        assertEquals(View.GONE, home.findViewById(R.id.splash_logo).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.horizontal_progress_bar).getVisibility());
    }

    @Test
    public void liveTabShowsTheLiveMatchesAndOnlyTheyRefresh() throws Exception {
        press(R.id.navigation_dashboard);
        assertEquals(shown(sample(true)), Host.rows(list));
        Host.minute();
        // One api=on call comes from the tab press and one from the minute's refresh, while
        // api=all stays at the launch's single call.
        assertEquals(2, feed.calls("on"));
        assertEquals(1, feed.calls("all"));
    }

    @Test
    public void fullListTabShowsAllMatchesAgainAndOnlyTheyRefresh() throws Exception {
        press(R.id.navigation_dashboard);
        press(R.id.navigation_home);
        assertEquals(shown(sample(false)), Host.rows(list));
        Host.minute();
        // The launch, the second tab press and the minute's refresh make three api=all calls, and
        // api=on stays at the one from the first press.
        assertEquals(3, feed.calls("all"));
        assertEquals(1, feed.calls("on"));
    }

    @Test
    public void pressingTheActiveTabAgainLeavesOneRefreshAMinute() throws Exception {
        press(R.id.navigation_dashboard);
        press(R.id.navigation_dashboard);
        Host.minute();
        // Two presses load twice and the minute adds one refresh, so three in all. A second timer
        // left by the repeated press would add a fourth.
        assertEquals(3, feed.calls("on"));
    }

    @Test
    public void onlineIsCheckedEachSecond() throws Exception {
        assertEquals(1, feed.calls("online"));
        // Five seconds of looper time add five checks to the one at launch: 1 + 5 = 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
        assertEquals(6, feed.calls("online"));
    }

    @Test
    public void tappingAMatchStopsTheRefreshesAndOpensItsStream() throws Exception {
        press(R.id.navigation_dashboard);
        // Position 0 on the live tab is the first live row. After the tap, a minute passes with no
        // further call of either api.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        String stream = sample(true).get(0).getString("stream");
        assertEquals(stream, started.getStringExtra("Neo_GET_ID"));
        Host.minute();
        assertEquals(1, feed.calls("all"));
        assertEquals(1, feed.calls("on"));

        // Building Neo_StreamAPI from the captured intent checks the receiving end, where the
        // WebView must have loaded exactly that stream URL.
        Neo_StreamAPI screen = Robolectric.buildActivity(Neo_StreamAPI.class, started).setup().get();
        assertEquals(stream, shadowOf((WebView) screen.findViewById(R.id.Neo_WebView)).getLastLoadedUrl());
        assertFalse(screen.getSupportActionBar().isShowing());
    }

    @Test
    public void contactTabStopsTheRefreshesAndOpensTheContactScreen() throws Exception {
        // The contact tab starts no load, so after a minute api=on is still zero and api=all is
        // still the launch's one call.
        press(R.id.navigation_notifications);
        Intent started = shadowOf(home).getNextStartedActivity();
        Host.minute();
        assertEquals(1, feed.calls("all"));
        assertEquals(0, feed.calls("on"));

        neo_contact screen = Robolectric.buildActivity(neo_contact.class, started).setup().get();
        // The test expects the first child of the content view to be a TextView showing
        // title_notifications.
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        assertEquals(screen.getString(R.string.title_notifications),
                ((TextView) content.getChildAt(0)).getText().toString());
        assertFalse(screen.getSupportActionBar().isShowing());
    }

    /** Presses a tab of the bottom navigation, and settles the load it starts. */
    private void press(int tab) throws InterruptedException {
        home.findViewById(tab).performClick();
        // Settling runs the load the tab queued and the result it posts, so the list is filled
        // before the test reads it.
        Host.settle();
    }

    /** The matches file's rows, or only its live ones. */
    static List<JSONObject> sample(boolean liveOnly) throws Exception {
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(Paths.get(MATCHES)), "UTF-8"));
        List<JSONObject> sample = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // optBoolean treats a missing live key as false, so a row without the key appears only
            // in the full list.
            if (!liveOnly || rows.getJSONObject(i).optBoolean("live")) {
                sample.add(rows.getJSONObject(i));
            }
        }
        return sample;
    }

    /** Host.rows() of a list that shows these matches with their logos. */
    static List<String> shown(List<JSONObject> matches) throws Exception {
        List<String> shown = new ArrayList<>();
        for (JSONObject row : matches) {
            // Every expected row shows two logos, so tests that expect a missing logo edit the
            // string afterwards.
            shown.add(row.getString("Neo_Team1") + " | " + row.getString("Neo_Team2") + " | "
                    + row.getString("Neo_Time") + " | logo | logo");
        }
        return shown;
    }
}
