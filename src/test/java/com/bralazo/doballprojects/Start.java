package com.bralazo.doballprojects;

import android.app.Activity;
import android.widget.ListView;

import feed.FeedStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the feed stand-in on stubs/matches.json, or on -Dmatches=FILE, then
 * the launcher activity under Robolectric; once the list is in, prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // This uses the same property and default as Neo_HomeTest.MATCHES, so the printout shows
        // the file the tests use.
        FeedStub feed = Host.feed(System.getProperty("matches", "stubs/matches.json"));
        try {
            Activity home = Host.launch();
            ListView list = Host.listIn(home);
            System.out.println(home.getTitle() + ": " + list.getCount() + " matches");
            for (String row : Host.rows(list)) {
                System.out.println(row);
            }
        } finally {
            // Stopping in finally frees the port even when the launch fails.
            feed.stop();
        }
    }
}
