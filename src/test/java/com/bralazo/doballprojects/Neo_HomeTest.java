package com.bralazo.doballprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import feed.FeedStub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Neo_HomeTest {

    static final String MATCHES = "stubs/matches.json";

    private FeedStub feed;
    private Activity home;
    private ListView list;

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
        assertEquals(matches(false), Host.rows(list));
        assertFalse(((AppCompatActivity) home).getSupportActionBar().isShowing());
        assertEquals(View.GONE, home.findViewById(R.id.splash_logo).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.horizontal_progress_bar).getVisibility());
    }

    /** Team 1, team 2, time and whether each logo shows, for each row of the sample file. */
    static List<String> matches(boolean liveOnly) throws Exception {
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(Paths.get(MATCHES)), "UTF-8"));
        List<String> matches = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!liveOnly || row.optBoolean("live")) {
                matches.add(row.getString("Neo_Team1") + " | " + row.getString("Neo_Team2") + " | "
                        + row.getString("Neo_Time") + " | logo | logo");
            }
        }
        return matches;
    }
}
