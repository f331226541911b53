package autosearch;

/**
 * Whether the order is searched for automatically (the server assigns a crew) instead of the
 * client choosing one.
 */
public class AutoSearchManager {

    private static AutoSearchManager instance;

    private boolean autoSearch;

    public static synchronized AutoSearchManager getInstance() {
        if (instance == null) {
            instance = new AutoSearchManager();
        }
        return instance;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    public void reset() {
        autoSearch = false;
    }
}
