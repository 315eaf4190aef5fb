/*
 * Drives the home screen through feed failures under Robolectric: rows missing a key, an
 * unreachable feed, a failed refresh after a good load, a missing logo, and closing the screen
 * while retries run. Each test writes or names a matches file that FeedStub serves, launches the
 * launcher activity through Host, and waits on FeedStub's per-api call counts or on the list's
 * adapter. A network failure is made by pointing http.proxyPort at a port that was just closed.
 * Setting the feed's port back then lets the next retry succeed.
 */
package com.bralazo.doballprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import feed.FeedStub;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Neo_HomeErrorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test sets this before launching, and stop() calls it without a null check, so every
     * test must call Host.feed first.
     */
    private FeedStub feed;

    @After
    public void stop() {
        feed.stop();
    }

    @Test
    public void rowLackingAKeyIsDroppedAndRetriedAtOnce() throws Exception {
        List<JSONObject> rows = Neo_HomeTest.sample(false);
        rows.get(1).remove("Neo_Time");
        feed = Host.feed(write(rows).getPath());
        ListView list = Host.launch().findViewById(R.id.list);
        // idleUntil only runs tasks already due and never moves the looper's clock, so reaching
        // three calls of api=all shows the failed load is retried at once, not on the minute
        // timer, while the list stays without an adapter.
        Host.idleUntil(() -> feed.calls("all") >= 3);
        assertNull(list.getAdapter());

        // FeedStub reads the file again on each request, so rewriting it with the full row lets
        // the next retry load every row.
        write(Neo_HomeTest.sample(false));
        Host.idleUntil(() -> list.getAdapter() != null);
        assertEquals(Neo_HomeTest.shown(Neo_HomeTest.sample(false)), Host.rows(list));
    }

    @Test
    public void tapDuringARetryOpensTheRowShown() throws Exception {
        feed = Host.feed(write(Neo_HomeTest.sample(false)).getPath());
        Activity home = Host.launch();
        ListView list = Host.listIn(home);
        List<JSONObject> rows = Neo_HomeTest.sample(false);
        rows.get(1).remove("Neo_Time");
        write(rows);
        Host.minute(); // the refresh fails at row 1, the list is enabled and the retries run

        // Only row 1 lost its time, so row 2's stream is the same in the shown list and in the
        // file, and the started intent must carry it even while retries run.
        list.performItemClick(null, 2, 2);
        assertEquals(rows.get(2).getString("stream"),
                shadowOf(home).getNextStartedActivity().getStringExtra("Neo_GET_ID"));
    }

    @Test
    public void closingTheScreenEndsItsRefreshesRetriesAndOnlineChecks() throws Exception {
        List<JSONObject> rows = Neo_HomeTest.sample(false);
        rows.get(1).remove("Neo_Time");
        feed = Host.feed(write(rows).getPath());
        Activity home = Host.launch();
        // Two calls of api=all mean a retry is already under way when the screen closes.
        Host.idleUntil(() -> feed.calls("all") >= 2);
        home.finish();
        // finish() alone leaves the activity undestroyed under Robolectric, so onDestroy is run
        // through the instrumentation.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        Host.settle(); // the load in flight ends
        // The counts are taken after the settle, so a load that was already in flight is not
        // counted; two minutes later neither count may have grown.
        int all = feed.calls("all");
        int online = feed.calls("online");
        Host.minute();
        Host.minute();
        assertEquals(all, feed.calls("all"));
        assertEquals(online, feed.calls("online"));
    }

    @Test
    public void unreachableFeedShowsItsToastAndIsRetried() throws Exception {
        feed = Host.feed(Neo_HomeTest.MATCHES);
        unreachable();
        Activity home = Host.launch();
        // The launch's first load cannot connect, which shows up as a toast with the same text
        // Neo_HttpHandler logs when a request fails.
        Host.idleUntil(() -> ShadowToast.showedToast("เชื่อมต่อล้มเหลว"));

        System.setProperty("http.proxyPort", String.valueOf(feed.port()));
        // The failed attempts never reached the feed, so the first api=all call it counts is the
        // retry that ran after the port was restored.
        Host.idleUntil(() -> feed.calls("all") == 1);
        Host.settle();
        assertEquals(Neo_HomeTest.shown(Neo_HomeTest.sample(false)),
                Host.rows(home.findViewById(R.id.list)));
    }

    @Test
    public void failedRefreshAfterASuccessIsRetried() throws Exception {
        feed = Host.feed(Neo_HomeTest.MATCHES);
        Host.listIn(Host.launch());
        unreachable();
        Host.minute();

        System.setProperty("http.proxyPort", String.valueOf(feed.port()));
        // Two calls are the first load plus this retry, because the failed refresh never reached
        // the feed. The test has no assertion, so it fails only through idleUntil's 20-second
        // timeout.
        Host.idleUntil(() -> feed.calls("all") == 2);
        Host.settle(); // the retried load ends
    }

    @Test
    public void logoThatFailsShowsNoneAndTheRestShow() throws Exception {
        List<JSONObject> rows = Neo_HomeTest.sample(false);
        String logo = rows.get(0).getString("Neo_Img1");
        // The missing- prefix names a logo file not in the logos folder, so FeedStub answers 404
        // for this one logo only.
        rows.get(0).put("Neo_Img1", logo.replace("/logos/", "/logos/missing-"));
        feed = Host.feed(write(rows).getPath());
        // loadBitmap is checked directly first: the original logo gives a bitmap and the missing
        // one gives null.
        assertNotNull(Neo_Home.loadBitmap(logo));
        assertNull(Neo_Home.loadBitmap(rows.get(0).getString("Neo_Img1")));

        List<String> shown = Neo_HomeTest.shown(rows);
        // The pattern is anchored at the end, so only row 0's first logo column becomes no logo
        // and the team and time text stay as they are.
        shown.set(0, shown.get(0).replaceFirst("logo \\| logo$", "no logo | logo"));
        assertEquals(shown, Host.rows(Host.listIn(Host.launch())));
    }

    /** Points the feed's address at a port where nothing listens. */
    private static void unreachable() throws Exception {
        // Binding port 0 takes a free port, and closing the socket when the try block ends leaves
        // nothing listening on it, so connections there are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /** Writes the rows as the feed's matches file, or replaces the file written before. */
    private File write(List<JSONObject> rows) throws Exception {
        // The path is the same on every call, so a second write replaces the file the running feed
        // reads.
        File matches = new File(folder.getRoot(), "matches.json");
        Files.write(matches.toPath(), new JSONArray(rows).toString().getBytes("UTF-8"));
        return matches;
    }
}
