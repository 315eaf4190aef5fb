/*
 * Shows a list of matches fetched from a JSON feed in an all-matches or a live mode, each row with
 * two downloaded images, two team names and a time. Three runnables on mHandler each start an
 * AsyncTask and repost themselves: the two list loads every 60 seconds, an online check every
 * second. A list load parses the feed off the UI thread into a new NeoArrList and sets
 * Neo_JSON_Status; onPostExecute then binds a fresh ImageAdapter to that list or, on failure,
 * restarts the load at once. Bottom navigation switches modes or opens the contact screen; tapping
 * a row opens the stream screen.
 */
package com.bralazo.doballprojects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Neo_Home extends AppCompatActivity {

    /**
     * Value written to the progress bar: raised by 1 in onPreExecute and by 1 per parsed row, and
     * set back to 0 only after a successful load. A three-row feed starting from 0 goes 1, 2, 3, 4
     * and then resets; after a failed load it is not reset, so the next load counts on from where
     * it stopped.
     */
    int progressStatusCounter      = 0;
    /**
     * Result of the last list load: 1 when every row parsed, 0 after a null response or a JSON
     * error. onPostExecute reads it to choose between binding a new adapter and retrying.
     */
    int Neo_JSON_Status            = 0;
    ProgressBar Neo_ProgressBar;

    /**
     * Replaced by a new list at the start of each parse rather than cleared, so an adapter built
     * from an earlier list keeps its rows.
     */
    ArrayList<HashMap<String, Object>> NeoArrList = new ArrayList<>();

    /**
     * Base address; each request appends one of the three endpoint suffixes below to it.
     */
    String NEO_API_WEDSITE     = "http://sports-feed.example/";
    /**
     * Live mode, loaded by the dashboard tab.
     */
    String NEO_API_ModeLive    = "api.php?api=on";
    /**
     * All-matches mode, loaded at startup and by the home tab.
     */
    String NEO_API_ModeView    = "api.php?api=all";
    /**
     * Polled every second by the online check.
     */
    String NEO_API_UserOnline  = "api.php?api=online";

    private ImageAdapter imageAdapter; // ตัวแปร adapter
    private ListView lstView;
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread; it must exist before the first runnable runs.
     */
    Handler mHandler;

    /**
     * Registered on the bottom navigation in onCreate; returning true marks the tapped tab as
     * selected, and any other id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Each tab cancels the repeating refresh of the other mode and its own pending one
            // before starting its own, so only one list refresh stays scheduled from this listener.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    mHandler.removeCallbacks(Neo_Live_CODE);
                    mHandler.removeCallbacks(Neo_View_CODE);
                    // Running it directly starts a load now and schedules the next one 60 seconds
                    // later.
                    Neo_View_CODE.run();
                    return true;
                case R.id.navigation_dashboard:
                    mHandler.removeCallbacks(Neo_View_CODE);
                    mHandler.removeCallbacks(Neo_Live_CODE);
                    Neo_Live_CODE.run();
                    return true;
                case R.id.navigation_notifications:
                    mHandler.removeCallbacks(Neo_Live_CODE);
                    mHandler.removeCallbacks(Neo_View_CODE);
                    // Neither refresh is restarted here, so none stays scheduled while the contact
                    // screen opens.
                    Intent neo_contact = new Intent(Neo_Home.this, neo_contact.class);
                    startActivity(neo_contact);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neo_home);
        getSupportActionBar().hide();
        mHandler = new Handler();
        // Startup loads the all-matches list and starts the online check; both then repeat through
        // mHandler.
        Neo_View_CODE.run();
        Neo_UserOnline_CODE.run();

        ListView simpleList;
        simpleList = (ListView) findViewById(R.id.list);
        simpleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both list refreshes stop before the stream screen opens; the online check keeps
                // running.
                mHandler.removeCallbacks(Neo_Live_CODE);
                mHandler.removeCallbacks(Neo_View_CODE);
                // The Neo_GET_ID extra carries the row's "stream" value from the feed.
                Intent neo_stream = new Intent(Neo_Home.this, Neo_StreamAPI.class);
                // Position indexes the rows of the attached adapter, which are the rows shown, and
                // not NeoArrList, which a load in progress may be filling.
                neo_stream.putExtra("Neo_GET_ID",imageAdapter.NeoArrList.get(position).get("Neo_INE").toString());
                startActivity(neo_stream);

            }
        });
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    @Override
    protected void onDestroy() {
        // The repeating refreshes and the online check end with this screen.
        mHandler.removeCallbacks(Neo_Live_CODE);
        mHandler.removeCallbacks(Neo_View_CODE);
        // Also stops the one-second online check, which no tab or row tap removes.
        mHandler.removeCallbacks(Neo_UserOnline_CODE);
        super.onDestroy();
    }

    //AUTO REFESH UPDATE DATA --------------------------------------------------------------------------------------------
    private final Runnable Neo_Live_CODE = new Runnable() {
        // Each run starts one live load and reposts itself, so the delay counts from when a load
        // starts, not from when it finishes.
        @Override
        public void run() {
            new Neo_LIVE_CODE_START().execute();
            mHandler.postDelayed(this,60000);
        }
    };

    private final Runnable Neo_View_CODE = new Runnable() {
        // Same as the live runnable but for the all-matches load.
        @Override
        public void run() {
            new Neo_View_CODE_START().execute();
            mHandler.postDelayed(this,60000);
        }
    };

    private final Runnable Neo_UserOnline_CODE = new Runnable() {
        // Reposts every 1000 ms, much more often than the list loads.
        @Override
        public void run() {
            new Neo_ONLINE_CODE_START().execute();
            mHandler.postDelayed(this,1000);
        }
    };

    //RUN WORK HTTP BACKGROUND - LIVE SOCKER -----------------------------------------------------------------------------
    private class Neo_LIVE_CODE_START extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on the UI thread before doInBackground: list taps are blocked and the bar is shown
         * for the length of the load.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(Neo_Home.this,"ตรวจสอบรายการอาจใช้เวลาสักครู่", Toast.LENGTH_SHORT).show();
            findViewById(R.id.list).setEnabled(false);

            Neo_ProgressBar = (ProgressBar) findViewById(R.id.horizontal_progress_bar);
            findViewById(R.id.horizontal_progress_bar).setVisibility(View.VISIBLE);
            // The helper thread writes the counter into the bar until this load has finished.
            progressStatusCounter = progressStatusCounter + 1 ;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Loops until the task's status becomes FINISHED.
                    while (getStatus() != Status.FINISHED) {
                        Neo_ProgressBar.setProgress(progressStatusCounter);
                    }
                }
            });
            t.start();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
                Neo_HttpHandler sh = new Neo_HttpHandler();

                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(NEO_API_WEDSITE+NEO_API_ModeLive);

                if (jsonStr != null) {
                    try {
                        // A fresh list for this load; if parsing stops partway, the partial rows
                        // stay here but the status is 0, so no adapter is built on them.
                        NeoArrList = new ArrayList<HashMap<String, Object>>();
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        JSONArray contacts = jsonObj.getJSONArray("contacts");

                        // looping through All Contacts
                        for (int i = 0; i < contacts.length(); i++) {
                            JSONObject c       = contacts.getJSONObject(i);
                            // getString throws for any missing key, so one incomplete entry fails
                            // the entire load, not just its row.
                            String Neo_INE     = c.getString("stream");
                            String Neo_Team1   = c.getString("Neo_Team1");
                            String Neo_Team2   = c.getString("Neo_Team2");
                            String Neo_Time    = c.getString("Neo_Time");

                            // tmp hash map for single contact
                            HashMap<String, Object> neo_view = new HashMap<>();

                            // adding each child node to HashMap key => value
                            neo_view.put("Neo_INE", Neo_INE);
                            neo_view.put("Neo_Team1", Neo_Team1);
                            neo_view.put("Neo_Team2", Neo_Team2);
                            neo_view.put("Neo_Time", Neo_Time);
                            neo_view.put("Neo_Image_1", c.getString("Neo_Img1"));
                            // Each image is downloaded on this background thread before the row is
                            // added; a failed download stores null, which the row shows as an
                            // empty image.
                            neo_view.put("Neo_Bitmap_1", loadBitmap(c.getString("Neo_Img1")));
                            neo_view.put("Neo_Image_2", c.getString("Neo_Img2"));
                            neo_view.put("Neo_Bitmap_2", loadBitmap(c.getString("Neo_Img2")));
                            // One bar step per row, after both its images are fetched.
                            progressStatusCounter = progressStatusCounter + 1 ;
                            // adding contact to contact list
                            NeoArrList.add(neo_view);
                        }
                        // Reached only when every entry parsed.
                        Neo_JSON_Status = 1;
                    } catch (final JSONException e) {
                        Neo_JSON_Status = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Neo_JSON_Status = 0;

                            }
                        });
                    }
                } else {
                    Neo_JSON_Status = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Neo_JSON_Status = 0;
                        }
                    });
                }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On success the adapter takes the list this load just filled, and the splash logo is
            // hidden for good.
            if (Neo_JSON_Status == 1){
                lstView = (ListView) findViewById(R.id.list);
                // The adapter captures NeoArrList here, at construction.
                imageAdapter = new ImageAdapter(getApplicationContext());
                lstView.setAdapter(imageAdapter);
                findViewById(R.id.splash_logo).setVisibility(View.GONE);
                progressStatusCounter = 0;
                Toast.makeText(Neo_Home.this,"รายการแข่งขันทั้งหมดค่าสุด", Toast.LENGTH_SHORT).show();
            } else if (!isFinishing()) {
                // On failure the pending repost is removed and the task restarts at once, so a
                // failing feed is retried right away and not after a minute, unless the screen is
                // closing.
                mHandler.removeCallbacks(Neo_Live_CODE);
                Neo_Live_CODE.run();
            }
            // Runs on both outcomes.
            findViewById(R.id.list).setEnabled(true);
            findViewById(R.id.horizontal_progress_bar).setVisibility(View.GONE);
        }
    }

    //RUN WORK HTTP BACKGROUND -- CHECK ALL -----------------------------------------------------------------------------
    private class Neo_View_CODE_START extends AsyncTask<Void, Void, Void> {
        /**
         * Same steps as the live task, against the all-matches endpoint; on a null response it
         * also logs and shows a long toast.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(Neo_Home.this,"ตรวจสอบรายการอาจใช้เวลาสักครู่", Toast.LENGTH_SHORT).show();
            findViewById(R.id.list).setEnabled(false);

            Neo_ProgressBar = (ProgressBar) findViewById(R.id.horizontal_progress_bar);
            findViewById(R.id.horizontal_progress_bar).setVisibility(View.VISIBLE);
            progressStatusCounter = progressStatusCounter + 1 ;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    while (getStatus() != Status.FINISHED) {
                        Neo_ProgressBar.setProgress(progressStatusCounter);
                    }
                }
            });
            t.start();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            Neo_HttpHandler sh = new Neo_HttpHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(NEO_API_WEDSITE+NEO_API_ModeView);

            if (jsonStr != null) {
                try {
                    // Fresh list, as in the live task.
                    NeoArrList = new ArrayList<HashMap<String, Object>>();
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray contacts = jsonObj.getJSONArray("contacts");

                    // looping through All Contacts
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject c       = contacts.getJSONObject(i);
                        String Neo_INE     = c.getString("stream");
                        String Neo_Team1   = c.getString("Neo_Team1");
                        String Neo_Team2   = c.getString("Neo_Team2");
                        String Neo_Time    = c.getString("Neo_Time");

                        // tmp hash map for single contact
                        HashMap<String, Object> neo_view = new HashMap<>();

                        // adding each child node to HashMap key => value
                        neo_view.put("Neo_INE", Neo_INE);
                        neo_view.put("Neo_Team1", Neo_Team1);
                        neo_view.put("Neo_Team2", Neo_Team2);
                        neo_view.put("Neo_Time", Neo_Time);
                        neo_view.put("Neo_Image_1", c.getString("Neo_Img1"));
                        neo_view.put("Neo_Bitmap_1", loadBitmap(c.getString("Neo_Img1")));
                        neo_view.put("Neo_Image_2", c.getString("Neo_Img2"));
                        neo_view.put("Neo_Bitmap_2", loadBitmap(c.getString("Neo_Img2")));
                        progressStatusCounter = progressStatusCounter + 1 ;
                        // adding contact to contact list
                        NeoArrList.add(neo_view);
                    }
                    // Reached only when every entry parsed.
                    Neo_JSON_Status = 1;
                } catch (final JSONException e) {
                    Neo_JSON_Status = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Neo_JSON_Status = 0;

                        }
                    });
                }
            } else {
                // A null response shows a connection toast and sets the status to 0, as the live
                // task does, so onPostExecute retries.
                Neo_JSON_Status = 0;
                Log.e(TAG, "โหลดข้อมูลไม่สำเร็จ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"เชื่อมต่อล้มเหลว",Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (Neo_JSON_Status == 1){
                lstView = (ListView) findViewById(R.id.list);
                // The adapter captures the list filled by this load.
                imageAdapter = new ImageAdapter(getApplicationContext());
                lstView.setAdapter(imageAdapter);
                findViewById(R.id.splash_logo).setVisibility(View.GONE);
                progressStatusCounter = 0;
                Toast.makeText(Neo_Home.this,"รายการแข่งขันทั้งหมดค่าสุด", Toast.LENGTH_SHORT).show();
            } else if (!isFinishing()) {
                // On failure the pending repost is dropped and the load restarts at once, unless
                // the screen is closing.
                mHandler.removeCallbacks(Neo_View_CODE);
                Neo_View_CODE.run();
            }
            findViewById(R.id.list).setEnabled(true);
            findViewById(R.id.horizontal_progress_bar).setVisibility(View.GONE);
        }
    }

    //RUN WORK HTTP BACKGROUND -- USER COUNTER -----------------------------------------------------------------------------
    private class Neo_ONLINE_CODE_START extends AsyncTask<Void, Void, Void> {

        /**
         * Requests the online endpoint on a background thread; this task defines no onPostExecute,
         * so it changes no view.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            Neo_HttpHandler sh = new Neo_HttpHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(NEO_API_WEDSITE+NEO_API_UserOnline);

            if (jsonStr != null) {
                try {
                    // only checks that the response parses
                    new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
            return null;
        }

    }

    //ADAPTER and View --- MODEL 1
    private class ImageAdapter extends BaseAdapter {
        /**
         * The application context passed from onPostExecute, used only to get the layout inflater.
         */
        private Context mContext;
        // The rows this adapter was made for: a load in progress fills a new NeoArrList, and the
        // ListView must not see it change before onPostExecute attaches a new adapter.
        private final ArrayList<HashMap<String, Object>> NeoArrList = Neo_Home.this.NeoArrList;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // Row count is that of the list captured at construction; a later load writes to a new
            // list, so this size does not change under the ListView.
            return NeoArrList.size();
        }

        @Override
        public Object getItem(int position) {
            return NeoArrList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, the same index the row click uses.
            return position;
        }
        // builds one row view per match in the list
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row arrives as convertView and is refilled; a new one is inflated only
            // when it is null.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.neo_view, null);
            }
            ImageView Neo_Image_1 = (ImageView)  convertView.findViewById(R.id.Neo_Img1);
            // Layout params are in pixels, so each image is 60 by 60 px on every screen density;
            // this is set on every call, including recycled rows.
            Neo_Image_1.getLayoutParams().height = 60;
            Neo_Image_1.getLayoutParams().width  = 60;
            Neo_Image_1.setPadding(5, 5, 5, 5);
            try {
                // A null bitmap from a failed download is a valid argument and clears the image,
                // which also removes a recycled row's old picture; the fallback icon shows only
                // when the lookup or cast throws.
                Neo_Image_1.setImageBitmap((Bitmap) NeoArrList.get(position).get("Neo_Bitmap_1"));
            } catch (Exception e) {
                Neo_Image_1.setImageResource(android.R.drawable.ic_menu_report_image);
            }
            ImageView Neo_Image_2 = (ImageView)  convertView.findViewById(R.id.Neo_Img2);
            Neo_Image_2.getLayoutParams().height = 60;
            Neo_Image_2.getLayoutParams().width = 60;
            Neo_Image_2.setPadding(5, 5, 5, 5);
            // Only the second image is center-cropped; the first keeps its layout's scale type.
            Neo_Image_2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            try {
                Neo_Image_2.setImageBitmap((Bitmap) NeoArrList.get(position).get("Neo_Bitmap_2"));
            } catch (Exception e) {
                Neo_Image_2.setImageResource(android.R.drawable.ic_menu_report_image);
            }

            ((TextView) convertView.findViewById(R.id.Neo_Team1)).setText(NeoArrList.get(position).get("Neo_Team1").toString());
            ((TextView) convertView.findViewById(R.id.Neo_Team2)).setText(NeoArrList.get(position).get("Neo_Team2").toString());
            ((TextView) convertView.findViewById(R.id.Neo_Time)).setText(NeoArrList.get(position).get("Neo_Time").toString());

            // Every field in the row is reset on each call, so no value leaks from the row this
            // view showed before.
            return convertView;
        }
    }

    /**
     * Log tag for every log call in this class, including the all-matches task's failure log.
     */
    private static final String TAG = "Image";
    /**
     * 4 KB, used for both buffered streams and for each read in copy.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * Reads the whole image into memory, then decodes it. Returns null if opening or reading
     * fails, including a malformed URL, since MalformedURLException is an IOException, and also if
     * BitmapFactory cannot decode the bytes.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);
            // The flush pushes the last buffered bytes into dataStream; without it up to 4 KB at
            // the end would be missing from the array decoded below.
            out.flush();

            final byte[] data = dataStream.toByteArray();
            // Default options decode the image at full size.
            BitmapFactory.Options options = new BitmapFactory.Options();

            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
        } catch (IOException e) {
            Log.e(TAG, "ไม่สามารถดาวน์โหลดข้อมูลรูปภาพ : " + url);
        } finally {
            // Both streams are closed on every path; the one not yet opened is still null and
            // skipped.
            closeStream(in);
            closeStream(out);
        }
        return bitmap;
    }
    /**
     * Accepts null and logs a failed close instead of throwing, so the finally block cannot
     * replace the method's result with an exception.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "ยกเลิก stream", e);
            }
        }
    }
    /**
     * Copies until read returns -1 and writes only the count actually read, since the last chunk
     * is usually short: 10,000 bytes arrive as 4096, 4096 and 1808. Neither stream is closed here.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

}
