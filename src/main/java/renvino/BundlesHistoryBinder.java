/*
 * Static helpers that assign the view and the screen object straight into fields of the bundles
 * history activity.
 */
package renvino;

import com.zenrenix.taxophone.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.taxophone.ui.renvino.BundlesHistoryScreen;

public abstract class BundlesHistoryBinder {

    public static void injectHistoryPresenter(BundlesHistoryActivity activity, BundlesHistoryView bundlesHistoryView) {
        activity.bundlesHistoryView = bundlesHistoryView;
    }

    public static void injectHistoryModel(BundlesHistoryActivity activity, BundlesHistoryScreen bundlesScreen) {
        activity.bundlesHistoryScreen = bundlesScreen;
    }
}
