package favorite;

import android.view.MotionEvent;
import android.view.View;

import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import gi.a_2;
import gi.l_2;

import oh.c_2;

import java.util.List;

import actions.Action;

/**
 * View contract held by FavoriteActivity next to its presenter. It covers the action button,
 * lists, search, map pin and the address edit fields.
 */
public interface FavoriteAddressView {

    View getBackgroundView();

    void setActionButtonText(String text);
    void setActionButtonVisible(boolean isEnable);
    void setActionButtonClickHandler(a_2 callback);

    void setRecentList(List addresses);
    void setRecentItemListener(l_2 listener);
    /**
     * The first callback handles a favorite item and the second handles its removal.
     */
    void setFavoriteItems(l_2 callback, l_2 removeCallback);
    /**
     * Four handlers in positional order, all of the same type. Swapping them still compiles.
     */
    void setAddressItemHandlers(l_2 first, l_2 second, l_2 third, l_2 fourth);

    void setSaveEnabled(boolean enabled);
    void setSaveClickHandler(a_2 callback);


    void setPlaceAction(String locationName, String address, a_2 callback);
    void clearSearch();

    void setAddressItem(Action searchItem);
    void setAddressList(List addressItems);
    void setAddressCallback(a_2 addressItemClick);

    // MAP
    View getPinView2();
    void setPinVisible(boolean visible);
    void setScrollEventHandler(a_2 callback);
    void moveMapTo(MapGeoPosition position, boolean animate);


    /**
     * Order matters: id, the full address, then city, street, house and apartment, then three
     * flags. Many arguments share a type, so a misordered call still compiles.
     */
    void fillAddressFields(String id, String address, String city, String street, String house, String apartment, boolean cityEditable, boolean streetEditable, boolean houseAvailable);
    void setSavedAddresses(l_2 callback);
    void clearAddress();
    String getAddressText();
    View getNameEditView();
    void focusNameField();


    void setAddressChangeListener(FavoriteAddressEditTextView.AddressRemoveListener listener);
    void setCanGeocodeFromMapPosition(boolean canMap);
    void setDragInAction(boolean needHideSelectedAddressMarker);
    /**
     * Takes the pin's initial Y position.
     */
    void setPinInitial(int pinInitialY);


    void hideLoading();
    void hideTopBar();
    void dismiss();
    void onAddressEdited();
    void setSearchViewsVisible(boolean visible);
    void setLoading(boolean isLoading);

    void confirm();
    void cancel();

    void setShowMapClickHandler(a_2 callback); // Переход на карту
    void setOpenSearchClickHandler(a_2 callback); // Показать виджет поиска
    void setHideSearchClickHandler(a_2 callback); // Закрыть поиск

    void setTopBarTitle(String title);
    View getSearchFields();

    void hideSearch();
    void showSearch();
    void setSearchEnabled(boolean enable);

    void setPinListener(MapView2.MapListener onMapLongClick, AddressSelectionListener listener);

    void setMapTouchListener(MapViewTouchableLayer.MapTouchListener touchListener);

    c_2 getAddressChangeObservable();

    TopBarView getTopBar();

    void dispatchTouch(MotionEvent event);

    void showMap();
    void showAddressNames(String name, String address);
    void showCurrentLocation();
}
