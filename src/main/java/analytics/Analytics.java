/*
 * Collects analytics events in memory and writes them to the device log when flushed. Each event
 * keeps a copy of its parameters, a snapshot of the user properties set so far by the send, init
 * and set methods, and its session id. The session id is the wall-clock millisecond at which the
 * session began, and touchSession opens a new one after thirty idle minutes. All state lives in
 * one instance guarded by its own monitor, so callers on any thread share the queue, the
 * properties and the crew-choice source. The screen-tracking interface is met by logScreenView.
 */
package analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import city.CityRepository;
import client.ClientManager;
import config.AppConfig;
import config.ConfigManager;
import navigation.NavigationScreens;
import orders.OrderManager2;
import presenter.ScreenPresenter;
import text.ThemeUtils;

/**
 * The app's usage analytics: events with their parameters, screen views and the user's
 * properties (signed in or not, device, app version, city, service, ...). Events wait in a queue
 * with the properties of the moment and the session they belong to; flush() hands the queue to
 * the device log under the tag "Analytics" and empties it. The queue keeps the newest
 * {@value #MAX_QUEUED} events.
 */
public final class Analytics implements ScreenPresenter {
    private static final String TAG = "Analytics";
    private static final int MAX_QUEUED = 500;
    /** Without interaction for this long, the next activity starts a new session. */
    private static final long SESSION_TIMEOUT_MILLIS = 30L * 60L * 1000L;

    /**
     * Built eagerly when the class loads, so getInstance needs no locking.
     */
    private static final Analytics INSTANCE = new Analytics();

    /** One recorded event. */
    private static final class Event {
        final String name;
        final Bundle params;
        final Map<String, String> properties;
        /**
         * Start time in ms of the session the event belongs to. Every event of that session
         * carries the same value.
         */
        final long session;
        /**
         * Wall-clock ms when recorded. toString does not print it.
         */
        final long time;

        Event(String name, Bundle params, Map<String, String> properties, long session, long time) {
            this.name = name;
            this.params = params;
            this.properties = properties;
            this.session = session;
            this.time = time;
        }

        @Override
        public String toString() {
            // Prints as name session=<id> key=value ... user={key=value, ...}, for example
            // "menu_opened session=123 user={user_type=authorized}".
            final StringBuilder text = new StringBuilder(name).append(" session=").append(session);
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
            text.append(" user=").append(properties);
            return text.toString();
        }
    }

    /**
     * Oldest event first. It is only read or changed while holding this instance's lock.
     */
    private final List<Event> queue = new ArrayList<>();
    /**
     * Insertion-ordered, so events print properties in the order each key was first set. Each
     * event takes its own copy.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    /**
     * 0 means no session yet. Otherwise it holds the ms time the session began.
     */
    private long session;
    /**
     * Time of the last event or interaction, compared against the timeout.
     */
    private long lastInteraction;
    /**
     * Set before a crew choice and read by logCrewSelected. It stays null until set.
     */
    private String selectionSource;

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    // region events

