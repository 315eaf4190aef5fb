package com.bralazo.doballprojects;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a feed endpoint for the list and online tasks of Neo_Home.
 */
public class Neo_HttpHandler {

    private static final String TAG = "Neo_HttpHandler";

    /**
     * Sends a GET to url and returns the reply's body, or null when the request fails (no
     * connection, or an error status).
     */
    public String makeServiceCall(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // getInputStream throws an IOException on a 4xx or 5xx status, so an error reply ends
            // in the catch and gives null, as a lost connection does.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                Neo_Home.copy(in, body);
                // The body is decoded as UTF-8 whatever charset the reply declares.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            Log.e(TAG, "เชื่อมต่อล้มเหลว : " + url, e);
            return null;
        }
    }
}
