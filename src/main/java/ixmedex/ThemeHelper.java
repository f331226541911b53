package ixmedex;

import android.content.Context;
import android.content.res.Configuration;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import prefs.AppPrefs;

/** Keeps the app's record of the theme in use in step with the chosen colour scheme. */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * Works out whether the dark theme is in use now (always for DARK, never for WHITE, the
     * system's night setting for SYSTEM) and records it, so ThemeUtils.isDarkTheme() answers for
     * the current configuration. Called after the scheme or the system configuration changes.
     */
    public static void refresh() {
        final Context context = TaxophoneApplication.getContext();
        final DarkMode mode = AppPrefs.getInstance().getDarkMode();
        final boolean dark;
        if (mode == DarkMode.DARK) {
            dark = true;
        } else if (mode == DarkMode.WHITE) {
            dark = false;
        } else {
            final int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            dark = night == Configuration.UI_MODE_NIGHT_YES;
        }
        AppPrefs.getInstance().setDarkThemeEnabled(dark);
    }
}