    /** Records the event with a copy of its parameters. */
    public synchronized void logEvent(String name, Bundle params) {
        // Events without a name are dropped without any trace.
        if (name == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Because the session is updated before the event is built, an event after a long pause
        // already carries the new session id.
        touchSession(now);
        // Copying both the bundle and the properties keeps later changes by the caller, or by
        // setProperty, out of this queued event.
        queue.add(new Event(name, params != null ? new Bundle(params) : new Bundle(),
                new LinkedHashMap<>(properties), session, now));
        // Trims back to the cap by removing the head, the oldest event. For example, adding the
        // 501st event drops the first.
        if (queue.size() > MAX_QUEUED) {
            queue.remove(0);
        }
    }

    private void logEvent(String name) {
        logEvent(name, new Bundle());
    }

    /** Sends the queued events on (to the device log) and empties the queue. */
    public void flush() {
        final List<Event> sent;
        // The queue is swapped out under the lock and logged outside it, so Log.i never blocks
        // another thread's logEvent. Events added meanwhile wait for the next flush.
        synchronized (this) {
            sent = new ArrayList<>(queue);
            queue.clear();
        }
        for (Event event : sent) {
            Log.i(TAG, event.toString());
        }
    }

    @Override
    public void logScreenView(Activity activity, NavigationScreens screen, Class<?> screenClass, Bundle params) {
        // The caller's bundle is copied first, so screen_name and screen_class overwrite any keys
        // of the same name without touching the caller's bundle.
        final Bundle screenParams = params != null ? new Bundle(params) : new Bundle();
        screenParams.putString("screen_name", screen != null ? screen.name() : null);
        // The class name comes from screenClass if given, then from the activity, and is otherwise
        // null.
        screenParams.putString("screen_class", screenClass != null ? screenClass.getSimpleName()
                : activity != null ? activity.getClass().getSimpleName() : null);
        logEvent("screen_view", screenParams);
    }

    // endregion

    // region session and user

    private void touchSession(long now) {
        // Example: last interaction at t=0 and an event at t=31 min gives a gap of 1,860,000 ms.
        // That exceeds 1,800,000, so the session id becomes now. At exactly 30 min the old session
        // continues.
        if (session == 0L || now - lastInteraction > SESSION_TIMEOUT_MILLIS) {
            session = now;
        }
        lastInteraction = now;
    }

    /** The app was started: a session begins unless one is running. */
    public void onSessionStart(Activity activity) {
        synchronized (this) {
            final long now = System.currentTimeMillis();
            // A live session is kept and nothing is logged, so repeated starts within the timeout
            // yield only one session_start.
            if (session != 0L && now - lastInteraction <= SESSION_TIMEOUT_MILLIS) {
                return;
            }
            // Setting the session inside the lock means the logEvent below sees a zero gap and
            // files session_start under this new session.
            session = now;
            lastInteraction = now;
        }
        final Bundle params = new Bundle();
        params.putString("activity", activity != null ? activity.getClass().getSimpleName() : null);
        logEvent("session_start", params);
    }

    /** The user did something: the session goes on. */
    public synchronized void markUserInteraction() {
        touchSession(System.currentTimeMillis());
    }

    /** Sign-out: the next event starts a new session of an anonymous user. */
    public synchronized void resetSession() {
        // A zero session makes touchSession open a fresh session on the next event. Events already
        // queued keep their old session id.
        session = 0L;
        lastInteraction = 0L;
        selectionSource = null;
        // All other properties are dropped, leaving only the anonymous user_type.
        properties.clear();
        properties.put("user_type", "anonymous");
    }

    public void onStartupFinished() {
        final Bundle params = new Bundle();
        // uptimeMillis counts from device boot, not from app start, and excludes deep sleep.
        params.putLong("uptime_ms", SystemClock.uptimeMillis());
        logEvent("startup_finished", params);
    }

    public void setAnonymousUser() {
        setProperty("user_type", "anonymous");
    }

    public void setAuthorizedUser() {
        setProperty("user_type", "authorized");
    }

    public void setCardsCount(int count) {
        setProperty("cards_count", String.valueOf(count));
    }

    public void sendDeviceInfo() {
        setProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        setProperty("os_version", String.valueOf(Build.VERSION.SDK_INT));
    }

    public void sendAppVersion() {
        final Context context = TaxophoneApplication.getContext();
        try {
            setProperty("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Null removes the key, so later events carry no app_version at all. A null
            // versionName has the same effect.
            setProperty("app_version", null);
        }
        // The launch count is set even when the version lookup failed.
        setProperty("launch_count", String.valueOf(ConfigManager.getInstance().getLaunchCount()));
    }

    public void sendLocale() {
        setProperty("locale", Locale.getDefault().toLanguageTag());
    }

    public void sendCity() {
        final CityInfo city = CityRepository.getInstance().getCurrentCity();
        // With no current city the property is removed rather than stored as "null".
        setProperty("city", city != null ? city.getName() : null);
    }

    public void sendVtm() {
        final VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
        setProperty("vtm", vtm != null ? vtm.getKey() : null);
    }

    public void sendClient() {
        setProperty("client_id", String.valueOf(ClientManager.getInstance().getSelectedClientId()));
    }

    public void sendAuthState() {
        setProperty("authorized", String.valueOf(ConfigManager.getInstance().isAuthorized()));
    }

    public void initOrderState() {
        setProperty("active_orders", String.valueOf(OrderManager2.getInstance().getActiveOrdersCount()));
    }

    public void initPaymentState() {
        setProperty("payments_allowed", String.valueOf(ConfigManager.getInstance().isPaymentsAllowed()));
    }

    public void initProfileState() {
        setProperty("profile_filled", String.valueOf(ConfigManager.getInstance().isProfileFilled()));
    }

    public void initMapState() {
        setProperty("map_mode", String.valueOf(AppConfig.getInstance().isMapMode()));
    }

    public void initSettingsState() {
        setProperty("dark_theme", String.valueOf(ThemeUtils.isDarkTheme()));
    }

    private synchronized void setProperty(String key, String value) {
        // Null means remove, so the map never holds null values and a removed key is simply absent
        // from later events.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    // endregion

    // region crew choice

    /** How the next crew choice is made ("by_call_button", "by_crew_info", ...). */
    public synchronized void setSelectionSource(String source) {
        // The value stays set across crew choices until clearSelectionSource or resetSession.
        selectionSource = source;
    }

    public synchronized void clearSelectionSource() {
        selectionSource = null;
    }

    /** A crew was chosen, by the way set last. */
    public void logCrewSelected() {
        final Bundle params = new Bundle();
        // The source is read under the lock to pair with setSelectionSource. It is not cleared
        // here, so it also tags later crew_selected events.
        synchronized (this) {
            params.putString("source", selectionSource);
        }
        // If no source was set, the parameter is stored as null.
        logEvent("crew_selected", params);
    }

    public void logCrewSelectedOnMap() {
        logEvent("crew_selected_on_map");
    }

    public void logCrewTypeSelected(int crewTypeId) {
        final Bundle params = new Bundle();
        params.putInt("crew_type_id", crewTypeId);
        logEvent("crew_type_selected", params);
    }

    // endregion

    // region main screen

    public void logAddDestination() {
        // This and the following parameterless methods log a fixed-name event through the private
        // overload. Each event inherits the current session and properties.
        logEvent("destination_added");
    }

    public void logFavoriteAddress() {
        logEvent("favorite_address_used");
    }

    public void onFavoriteAdded() {
        logEvent("favorite_address_added");
    }

    public void logMapSearch() {
        logEvent("map_search");
    }

    public void logStopMoved() {
        logEvent("stop_moved");
    }

    public void logStopRemoved() {
        logEvent("stop_removed");
    }

    public void logMenuOpened() {
        logEvent("menu_opened");
    }

    public void logMenuClosed() {
        logEvent("menu_closed");
    }

    public void logPaymentPage(boolean enabled) {
        final Bundle params = new Bundle();
        // Stored as a boolean parameter, printed as true or false.
        params.putBoolean("enabled", enabled);
        logEvent("payment_page", params);
    }

    public void logInvoiceOpened() {
        logEvent("invoice_opened");
    }

    public void logGuidesOpened() {
        logEvent("guides_opened");
    }

    public void trackGuidesShown() {
        logEvent("guides_shown");
    }

    public void logPromoOpened() {
        logEvent("promo_opened");
    }

    public void logReferralOpened() {
        logEvent("referral_opened");
    }

    public void logPromoCodeApplied() {
        logEvent("promo_code_applied");
    }

    public void logReferralCodeApplied() {
        logEvent("referral_code_applied");
    }

    public void trackDepartureMarkerClick() {
        logEvent("departure_marker_click");
    }

    public void trackArrivalMarkerClick() {
        logEvent("arrival_marker_click");
    }

    public void trackStopMarkerClick() {
        logEvent("stop_marker_click");
    }

    public void trackMyLocationClick() {
        logEvent("my_location_click");
    }

    public void trackBonusActiveMain() {
        logEvent("bonus_active_main");
    }

    public void trackBonusActivePayments() {
        logEvent("bonus_active_payments");
    }

    // endregion

    // region order

    /** The order screen's state was shown (the crew screen reached its state). */
    public void logOrderState() {
        logEvent("order_state_shown");
    }

    public void logOrderFinished() {
        logEvent("order_finished");
    }

    public void trackAcceleration() {
        logEvent("acceleration");
    }

    public void trackClientComing() {
        logEvent("client_coming");
    }

    public void onOrderCompleted() {
        logEvent("order_completed");
    }

    public void onOrderClosed() {
        logEvent("order_closed");
    }

    public void onPaymentOptionsShown() {
        logEvent("payment_options_shown");
    }

    public void onPaymentStarted() {
        logEvent("payment_started");
    }

    public void onPaymentSucceeded() {
        logEvent("payment_succeeded");
    }

    /**
     * Logs payment_options_opened, a name distinct from this method's own.
     */
    public void onScreenOpened() {
        logEvent("payment_options_opened");
    }

    public void onSharingShown() {
        logEvent("sharing_shown");
    }

    /** What the user did with the request to rate the app. */
    public void logRatingAction(String action) {
        final Bundle params = new Bundle();
        // The action string is stored exactly as given. A null action becomes a null parameter.
        params.putString("action", action);
        logEvent("rating_action", params);
    }

    // endregion
}
