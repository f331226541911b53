/*
 * Static setters that wire a FamilyActivity by assigning the given presenter and view objects
 * straight into its public presenter and view fields.
 */
package app.family;

import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.family.FamilyScreen;
import com.zenrenix.taxophone.ui.family.FamilyView;

public abstract class FamilyActivityInjector {
    public static void injectFamilyPresenter(FamilyActivity activity, FamilyScreen familyPresenter) {
        activity.presenter = familyPresenter;
    }

    public static void injectFamilyRouter(FamilyActivity activity, FamilyView familyRouter) {
        activity.view = familyRouter;
    }
}
