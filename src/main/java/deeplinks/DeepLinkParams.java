package deeplinks;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import config.ConfigManager;

/**
 * The query parameters of the deep link the app was last opened with (ConfigManager keeps the
 * link), e.g. "client_id" to switch the client account. Read fresh from the stored link each time.
 */
public final class DeepLinkParams {
    private static final DeepLinkParams INSTANCE = new DeepLinkParams();

    private DeepLinkParams() {
    }

    public static DeepLinkParams getInstance() {
        return INSTANCE;
    }

    /** The link carries at least one query parameter. */
    public boolean hasParams() {
        Map<String, String> params = getParams();
        return params != null && !params.isEmpty();
    }

    /** The link's query parameters (the first value of each name); null when there is no link. */
    @Nullable
    public Map<String, String> getParams() {
        Uri link = ConfigManager.getInstance().getDeepLink();
        if (link == null || !link.isHierarchical()) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String name : link.getQueryParameterNames()) {
            String value = link.getQueryParameter(name);
            if (value != null) {
                params.put(name, value);
            }
        }
        return params;
    }
}
