package modules;

import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.auth.AuthPresenter;
import com.zenrenix.taxophone.ui.auth.AuthView;
import com.zenrenix.taxophone.ui.auth.AuthViewState;

/**
 * Provides the sign-in screen's presenter and view, both bound to the activity.
 */
public class AuthModule {
    private final AuthActivity activity;

    public AuthModule(AuthActivity activity) {
        this.activity = activity;
    }

    public AuthPresenter providePresenter() {
        return new AuthPresenter(activity);
    }

    public AuthViewState provideView() {
        return new AuthView(activity);
    }
}
