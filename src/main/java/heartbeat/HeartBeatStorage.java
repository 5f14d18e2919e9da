/*
 * Stores each user agent's heartbeat dates, plus the time of the last global heartbeat, in one
 * SharedPreferences file. storeHeartBeat adds dates and getAllHeartBeats reads the past ones.
 * deleteAllHeartBeats clears all but today, and postHeartBeatCleanUp trims old dates.
 * shouldSendGlobalHeartBeat allows the global heartbeat once per UTC day. All public methods lock
 * the instance, so within it a read and the write based on it never interleave.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Heartbeats of one FirebaseApp, kept in SharedPreferences named after its persistence key: each
 * user agent maps to the set of UTC dates on which it sent one, next to the time of the last
 * global heartbeat.
 */
public class HeartBeatStorage {
    private static final String PREFERENCES_NAME = "HeartBeatStorage";
    /**
     * Stored as a long, unlike the user-agent entries, which are sets. That is why the loops below
     * skip every entry that is not a Set.
     */
    private static final String GLOBAL_KEY = "fire-global";
    private static final int KEPT_DAYS = 30;

    private final SharedPreferences preferences;

    public HeartBeatStorage(Context context, String persistenceKey) {
        // The key becomes part of the file name, so each persistence key gets its own file.
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME + persistenceKey, Context.MODE_PRIVATE);
    }

    private static String formatDate(long millis) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. UTC
        // keeps the day boundary independent of the device's time zone. The fixed-width yyyy-MM-dd
        // form also sorts as text in date order, which the cleanup relies on.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private Set<String> datesOf(String userAgent) {
        // Copies the set, because the one getStringSet returns must not be modified, and writing
        // the same instance back might not be saved.
        return new HashSet<>(this.preferences.getStringSet(userAgent, new HashSet<>()));
    }

    /** Adds the UTC date of millis to the user agent's dates. */
    public synchronized void storeHeartBeat(long millis, String userAgent) {
        Set<String> dates = datesOf(userAgent);
        // add returns false for a date that is already present, so a second heartbeat on the same
        // UTC day writes nothing.
        if (dates.add(formatDate(millis))) {
            this.preferences.edit().putStringSet(userAgent, dates).commit();
        }
    }

    /** Every user agent with the dates it sent before today. */
    public synchronized List<HeartBeatResult> getAllHeartBeats() {
        String today = formatDate(System.currentTimeMillis());
        List<HeartBeatResult> results = new ArrayList<>();
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                Set<String> dates = datesOf(entry.getKey());
                // Today's date is held back, so a user agent whose only date is today is left out.
                // The date order within each list is arbitrary.
                dates.remove(today);
                if (!dates.isEmpty()) {
                    results.add(new HeartBeatResult(entry.getKey(), new ArrayList<>(dates)));
                }
            }
        }
        return results;
    }

    /** Removes every stored date but today's. */
    public synchronized void deleteAllHeartBeats() {
        String today = formatDate(System.currentTimeMillis());
        SharedPreferences.Editor editor = this.preferences.edit();
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                // A user agent that had today keeps a set holding only today; any other user agent
                // is removed. The global long is left untouched.
                if (((Set<?>) entry.getValue()).contains(today)) {
                    Set<String> kept = new HashSet<>();
                    kept.add(today);
                    editor.putStringSet(entry.getKey(), kept);
                } else {
                    editor.remove(entry.getKey());
                }
            }
        }
        editor.commit();
    }

    /** True, recording millis, when no global heartbeat was sent on the UTC date of millis. */
    public synchronized boolean shouldSendGlobalHeartBeat(long millis) {
        // For example, a stored time late on one UTC day and millis early on the next format to
        // different dates, so this returns true and stores millis. A second call on that same day
        // returns false and leaves the stored time as it is.
        if (this.preferences.contains(GLOBAL_KEY)
                && formatDate(this.preferences.getLong(GLOBAL_KEY, 0)).equals(formatDate(millis))) {
            return false;
        }
        this.preferences.edit().putLong(GLOBAL_KEY, millis).commit();
        return true;
    }

    /** Drops dates older than KEPT_DAYS days, and user agents left without dates. */
    public synchronized void postHeartBeatCleanUp() {
        // Dates strictly before oldest are removed. A date 31 days back sorts below oldest and is
        // dropped, while a date exactly 30 days back equals it and stays.
        String oldest = formatDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(KEPT_DAYS));
        SharedPreferences.Editor editor = this.preferences.edit();
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                Set<String> dates = datesOf(entry.getKey());
                dates.removeIf(date -> date.compareTo(oldest) < 0);
                if (dates.isEmpty()) {
                    editor.remove(entry.getKey());
                } else {
                    editor.putStringSet(entry.getKey(), dates);
                }
            }
        }
        editor.commit();
    }
}
