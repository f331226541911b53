/*
 * Provides an address-picking panel for an order: it inflates its layout, then places one editable
 * AddressInputView and one read-only CompoundSimpleTextView into the departure and arrival
 * containers according to the display type and work mode. When the view is attached, RxJava
 * pipelines debounce the typed text, run AddressSearch and fill the RecyclerView with suggestions.
 * With no query, the list shows favourite addresses followed by history addresses. Choices are
 * written either into OrderManager2's uncreated order or, in ORDER_EDIT mode, into the held
 * UpdatedOrder, and commitSelection decides which listener callback ends the flow. Callers set the
 * work mode, display type, order and listener first and then call onContentReady, because that
 * call rebuilds the containers from this shared state.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.AddressAdapter;

import types.AddressType;
import app.ui.address.AddressItem;

import analytics.Analytics;

import app.ui.base.OverscrollDisabledLayout;

import city.CityRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewSwapAnimator;

import features.FeatureFlags;

import address.AddressParser;
import address.GeocodingRouter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.ErrorLogger;

import orders.OrderManager2;

import io.reactivex.rxjava3.core.Single;

import search.AddressSearch;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.jaldato.JaldaToRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.processors.PublishProcessor;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Both constructors run initViews, so the child views, adapter, click listeners and scroll
 * listener exist right after construction. The Rx subscriptions and the global layout listener are
 * added only in onAttachedToWindow and are removed in onDetachedFromWindow.
 */
public class MenuComboAddressesView extends OverscrollDisabledLayout {

    // UI
    private FrameLayout openMapContainer;
    private FrameLayout departureContainer;
    private FrameLayout arrivalContainer;
    private TextView openMapButton;
    private RecyclerView addressRecycler;
    /**
     * Created in findViews as a CompoundSimpleTextView with no interaction;
     * updateAddressContainers moves it between the two containers to show the other end of the
     * route.
     */
    private AddressPresentationView stopAddressView;
    /**
     * Declared as AddressPresentationView but always built as AddressInputView in findViews.
     * Several methods cast it directly, while the observe methods check its type first.
     */
    private AddressPresentationView addressInputView;
    private ImageView favoriteButton;
    private ImageButton swapButton;
    private ImageButton addButton;

    // List and animation
    private AddressAdapter addressAdapter;
    private TextView nothingFoundText;
    private ViewSwapAnimator animationHelper;

    // Query input
    private PublishProcessor<String> addressSearchHelper;

    // Selectable suggestions
    private List<AddressItem> recentAddresses;
    private List<AddressItem> favoriteAddresses;
    /**
     * Holds the last search results in the same order as the adapter rows, so onSuggestionClick
     * can look up a row by its position. A non-null but empty list means the last search found
     * nothing, and commitSelection treats that as a case where it saves the typed text. It is set
     * back to null after every commitSelection.
     */
    private ArrayList<SuggestedAddress> suggestedAddresses;

    // State flags
    private boolean canSendFinishViewEvent = true;
    /**
     * commitSelection does nothing unless this is true; onQueryCleared sets it false at the start
     * of each debounced search, and any list display or search error sets it true again.
     */
    private boolean hasSuggestions;
    private boolean returnToTrack;
    /**
     * When true together with a non-null selectedStreet, searchAddresses runs a house search
     * inside that street instead of a free-text search.
     */
    private boolean streetSelected;
    /**
     * Set by a suggestion click so that commitSelection does not overwrite the chosen address with
     * the typed text; commitSelection clears it on every path it takes.
     */
    private boolean searchPending;
    /**
     * Reset to true on every attach and set false after a swap or a suggestion click, which stops
     * commitSelection from auto-saving the typed departure text afterwards.
     */
    private boolean canAutoFill = true;

    // State
    private SuggestedAddress selectedStreet;
    /**
     * Set only in multi-select mode by a suggestion click and sent with every later search;
     * showSuggestions, search errors, clearing and detach reset it to null.
     */
    private String placeId;
    private DisplayType displayType = DisplayType.DEPARTURE;
    private WorkMode workMode = WorkMode.USUAL;

    // Listeners
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private AddressesListener listener;

    // Subscriptions
    private final CompositeDisposable disposables = new CompositeDisposable();

    // Misc
    private AddressForOnlyHousesSearch houseSearch;
    /**
     * Time in milliseconds of the last submit that allowClick let through.
     */
    private long lastClickTime;
    private UpdatedOrder updatedOrder;
    /**
     * Starts at -1 so that the first computed value, unless it is -1 itself, applies the bottom
     * margin in adjustForKeyboard.
     */
    private int keyboardHeight = -1;
    /**
     * Full screen height supplied through setScreenHeight; it stays 0 until set, which gives
     * adjustForKeyboard a negative value.
     */
    private int screenHeight;

    public MenuComboAddressesView(Context context) {
        super(context);
        initViews();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    /**
     * Reports whether the list can still scroll down or up, but only while the view is attached
     * and visible. It runs 500 ms after a list change through scheduleScrollUpdate.
     */
    private void updateScrollState() {
        if (this.isAttachedToWindow() && this.isShown()) {
            boolean isDown = this.addressRecycler.canScrollVertically(1);
            boolean isUp = this.addressRecycler.canScrollVertically(-1);
            this.listener.onScrollStateChanged(isDown, isUp);
        }
    }

    /**
     * Runs as the end callback of the swap animation. Both views are cleared, refilled from the
     * order without refreshing, then refreshed, and editing stops. The display type then flips
     * between DEPARTURE and ARRIVAL and the saved-addresses provider follows it. STOP is left
     * unchanged. onContentReady then rebuilds the containers for the new side.
     */
    private void swapDisplayType() {
        if (this.stopAddressView != null) {
            this.stopAddressView.clear();
        }

        if (this.addressInputView != null) {
            this.addressInputView.clear();
        }

        this.setDepartureAddress(false);
        this.setArrivalAddress(false);

        if (this.stopAddressView != null) {
            this.stopAddressView.refresh();
        }

        if (this.addressInputView != null) {
            this.addressInputView.refresh();
            this.addressInputView.finishEditing();
        }

        switch (this.displayType) {
            case DEPARTURE:
                this.displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setAddressType(AddressType.ARRIVAL);
                break;
            case ARRIVAL:
                this.displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setAddressType(AddressType.DEPARTURE);
                break;
        }

        this.onContentReady();
    }

    /**
     * Hides the swap button, the arrival container and the add button; hideButtonsIfNeeded posts
     * this call.
     */
    private void hideActionButtons() {
        this.swapButton.setVisibility(GONE);
        this.arrivalContainer.setVisibility(GONE);
        this.addButton.setVisibility(GONE);
    }

    /**
     * Zips the history and saved address requests, so nothing happens until both succeed. The
     * combiner stores both lists in fields and returns an empty list that only signals completion.
     * If refresh is true, onContentReady then redraws the panel from those fields. The
     * subscription is held in disposables, so detaching cancels it. Any error from either source
     * is logged, and the lists keep their previous values.
     */
    private void loadAddresses(boolean refresh) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        this.disposables.add(
                Single.zip(
                                provider.getHistoryAddresses().observeOn(AndroidSchedulers.mainThread()),
                                provider.getSavedAddresses().observeOn(AndroidSchedulers.mainThread()),
                                (history, fav) -> loadSavedAddresses(provider, history, fav)
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                cities -> refreshIfRequested(refresh, cities),
                                ErrorLogger.getInstance()::log
                        )
        );
    }

    /**
     * True only for a non-null, non-empty place id.
     */
    private boolean hasPlaceId() {
        return this.placeId != null && !this.placeId.isEmpty();
    }

    /**
     * Static accessor that the anonymous scroll listener uses to read the current listener on
     * every scroll, so a listener set later is still picked up.
     */
    static AddressesListener getListener(MenuComboAddressesView view) {
        return view.listener;
    }

    /**
     * Error handler for the typed-query pipeline. It marks suggestions as present so
     * commitSelection can run, stops the spinner, logs the error, and drops the street and
     * place-id context. An error that arrives here ends that subscription.
     */
    private void onSearchError(Throwable error) {
        this.hasSuggestions = true;
        ((AddressInputView) this.addressInputView).setLoading(false);
        ErrorLogger.getInstance().log(error);
        this.selectedStreet = null;
        this.placeId = null;
    }

