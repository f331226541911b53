/*
 * Declares what the favorite-address screen's view offers its caller: setters for the action
 * button, lists, search fields, map pin and camera, the address form, and loading and visibility
 * state. Most callbacks are Kotlin Function0 or Function1 values returning Unit that the caller
 * registers through setters. AddressSelectionListener, OrderMapBase.MapListener,
 * MapViewTouchableLayer.TouchListener and AddressRemoveListener are the exceptions. Only a few
 * methods return anything: views, the address text, the top bar and a text-change stream.
 */
package favorite;

import android.view.MotionEvent;
import android.view.View;

import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

import io.reactivex.rxjava3.processors.PublishProcessor;

import java.util.List;

import actions.Action;

public interface FavoriteAddressView {

    View getBackgroundView();

    void setActionButtonText(String text);
    void setActionButtonVisible(boolean isEnable);
    void setActionButtonClickHandler(Function0<Unit> callback);

    void setRecentList(List addresses);
    void setRecentItemListener(Function1<Integer, Unit> listener);
    /**
     * Registers two handlers in one call, callback and removeCallback, each receiving an Integer.
     */
    void setFavoriteItems(Function1<Integer, Unit> callback, Function1<Integer, Unit> removeCallback);
    /**
     * The four String handlers are told apart only by their position in this call.
     */
    void setTextChangeHandlers(Function1<String, Unit> first, Function1<String, Unit> second, Function1<String, Unit> third, Function1<String, Unit> fourth);

    void setSaveEnabled(boolean enabled);
    void setSaveClickHandler(Function0<Unit> callback);


    void setPlaceAction(String locationName, String address, Function0<Unit> callback);
    void clearSearch();

    void setAddressItem(Action searchItem);
    void setAddressList(List addressItems);
    void showPinAddress(Function0<Unit> addressItemClick);

    // MAP
    View getPinView2();
    void setPinVisible(boolean visible);
    void setScrollEventHandler(Function0<Unit> callback);
    void moveCamera(MapGeoPosition position, boolean animate);


    /**
     * Six strings describe the address, followed by three flags: whether city and street may be
     * edited and whether a house is available.
     */
    void fillAddressFields(String id, String address, String city, String street, String house, String apartment, boolean cityEditable, boolean streetEditable, boolean houseAvailable);
    void setSavedAddresses(Function1<MotionEvent, Unit> callback);
    void clearAddress();
    String getAddressText();
    View getNameEditView();
    void focusName();


    void setAddressChangeListener(FavoriteAddressEditTextView.AddressRemoveListener listener);
    void setCanGeocodeFromMapPosition(boolean canMap);
    void setDragInAction(boolean needHideSelectedAddressMarker);
    void setPinInitial(int pinInitialY);


    void hideLoading();
    void hideTopBar();
    void dismiss();
    void onAddressEdited();
    void setSearchViewsVisible(boolean visible);
    void setLoading(boolean isLoading);

    void updateMap();
    void enableSuggestedInterception();

    void setShowMapClickHandler(Function0<Unit> callback); // Переход на карту
    void setOpenSearchClickHandler(Function0<Unit> callback); // Показать виджет поиска
    void setHideSearchClickHandler(Function0<Unit> callback); // Закрыть поиск

    void setTopBarTitle(String title);
    View getSearchFields();

    void hideKeyboard();
    void showSearch();
    void setProgressVisible(boolean enable);

    /**
     * Registers a map long-click listener together with the AddressSelectionListener that receives
     * an AddressBeforeCreating.
     */
    void setPinListener(OrderMapBase.MapListener onMapLongClick, AddressSelectionListener listener);

    void setMapTouchListener(MapViewTouchableLayer.TouchListener touchListener);

    /**
     * A PublishProcessor replays nothing, so a subscriber sees only text changes emitted after it
     * subscribes.
     */
    PublishProcessor<CharSequence> getAddressChangeObservable();

    TopBarView getTopBar();

    void dispatchMapTouchEvent(MotionEvent event);

    void showMap();
    void showAddressNames(String name, String address);
    void showCurrentLocation();
}
