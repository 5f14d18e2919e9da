/*
 * Immutable pair returned by HeartBeatStorage.getAllHeartBeats. The list is kept as passed, not
 * copied.
 */
package heartbeat;

import java.util.List;

/**
 * One user agent and the dates (yyyy-MM-dd, UTC) on which it sent a heartbeat.
 */
public final class HeartBeatResult {
    private final String userAgent;
    private final List<String> usedDates;

    public HeartBeatResult(String userAgent, List<String> usedDates) {
        this.userAgent = userAgent;
        this.usedDates = usedDates;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public List<String> getUsedDates() {
        return this.usedDates;
    }
}
