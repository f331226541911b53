package schedule;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import config.ConfigManager;

/**
 * When the news open on their own at start: at most once a calendar day, and only while the
 * service shows news at start. The day they were last shown is kept in the preferences.
 */
public final class NewsSchedule {

    private static final String PREFS_NAME = "news_schedule";
    private static final String KEY_LAST_SHOWN_DAY = "last_shown_day";

    private static volatile NewsSchedule instance;

    private final SharedPreferences preferences;

    private NewsSchedule(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static NewsSchedule getInstance() {
        if (instance == null) {
            synchronized (NewsSchedule.class) {
                if (instance == null) {
                    instance = new NewsSchedule(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    /** The news are due on that day: shown at start, and not shown yet that day. */
    public boolean isActiveOn(Date date) {
        return ConfigManager.getInstance().isNewsOnStartEnabled()
                && !dayOf(date).equals(preferences.getString(KEY_LAST_SHOWN_DAY, null));
    }

    /** True when the news are due now; the day then counts as the one they were shown on. */
    public synchronized boolean isTimeToShow(Date now) {
        if (!isActiveOn(now)) {
            return false;
        }
        preferences.edit().putString(KEY_LAST_SHOWN_DAY, dayOf(now)).apply();
        return true;
    }

    private static String dayOf(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
