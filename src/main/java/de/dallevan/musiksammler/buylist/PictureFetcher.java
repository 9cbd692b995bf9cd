package de.dallevan.musiksammler.buylist;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tools to fetch images from musik-sammler.de
 */
public final class PictureFetcher {

    /**
     * Log tag shared by every message from this class; it is a fixed string and says nothing about
     * the package.
     */
    private static final String TAG = PictureFetcher.class.getName();

    /**
     * @param mediaId musik-sammler specific media identifier
     * @return JSONArray containing pictures
     */
    public static JSONArray loadPictures(String mediaId) {
        String url = "https://www.musik-sammler.de/load_pictures.php?mid=" + mediaId;
        // Never null: on any network or parse failure this is an empty array, so the loop below
        // simply does not run.
        final JSONArray jsonArray = fetchJsonArray(url);
        // make sure the pictures are sorted ascending to their index number
        JSONArray pictures;
        try {
            // Each picture is stored at the slot named by its own "index" field, so the result is
            // ordered by index rather than by response order.
            pictures = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject currentObject = jsonArray.getJSONObject(i);
                final int index = Integer.parseInt(currentObject.optString("index"));
                // Gaps are padded with null by put, e.g. indexes 1 and 3 give [null, p1, null,
                // p3]; a repeated index keeps only the later picture.
                pictures.put(index, currentObject);
            }
        } catch (NumberFormatException | JSONException e) {
            // A missing or non-numeric "index" lands here, and the unsorted response is returned
            // instead.
            Log.e(TAG, e.getMessage(), e);
            pictures = jsonArray;
        }
        return pictures;
    }

    /**
     * Get URL of first picture.
     *
     * @param mediaId musik-sammler specific media identifier
     * @return picture URL
     */
    public static String getFirstPictureUrl(String mediaId) {
        String picture;
        JSONArray jsonArray = loadPictures(mediaId);
        if (jsonArray.length() > 0) {
            // Slots below the lowest index are null gaps, so the first filled slot is taken.
            JSONObject firstPicture = null;
            for (int i = 0; firstPicture == null && i < jsonArray.length(); i++) {
                firstPicture = jsonArray.optJSONObject(i);
            }
            // The "name" field is a site-relative path, so the host is prefixed to make an
            // absolute URL.
            picture = "https://www.musik-sammler.de" + firstPicture.optString("name");
        } else {
            picture = null;
        }
        return picture;
    }

    /**
     * Get JSON array
     *
     * @param url JSON array resource
     * @return JSON array parsed from the response, empty on error
     */
    public static JSONArray fetchJsonArray(String url) {
        final StringBuilder response = new StringBuilder();
        InputStream in = null;
        try {
            // Only the status and body are used; no timeout is set, so a stalled server blocks the
            // calling thread.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing tolerates because line
                // breaks are only whitespace there.
                response.append(line);
            }
            return new JSONArray(response.toString());
        } catch (Exception e) {
            // Any failure (bad URL, HTTP error, malformed JSON) is only logged; the caller gets an
            // empty array below.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // The stream is closed on every path, including after the successful return above.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return new JSONArray();
    }

}
