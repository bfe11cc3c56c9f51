/*
 * Per-package launch record. The constructor sets foreground time to currentLaunch minus
 * firstLaunch, clamped at 0, and counts one launch only when that gap exceeds 100. First 1000 and
 * current 1250 give fgTime 250 and cntTimes 1, while current 900 gives 0 and 0.
 */
package app.sidebar.prefs;

public class AppEvent {
    public long cntTimes;
    public long fgTime;
    public long launchTimestamp;
    public String packageName;

    public AppEvent(String packageName, long firstLaunch, long currentLaunch) {
        fgTime = 0L;
        cntTimes = 0L;
        this.packageName = packageName;
        this.launchTimestamp = firstLaunch;
        long delta = Math.max(0L, currentLaunch - firstLaunch);
        this.fgTime = delta;
        if (delta > 100) {
            this.cntTimes = 1L;
        }
    }

    @Override
    public String toString() {
        return new StringBuffer("AppEvent").append('{').append("packageName=").append('\'').append(this.packageName).append('\'').append(", launchTimestamp=").append(this.launchTimestamp).append(", fgTime=").append(this.fgTime).append(", cntTimes=").append(this.cntTimes).append('}').toString();
    }
}
