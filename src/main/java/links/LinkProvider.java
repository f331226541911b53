package links;

import androidx.annotation.Nullable;

/** The page the server sent the user to (with a blocked account: the company's page about it). */
public final class LinkProvider {
    private static final LinkProvider INSTANCE = new LinkProvider();

    private volatile String redirectUrl;

    private LinkProvider() {
    }

    public static LinkProvider getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(@Nullable String url) {
        redirectUrl = url;
    }
}
