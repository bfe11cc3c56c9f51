package app.timeline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RelativeTimeFormatterTest {

    private static Date secondsAgo(long seconds) {
        return new Date(System.currentTimeMillis() - seconds * 1000);
    }

    @Test
    public void pairsTheLargestUnitWithTheNextOne() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("1 year and 1 month", RelativeTimeFormatter.formatTimeAgo(res, secondsAgo(400L * 86400)));
        assertEquals("2 months and 3 days", RelativeTimeFormatter.formatTimeAgo(res, secondsAgo(63L * 86400 + 60)));
        assertEquals("1 day and 1 hour", RelativeTimeFormatter.formatTimeAgo(res, secondsAgo(90000)));
        assertEquals("2 minutes and 5 seconds", RelativeTimeFormatter.formatTimeAgo(res, secondsAgo(125)));
        assertEquals("3 hours", RelativeTimeFormatter.formatTimeAgo(res, secondsAgo(3 * 3600 + 20)));
        assertEquals("2h and 5m", RelativeTimeFormatter.formatTimeAgoWithStyle(res, secondsAgo(2 * 3600 + 300), true));
    }

    @Test
    public void nullIsEmptyAndEpochIsNever() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("", RelativeTimeFormatter.formatTimeAgo(res, null));
        assertEquals("never", RelativeTimeFormatter.formatTimeAgo(res, new Date(0)));
    }
}
