package guides;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import config.ConfigManager;

/** Whether start-up shows the guides: when the app has them, on its first run. */
public final class GuidesState {
    private static final GuidesState INSTANCE = new GuidesState();
    private volatile boolean shown;

    private GuidesState() {
    }

    public static GuidesState getInstance() {
        return INSTANCE;
    }

    public boolean isGuidesEnabled() {
        return TaxophoneApplication.getContext().getResources().getBoolean(R.bool.guides_enabled);
    }

    /**
     * This run is the app's first (decided once the user is past the sign-in checks) and the
     * guides have not been shown in it yet.
     */
    public boolean isFirstLaunch() {
        return ConfigManager.getInstance().isFirstLaunch() && !shown;
    }

    /** The guides screen opened: this run does not show it again by itself. */
    public void markShown() {
        shown = true;
    }
}
