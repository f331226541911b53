package guides;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import config.ConfigManager;

/** Whether start-up shows the guides: when the app has them, on its first run. */
public final class GuidesState {
    private static final GuidesState INSTANCE = new GuidesState();

    private GuidesState() {
    }

    public static GuidesState getInstance() {
        return INSTANCE;
    }

    public boolean isGuidesEnabled() {
        return TaxophoneApplication.getContext().getResources().getBoolean(R.bool.guides_enabled);
    }

    /** This run is the app's first (decided once the user is past the sign-in checks). */
    public boolean isFirstLaunch() {
        return ConfigManager.getInstance().isFirstLaunch();
    }
}