    /**
     * Reports the scroll state on every scroll. For example, three rows that fill less than the
     * screen give canScrollDown false and canScrollUp false, so the listener receives (true,
     * false).
     */
    private void setupScrollListener() {
        this.addressRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (MenuComboAddressesView.getListener(MenuComboAddressesView.this) != null) {
                    // A list that can't scroll either way is reported as scrollable down
                    boolean scrollDown = canScrollDown || canScrollUp ? canScrollDown : true;
                    MenuComboAddressesView.getListener(MenuComboAddressesView.this)
                            .onScrollStateChanged(scrollDown, canScrollUp);
                }
            }
        });
    }

    /**
     * Shows typed-query search results. A null list leaves the current rows in place but still
     * marks suggestions as present. Each result becomes one adapter row at the same index, which
     * onSuggestionClick relies on. An empty result hides the recycler and shows the nothing-found
     * text. Afterwards the street and place id are cleared, so a house search or a place-id search
     * applies only to the single query that followed the click.
     */
    private void showSuggestions(ArrayList<SuggestedAddress> addresses) {
        this.hasSuggestions = true;
        if (addresses == null) {
            return;
        }

        this.suggestedAddresses = addresses;
        ArrayList<AddressItem> items = new ArrayList();
        Iterator iterator = addresses.iterator();

        while (iterator.hasNext()) {
            SuggestedAddress address = (SuggestedAddress) iterator.next();
            AddressItem item = new AddressItem(address);
            items.add(item);
        }

        this.addressAdapter.setAddresses(items);
        this.addressAdapter.notifyDataSetChanged();

        if (items.isEmpty()) {
            this.nothingFoundText.setVisibility(VISIBLE);
            this.addressRecycler.setVisibility(GONE);
        } else {
            this.addressRecycler.setVisibility(VISIBLE);
            this.nothingFoundText.setVisibility(GONE);
        }

        this.selectedStreet = null;
        this.placeId = null;
    }

    /**
     * Registers adjustForKeyboard on the view tree; it is called on attach and undone in
     * removeLayoutListener on detach.
     */
    private void addLayoutListener() {
        if (this.layoutListener != null) {
            this.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        }
    }

    /**
     * Runs on the results list in place, before showSuggestions displays it. Filtering happens
     * only when a street is selected and every result is a house, has the street's title, or the
     * street is null. Example: with the street "Main St" selected, the results [Main St (street),
     * Main St 1 (house)] pass the check and the "Main St" entry is removed, leaving only houses.
     * Any other result, or any entry with a null type, leaves the list unchanged.
     */
    private void filterCurrentAddress(ArrayList<SuggestedAddress> list) {
        // Nothing to filter without a list or while offline
        if (list == null || AddressSearch.getInstance().isOffline()) return;

        // Filter only when every address fits the selected street search
        boolean allValid = true;
        // If any single entry fails the rule, the whole list is left as it is.
        for (SuggestedAddress addr : list) {
            if (addr.getAddressType() == null) {
                allValid = false;
                break;
            }
            if (streetSelected && (
                    addr.getAddressType().equals(SuggestedAddress.AddressType.HOUSE)
                            || selectedStreet == null
                            || addr.getTitle().equals(selectedStreet.getTitle())
            )) {
                continue;
            }
            allValid = false;
            break;
        }
        if (!allValid) return;

        // Find and remove the address matching the selected street
        SuggestedAddress toRemove = null;
        // If several entries share the street title, the last one found is removed.
        for (SuggestedAddress addr : list) {
            if (selectedStreet != null && addr.getTitle().equals(selectedStreet.getTitle())) {
                toRemove = addr;
            }
        }

        if (toRemove != null) {
            list.remove(toRemove);
        }
    }

    /**
     * Subscribes only when the input really is an AddressInputView; each clear event is handled on
     * the main thread by onAddressCleared.
     */
    private void observeAddressClear() {
        if (!(addressInputView instanceof AddressInputView)) return;
        AddressInputView view = (AddressInputView) addressInputView;
        disposables.add(
                view.getAddressClearObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onAddressCleared, ErrorLogger.getInstance()::log)
        );
    }

    /**
     * Despite its name, this runs at the start of every debounced search. It hides the
     * nothing-found text, disables the add button and sets hasSuggestions false, so
     * commitSelection waits until results arrive.
     */
    private void onQueryCleared(String query) {
        this.nothingFoundText.setVisibility(GONE);
        this.setAddButtonEnabled(false);
        this.hasSuggestions = false;
        AddressSearch.getInstance().setNeedsRefresh(false);
    }

    /**
     * Submits from the input are throttled to one per second by allowClick, and ensureTitle
     * normalises them before onAddressSelected handles them. A logged error ends this
     * subscription.
     */
    private void observeAddressSubmit() {
        if (!(addressInputView instanceof AddressInputView)) return;
        AddressInputView view = (AddressInputView) addressInputView;
        disposables.add(view.getAddressSubmitObservable()
                .filter(this::allowClick)
                .map(MenuComboAddressesView::ensureTitle)
                .subscribe(this::onAddressSelected, MenuComboAddressesView::logError));
    }

    /**
     * Builds the search Single for one query. Searches run on the io scheduler, results come back
     * on the main thread, and any error becomes an empty list, so switchMapSingle never sees a
     * failed search.
     */
    private Single<ArrayList<SuggestedAddress>> searchAddresses(String query) {
        String cleanedQuery = AddressParser.removeIgnoredWords(query);

        // If not looking for a house, clear the old house search if needed
        if (houseSearch != null && !cleanedQuery.contains(houseSearch.getOriginalStreetName())) {
            streetSelected = false;
            houseSearch = null;
        }

        // House mode. The city comes from the selected street, or is parsed from its subtitle when
        // empty. The query text is offered as a house name, and the input's subtitle shows the
        // street's subtitle or else the city. The search is then sent with a null query.
        if (selectedStreet != null && streetSelected) {
            // House mode
            String cityName = selectedStreet.getCity();
            if (TextUtils.isEmpty(cityName)) {
                cityName = AddressParser.findCityInAddress(selectedStreet.getSubtitle());
            }

            houseSearch = new AddressForOnlyHousesSearch();
            houseSearch.setCityName(cityName);
            houseSearch.setOriginalStreetName(selectedStreet.getTitle());

            String extracted = AddressParser.extractCityName(cleanedQuery);
            if (extracted != null && !extracted.isEmpty()) {
                houseSearch.setHouseNameIfHas(extracted);
            }

            if (!TextUtils.isEmpty(selectedStreet.getSubtitle())) {
                addressInputView.setSubtitle(selectedStreet.getSubtitle());
            } else {
                addressInputView.setSubtitle(cityName);
            }

            return AddressSearch.getInstance()
                    .search(null, houseSearch, getAddressSource(), getPlaceId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(MenuComboAddressesView::emptyOnRemoteError);
        } else {
            // Regular search
            return AddressSearch.getInstance()
                    .search(cleanedQuery, null, getAddressSource(), getPlaceId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(MenuComboAddressesView::emptyOnSearchError);
        }
    }

    /**
     * Connects the open-map, swap, favourite and add buttons to their handlers; findViews must
     * have run first.
     */
    private void setupClickListeners() {
        openMapContainer.setOnClickListener(this::onCloseClick);
        swapButton.setOnClickListener(this::onSwapClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
        addButton.setOnClickListener(this::onAddClick);
    }

    /**
     * Pipeline for strings pushed into addressSearchHelper. Each trimmed value first reaches
     * onQueryUpdated. Only then does the 500 ms debounce keep the last value of a burst: typing
     * "ab" then "abc" within half a second searches only "abc", if it meets the minimum length.
     * switchMapSingle drops a running search when a newer query arrives. Because there is no
     * distinctUntilChanged, pushing the same title again still starts a new search.
     */
    private void observeTypedQuery() {
        disposables.add(
                this.addressSearchHelper.onBackpressureDrop()
                        .map(String::trim)
                        .doOnNext(this::onQueryUpdated)
                        .debounce(500L, TimeUnit.MILLISECONDS)
                        .filter(MenuComboAddressesView::isQueryLongEnough)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(this::onQueryCleared)
                        .doOnNext(this::onTextChanged)
                        .switchMapSingle(this::searchAddresses)
                        .onErrorReturn(MenuComboAddressesView::emptyOnGeocodeError)
                        .doOnNext(this::filterCurrentAddress)
                        .doOnNext(this::onAddressSubmitted)
                        .subscribe(this::showSuggestions, this::onSearchError)
        );
    }

    /**
     * Sends an analytics event with an empty bundle after the order's addresses have been swapped.
     */
    private void sendSwapEvent() {
        Analytics.getInstance().logEvent("on_addresses_swap", new Bundle());
    }

    /**
     * Tapping the read-only address view switches editing to the other side of the route.
     */
    private void setupDisplayToggle() {
        this.stopAddressView.setOnClickListener(this::onDisplayToggleClick);
    }

    /**
     * Sends an analytics event with an empty bundle when the favourite button is tapped.
     */
    private void sendFavoriteClickEvent() {
        Analytics.getInstance().logEvent("on_favorite_btn_click", new Bundle());
    }

    /**
     * Same flow as observeTypedQuery, but fed by the input view's content changes.
     * distinctUntilChanged skips a debounced value equal to the previous one. Results go to
     * showSavedSuggestions, which keeps the place id, and a terminal error goes to onSaveError.
     */
    private void observeContentChanges() {
        if (!(addressInputView instanceof AddressInputView)) return;
        AddressInputView view = (AddressInputView) addressInputView;
        disposables.add(
                view.getContentChangeObservable()
                        .onBackpressureDrop()
                        .map(String::trim)
                        .doOnNext(this::onQueryUpdated)
                        .debounce(500L, TimeUnit.MILLISECONDS)
                        .distinctUntilChanged()
                        .filter(MenuComboAddressesView::isQueryValid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(this::onQueryCleared)
                        .doOnNext(this::onTextCommitted)
                        .switchMapSingle(this::searchAddresses)
                        .onErrorReturn(MenuComboAddressesView::emptyOnOrderError)
                        .doOnNext(this::filterCurrentAddress)
                        .doOnNext(this::disableInput)
                        .subscribe(this::showSavedSuggestions, this::onSaveError)
        );
    }

    /**
     * Flips DEPARTURE and ARRIVAL without changing the order, then rebuilds the panel and focuses
     * the input. STOP stays as it is. The provider's address type is updated inside onContentReady
     * through updateAddressContainers.
     */
    private void switchDisplayType() {
        if (this.displayType == DisplayType.DEPARTURE) {
            this.displayType = DisplayType.ARRIVAL;
        } else if (this.displayType == DisplayType.ARRIVAL) {
            this.displayType = DisplayType.DEPARTURE;
        }

        this.onContentReady();
        ((AddressInputView) this.addressInputView).getFocus();
    }

    /**
     * Saves the typed title as the address for the current side. Departure text is saved only when
     * free-text addresses are allowed. Arrival text uses the free-text address flag in
     * multi-address orders and the free-text destination flag otherwise. Either way it is stored
     * with the source "search". STOP saves nothing here.
     */
    private void saveTypedAddress() {
        // Save departure
        if (displayType == DisplayType.DEPARTURE) {
            boolean changedTitle = !TextUtils.isEmpty(addressInputView.getAddressTitle());
            if (changedTitle && FeatureFlags.isFreeTextAddressAllowed()) {
                saveSuggestedAddress(new SuggestedAddress(addressInputView.getAddressTitle()));
            }

            // Save destination
        } else if (displayType == DisplayType.ARRIVAL) {
            if (OrderManager2.getInstance().isMultiAddress()
                    && FeatureFlags.isFreeTextAddressAllowed()
                    && !TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                AddressBeforeCreating savedAddress = new AddressBeforeCreating();
                savedAddress.setObtainedFrom("search");
                savedAddress.setTitle(addressInputView.getAddressTitle());
                saveDestinationAddress(savedAddress);

            } else if (!OrderManager2.getInstance().isMultiAddress()
                    && FeatureFlags.isFreeTextDestinationAllowed()
                    && !TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                AddressBeforeCreating savedAddress = new AddressBeforeCreating();
                savedAddress.setObtainedFrom("search");
                savedAddress.setTitle(addressInputView.getAddressTitle());
                saveDestinationAddress(savedAddress);
            }
        }
    }

    /**
     * STOP searches and reports as ARRIVAL, because only DEPARTURE maps to DEPARTURE.
     */
    private AddressType getAddressSource() {
        return displayType == DisplayType.DEPARTURE ? AddressType.DEPARTURE : AddressType.ARRIVAL;
    }

    /**
     * Runs for every trimmed emission before the debounce, on the thread that emitted it. An empty
     * query switches the search into empty-query mode, clears its results and stops the spinner.
     * The listener hears about the query only while the search holds no results.
     */
    private void onQueryUpdated(String query) {
        AddressSearch search = AddressSearch.getInstance();
        if (TextUtils.isEmpty(query)) {
            search.setEmptyQueryMode(true);
            search.clearResults();
            ((AddressInputView) addressInputView).setLoading(false);
        } else {
            search.setEmptyQueryMode(false);
        }

        if (listener != null && !search.hasResults()) {
            listener.onQueryChanged(getAddressSource(), query);
        }
    }

    /**
     * Converts history records into adapter rows; a null or empty input gives an empty list, and
     * null entries are skipped.
     */
    private List<AddressItem> toHistoryItems(List<HistoryAddress> addresses) {
        ArrayList<AddressItem> list = new ArrayList();
        if (addresses != null && !addresses.isEmpty()) {
            Iterator iterator = addresses.iterator();

            while (iterator.hasNext()) {
                HistoryAddress item = (HistoryAddress) iterator.next();
                if (item != null) {
                    list.add(new AddressItem(item));
                }
            }
        }

        return list;
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called on the main thread.
     * The 500 ms delay gives the recycler time to lay out its new rows before canScrollVertically
     * is checked.
     */
    private void scheduleScrollUpdate() {
        (new Handler()).postDelayed(this::updateScrollState, 500L);
    }

    /**
     * Rebuilds SuggestedAddress objects from the adapter rows. onSuggestionClick uses this when no
     * search results are held, so a row position maps to the favourite-then-history list.
     */
    private List<SuggestedAddress> toSuggestedAddresses(List<AddressItem> items) {
        ArrayList<SuggestedAddress> list = new ArrayList();
        if (items != null && !items.isEmpty()) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                AddressItem item = (AddressItem) iterator.next();
                if (item != null) {
                    list.add(new SuggestedAddress(item));
                }
            }
        }

        return list;
    }

    /**
     * The add button is enabled only when an uncreated order exists and it already has a
     * destination address.
     */
    private void updateAddButton() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order == null || order.getDestinationAddress() == null) {
            this.setAddButtonEnabled(false);
        } else {
            this.setAddButtonEnabled(true);
        }
    }

    /**
     * Counterpart of addLayoutListener, called on detach so the tree observer does not keep
     * calling adjustForKeyboard.
     */
    private void removeLayoutListener() {
        if (this.layoutListener != null) {
            this.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }
    }

    /**
     * Rebuilds which container holds which view. Both containers are emptied first, because a view
     * can have only one parent, and addView would fail while it still sat in the other container.
     * The add button uses INVISIBLE rather than GONE when stops are on but adding is disabled, so
     * it keeps its space in the row.
     */
    private void updateAddressContainers() {
        this.departureContainer.removeAllViews();
        this.arrivalContainer.removeAllViews();

        switch (this.displayType) {
            // Departure in USUAL mode for an order that is not direct: the input goes on top, and
            // the read-only view goes below only when stops are enabled. Direct orders and
            // ORDER_EDIT show the input alone.
            case DEPARTURE:
                if (this.workMode == WorkMode.USUAL) {
                    if (!OrderManager2.getInstance().isDirectOrder()) {
                        this.departureContainer.addView(this.addressInputView);
                        if (OrderManager2.getInstance().isStopsEnabled()) {
                            this.arrivalContainer.addView(this.stopAddressView);
                        }

                        this.departureContainer.setVisibility(VISIBLE);
                        this.swapButton.setVisibility(VISIBLE);
                        if (OrderManager2.getInstance().isStopsEnabled()) {
                            this.arrivalContainer.setVisibility(VISIBLE);
                            if (OrderManager2.getInstance().isAddButtonEnabled()) {
                                this.addButton.setVisibility(VISIBLE);
                            } else {
                                this.addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            this.arrivalContainer.setVisibility(GONE);
                            this.swapButton.setVisibility(GONE);
                            this.addButton.setVisibility(GONE);
                        }
                    } else {
                        this.departureContainer.addView(this.addressInputView);
                        this.departureContainer.setVisibility(VISIBLE);
                        this.swapButton.setVisibility(GONE);
                        this.arrivalContainer.setVisibility(GONE);
                        this.addButton.setVisibility(GONE);
                    }
                } else if (this.workMode == WorkMode.ORDER_EDIT) {
                    this.departureContainer.addView(this.addressInputView);
                    this.departureContainer.setVisibility(VISIBLE);
                    this.swapButton.setVisibility(GONE);
                    this.arrivalContainer.setVisibility(GONE);
                    this.addButton.setVisibility(GONE);
                }

                SavedAddressesProvider.getInstance().setAddressType(AddressType.DEPARTURE);
                break;
            // With stops enabled and a non-direct USUAL order, the layout is the reverse of
            // departure: the read-only view is on top and the input below. Without stops, the
            // input is shown alone and the provider's address type is not changed in this case.
            case ARRIVAL:
                if (OrderManager2.getInstance().isStopsEnabled()) {
                    if (this.workMode == WorkMode.USUAL) {
                        if (!OrderManager2.getInstance().isDirectOrder()) {
                            this.departureContainer.addView(this.stopAddressView);
                            this.arrivalContainer.addView(this.addressInputView);
                            this.departureContainer.setVisibility(VISIBLE);
                            this.swapButton.setVisibility(VISIBLE);
                            this.arrivalContainer.setVisibility(VISIBLE);
                            if (OrderManager2.getInstance().isAddButtonEnabled()) {
                                this.addButton.setVisibility(VISIBLE);
                            } else {
                                this.addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            this.arrivalContainer.addView(this.addressInputView);
                            this.arrivalContainer.setVisibility(VISIBLE);
                            this.departureContainer.setVisibility(GONE);
                            this.swapButton.setVisibility(GONE);
                            this.addButton.setVisibility(GONE);
                        }
                    } else if (this.workMode == WorkMode.ORDER_EDIT) {
                        this.arrivalContainer.addView(this.addressInputView);
                        this.departureContainer.setVisibility(GONE);
                        this.swapButton.setVisibility(GONE);
                        this.arrivalContainer.setVisibility(VISIBLE);
                    }

                    SavedAddressesProvider.getInstance().setAddressType(AddressType.ARRIVAL);
                } else {
                    this.arrivalContainer.addView(this.addressInputView);
                    this.arrivalContainer.setVisibility(VISIBLE);
                    this.departureContainer.setVisibility(GONE);
                    this.swapButton.setVisibility(GONE);
                    this.addButton.setVisibility(GONE);
                }
                break;
            // STOP always edits in the arrival container, labelled with the selected stop index,
            // and searches as ARRIVAL. When stops are disabled, the arrival container's visibility
            // is left as it was.
            case STOP:
                if (OrderManager2.getInstance().isStopsEnabled()) {
                    this.addressInputView.setStopIndex(OrderManager2.getInstance().getSelectedStopIndex());
                    this.departureContainer.setVisibility(GONE);
                    this.swapButton.setVisibility(GONE);
                    this.arrivalContainer.setVisibility(VISIBLE);
                    this.arrivalContainer.addView(this.addressInputView);
                } else {
                    this.arrivalContainer.addView(this.addressInputView);
                    this.departureContainer.setVisibility(GONE);
                    this.swapButton.setVisibility(GONE);
                }

                SavedAddressesProvider.getInstance().setAddressType(AddressType.ARRIVAL);
        }
    }

    /**
     * Dims and disables the add button through setButtonEnabled.
     */
    private void setAddButtonEnabled(boolean enabled) {
        this.setButtonEnabled(this.addButton, enabled);
    }

    /**
     * Shows the default list when there is no query. If favourites and history are both empty, the
     * adapter gets an empty list and the recycler is hidden. Otherwise favourites come before
     * history and the favourite button is shown. Both paths mark suggestions as present and
     * schedule a scroll-state report.
     */
    private void updateSuggestionsList() {
        if (this.recentAddresses == null || this.recentAddresses.isEmpty()) {
            if (this.favoriteAddresses == null || this.favoriteAddresses.isEmpty()) {
                this.addressAdapter.setAddresses(new ArrayList());
                this.addressRecycler.setVisibility(GONE);
                this.hasSuggestions = true;
                this.scheduleScrollUpdate();
                return;
            }
        }

        ArrayList<AddressItem> items = new ArrayList();

        if (this.favoriteAddresses != null && !this.favoriteAddresses.isEmpty()) {
            items.addAll(this.favoriteAddresses);
        }

        if (this.recentAddresses != null && !this.recentAddresses.isEmpty()) {
            items.addAll(this.recentAddresses);
        }

        this.addressAdapter.setAddresses(items);
        this.addressRecycler.setVisibility(VISIBLE);
        this.addressAdapter.notifyDataSetChanged();
        this.favoriteButton.setVisibility(VISIBLE);
        this.hasSuggestions = true;
        this.scheduleScrollUpdate();
    }

    /**
     * A disabled button loses click and focus and is drawn at 45% opacity; a null button is
     * ignored.
     */
    private void setButtonEnabled(ImageButton btn, boolean enabled) {
        if (btn != null) {
            btn.setEnabled(enabled);
            btn.setClickable(enabled);
            btn.setFocusable(enabled);
            btn.setAlpha(enabled ? 1.0F : 0.45F);
        }

    }

    /**
     * Swapping needs at least two addresses, so [A] disables it and [A, B] enables it; with no
     * uncreated order the button keeps its current state.
     */
    private void updateSwapButton() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            this.setSwapButtonEnabled(addresses != null && addresses.size() > 1);
        }
    }

    private void setSwapButtonEnabled(boolean enabled) {
        this.setButtonEnabled(this.swapButton, enabled);
    }

    /**
     * Copies the uncreated order's destination count into OrderManager2; it is called after
     * onAddClick has prepared a new destination.
     */
    private void updateDestinationCount() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null) {
            int size = order.getDestinationAddressesCount();
            OrderManager2.getInstance().setDestinationCount(size);
        }

    }

    /**
     * The steps run in order: findViews fills the fields that setupClickListeners and setupAdapter
     * use. The layout listener is only created here; onAttachedToWindow registers it.
     */
    private void initViews() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        this.findViews();
        this.setupClickListeners();
        this.animationHelper = new ViewSwapAnimator();
        this.setupAdapter();
        this.layoutListener = getLayoutListener();
        this.setupScrollListener();
        this.setupDisplayToggle();
    }

    /**
     * Stores a departure address built from a suggestion with the source "search".
     */
    private void saveSuggestedAddress(SuggestedAddress suggested) {
        AddressBeforeCreating address = new AddressBeforeCreating(suggested, "search");
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        List<AddressBeforeCreating> addresses;

        if (order != null) {
            addresses = order.getAddresses();
        } else {
            addresses = new ArrayList<>();
        }

        // An empty address in an order that already has more than one entry drops the first entry
        // instead. For example, [A, B] becomes [B]. The subList is a view over the same list, and
        // it is handed to the order.
        if (addresses != null && addresses.size() > 1 && address.isEmptyAddress()) {
            List<AddressBeforeCreating> trimmed = addresses.subList(1, addresses.size());
            if (order != null) {
                order.setAddresses(trimmed);
            }
            return;
        }

        // Unless empty addresses are allowed, an empty address is not stored.
        if (!FeatureFlags.isEmptyAddressAllowed() && address.isEmptyAddress()) {
            return;
        }

        // The current address is replaced only when it is null or not equal to the new one.
        AddressBeforeCreating current = OrderManager2.getInstance().getCurrentAddress();
        if (current == null || !current.equals(address)) {
            OrderManager2.getInstance().setCurrentAddress(address);
        }
    }

    /**
     * The item click handler receives the OrderManager2 and AddressSearch instances captured at
     * setup. Overscroll is shown only on API level 31 and above.
     */
    private void setupAdapter() {
        OrderManager2 manager = OrderManager2.getInstance();
        AddressSearch search = AddressSearch.getInstance();

        addressRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new AddressAdapter();
        addressRecycler.setAdapter(addressAdapter);

        if (Build.VERSION.SDK_INT > 30) {
            addressRecycler.setOverScrollMode(OVER_SCROLL_ALWAYS);
        } else {
            addressRecycler.setOverScrollMode(OVER_SCROLL_NEVER);
        }

        addressAdapter.setOnItemClickListener(pos -> onSuggestionClick(search, manager, pos));
    }

    /**
     * Writes a destination into the right order. In USUAL mode a stop index of -1 becomes 0
     * through Math.max, so the address lands in the first destination slot. In ORDER_EDIT it uses
     * the updated order's selected arrival index, and nothing is written when there is no updated
     * order.
     */
    private void saveDestinationAddress(AddressBeforeCreating address) {
        // Prevent saving empty address in multi-address mode
        if (OrderManager2.getInstance().isMultiAddress()
                && !FeatureFlags.isEmptyAddressAllowed()
                && address.isEmptyAddress()) {
            return;
        }

        if (this.workMode == WorkMode.USUAL) {
            int index = Math.max(0, OrderManager2.getInstance().getSelectedStopIndex());
            OrderManager2.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(address, index);
        } else if (this.workMode == WorkMode.ORDER_EDIT && this.updatedOrder != null) {
            int selected = this.updatedOrder.getSelectedArrivalIndex();
            this.updatedOrder.setDestinationAddressAtIndex(address, selected);
        }
    }

    /**
     * Looks up the layout views and tints their icons. The two address views are created in code
     * and are not added to any container until updateAddressContainers runs.
     */
    private void findViews() {
        this.departureContainer = (FrameLayout) this.findViewById(R.id.departure_address_container);
        this.arrivalContainer = (FrameLayout) this.findViewById(R.id.arrival_address_container);

        this.swapButton = (ImageButton) this.findViewById(R.id.addresses_swap_icon);
        this.swapButton.setImageDrawable(BitmapUtils.getTintedSelector(
                this.getContext(),
                R.drawable.ic_address_swap,
                R.color.order_history_text_color,
                R.color.settings_text_color
        ));

        this.favoriteButton = (ImageView) this.findViewById(R.id.add_favorite_address_btn);

        this.addButton = (ImageButton) this.findViewById(R.id.addresses_add_icon);
        this.addButton.setImageDrawable(
                BitmapUtils.getTintedSelector(this.getContext(), R.drawable.icon_add, R.color.accent, R.color.accent_darken));

        this.openMapContainer = (FrameLayout) this.findViewById(R.id.open_map_button_container);

        this.openMapButton = (TextView) this.findViewById(R.id.open_map_button);
        this.openMapButton.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.getDrawable(this.getContext(), R.drawable.ic_address_from_map), null, null, null);

        CompoundSimpleTextView compoundView = new CompoundSimpleTextView(this.getContext());
        this.stopAddressView = compoundView;
        compoundView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        this.stopAddressView.setInteractable(false);

        this.addressInputView = new AddressInputView(this.getContext());
        this.addressInputView.setInteractable(false);

        this.addressRecycler = (RecyclerView) this.findViewById(R.id.address_recycler);
        this.nothingFoundText = (TextView) this.findViewById(R.id.suggested_nothing_found);
        this.nothingFoundText.setText(R.string.suggested_nothing_found_msg);
        this.nothingFoundText.setVisibility(GONE);

        this.favoriteButton.setImageDrawable(
                BitmapUtils.getTintedDrawable(this.getContext(), R.drawable.ic_favorite_white, R.color.white));
    }

    /**
     * Replaces the order's address list with exactly two entries, the last address followed by the
     * first. For example, [A, S, B] becomes [B, A], and [A] becomes [new empty address, A]. Stops
     * in the middle are not carried over. The new state is saved, auto-fill is turned off, and the
     * swap animation runs even when there is no order; it then calls swapDisplayType.
     */
    private void swapAddressesInOrder() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null) {
            List<AddressBeforeCreating> current = order.getAddresses();
            if (current != null && !current.isEmpty()) {
                AddressBeforeCreating departure = current.get(0);
                AddressBeforeCreating arrival = (current.size() > 1) ? current.get(current.size() - 1) : new AddressBeforeCreating();
                ArrayList<AddressBeforeCreating> swappedList = new ArrayList<>();
                swappedList.add(arrival);
                swappedList.add(departure);
                order.setAddresses(swappedList);
                OrderManager2.getInstance().setUncreatedOrder(order);
                sendSwapEvent();
                OrderManager2.getInstance().saveState();
                canAutoFill = false;
            }
        }
        animationHelper.animateSwap(departureContainer, arrivalContainer, this::swapDisplayType);
    }

    /**
     * Handles the input's clear event. For multi-address orders, it acts only when the last
     * destination is required. USUAL mode resets the search city and, on the arrival side, removes
     * the order's destination and disables swap and add. ORDER_EDIT removes the departure, or the
     * selected arrival when its index is 0 or more. In both modes the held results are emptied and
     * the default list is redrawn.
     */
    private void onAddressCleared(SuggestedAddress address) {
        this.placeId = null;
        this.nothingFoundText.setVisibility(GONE);
        boolean lastAddressRequired = OrderManager2.getInstance().isDestinationNeeded();
        if (!OrderManager2.getInstance().isMultiAddress() || lastAddressRequired) {
            if (this.workMode == WorkMode.USUAL) {
                AddressSearch.getInstance().setCity(null);
                if (this.displayType == DisplayType.ARRIVAL) {
                    UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
                    if (order != null) {
                        order.setDestinationAddress(null);
                        OrderManager2.getInstance().setDestinationAddress(null);
                        this.setSwapButtonEnabled(false);
                        this.setAddButtonEnabled(false);
                    }
                }
            } else if (this.workMode == WorkMode.ORDER_EDIT && this.updatedOrder != null) {
                if (this.displayType == DisplayType.DEPARTURE) {
                    this.updatedOrder.setDepartureAddress(null);
                } else if (this.displayType == DisplayType.ARRIVAL || this.displayType == DisplayType.STOP) {
                    int index = this.updatedOrder.getSelectedArrivalIndex();
                    if (index >= 0) {
                        this.updatedOrder.setDestinationAddressAtIndex(null, index);
                    }
                }
            }

            if (this.suggestedAddresses != null) {
                this.suggestedAddresses.clear();
            }

            this.updateSuggestionsList();
        }
    }

    /**
     * The hide is posted, so it runs after onContentReady has set the button visibilities in
     * updateAddressContainers and overrides them.
     */
    private void hideButtonsIfNeeded() {
        if (JaldaToRepository.getInstance().isActive()) {
            this.arrivalContainer.post(this::hideActionButtons);
        }
    }

    /**
     * Lets through at most one submit per second. Example: a click at 10,000 ms passes, one at
     * 10,600 ms is rejected and does not move the timestamp, and one at 11,100 ms passes.
     */
    private boolean allowClick(SuggestedAddress address) {
        long now = (new Date()).getTime();
        if (now - this.lastClickTime > 1000L) {
            this.lastClickTime = now;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A submit with an empty title is replaced by a new SuggestedAddress built from an empty
     * string.
     */
    private static SuggestedAddress ensureTitle(SuggestedAddress address) {
        return (SuggestedAddress) (address.getTitle().isEmpty() ? new SuggestedAddress("") : address);
    }

    /**
     * A submitted address is saved as the departure or as a destination according to the display
     * type; STOP saves nothing. Every case then runs commitSelection.
     */
    private void onAddressSelected(SuggestedAddress address) {
        switch (displayType) {
            case DEPARTURE:
                saveSuggestedAddress(address);
                commitSelection();
                return;

            case ARRIVAL:
                saveDestinationAddress(new AddressBeforeCreating(address, "search"));
                commitSelection();
                return;

            case STOP:
                break;
        }

        this.commitSelection();
    }

    private static void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Asks the listener to close the panel; the button sits in the open-map container.
     */
    private void onCloseClick(View view) {
        if (this.listener != null) {
            this.listener.onCloseRequested();
        }

    }

    private void onSwapClick(View view) {
        this.swapAddressesInOrder();
    }

    /**
     * Wraps adjustForKeyboard as the global layout listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return this::adjustForKeyboard;
    }

    /**
     * Returns null instead of an empty id, so searches never receive an empty place id.
     */
    private String getPlaceId() {
        return this.placeId != null && !this.placeId.isEmpty() ? this.placeId : null;
    }

    /**
     * Hides the keyboard and calls the listener's onAddressRemoved only when a listener is set;
     * the analytics event is sent in either case.
     */
    private void onFavoriteClick(View view) {
        if (this.listener != null) {
            this.hideKeyboard(this.addressInputView);
            this.listener.onAddressRemoved();
        }

        this.sendFavoriteClickEvent();
    }

    /**
     * Order of steps: OrderManager2 prepares the new destination first, so the STOP layout built
     * by onContentReady reads the new stop index. The input then switches to stop mode and
     * refreshes.
     */
    private void onAddClick(View view) {
        OrderManager2.getInstance().prepareNewDestination();
        this.setDisplayType(DisplayType.STOP);
        this.onContentReady();
        this.updateDestinationCount();
        this.addressInputView.enableStopMode();
        this.addressInputView.refresh();
    }

    /**
     * True when the trimmed query is at least AddressSearch's minimum length; an empty query
     * passes only if that minimum is 0.
     */
    private static boolean isQueryLongEnough(String query) {
        int requirement = AddressSearch.getInstance().getMinQueryLength();
        return query.length() >= requirement;
    }

    /**
     * Turns a pipeline error into an empty result list; after onErrorReturn the typed-query stream
     * completes.
     */
    private static ArrayList<SuggestedAddress> emptyOnGeocodeError(Throwable error) {
        return new ArrayList();
    }

    /**
     * Stops the spinner once search results have arrived, before they are shown.
     */
    private void onAddressSubmitted(ArrayList<SuggestedAddress> addresses) {
        ((AddressInputView) this.addressInputView).setLoading(false);
    }

    /**
     * Starts the spinner just before the search Single is subscribed.
     */
    private void onTextChanged(String query) {
        ((AddressInputView) this.addressInputView).setLoading(true);
    }

    /**
     * Click handler for the read-only address view.
     */
    private void onDisplayToggleClick(View view) {
        this.switchDisplayType();
    }

    /**
     * Same length rule as isQueryLongEnough, used by the content-change pipeline.
     */
    private static boolean isQueryValid(String text) {
        return text.length() >= AddressSearch.getInstance().getMinQueryLength();
    }

    /**
     * Starts the spinner in the content-change pipeline.
     */
    private void onTextCommitted(String rawSearchQuery) {
        ((AddressInputView) this.addressInputView).setLoading(true);
    }

    /**
     * Turns an error in the content-change pipeline into an empty list, which ends that stream.
     */
    private static ArrayList<SuggestedAddress> emptyOnOrderError(Throwable error) {
        return new ArrayList();
    }

    /**
     * Stops the spinner in the content-change pipeline once results arrive.
     */
    private void disableInput(ArrayList<SuggestedAddress> addresses) {
        ((AddressInputView) this.addressInputView).setLoading(false);
    }

    /**
     * Shows results from the content-change pipeline. It works like showSuggestions, but it also
     * schedules a scroll-state report and clears only the selected street, keeping the place id.
     */
    private void showSavedSuggestions(ArrayList<SuggestedAddress> owner) {
        this.hasSuggestions = true;
        if (owner == null) {
            return;
        }

        this.suggestedAddresses = owner;
        ArrayList<AddressItem> adds = new ArrayList();
        Iterator iterator = owner.iterator();

        while (iterator.hasNext()) {
            SuggestedAddress location = (SuggestedAddress) iterator.next();
            AddressItem item = new AddressItem(location);
            adds.add(item);
        }

        this.addressAdapter.setAddresses(adds);
        this.addressAdapter.notifyDataSetChanged();
        this.scheduleScrollUpdate();

        if (adds.isEmpty()) {
            this.nothingFoundText.setVisibility(VISIBLE);
            this.addressRecycler.setVisibility(GONE);

        } else {
            this.addressRecycler.setVisibility(VISIBLE);
            this.nothingFoundText.setVisibility(GONE);
        }

        this.selectedStreet = null;
    }

    /**
     * A held UpdatedOrder means edit mode, so its addresses are shown; otherwise the uncreated
     * order from OrderManager2 is read.
     */
    private void setArrivalAddress(boolean isUpdated) {
        if (this.updatedOrder != null) {
            this.setArrivalAddressForUpdatedOrder(isUpdated);
        } else {
            this.setArrivalAddressForUncreatedOrder(isUpdated);
        }

    }

    /**
     * Fills whichever address view sits first in the arrival container. The DEPARTURE display type
     * also uses the ARRIVAL label, because there the container holds the read-only view showing
     * the destination.
     */
    private void setArrivalAddressForUncreatedOrder(boolean isUpdated) {
        if (this.arrivalContainer.getChildCount() > 0) {
            View child = this.arrivalContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView view = (AddressPresentationView) child;
                if (this.displayType == DisplayType.ARRIVAL) {
                    view.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (this.displayType == DisplayType.STOP) {
                    view.setAddressType(AddressPresentationView.AddressType.STOP);
                } else if (this.displayType == DisplayType.DEPARTURE) {
                    view.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                }
                UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
                if (order != null) {
                    AddressBeforeCreating destination;
                    int stopIndex = OrderManager2.getInstance().getSelectedStopIndex();

                    // A stop index of -1 shows the main destination. Any other index shows that
                    // stop with a 1-based number, so index 0 is labelled 1.
                    if (stopIndex == -1) {
                        destination = order.getDestinationAddress();
                    } else {
                        destination = order.getDestinationAddressAtIndex(stopIndex);
                        view.setStopIndex(stopIndex + 1); // 1-based
                    }

                    // An empty or missing destination clears the view instead of showing a blank
                    // item; refresh runs only when isUpdated is true.
                    if (destination != null && !destination.isEmptyAddress()) {
                        view.setAddress(new AddressItem(destination));
                        view.setSelectedAddress(null);
                    } else {
                        view.setAddress(null);
                        view.setSelectedAddress(null);
                    }

                    if (isUpdated) {
                        view.refresh();
                    }
                }
            }

            if (this.displayType == DisplayType.ARRIVAL || this.displayType == DisplayType.STOP) {
                child.setFocusable(true);
            }
        }
    }

    /**
     * Edit-mode version of the arrival fill. It reads the updated order's selected arrival index,
     * labels the view NONE on the departure side, and does not set a stop number.
     */
    private void setArrivalAddressForUpdatedOrder(boolean isUpdated) {
        if (this.arrivalContainer.getChildCount() > 0) {
            View child = this.arrivalContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView view = (AddressPresentationView) child;
                if (this.displayType == DisplayType.ARRIVAL) {
                    view.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (this.displayType == DisplayType.STOP) {
                    view.setAddressType(AddressPresentationView.AddressType.STOP);
                } else {
                    view.setAddressType(AddressPresentationView.AddressType.NONE);
                }
                if (this.updatedOrder != null) {
                    AddressBeforeCreating destination;
                    int stopIndex = this.updatedOrder.getSelectedArrivalIndex();
                    if (stopIndex == -1) {
                        destination = this.updatedOrder.getDestinationAddress();
                    } else {
                        destination = this.updatedOrder.getDestinationAddressAtIndex(stopIndex);
                    }

                    if (destination != null && !destination.isEmptyAddress()) {
                        view.setAddress(new AddressItem(destination));
                        view.setSelectedAddress(null);
                    } else {
                        view.setAddress(null);
                        view.setSelectedAddress(null);
                    }

                    if (isUpdated) {
                        view.refresh();
                    }
                }
            }

            if (this.displayType == DisplayType.ARRIVAL || this.displayType == DisplayType.STOP) {
                child.setFocusable(true);
            }
        }
    }

    /**
     * Chooses the departure source the same way setArrivalAddress does.
     */
    private void setDepartureAddress(boolean isUpdated) {
        if (this.updatedOrder != null) {
            this.setDepartureAddressForUpdatedOrder(isUpdated);
        } else {
            this.setDepartureAddressForUncreatedOrder(isUpdated);
        }

    }

    /**
     * Fills the view in the departure container from the uncreated order's departure, clearing it
     * when that address is empty. Focus is enabled only while editing the departure.
     */
    private void setDepartureAddressForUncreatedOrder(boolean isUpdated) {
        if (this.departureContainer.getChildCount() > 0) {
            View child = this.departureContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView view = (AddressPresentationView) child;
                view.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
                if (order != null) {
                    AddressBeforeCreating departure = order.getDepartureAddress();
                    if (departure != null && !departure.isEmptyAddress()) {
                        view.setAddress(new AddressItem(departure));
                        view.setSelectedAddress(null);
                    } else {
                        view.setAddress(null);
                        view.setSelectedAddress(null);
                    }

                    if (isUpdated) {
                        view.refresh();
                    }
                }

                if (this.displayType == DisplayType.DEPARTURE) {
                    child.setFocusable(true);
                }
            }
        }
    }

    /**
     * Edit-mode version that reads the departure from the held UpdatedOrder.
     */
    private void setDepartureAddressForUpdatedOrder(boolean isUpdated) {
        if (this.departureContainer.getChildCount() > 0) {
            View child = this.departureContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView view = (AddressPresentationView) child;
                view.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                if (this.updatedOrder != null) {
                    AddressBeforeCreating departure = this.updatedOrder.getDepartureAddress();
                    if (departure != null && !departure.isEmptyAddress()) {
                        view.setAddress(new AddressItem(departure));
                        view.setSelectedAddress(null);
                    } else {
                        view.setAddress(null);
                        view.setSelectedAddress(null);
                    }

                    if (isUpdated) {
                        view.refresh();
                    }
                }

                if (this.displayType == DisplayType.DEPARTURE) {
                    child.setFocusable(true);
                }
            }
        }

    }

    /**
     * Terminal error handler for the content-change pipeline. It keeps the place id, unlike
     * onSearchError.
     */
    private void onSaveError(Throwable error) {
        this.hasSuggestions = true;
        ((AddressInputView) this.addressInputView).setLoading(false);
        ErrorLogger.getInstance().log(error);
        this.selectedStreet = null;
    }

    /**
     * Lifts the open-map button above the soft keyboard. Example: with screenHeight 2000 and a
     * visible frame from 0 to 1200, keyboard is 800, so the bottom margin becomes 800. With no
     * keyboard the frame spans 2000 and the margin drops to 0. Margins change only when the value
     * differs from the last one. The context must be an AppCompatActivity for the cast to work.
     */
    private void adjustForKeyboard() {
        if (this.isShown()) {
            Rect visibleFrame = new Rect();
            ((AppCompatActivity) this.getContext())
                    .getWindow()
                    .getDecorView()
                    .getWindowVisibleDisplayFrame(visibleFrame);

            int keyboard = this.screenHeight - (visibleFrame.bottom - visibleFrame.top);
            if (keyboard != this.keyboardHeight) {
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) this.openMapContainer.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.bottomMargin = keyboard;
                    this.openMapContainer.setLayoutParams(layoutParams);
                    this.openMapContainer.requestLayout();
                }
            }

            this.keyboardHeight = keyboard;
        }
    }

    /**
     * Handles a tap on list row index. The adapter rows match suggestedAddresses by position.
     */
    private void onSuggestionClick(AddressSearch search, OrderManager2 manager, int index) {
        // Clears the refresh flag first. A listener not in edit mode is told a choice was made
        // before any branch runs.
        search.setNeedsRefresh(false);

        if (this.listener != null && this.workMode != WorkMode.ORDER_EDIT) {
            this.listener.onAddressChosen();
        }

        // With no search results held, the rows on screen are favourites and history, so they are
        // converted into suggestions to keep the index lookup working.
        if (this.suggestedAddresses == null || this.suggestedAddresses.isEmpty()) {
            this.suggestedAddresses = new ArrayList();
            List recyclerList = toSuggestedAddresses(this.addressAdapter.getAddresses());
            this.suggestedAddresses.addAll(recyclerList);
        }

        // Set before the bounds check, so even an out-of-range tap blocks the typed-text save in
        // commitSelection.
        this.searchPending = true;
        if (index >= this.suggestedAddresses.size()) {
            return;
        }

        SuggestedAddress suggested = (SuggestedAddress) this.suggestedAddresses.get(index);
        // In multi-select mode the first tap stores the suggestion's place id and a second tap
        // clears it again.
        if (AddressSearch.getInstance().isMultiSelect()) {
            if (this.placeId == null) {
                this.placeId = suggested.getPlaceId();
            } else {
                this.placeId = null;
            }
        }

        // Tapping a street starts a house search inside it, but only for the four geocoding types
        // listed. For any other type, the street context is cleared. In every case the search city
        // is set and the street is shown in the input.
        if (suggested.isStreet()) {
            if (suggested.getGeocodingType() != GeocodingRouter.GeoProviderType.TAXI_MASTER
                    && suggested.getGeocodingType() != GeocodingRouter.GeoProviderType.LOCAL
                    && suggested.getGeocodingType() != GeocodingRouter.GeoProviderType.GOOGLE
                    && suggested.getGeocodingType() != GeocodingRouter.GeoProviderType.DOUBLE_GIS) {
                this.selectedStreet = null;
                this.streetSelected = false;
            } else {
                this.selectedStreet = suggested;
                this.streetSelected = true;
            }

            suggested.setNeedToSearchHouses(true);
            AddressSearch.getInstance().setCity(suggested.getCity());
            this.addressInputView.setSelectedAddress(suggested);
            this.addressInputView.refresh();
            this.setAddButtonEnabled(true);
        } else if (this.hasPlaceId()) {
            AddressSearch.getInstance().setCity(suggested.getCity());
            this.setAddButtonEnabled(true);
            if (this.addressSearchHelper != null) {
                this.addressSearchHelper.onNext(this.addressInputView.getAddressTitle());
            }
        } else {
            // A concrete address is stored on the current side. In edit mode the departure goes
            // into the updated order; otherwise it goes into the uncreated order and becomes the
            // current address. A resolved city is reported to the listener.
            AddressBeforeCreating address = new AddressBeforeCreating(suggested, "search");
            UncreatedOrder order;
            switch (this.displayType) {
                case DEPARTURE:
                    if (this.workMode == WorkMode.ORDER_EDIT) {
                        if (this.updatedOrder != null) {
                            this.updatedOrder.setDepAddress(address);
                            if (this.listener != null) {
                                this.listener.onAddressChosen();
                            }
                        }
                    } else {
                        order = manager.getUncreatedOrder();
                        if (order != null) {
                            manager.setCurrentAddress(address);
                            order.setDepartureAddress(address);
                            manager.setUncreatedOrder(order);
                        }

                        if (this.listener != null) {
                            this.listener.onAddressChosen();
                        }
                    }

                    this.addressInputView.setSelectedAddress(suggested);
                    this.addressInputView.refresh();
                    this.setAddButtonEnabled(true);
                    if (this.listener != null) {
                        CityInfo cityInfo = LocationProvider.getInstance().findCity(address, true);
                        if (cityInfo != null) {
                            this.listener.onCityResolved(cityInfo);
                        }
                    }
                    break;

                // Arrival and stops are both saved through saveDestinationAddress, which uses the
                // selected stop index in USUAL mode.
                case ARRIVAL:
                case STOP:
                    this.saveDestinationAddress(address);
                    this.addressInputView.setSelectedAddress(suggested);
                    this.addressInputView.refresh();
                    if (this.listener != null && this.workMode == WorkMode.ORDER_EDIT) {
                        this.listener.onAddressChosen();
                    }

                    this.setAddButtonEnabled(true);
                    break;
            }

            // Analytics separates addresses that have a name, reported as favourite selections,
            // from plain suggestions.
            if (address.isFavorite()) {
                Analytics.getInstance().logFavoriteAddress();
            }

            if (address.getName() != null && !address.getName().isEmpty()) {
                Analytics.getInstance().logEvent("on_favorite_address_select", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_suggested_address_select", new Bundle());
            }

            this.commitSelection();
            address.setCity(suggested.getSubtitle());
        }

        // Every tap ends editing and turns auto-fill off, so commitSelection will not later
        // replace the choice with typed text.
        this.addressInputView.finishEditing();
        this.canAutoFill = false;
    }

    /**
     * Combiner for loadAddresses. History is kept as it is, and favourites are limited to the
     * current city. The returned empty list only signals completion.
     */
    private ArrayList<SuggestedAddress> loadSavedAddresses(SavedAddressesProvider provider, List<HistoryAddress> recent, List<HistoryAddress> favorites) {
        this.recentAddresses = this.toHistoryItems(recent);
        this.favoriteAddresses = this.toHistoryItems(provider.filterByCity(favorites, CityRepository.getInstance().getCurrentCity()));
        return new ArrayList();
    }

    private static ArrayList<SuggestedAddress> emptyOnRemoteError(Throwable error) {
        return new ArrayList();
    }

    /**
     * Only a refresh request redraws the panel; the list argument is ignored.
     */
    private void refreshIfRequested(boolean refresh, ArrayList<SuggestedAddress> addresses) {
        if (refresh) {
            this.onContentReady();
        }

    }

    private static ArrayList<SuggestedAddress> emptyOnSearchError(Throwable error) {
        return new ArrayList();
    }

    /**
     * Decides how the editing session ends and tells the listener. It does nothing unless the view
     * is laid out, a listener is set and suggestions have been shown. It returns true only when it
     * reaches the final callback path. Free-text saves, the early finish path and the guard
     * failure return false. Every path clears the held results and the pending flag.
     */
    public boolean commitSelection() {
        if (this.isViewLaidOut() && this.listener != null && this.hasSuggestions) {
            AddressBeforeCreating current = OrderManager2.getInstance().getCurrentAddress();
            CityInfo cityInfo = LocationProvider.getInstance().findCity(current, true);
            if (cityInfo != null) {
                this.listener.onCityResolved(cityInfo);
            }

            OrderManager2 manager = OrderManager2.getInstance();
            int selectedIndex;

            switch (displayType) {
                case DEPARTURE:
                    AddressBeforeCreating departure = manager.getCurrentAddress();
                    // Free-text departure: if the current address is unlocked and has no title,
                    // the input has text and the last search found nothing, the typed text is
                    // saved and the method returns without calling the listener.
                    if (!manager.isCurrentAddressLocked()
                            && !TextUtils.isEmpty(this.addressInputView.getAddressTitle())
                            && (departure == null || TextUtils.isEmpty(departure.getTitle()))
                            && this.suggestedAddresses != null
                            && this.suggestedAddresses.isEmpty()) {

                        saveSuggestedAddress(new SuggestedAddress(this.addressInputView.getAddressTitle()));
                        this.suggestedAddresses = null;
                        this.searchPending = false;
                        return false;
                    }

                    // An empty input stores an empty departure, which saveSuggestedAddress may
                    // trim from the order or ignore.
                    if (TextUtils.isEmpty(this.addressInputView.getAddressTitle())) {
                        saveSuggestedAddress(new SuggestedAddress(""));
                        break;
                    }

                    // Auto-save of typed text happens only when no suggestion was tapped,
                    // auto-fill is still on, and the stored title differs from the input.
                    if (!this.searchPending
                            && this.canAutoFill
                            && departure != null
                            && departure.getTitle() != null
                            && !departure.getTitle().equals(this.addressInputView.getAddressTitle())) {
                        saveTypedAddress();
                    }
                    break;

                case ARRIVAL:
                case STOP:
                    // Picks the larger of the selected stop and the last destination. For example,
                    // stop -1 with three destinations gives 2, and stop 4 with three destinations
                    // gives 4. With no destinations and stop -1 the result is -1, and the whole
                    // block is skipped.
                    selectedIndex = Math.max(manager.getSelectedStopIndex(), manager.getDestinationCount() - 1);
                    AddressBeforeCreating stop = manager.getUncreatedOrder().getDestinationAddressAtIndex(selectedIndex);

                    if (selectedIndex >= 0) {
                        if (manager.isStopsEnabled() && manager.isMultiAddress()) {
                            if (!manager.isCurrentAddressLocked()
                                    && !TextUtils.isEmpty(this.addressInputView.getAddressTitle())
                                    && (stop == null || TextUtils.isEmpty(stop.getTitle()))
                                    && this.suggestedAddresses != null
                                    && this.suggestedAddresses.isEmpty()) {

                                saveDestinationAddress(new AddressBeforeCreating(this.addressInputView.getAddressTitle()));
                                this.suggestedAddresses = null;
                                this.searchPending = false;
                                return false;
                            }

                            // When no destination is required, the input is empty and the stop
                            // already has a title, the session finishes here. A direct order
                            // proceeds to ordering; otherwise the map is shown.
                            if (!manager.isDestinationNeeded()
                                    && TextUtils.isEmpty(this.addressInputView.getAddressTitle())
                                    && stop != null
                                    && !TextUtils.isEmpty(stop.getTitle())) {

                                this.hideKeyboard(this.addressInputView);

                                if (this.listener != null && this.canSendFinishViewEvent) {
                                    if (OrderManager2.getInstance().isDirectOrder()) {
                                        this.listener.onProceedToOrder();
                                    } else {
                                        this.listener.onShowMapView();
                                    }
                                }

                                this.suggestedAddresses = null;
                                this.searchPending = false;
                                return false;
                            }

                        } else if (!manager.isRoundTrip()
                                && !TextUtils.isEmpty(this.addressInputView.getAddressTitle())
                                && (stop == null || TextUtils.isEmpty(stop.getTitle()))
                                && this.suggestedAddresses != null
                                && this.suggestedAddresses.isEmpty()) {

                            saveDestinationAddress(new AddressBeforeCreating(this.addressInputView.getAddressTitle()));
                            this.suggestedAddresses = null;
                            this.searchPending = false;
                            return false;
                        }

                        // Without a tapped suggestion, an empty input removes that destination and
                        // reports an empty query. Otherwise the typed text is saved only when it
                        // differs from the stored title, either in a locked multi-address order or
                        // in a round trip.
                        if (!this.searchPending) {
                            if (TextUtils.isEmpty(this.addressInputView.getAddressTitle())) {
                                manager.getUncreatedOrder().removeDestinationAddressAtIndex(selectedIndex);
                                if (this.listener != null) {
                                    this.listener.onQueryChanged(getAddressSource(), "");
                                }
                            } else if (manager.isMultiAddress()) {
                                if (manager.isCurrentAddressLocked()
                                        && stop != null
                                        && stop.getTitle() != null
                                        && !stop.getTitle().equals(this.addressInputView.getAddressTitle())) {
                                    saveTypedAddress();
                                }
                            } else if (manager.isRoundTrip()
                                    && stop != null
                                    && stop.getTitle() != null
                                    && !stop.getTitle().equals(this.addressInputView.getAddressTitle())) {
                                saveTypedAddress();
                            }
                        }
                    }
                    break;
            }

            // Direct USUAL orders go straight to ordering once the edit was not of the departure,
            // or when returnToTrack is set. Every other case returns to the map.
            this.hideKeyboard(this.addressInputView);
            if (this.listener != null && this.canSendFinishViewEvent) {
                if (OrderManager2.getInstance().isDirectOrder()
                        && (this.returnToTrack || this.displayType != DisplayType.DEPARTURE)
                        && this.workMode == WorkMode.USUAL) {
                    this.listener.onProceedToOrder();
                } else {
                    this.listener.onShowMapView();
                }
            }

            this.suggestedAddresses = null;
            this.searchPending = false;
            return true;
        } else {
            // When the guard fails, nothing is saved and the listener is not called; the session
            // state is reset and the keyboard hidden.
            this.suggestedAddresses = null;
            this.searchPending = false;
            this.hideKeyboard(this.addressInputView);
            return false;
        }
    }

    /**
     * Public entry to loadAddresses; with refresh true the panel redraws once both address lists
     * have loaded.
     */
    public void reloadAddresses(boolean refresh) {
        this.loadAddresses(refresh);
    }

    /**
     * Forwards focusability to the input view only.
     */
    public void focusAddressInput() {
        this.addressInputView.setFocusable(true);
    }

    /**
     * Redraws the whole panel when it is laid out and either visible or in edit mode.
     * updateAddressContainers must run first, because the departure and arrival setters read the
     * first child of each container. The buttons and the default list come after that.
     */
    @Override
    public void onContentReady() {
        if (this.isViewLaidOut() && (this.isShown() || this.workMode == WorkMode.ORDER_EDIT)) {
            this.openMapButton.setText(R.string.open_map_button_text);
            if (this.nothingFoundText != null) {
                this.nothingFoundText.setVisibility(GONE);
            }

            this.updateAddressContainers();
            this.setDepartureAddress(true);
            this.setArrivalAddress(true);
            this.updateAddButton();
            this.updateSwapButton();
            this.updateSuggestionsList();
            this.hideButtonsIfNeeded();
        }
    }

    /**
     * Returns the edited order after passing each address through OrderManager2's conversion and
     * back. The list is replaced on the held object on every call; a null or empty list is left as
     * it is.
     */
    public UpdatedOrder getUpdatedOrder() {
        if (this.updatedOrder != null) {
            List<AddressAfterCreating> addresses = this.updatedOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List<AddressBeforeCreating> converted = OrderManager2.getInstance().convertAddresses(addresses);
                // The draft form is turned back into the order's form with the entrance and comment.
                List<AddressAfterCreating> normalized = new ArrayList<>();
                for (AddressBeforeCreating address : converted) {
                    normalized.add(new AddressAfterCreating(address, true));
                }
                this.updatedOrder.setAddresses(normalized);
            }
        }

        return this.updatedOrder;
    }

    /**
     * The processor is created before observeTypedQuery subscribes to it. Each attach builds fresh
     * subscriptions, because detaching cleared the previous ones, and auto-fill is allowed again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.addressSearchHelper = PublishProcessor.create();
        this.addLayoutListener();
        this.observeContentChanges();
        this.observeAddressSubmit();
        this.observeAddressClear();
        this.observeTypedQuery();
        this.canAutoFill = true;
    }

    /**
     * clear, not dispose, is used so the same CompositeDisposable accepts new subscriptions on the
     * next attach. The listener is told both directions are scrollable, and the search city, place
     * id and processor are reset.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (!this.disposables.isDisposed()) {
            this.disposables.clear();
        }

        this.removeLayoutListener();
        if (this.listener != null) {
            this.listener.onScrollStateChanged(true, true);
        }

        AddressSearch.getInstance().setCity(null);
        this.placeId = null;
        this.addressSearchHelper = null;
        super.onDetachedFromWindow();
    }

    /**
     * Lets a caller keep commitSelection from sending onProceedToOrder or onShowMapView.
     */
    public void setCanSendFinishViewEvent(boolean canSend) {
        this.canSendFinishViewEvent = canSend;
    }

    /**
     * Only stores the type; onContentReady must be called to rebuild the containers.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Forwards only to the input view; the layout's own focusability is not changed.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (this.addressInputView != null) {
            this.addressInputView.setFocusable(focusable);
        }

    }

    public void setListener(AddressesListener listener) {
        this.listener = listener;
    }

    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    /**
     * Used by adjustForKeyboard as the full height when computing the keyboard size.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * A non-null order switches the departure and arrival setters to their edit-mode versions.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Both address views get the same mode, so their display matches this panel's branches.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        if (this.stopAddressView != null) {
            this.stopAddressView.setWorkMode(workMode);
        }

        if (this.addressInputView != null) {
            this.addressInputView.setWorkMode(workMode);
        }

    }

    /**
     * STOP is edited in the arrival container and searched as an arrival.
     */
    @Keep
    public enum DisplayType {
        DEPARTURE,
        STOP,
        ARRIVAL
    }

    /**
     * ORDER_EDIT writes into the held UpdatedOrder and hides the swap and add controls.
     */
    @Keep
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }

    /**
     * Callbacks through which the panel reports choices, queries, scroll state and the end of
     * editing to its host.
     */
    public interface AddressesListener {

        void onAddressChosen();

        void onProceedToOrder();

        /**
         * Receives the side being edited, with STOP reported as ARRIVAL, and the trimmed query,
         * which is empty after a destination is removed.
         */
        void onQueryChanged(AddressType direction, String query);

        void onCloseRequested();

        /**
         * Sent after scrolls, after delayed list updates and as (true, true) on detach.
         */
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);

        void onShowMapView();

        void onAddressRemoved();

        /**
         * Receives the city that LocationProvider finds for a chosen or current address.
         */
        void onCityResolved(CityInfo cityInfo);

    }
}
