/*
 * Builds the guide screen's presenter and view from the one activity it holds. Every call returns
 * a new instance, typed by the GuidesScreen and GuidesView interfaces rather than by the
 * implementing classes.
 */
package modules;

import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.ui.guides.GuidesPresenterImpl;
import com.zenrenix.taxophone.ui.guides.GuidesScreen;
import com.zenrenix.taxophone.ui.guides.GuidesView;
import com.zenrenix.taxophone.ui.guides.GuidesViewImpl;

/** Makes the guide screen's presenter and view for its activity. */
public class GuidePresenterModule {

    private final GuidesActivity activity;

    public GuidePresenterModule(GuidesActivity activity) {
        this.activity = activity;
    }

    public GuidesScreen providePresenter() {
        return new GuidesPresenterImpl(activity);
    }

    public GuidesView provideView() {
        return new GuidesViewImpl(activity);
    }
}
