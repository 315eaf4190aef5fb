package com.bralazo.doballprojects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import feed.FeedStub;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, for the start and the tests: the feed stand-in, the launcher activity, and the
 * main looper run until the app's background work is in.
 */
class Host {

    /** Starts the stand-in on a matches file and points the feed's address at it. */
    static FeedStub feed(String matches) throws Exception {
        FeedStub feed = new FeedStub(0, Paths.get(matches));
        // Every plain-http HttpURLConnection in this JVM now goes through this proxy, so the app's
        // own feed address reaches the local server unchanged. https requests are not routed this
        // way.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.port()));
        return feed;
    }

    /** Starts the manifest's launcher activity, as a phone's launcher would. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper until done holds, as the phone's would while background work ends. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is wall-clock time, not the looper's, because the background threads run in
        // real time. A hang fails after 20 s instead of blocking the run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives worker threads time to progress between idles.
            Thread.sleep(5);
        }
    }

    /** Lets the background work queued so far end, then runs what it posted to the main looper. */
    static void settle() throws InterruptedException {
        CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order. Once this marker has run, every
        // task queued on it before has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        idleUntil(() -> queued.getCount() == 0);
        // One more idle runs whatever the last of those tasks posted back, such as onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a minute pass on the main looper's clock, and settles what its timers started. */
    static void minute() throws InterruptedException {
        // idleFor advances the looper's clock and fires the timers due in that minute. The work
        // they start runs in the background, so settle follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle();
    }

    /** Settles the home screen's first load and returns its list. */
    static ListView listIn(Activity home) throws InterruptedException {
        settle();
        return home.findViewById(R.id.list);
    }

    /** What each row of the list shows: team 1 | team 2 | time | logo 1 | logo 2. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so no row carries another
            // row's data.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.Neo_Team1) + " | " + text(row, R.id.Neo_Team2) + " | "
                    + text(row, R.id.Neo_Time) + " | " + logo(row, R.id.Neo_Img1) + " | "
                    + logo(row, R.id.Neo_Img2));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String logo(View row, int id) {
        // A logo that failed is expected to leave a BitmapDrawable with a null bitmap. Any other
        // drawable type throws ClassCastException here.
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
        return logo.getBitmap() != null ? "logo" : "no logo";
    }
}
