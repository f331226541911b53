/*
 * View contract for the bundles history screen: progress, toolbar buttons, the bundle list, a
 * bundle's detail, messages and the detail view's display mode.
 */
package renvino;

import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.taxophone.ui.renvino.views.BundlesHistoryDetailView;

import callbacks.BooleanCallback;
import callbacks.Callback;

import actions.Action;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public interface BundlesHistoryView {
    void setProgressVisible(boolean visible);

    void updateButtons(boolean showCalendar, boolean isShowSortButton);

    /**
     * The list is a raw type, so its element type is set only by the caller and the
     * implementation.
     */
    void showBundles(List allBundles, BooleanCallback onBundleBtnClick, Callback onIriBtnClick);

    void showBundle(Action bundle);

    void showDetailMessage(String title, String subtitle, Callback onOkButtonClick);

    void showEmptyMessage();

    void showBundleDetail(BundlesHistoryItem bundle, List items, Callback onDisplayModeChanged,
                          WorkType workType, List executorWorkTypes, ConcurrentHashMap taxiReasonDescs,
                          BooleanCallback saveBundle);

    /**
     * Reads the detail view's display mode, which setAnimationState writes back.
     */
    BundlesHistoryDetailView.DisplayMode getAnimationState();

    void setAnimationState(BundlesHistoryDetailView.DisplayMode displayMode);

    void clearBundles();
}
