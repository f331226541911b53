/*
 * Static setters that assign a SharingActivity's public sharingPresenter and sharingView fields
 * from the given objects, one field per call, without checks.
 */
package app.sharing;

import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.ui.sharing.SharingScreen;

public abstract class SharingActivityInjector {
    public static void setSharingPresenter(SharingActivity sharingActivity, SharingScreen sharingPresenter) {
        sharingActivity.sharingPresenter = sharingPresenter;
    }

    public static void setSharingView(SharingActivity sharingActivity, SharingView sharingView) {
        sharingActivity.sharingView = sharingView;
    }
}
