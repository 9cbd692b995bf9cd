/*
 * Compares dates written as dd.MM.yyyy against the current clock. A single lazily created instance
 * holds the one parser that all calls share.
 */
package de.dallevan.musiksammler.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateChecker {

    /**
     * Log tag
     */
    private static final String TAG = DateChecker.class.getName();

    /**
     * Singleton instance
     */
    private static DateChecker instance;

    private final SimpleDateFormat dateFormat;

    private DateChecker() {
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
    }

    public static DateChecker getInstance() {
        if (instance == null) {
            instance = new DateChecker();
        }

        return instance;
    }

    /**
     * The date is read as the start of that day in the device's time zone. If parsing fails, the
     * timestamp stays Long.MAX_VALUE, so unparsable text counts as in the future and isDateInPast
     * returns false for it.
     */
    public boolean isDateInFuture(String date) {

        long receivedTimeStampInMillis = Long.MAX_VALUE;
        try {
            receivedTimeStampInMillis = dateFormat.parse(date).getTime();
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Log.d(TAG, "current: " + System.currentTimeMillis() + ", " + receivedTimeStampInMillis);

        return System.currentTimeMillis() < receivedTimeStampInMillis;
    }

    public boolean isDateInPast(String date) {
        return !isDateInFuture(date);
    }
}
