package display;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/**
 * The city the main screen is about to show: while the city list is being loaded the screen may
 * hold a city (by name and with its details) that it switches to once the list is there. Cleared
 * before every new load, so a stale city is never applied.
 */
public final class DisplayState {

    private static final DisplayState INSTANCE = new DisplayState();

    @Nullable
    private String pendingCity;
    @Nullable
    private CityInfo pendingCityInfo;

    private DisplayState() {
    }

    public static DisplayState getInstance() {
        return INSTANCE;
    }

    public synchronized void setPendingCity(@Nullable String city) {
        this.pendingCity = city;
    }

    public synchronized void setPendingCityInfo(@Nullable CityInfo cityInfo) {
        this.pendingCityInfo = cityInfo;
    }
}
