package presenter;

import android.app.Activity;
import android.os.Bundle;

import navigation.NavigationScreens;

/**
 * Records which screen the user is on and what they do there (for analytics): a screen reports
 * itself when it is shown, and events as they happen.
 */
public interface ScreenPresenter {

    /**
     * Records that the screen is now shown.
     *
     * @param activity    the activity that shows it
     * @param screen      which screen it is
     * @param screenClass the class that implements the screen
     * @param params      extra parameters of the screen view
     */
    void logScreenView(Activity activity, NavigationScreens screen, Class<?> screenClass, Bundle params);

    /** Records an event (by its name) with its parameters. */
    void logEvent(String name, Bundle params);
}
