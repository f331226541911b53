package listeners;

import android.view.MotionEvent;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import types.MapMode;

/**
 * Screen-level requests the main screen's views send to the screen that hosts them: the map
 * (camera, pin, refresh), the panels under the menu, the drawer and plain navigation.
 */
public interface MainScreenListener {

    void onCameraReady();

    void onMapIdle();

    void onMapMoved();

    void onTap(MotionEvent event);

    void onMapRefreshRequested();

    void refreshMap();

    void refreshMapView();

    void setMapMode(MapMode mapMode);

    void hidePin();

    void centerOnCurrentLocation();

    void restartNearbyTaxisObserving();

    void showMainScreenCrews();

    void onBottomInsetChanged(int inset);

    void onBottomPanelLayoutChanged();

    void onBottomSheetHidden();

    void setBottomPanelShown(boolean changeMode);

    void updateOrderPanelVisibility(boolean isVisible);

    void onLayoutRestored();

    void onDetachedFromScreen();

    void onBackendReset();

    void onShowMessage(int messageRes);

    void onDrawerRequested();

    void onMenuScreenRequested();

    void onMenuActionRequested();

    void onNavigationRequested();

    void openMarket();

    void openCurrentOrders();
}
