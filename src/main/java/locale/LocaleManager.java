package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.Locale;

/**
 * The app's language: the one the user chose in the app, or the system's ("system"). The choice
 * is kept in the preferences; choosing a language makes it the default locale and the locale of
 * the app's resources.
 */
public final class LocaleManager {
    private static final String PREFS_NAME = "locale";
    private static final String KEY_LANGUAGE = "language";
    private static final String SYSTEM = "system";

    private static volatile LocaleManager instance;

    private final SharedPreferences preferences;
    /** The system's locale, from before any language was chosen in the app. */
    private final Locale systemLocale;

    private LocaleManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        systemLocale = Locale.getDefault();
    }

    public static LocaleManager getInstance() {
        if (instance == null) {
            synchronized (LocaleManager.class) {
                if (instance == null) {
                    instance = new LocaleManager(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    /** The chosen language's ISO 639 code, or "system". */
    public String getLanguageCode() {
        return preferences.getString(KEY_LANGUAGE, SYSTEM);
    }

    /** The locale the app formats and translates with. */
    public Locale getLocale() {
        final String language = getLanguageCode();
        return SYSTEM.equals(language) ? systemLocale : new Locale(language);
    }

    /** Uses the language from now on ("system" goes back to the system's). */
    public void setLanguage(String language) {
        preferences.edit().putString(KEY_LANGUAGE, language != null && !language.isEmpty() ? language : SYSTEM).apply();
        final Locale locale = getLocale();
        Locale.setDefault(locale);
        final Resources resources = TaxophoneApplication.getContext().getResources();
        final Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
