/*
 * Drives the favorite-addresses screen: it keeps the current edit mode, reacts to list clicks, map
 * touches, search typing and the action button, and tells a FavoriteAddressView what to show.
 * Modes move between the list, editing a favorite, adding one by typing, and picking a point on
 * the map; setMode records the mode it replaces, and applyMode redraws the view for the current
 * one. The address being edited lives in SavedAddressesProvider's history item. The typed name,
 * entrance, apartment and comment live in AddressFields until saving joins them into the
 * entrance-number text. Suggestions come from two debounced RxJava pipelines feeding the geocoding
 * search, while saves, removals and list loads run on the io scheduler and are handled on the main
 * thread; attachView must precede bindView, and detachView disposes every subscription.
 */
package com.zenrenix.taxophone.ui.favorite

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import search.AddressSearch
import analytics.Analytics
import address.AddressParser
import address.GeocodingRouter
import app.jaldato.JaldaToRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import com.zenrenix.taxophone.utils.animation_utils.MarginDragAnimator
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import favorite.AddressEditMode
import favorite.FavoriteAddressView
import favorite.AddressSelectionListener
import text.ScreenUtils
import drag.DragCallback
import city.CityRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import logging.ErrorLogger
import client.ClientManager
import location.LocationProvider
import dialogs.AlertDialogs
import actions.Action
import app.ui.address.AddressItem
import types.AddressType
import mapmodels.MarkerInfo
import orders.OrderManager2

/**
 * Built with a Context. Most dialogs are shown only when that Context is an AppCompatActivity, but
 * showDataLossDialog casts it without checking.
 */
class FavoriteAddressesPresenter(private val context: Context) : FavoriteAddressesContract {

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var savedAddressProvider: SavedAddressesProvider

    @Inject
    lateinit var orderProvider: OrderManager2

    @Inject
    lateinit var geocodingProvider: AddressSearch

    @Inject
    lateinit var jaldaToProvider: JaldaToRepository

    @Inject
    lateinit var vtmProvider: CityRepository

    /**
     * Set by attachView. Every method that touches the view needs attachView to have run first, or
     * the lateinit access throws.
     */
    internal lateinit var view: FavoriteAddressView

    /**
     * Current screen state, read by applyMode, the touch and map listeners, the action button and
     * hasUnsavedChanges.
     */
    private var mode: AddressEditMode = AddressEditMode.ADDRESSES_LIST

    /**
     * Mode that was current before the last setMode; back handling and the map's save handler
     * return to it.
     */
    internal var previousMode: AddressEditMode = AddressEditMode.ADDRESSES_LIST

    /**
     * While false, sync failures are only logged and no retry prompt is shown.
     */
    private var syncErrorShown = false

    /**
     * Copy of the favorite taken when editing began. A non-null id here makes saveAddressAction
     * update instead of add, and hasUnsavedChanges compares the edited item against it.
     */
    private var historyItem: HistoryAddress? = null

    private val disposables = CompositeDisposable()

    private val addressFields = AddressFields()

    private var favoriteItems = ArrayList<HistoryAddress>()

    private var historyItems = ArrayList<HistoryAddress>()

    private var suggestedItems = ArrayList<SuggestedAddress>()

    private var listener: FavoriteAddressesContract.FavoriteCallbacks? = null

    /**
     * Set once the user confirms leaving in the data-loss dialog, which makes hasUnsavedChanges
     * return false until the list view resets it.
     */
    private var exitConfirmed = false

    /**
     * Raised after a successful add or update and reported by wasListChanged; cleared whenever the
     * list view is shown.
     */
    private var addedNewAddress = false

    /**
     * Moves the search panel's top margin as the user drags it; its callbacks decide whether the
     * panel closes or stays open.
     */
    private val touchHandler = MarginDragAnimator()

    /**
     * True while the search panel is open; set only at the end of the reveal animation and cleared
     * when the panel is hidden or dragged down.
     */
    private var searchActive = false

    private var searchSource: String? = null

    /**
     * Street-and-city query for house search, kept between queries and dropped once the typed text
     * no longer contains the street's name.
     */
    private var addressForHouses: AddressForOnlyHousesSearch? = null

    /**
     * Street suggestion whose houses are being searched; showSuggestedAddresses and
     * handleSuggestError clear it.
     */
    private var suggestedAddress: SuggestedAddress? = null

    /**
     * True while typing should search houses of suggestedAddress instead of general addresses.
     */
    private var streetChosen = false

    /**
     * Id of the stored item before a history entry replaced it; passed to updateAddress together
     * with the new address.
     */
    private var selectedAddressId: Int? = null

    /**
     * Extra search key handed to the geocoding search. It holds a place id when the provider needs
     * one and is cleared after each result or error.
     */
    private var addressText: String? = null

    /**
     * Created fresh each time the search panel opens, so subscribeToSearch has something to
     * subscribe to only after that.
     */
    private var searchSubject: PublishSubject<String>? = null

    /**
     * lazy, so each flag is read once on first use and kept for the presenter's life; the
     * injection in init must have run before.
     */
    private val isEntranceEnabled: Boolean by lazy { isEntranceFieldEnabled() }

    private val isApartmentEnabled: Boolean by lazy { isApartmentFieldEnabled() }

    private val isCommentEnabled: Boolean by lazy { isCommentFieldEnabled() }

    /**
     * Injection runs first, since the lazy flags and every provider call need the injected fields.
     */
    init {
        injectDependencies()
        touchHandler.setListener(createDragListener())
        touchHandler.setBaseAlpha(1.0f)
    }

    override fun attachView(view: FavoriteAddressView) {
        this@FavoriteAddressesPresenter.view = view
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().getPresenterComponent().inject(this)
    }

    /**
     * Disposing the composite ends all running searches, saves and timers. RxJava also disposes
     * anything added to a disposed composite, so this presenter cannot start new work after
     * detaching.
     */
    override fun detachView() {
        view.clearSearch()
        savedAddressProvider.setMapAddress(null)
        if (disposables.isDisposed.not()) {
            disposables.dispose()
        }
    }

    /**
     * Hands every view callback a handler built here, then starts listening to the address field;
     * attachView must have run first.
     */
    override fun bindView() {
        view.setAddressItem(createCallListener())
        view.setPinInitial(calculatePinInitial())
        view.setActionButtonClickHandler(createActionButtonHandler())
        view.setFavoriteItems(createFavoriteClickListener(), createItemClickListener())
        view.setRecentItemListener(createRecentItemListener())
        view.setMapTouchListener(createMapTouchListener())
        view.setOpenSearchClickHandler(createSearchOpenHandler())
        view.setHideSearchClickHandler(createHideSearchAction())
        view.setSavedAddresses(createMotionListener())
        view.setScrollEventHandler(createScrollListener())
        view.setAddressChangeListener(createAddressChangeListener())
        view.setShowMapClickHandler(createShowMapAction())
        view.setPinListener(createMapListener(), createAddressSelectListener())
        view.setTextChangeHandlers(
            createNameChangeHandler(),
            createEntranceListener(),
            createApartmentListener(),
            createCommentListener()
        )

        subscribeToNameInput()
    }

    override fun onBackPressed() {
        // On the map screen, back does not switch modes at once: it gives the view a save handler
        // that returns to previousMode when invoked.
        if (mode == AddressEditMode.SEARCH_ON_MAP) {
            view.setSaveClickHandler {
                setMode(previousMode)
                applyMode()
            }
        } else {
            setMode(previousMode)
            applyMode()
        }
    }

    override fun hideSearch() {
        createHideSearchAction().invoke()
    }

    override fun isSearchActive(): Boolean = searchActive

    override fun wasListChanged(): Boolean = addedNewAddress

    override fun setSyncErrorShown(value: Boolean) {
        syncErrorShown = value
    }

    override fun showTopBarAnimated() {
        ViewAnimations.showHeader(view.topBar) {}
    }

    override fun getPresenter(): Analytics = analyticsProvider

    override fun getMode(): AddressEditMode = mode

    /**
     * Calling it twice with the same mode leaves previousMode equal to that mode, so a later back
     * stays where it is.
     */
    override fun setMode(mode: AddressEditMode) {
        previousMode = this.mode
        this.mode = mode
    }

    override fun setCallbacks(listener: FavoriteAddressesContract.FavoriteCallbacks) {
        this@FavoriteAddressesPresenter.listener = listener
    }

    override fun createShortcuts(shortcutManager: ShortcutManager) {
        // Shortcuts are built only when the order settings allow them and the JaldaTo repository
        // is not active.
        if (orderProvider.isShortcutsEnabled() && !jaldaToProvider.isActive()) {
            val shortcuts = ArrayList<ShortcutInfo>()
            disposables.add(
                savedAddressProvider.getSavedAddresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ savedAddresses ->
                        if (!savedAddresses.isNullOrEmpty()) {
                            val info = CityRepository.getInstance().getCurrentCity()
                            // Only addresses of the current city are kept, then sorted with
                            // HistoryAddress's own comparator.
                            val sorted = savedAddressProvider.filterByCity(savedAddresses, info)
                            Collections.sort(sorted, HistoryAddress.SortComparator())
                            for (address in sorted) {
                                val name = address.name
                                // At most five shortcuts are made, and only for addresses with a
                                // name; each shortcut id is the address id as text.
                                if (!name.isNullOrEmpty() && shortcuts.size < 5) {
                                    val builder = ShortcutInfo.Builder(context, address.id.toString())
                                        .setShortLabel(name)
                                        .setIcon(Icon.createWithResource(context, R.drawable.ic_bookmark))
                                    // setCallbacks must have run before the addresses arrive,
                                    // since the listener is dereferenced with !!.
                                    val shortcut = builder.setIntent(listener!!.createShortcutIntent(address.id)).build()
                                    shortcuts.add(shortcut)
                                }
                            }
                            // Existing dynamic shortcuts are replaced wholesale; an empty or null
                            // saved list just removes them.
                            shortcutManager.removeAllDynamicShortcuts()
                            shortcutManager.setDynamicShortcuts(shortcuts)
                        } else {
                            shortcutManager.removeAllDynamicShortcuts()
                        }
                    }, loggingProvider::log)
            )
        }
    }

    /**
     * Rebuilds the edited item as it would be saved, with the typed name and joined details over
     * the stored ones, and decides whether leaving would lose data. Example: in EDIT_ADDRESS with
     * historyItem set, typing a new name makes the copy differ from historyItem while hasAnyData
     * is true, so the result is true. In SEARCH_MANUAL, a stored item or any typed field is
     * enough.
     */
    override fun hasUnsavedChanges(): Boolean {
        // A copy, so setting the name and details below leaves the stored item untouched.
        val address = if (savedAddressProvider.getHistoryItem() != null) {
            HistoryAddress(savedAddressProvider.getHistoryItem())
        } else {
            null
        }
        if (address != null) {
            val name = addressFields.getName()
            address.name = if (!name.isNullOrEmpty()) name else address.name
        }
        if (address != null) {
            val details = buildAddressDetails()
            address.entranceNumber = details ?: address.entranceNumber
        }
        var changed = false
        if (!exitConfirmed) {
            // In manual add, nothing stored and nothing typed means nothing to lose; every other
            // case counts as a change.
            if (mode == AddressEditMode.SEARCH_MANUAL) {
                if (address == null && !addressFields.hasAnyData()) {
                    return changed
                }
            } else {
                // Apart from manual add, only EDIT_ADDRESS can report changes; the list and map
                // modes return false.
                if (mode != AddressEditMode.EDIT_ADDRESS) {
                    return changed
                }
                val original = historyItem ?: return changed
                if (original.isTheSameAddress(address) || !addressFields.hasAnyData()) {
                    return changed
                }
            }
            changed = true
        }
        return changed
    }

    override fun showDataLossDialog() {
        // Cast without a check, so this dialog needs the Context to be an AppCompatActivity.
        val activity = context as AppCompatActivity
        val dialog = AlertDialogs.Builder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.data_loss_dialog_msg_notify)
            .setPositiveButton(R.string.activity_taxi_company_select_button) {
                // Confirming marks the exit as allowed, so hasUnsavedChanges now returns false,
                // and then lets the listener carry on.
                exitConfirmed = true
                notifyListenerCall()
            }
            .setNegativeButton(R.string.app_cancel, null)
            .setCancelable(false)
            .build(AlertDialogs.Builder.defaultStyle())
        // With no callbacks set, the dialog is built but never shown.
        listener?.showDialog(dialog, dialog.getDialogTag())
    }

    override fun logOpenFavoritesEvent() {
        analyticsProvider.logEvent("on_favorites_open", Bundle())
    }

    override fun logOpenFavoritesScreen() {
        analyticsProvider.logEvent("on_favorites_open", Bundle())
    }

    /**
     * The panel may be dragged only while its top margin lies between the extra-extra-large margin
     * and the screen height, both in pixels.
     */
    private fun isSearchFieldsMarginValid(): Boolean {
        val minMargin = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
        val maxMargin = ScreenUtils.getScreenHeight()
        val margin = (view.searchFields.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        return margin in minMargin..maxMargin
    }

    /**
     * Redraws the view for the current mode; the edit and map modes also log their analytics
     * events.
     */
    override fun applyMode() {
        when (mode) {
            AddressEditMode.ADDRESSES_LIST -> showAddressesListView()
            AddressEditMode.EDIT_ADDRESS -> {
                showEditFavoriteView()
                logOpenFavoriteEvent()
            }
            AddressEditMode.SEARCH_ON_MAP -> {
                showSearchOnMapView()
                logTabMapEvent()
            }
            AddressEditMode.SEARCH_MANUAL -> showManualSearchView()
        }
    }

    private fun isAddressEditing(): Boolean {
        return mode == AddressEditMode.EDIT_ADDRESS || mode == AddressEditMode.SEARCH_MANUAL
    }

    /**
     * Prepares adding a new favorite. Coming back from the map keeps the typed fields as they are.
     * Otherwise the name is taken from the stored item only if nothing was typed, and entrance,
     * apartment and comment are parsed out of its entrance-number text, or set to null where a
     * field is disabled.
     */
    private fun showManualSearchView() {
        suggestedItems.clear()
        val address = savedAddressProvider.getHistoryItem()
        if (previousMode != AddressEditMode.SEARCH_ON_MAP) {
            addressFields.setName(if (addressFields.getName() == null) address?.name else addressFields.getName())
            addressFields.setEntrance(
                if (isEntranceEnabled) AddressBeforeCreating.parseEntrance(address?.entranceNumber) else null
            )
            addressFields.setApartment(
                if (isApartmentEnabled) AddressBeforeCreating.parseApartment(address?.entranceNumber) else null
            )
            addressFields.setComment(
                if (isCommentEnabled) AddressBeforeCreating.parseComment(address?.entranceNumber) else null
            )
        }
        view.onAddressEdited()
        view.showMap()
        view.setPinVisible(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_add_favorite))
        view.fillAddressFields(
            address?.title, address?.subtitle, addressFields.getName(), addressFields.getEntrance(),
            addressFields.getApartment(), addressFields.getComment(), isEntranceEnabled, isApartmentEnabled,
            isCommentEnabled
        )
    }

    /**
     * Works like the manual view but with the edit title, and refills the fields only when a
     * stored item exists.
     */
    private fun showEditFavoriteView() {
        suggestedItems.clear()
        view.onAddressEdited()
        view.showMap()
        view.setPinVisible(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_edit_favorite))
        val address = savedAddressProvider.getHistoryItem()
        if (previousMode != AddressEditMode.SEARCH_ON_MAP && address != null) {
            addressFields.setName(if (addressFields.getName() == null) address.name else addressFields.getName())
            addressFields.setEntrance(
                if (isEntranceEnabled) AddressBeforeCreating.parseEntrance(address.entranceNumber) else null
            )
            addressFields.setApartment(
                if (isApartmentEnabled) AddressBeforeCreating.parseApartment(address.entranceNumber) else null
            )
            addressFields.setComment(
                if (isCommentEnabled) AddressBeforeCreating.parseComment(address.entranceNumber) else null
            )
        }
        view.fillAddressFields(
            address?.title, address?.subtitle, addressFields.getName(), addressFields.getEntrance(),
            addressFields.getApartment(), addressFields.getComment(), isEntranceEnabled, isApartmentEnabled,
            isCommentEnabled
        )
    }

    /**
     * Returning to the list resets all per-edit state (original copy, exit confirmation, change
     * flag, search source, stored item, address text and search subject) and then reloads
     * favorites.
     */
    private fun showAddressesListView() {
        historyItem = null
        exitConfirmed = false
        addedNewAddress = false
        searchSource = null
        suggestedItems.clear()
        view.onAddressEdited()
        view.setActionButtonText(context.getString(R.string.favorite_addr_activity_new_addr_add))
        view.setActionButtonVisible(true)
        view.showMap()
        view.setPinVisible(false)
        view.setProgressVisible(false)
        view.setTopBarTitle(context.getString(R.string.menu_item_favorite_addresses))
        listener?.onHideKeyboard(view as View)
        savedAddressProvider.setHistoryItem(null)
        loadFavoriteList()
        addressText = null
        searchSubject = null
    }

    private fun showSearchOnMapView() {
        suggestedItems.clear()
        // The top bar fades out only if it is shown, and is set to GONE once the fade ends.
        if (view.topBar.visibility == View.VISIBLE) {
            ViewAnimations.fadeOutView(view.topBar) { hideTopBar() }
        }
        // Clears any save handler left from an earlier visit before the map is redrawn.
        view.setSaveClickHandler(null)
        view.showMap()
        view.setPinVisible(false)
        view.setActionButtonText(context.getString(R.string.fragment_referral_code_checked_button))
        view.dismiss()
        view.updateMap()
        moveMapToAddress()
    }

    private fun hideTopBar() {
        view.topBar.visibility = View.GONE
    }

    private fun showRemoveConfirmDialog(address: HistoryAddress) {
        val activity = context
        if (activity is AppCompatActivity) {
            val dialog = AlertDialogs.Builder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(buildRemoveMessage(address.name))
                .setPositiveButton(R.string.app_yes) { removeAddress(address) }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(false)
                .build(AlertDialogs.Builder.defaultStyle())
            listener?.showDialog(dialog, dialog.getDialogTag())
        }
    }

    /**
     * Without a name, the format string is used as it is and its placeholder is not filled.
     */
    private fun buildRemoveMessage(name: String?): String {
        return if (name.isNullOrEmpty()) {
            context.getString(R.string.favorite_address_remove_format)
        } else {
            String.format(
                context.getString(R.string.favorite_address_remove_format),
                name
            )
        }
    }

    private fun logAddFavoriteEvent() {
        analyticsProvider.logEvent("on_favorite_add", Bundle())
    }

    private fun logOpenFavoriteEvent() {
        analyticsProvider.logEvent("on_favorite_open", Bundle())
    }

    private fun logRemoveFavoriteEvent() {
        analyticsProvider.logEvent("on_favorite_remove", Bundle())
    }

    private fun logTabMapEvent() {
        analyticsProvider.logEvent("on_favorite_tab_map", Bundle())
    }

    /**
     * Pin offset in pixels: 40% of the screen height less the pin height. Example: a 2000 px
     * screen and a 100 px pin give 800 − 100 = 700.
     */
    private fun calculatePinInitial(): Int {
        return (ScreenUtils.getScreenHeight() * 0.4f -
            context.resources.getDimension(R.dimen.pin_approximate_height)).toInt()
    }

    // Joins entrance, apartment and comment into the text stored as the entrance number
    private fun buildAddressDetails(): String? {
        // A typed name alone also passes this check, yet it adds nothing below, so null is
        // returned.
        if (!addressFields.hasAnyData()) return null

        val details = StringBuilder()

        addressFields.getEntrance()?.let { entrance ->
            if (entrance.isNotEmpty()) {
                details.append(String.format(context.getString(R.string.entrance_internal_format), entrance))
                details.append(" ")
            }
        }

        addressFields.getApartment()?.let { apartment ->
            if (apartment.isNotEmpty()) {
                details.append(String.format(context.getString(R.string.apartment_internal_format), apartment))
                details.append(" ")
            }
        }

        addressFields.getComment()?.let { comment ->
            if (comment.isNotEmpty()) {
                // In parentheses, as AddressBeforeCreating.parseComment reads it back.
                details.append("(").append(comment).append(")")
            }
        }

        // Example: entrance "2", apartment "15" and comment "gate" give the two formatted parts,
        // each followed by a space, then "(gate)". trim drops the trailing space when there is no
        // comment.
        val result = details.toString()
        return if (result.isNotEmpty()) result.trim() else null
    }

    private fun getNonEmptyAddressText(): String? {
        val text = addressText
        return if (!text.isNullOrEmpty()) text else null
    }

    private fun hasAddressText(): Boolean = !addressText.isNullOrEmpty()

    private fun isApartmentFieldEnabled(): Boolean = orderProvider.isApartmentEnabled()

    private fun isCommentFieldEnabled(): Boolean = true

    private fun isEntranceFieldEnabled(): Boolean = orderProvider.isEntranceEnabled()

    private fun convertAddressList(list: List<HistoryAddress>): List<*> {
        return ClientManager.getInstance().convertAddresses(list)
    }

    /**
     * With no client info the sync fails at once, and that error reaches handleSyncError like any
     * other failure.
     */
    private fun syncFavoriteAddresses(list: List<*>): Single<out Any> {
        if (ClientManager.getInstance().getClientInfo() == null) {
            return Single.error(IllegalArgumentException())
        }
        return ClientManager.getInstance().syncFavoriteAddresses(null, null, null, null, null, list)
    }

    /**
     * Empty or null input gives an empty list, so the recent list is cleared rather than left as
     * it was.
     */
    private fun convertHistoryAddresses(list: List<HistoryAddress>?): List<AddressItem> {
        if (list.isNullOrEmpty()) return emptyList()

        val result = ArrayList<AddressItem>()
        for (address in list) {
            result.add(AddressItem(address))
        }
        return result
    }

    private fun createMapListener(): OrderMapBase.MapListener {
        return object : OrderMapBase.MapListener {
            /**
             * Refresh and address reset both redraw the pin's address only on the map screen, then
             * turn off geocoding from the map position.
             */
            override fun onCrewsRefresh() {
                if (mode == AddressEditMode.SEARCH_ON_MAP) {
                    view.showPinAddress { view.setCanGeocodeFromMapPosition(false) }
                }
            }

            override fun onMarkerSelected(marker: MarkerInfo?) {}

            override fun onCameraReady() {}

            // Touches on the map reach the presenter through the touchable layer's listener.
            override fun onMapTouched() {}

            override fun onDataChanged() {}

            override fun onPositionChanged(position: MapGeoPosition?) {}

            override fun onAddressReset() {
                if (mode == AddressEditMode.SEARCH_ON_MAP) {
                    view.showPinAddress { view.setCanGeocodeFromMapPosition(false) }
                }
            }

            override fun onCityChanged(info: CityInfo?) {}

            override fun onGeocodeFinished() {}

            /**
             * Marks a geocode that starts while editing as coming from the map.
             */
            override fun onGeocodeStarted() {
                if (mode == AddressEditMode.EDIT_ADDRESS || mode == AddressEditMode.SEARCH_MANUAL) {
                    searchSource = "map"
                }
            }
        }
    }

    private fun createMapTouchListener(): MapViewTouchableLayer.TouchListener {
        return object : MapViewTouchableLayer.TouchListener {
            /**
             * Touches matter only on the map screen. Down hides the top bar, clears the save
             * handler and lets the map position be geocoded; up shows the pin address if search is
             * enabled and a map address is set. Each such event is then forwarded to the map.
             */
            override fun onTouchDispatch(event: MotionEvent?) {
                val action = event?.action
                if (mode == AddressEditMode.SEARCH_ON_MAP && action != null) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        view.setSaveClickHandler(null)
                        view.hideTopBar()
                        view.setCanGeocodeFromMapPosition(true)
                    } else if (action == MotionEvent.ACTION_UP && geocodingProvider.isSearchEnabled() &&
                        savedAddressProvider.getMapAddress() != null
                    ) {
                        view.showPinAddress { view.setCanGeocodeFromMapPosition(false) }
                    }
                    view.dispatchMapTouchEvent(event)
                }
            }

            override fun onLongPress(event: MotionEvent?) {}

            override fun onTap(event: MotionEvent?) {}
        }
    }

    private fun createNameChangeHandler(): (String) -> Unit {
        return { name -> addressFields.setName(name) }
    }

    /**
     * Each open makes a new subject and subscription. The panel is revealed first, and only when
     * the animation ends are history loaded, the search shown and searchActive set, so handlers
     * testing searchActive see false during the animation.
     */
    private fun createSearchOpenHandler(): () -> Unit {
        return {
            searchSubject = PublishSubject.create()
            subscribeToSearch()
            ViewAnimations.animateReveal(view.backgroundView, view.searchFields, {
                view.setActionButtonVisible(false)
            }, {
                loadHistory()
                view.setSearchViewsVisible(true)
                view.clearAddress()
                view.showSearch()
                val address = savedAddressProvider.getHistoryItem()
                view.showAddressNames(address?.title, address?.subtitle)
                searchActive = true
                listener?.onShowKeyboard(view.pinView2)
                view.pinView2.requestFocus()
            })
        }
    }

    private fun createRecentItemListener(): (Int) -> Unit {
        return { index ->
            Handler(Looper.getMainLooper()).postDelayed({
                handleRecentSelection(index)
            }, 200L)
        }
    }

    /**
     * The index points into the suggestions when there are any, and into the recent history
     * otherwise, so the same index can name different items depending on which list was last
     * filled. Any exception is logged and the search stays open.
     */
    private fun handleRecentSelection(index: Int) {
        try {
            searchSource = "search"
            streetChosen = false
            if (suggestedItems.isNotEmpty() && index >= 0 && index < suggestedItems.size) {
                val address = try {
                    suggestedItems[index]
                } catch (e: IndexOutOfBoundsException) {
                    null
                }
                if (address != null) {
                    // With place ids required, the first pick stores the place id as extra search
                    // text and a second pick clears it again.
                    if (geocodingProvider.isPlaceIdRequired()) {
                        addressText = if (addressText == null) address.placeId else null
                    }
                    // A street from one of these four geocoders starts a house search: the street
                    // text goes back into the address field, whose observable triggers a new
                    // search with streetChosen set.
                    if (address.addressType != null && address.addressType == SuggestedAddress.AddressType.STREET) {
                        // A chosen street starts a search for its houses
                        if (address.geocodingType == GeocodingRouter.GeoProviderType.TAXI_MASTER ||
                            address.geocodingType == GeocodingRouter.GeoProviderType.LOCAL ||
                            address.geocodingType == GeocodingRouter.GeoProviderType.GOOGLE ||
                            address.geocodingType == GeocodingRouter.GeoProviderType.DOUBLE_GIS
                        ) {
                            suggestedAddress = address
                            streetChosen = true
                            address.setNeedToSearchHouses(true)
                            geocodingProvider.setCity(address.city)
                            view.showAddressNames(address.street + " ", address.city)
                            view.addressChangeObservable.onNext(address.street + " ")
                        }
                    } else if (hasAddressText()) {
                        geocodingProvider.setCity(address.city)
                        searchSubject?.onNext(view.addressText)
                    } else {
                        // Otherwise the suggestion becomes the edited item, with the typed details
                        // joined into its entrance number.
                        val historyAddress = HistoryAddress(address)
                        historyAddress.entranceNumber = buildAddressDetails()
                        savedAddressProvider.setHistoryItem(historyAddress)
                    }
                }
            } else if (index >= 0 && index < historyItems.size) {
                val address = try {
                    historyItems[index]
                } catch (e: IndexOutOfBoundsException) {
                    null
                }
                // The history entry itself is changed and stored. Its details are rebuilt from the
                // typed fields and parsed back into them, and the original copy used by change
                // checks and saving becomes this entry.
                if (address != null) {
                    address.entranceNumber = buildAddressDetails()
                    selectedAddressId = savedAddressProvider.getHistoryItem()?.id
                    savedAddressProvider.setHistoryItem(address)
                    addressFields.setEntrance(
                        if (isEntranceEnabled) AddressBeforeCreating.parseEntrance(address.entranceNumber) else null
                    )
                    addressFields.setApartment(
                        if (isApartmentEnabled) AddressBeforeCreating.parseApartment(address.entranceNumber) else null
                    )
                    addressFields.setComment(
                        if (isCommentEnabled) AddressBeforeCreating.parseComment(address.entranceNumber) else null
                    )
                    historyItem = HistoryAddress(address)
                }
            }
            // The panel closes only when the pick is final, not while a street or a place-id
            // search is still pending.
            if (!streetChosen && !hasAddressText()) {
                createHideSearchAction().invoke()
            }
        } catch (e: Exception) {
            loggingProvider.log(e)
        }
    }

    private fun createMotionListener(): (MotionEvent) -> Unit {
        return { touchEvent ->
            if (searchActive && isAddressEditing() && isSearchFieldsMarginValid()) {
                val margin = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
                touchHandler.onTouch2(
                    touchHandler.createState(margin, touchEvent, view.searchFields, view.backgroundView)
                )
            }
        }
    }

    private fun createAddressChangeListener(): FavoriteAddressEditTextView.AddressRemoveListener {
        return object : FavoriteAddressEditTextView.AddressRemoveListener {
            override fun onEditStarted() {}

            override fun onClearClick() {
                clearAddress()
            }

            override fun onDoneClick() {
                applyTypedAddress()
            }
        }
    }

    private fun createAddressSelectListener(): AddressSelectionListener {
        return object : AddressSelectionListener {
            override fun onAddressSelected(creating: AddressBeforeCreating?) {
                // The address picked on the map becomes the edited item, which the edit views show
                // and saveAddressAction stores (keeping the original's id and the typed fields).
                if (creating != null) {
                    savedAddressProvider.setHistoryItem(HistoryAddress(creating))
                }
                // Saving is disabled and the keyboard closed whenever a selection arrives, even a
                // null one.
                view.setSaveEnabled(false)
                view.hideKeyboard()
            }
        }
    }

    private fun createDragListener(): DragCallback {
        return object : DragCallback {
            /**
             * Dragging the panel down closes search and shows the edit view.
             */
            override fun onMovedDown() {
                showEditFavoriteView()
                view.setDragInAction(false)
                searchActive = false
                listener?.onHideKeyboard(view as View)
            }

            override fun onMovedUp() {
                view.enableSuggestedInterception()
                view.setDragInAction(false)
            }

            /**
             * A drag clears the address text and hides the keyboard before the panel moves.
             */
            override fun onDragStarted() {
                view.setDragInAction(true)
                view.clearAddress()
                listener?.onHideKeyboard(view as View)
            }
        }
    }

    /**
     * After the swap animation the mode becomes SEARCH_ON_MAP, so previousMode holds the editing
     * mode that the map's save handler returns to.
     */
    private fun createShowMapAction(): () -> Unit {
        return {
            ViewAnimations.animateSwap(view.backgroundView, view.searchFields, {
                listener?.onHideKeyboard(view as View)
            }, {
                view.setSearchViewsVisible(false)
                view.setActionButtonVisible(true)
                view.hideLoading()
                view.showAddressNames(null, null)
                setMode(AddressEditMode.SEARCH_ON_MAP)
                applyMode()
                searchActive = false
            })
        }
    }

    private fun createHideSearchAction(): () -> Unit {
        return {
            ViewAnimations.animateSwap(view.backgroundView, view.searchFields, {
                listener?.onHideKeyboard(view as View)
            }, {
                view.setSearchViewsVisible(false)
                view.setActionButtonVisible(true)
                view.hideLoading()
                view.showAddressNames(null, null)
                // Edit mode gets the edit view back, and every other mode gets the manual-add
                // view.
                if (mode == AddressEditMode.EDIT_ADDRESS) {
                    showEditFavoriteView()
                } else {
                    showManualSearchView()
                }
                searchActive = false
            })
        }
    }

    private fun createFavoriteClickListener(): (Int) -> Unit {
        return { index ->
            if (favoriteItems.isNotEmpty() && index >= 0 && index < favoriteItems.size) {
                val address = favoriteItems[index]
                // The item must be stored before applyMode, because the edit view reads it;
                // clearing the name lets the view take the item's own name.
                savedAddressProvider.setHistoryItem(address)
                addressFields.clearName()
                setMode(AddressEditMode.EDIT_ADDRESS)
                applyMode()
                // Taken after applyMode as a separate copy, so later edits to the stored item
                // leave it unchanged.
                historyItem = HistoryAddress(address)
            }
        }
    }

    private fun createItemClickListener(): (Int) -> Unit {
        return { index ->
            val item = favoriteItems[index]
            showRemoveConfirmDialog(item)
        }
    }

    /**
     * Scrolling the list resets the drag state.
     */
    private fun createScrollListener(): () -> Unit {
        return { touchHandler.reset() }
    }

    private fun createActionButtonHandler(): () -> Unit {
        return {
            when (mode) {
                // From the list the button starts a new favorite, in editing modes it saves, and
                // on the map it sets the save handler that returns to the previous mode.
                AddressEditMode.ADDRESSES_LIST -> {
                    addressFields.clearName()
                    setMode(AddressEditMode.SEARCH_MANUAL)
                    applyMode()
                    logAddFavoriteEvent()
                }
                AddressEditMode.EDIT_ADDRESS,
                AddressEditMode.SEARCH_MANUAL -> saveAddressAction()
                AddressEditMode.SEARCH_ON_MAP -> {
                    view.setSaveClickHandler {
                        setMode(previousMode)
                        applyMode()
                    }
                }
            }
        }
    }

    private fun createCallListener(): Action {
        return object : Action {
            override fun call() {
                listener?.call()
            }
        }
    }

    /**
     * When a field is disabled the view gets null, so it has no handler for that field.
     */
    private fun createCommentListener(): ((String) -> Unit)? {
        if (isCommentFieldEnabled()) {
            return { comment -> addressFields.setComment(comment) }
        }
        return null
    }

    private fun createApartmentListener(): ((String) -> Unit)? {
        if (isApartmentFieldEnabled()) {
            return { apartment -> addressFields.setApartment(apartment) }
        }
        return null
    }

    private fun createEntranceListener(): ((String) -> Unit)? {
        if (isEntranceFieldEnabled()) {
            return { entrance -> addressFields.setEntrance(entrance) }
        }
        return null
    }

    private fun showEmptyNameError() {
        val activity = context
        if (activity is AppCompatActivity) {
            val dialog = AlertDialogs.Builder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.favorite_address_name_empty_error)
                .setPositiveButton(R.string.app_error_dialog_btn) {
                    // Acknowledging the error focuses the name field and opens the keyboard on it.
                    view.focusName()
                    listener?.onShowKeyboard(view.nameEditView)
                }
                .setCancelable(false)
                .build(AlertDialogs.Builder.defaultStyle())
            listener?.showDialog(dialog, dialog.getDialogTag())
        }
    }

    private fun showEmptyAddressError() {
        val activity = context
        if (activity is AppCompatActivity) {
            val dialog = AlertDialogs.Builder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.favorite_address_empty_error)
                .setPositiveButton(R.string.app_error_dialog_btn) { createSearchOpenHandler().invoke() }
                .setCancelable(false)
                .build(AlertDialogs.Builder.defaultStyle())
            listener?.showDialog(dialog, dialog.getDialogTag())
        }
    }

    /**
     * Exact server messages map to their own localized texts; any other, empty or null message
     * gets the general error text.
     */
    private fun getErrorMessage(e: Throwable?): String {
        val message = e?.message
        if (!message.isNullOrEmpty()) {
            return when (message) {
                "Favorites list limit reached" ->
                    context.getString(R.string.favorite_addr_activity_limit_reached_error_msg)
                "Item with the same address exists" ->
                    context.getString(R.string.favorite_addr_activity_address_exists_error_msg)
                "Item with the same name exists" ->
                    context.getString(R.string.favorite_addr_activity_name_exists_error_msg)
                else -> context.getString(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }
        return context.getString(R.string.dialog_about_unable_to_cancel_order_title)
    }

    /**
     * A failed removal still returns to the list and notifies the listener, so the list is
     * reloaded.
     */
    internal fun handleRemoveError(e: Throwable) {
        view.setLoading(false)
        loggingProvider.log(e)
        view.setPlaceAction(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
        setMode(AddressEditMode.ADDRESSES_LIST)
        applyMode()
        listener?.onFavoritesChanged()
    }

    /**
     * The retry prompt appears only when sync errors are to be shown; the failure is logged either
     * way.
     */
    private fun handleSyncError(e: Throwable) {
        if (syncErrorShown) {
            view.setPlaceAction(
                context.getString(R.string.favorite_address_sync_failure),
                context.getString(R.string.favorite_address_sync_repeat)
            ) { syncFavorites() }
        }
        loggingProvider.log(e)
    }

    internal fun handleSaveError(e: Throwable) {
        view.setLoading(false)
        loggingProvider.log(e)
        view.setPlaceAction(getErrorMessage(e), null, null)
    }

    /**
     * Dropping suggestedAddress and addressText ends any pending house or place-id search.
     */
    internal fun handleSuggestError(e: Throwable) {
        view.setLoading(false)
        loggingProvider.log(e)
        suggestedAddress = null
        addressText = null
    }

    internal fun handleUpdateError(e: Throwable) {
        view.setLoading(false)
        loggingProvider.log(e)
        view.setPlaceAction(getErrorMessage(e), null, null)
    }

    internal fun handleLoadFavoritesError(e: Throwable) {
        favoriteItems.clear()
        view.setProgressVisible(false)
        loggingProvider.log(e)
        view.setPlaceAction(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    /**
     * A failed history load leaves an empty recent list, so recent-item indexes match nothing.
     */
    internal fun handleHistoryError(e: Throwable) {
        historyItems.clear()
        view.setProgressVisible(false)
        view.setRecentList(emptyList<AddressItem>())
        loggingProvider.log(e)
        view.setPlaceAction(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    /**
     * Runs for every change, before debounce: empty text turns map search back on and cancels any
     * running search, and any other text turns map search off.
     */
    private fun onSearchTextChanged(text: String) {
        if (TextUtils.isEmpty(text)) {
            geocodingProvider.setSearchEnabled(true)
            geocodingProvider.cancelSearch()
        } else {
            geocodingProvider.setSearchEnabled(false)
        }
    }

    private fun onSearchStarted(text: String) {
        geocodingProvider.setSuggestionSelected(false)
        view.setLoading(true)
    }

    // Searches the houses of a chosen street, otherwise runs a plain address search
    private fun searchAddresses(query: String): Single<ArrayList<SuggestedAddress>> {
        val normalized = AddressParser.removeIgnoredWords(query)
        // Once the typed text no longer contains the street's original name, house mode ends and a
        // plain search follows.
        if (addressForHouses != null) {
            val originalStreetName = addressForHouses!!.originalStreetName
            if (!normalized!!.contains(originalStreetName)) {
                streetChosen = false
                addressForHouses = null
            }
        }
        val street = suggestedAddress
        // In house mode the city comes from the street suggestion, or is parsed from its subtitle
        // when empty. The street's title is the street name, and the result of
        // AddressParser.extractCityName on the query is passed as the house name when non-empty.
        if (street != null && streetChosen) {
            var city = street.city
            if (TextUtils.isEmpty(city)) {
                city = AddressParser.findCityInAddress(suggestedAddress!!.subtitle)
            }
            val search = AddressForOnlyHousesSearch()
            addressForHouses = search
            search.setCityName(city)
            addressForHouses!!.setOriginalStreetName(suggestedAddress!!.title)
            val house = AddressParser.extractCityName(query)
            if (house != null && house.length > 0) {
                addressForHouses!!.setHouseNameIfHas(house)
            }
            // A failed search yields an empty list, so a search error never ends the subscription.
            return geocodingProvider.search(null, addressForHouses, AddressType.DEPARTURE, getNonEmptyAddressText())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { ArrayList() }
        }
        return geocodingProvider.search(query, null, AddressType.DEPARTURE, getNonEmptyAddressText())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { ArrayList() }
    }

    /**
     * Every text goes to onSearchTextChanged; after 500 ms without typing, a new text at least the
     * provider's minimum length starts a search. debounce emits off the main thread, hence
     * observeOn before the UI steps, and switchMapSingle drops a running search when a newer text
     * arrives. Duplicates are pruned before showSuggestedAddresses, because that method clears
     * suggestedAddress, which the pruning reads.
     */
    private fun subscribeToSearch() {
        val subject = searchSubject
        if (subject != null) {
            disposables.add(
                subject.onErrorComplete()
                    .map { it.toString() }
                    .doOnNext { onSearchTextChanged(it) }
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .filter { address -> address.length >= geocodingProvider.getMinQueryLength() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { onSearchStarted(it) }
                    .switchMapSingle { titleString -> searchAddresses(titleString) }
                    .onErrorReturn { ArrayList() }
                    .doOnNext { removeDuplicateSuggestions(it) }
                    .doOnNext { view.setLoading(false) }
                    .subscribe({ showSuggestedAddresses(it) }, { handleSuggestError(it) })
            )
        }
    }

    /**
     * Same pipeline as subscribeToSearch, fed by the address field's own observable. It lives from
     * bindView to detachView, while the panel's subject is replaced each time search opens.
     */
    private fun subscribeToNameInput() {
        disposables.add(
            view.addressChangeObservable.onErrorComplete()
                .map { it.toString() }
                .doOnNext { onSearchTextChanged(it) }
                .debounce(500L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter { address -> address.length >= geocodingProvider.getMinQueryLength() }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { onSearchStarted(it) }
                .switchMapSingle { titleString -> searchAddresses(titleString) }
                .onErrorReturn { ArrayList() }
                .doOnNext { removeDuplicateSuggestions(it) }
                .doOnNext { view.setLoading(false) }
                .subscribe({ showSuggestedAddresses(it) }, { handleSuggestError(it) })
        )
    }

    /**
     * Reads saved addresses, converts them and sends them to the client sync. Failures go to
     * handleSyncError and are then logged again by the subscriber.
     */
    private fun syncFavorites() {
        disposables.add(
            savedAddressProvider.getSavedAddresses()
                .subscribeOn(Schedulers.io())
                .flatMap { syncFavoriteAddresses(convertAddressList(it)) }
                .subscribeOn(Schedulers.io())
                .flatMap { result -> Single.just(result) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { handleSyncError(it) }
                // doOnError showed the error; without a consumer here it would crash the app.
                .subscribe({ }, { logging.ErrorLogger.getInstance().log(it) })
        )
    }

    private fun loadFavoriteList() {
        disposables.add(
            savedAddressProvider.getSavedAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ applyFavorites(it) }, { handleLoadFavoritesError(it) })
        )
    }

    private fun loadHistory() {
        disposables.add(
            savedAddressProvider.getHistoryAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ applyHistory(it) }, { handleHistoryError(it) })
        )
    }

    /**
     * With a map address, the camera moves after 300 ms, the pin address is shown, and after
     * another 300 ms the camera moves again. Without one, the camera goes after 300 ms to the
     * current city's circle center when it has one, and otherwise to the last known location.
     */
    private fun moveMapToAddress() {
        val creating = savedAddressProvider.getMapAddress()
        if (creating != null) {
            val position = MapGeoPosition(creating.latitude, creating.longitude)
            val unit = TimeUnit.MILLISECONDS
            disposables.add(
                Completable.timer(300L, unit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete { showMapAddress(position, creating) }
                    .delay(300L, unit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ view.moveCamera(position, true) }, loggingProvider::log)
            )
        } else {
            val info = vtmProvider.getCurrentCity()
            val cityCircle = info?.cityCircle
            val position: MapGeoPosition
            if (info != null && cityCircle != null && cityCircle.centerExists()) {
                position = MapGeoPosition()
                position.latitude = info.cityCircle?.latitude ?: 0.0
                position.longitude = info.cityCircle?.longitude ?: 0.0
            } else {
                position = LocationProvider.getInstance().getLastPosition()
            }
            disposables.add(
                Completable.timer(300L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ view.moveCamera(position, true) }, loggingProvider::log)
            )
        }
    }

    private fun showMapAddress(position: MapGeoPosition, creating: AddressBeforeCreating) {
        view.moveCamera(position, true)
        // The pin address is shown only when a map address is still set and this one has a title.
        if (savedAddressProvider.getMapAddress() != null && !creating.isEmptyTitle()) {
            view.showPinAddress { view.setCanGeocodeFromMapPosition(false) }
        }
    }

    /**
     * An empty or null list clears the favorites and shows the current location instead of the
     * list.
     */
    internal fun applyFavorites(list: List<HistoryAddress>?) {
        favoriteItems.clear()
        if (!list.isNullOrEmpty()) {
            favoriteItems.addAll(list)
        }
        view.setProgressVisible(false)
        if (!list.isNullOrEmpty()) {
            view.setAddressList(list)
        } else {
            view.showCurrentLocation()
        }
    }

    /**
     * Loading history also drops the suggestions, so recent-item indexes point into history again.
     */
    internal fun applyHistory(list: List<HistoryAddress>?) {
        historyItems.clear()
        suggestedItems.clear()
        if (!list.isNullOrEmpty()) {
            historyItems.addAll(list)
        }
        view.setProgressVisible(false)
        view.setRecentList(convertHistoryAddresses(list))
    }

    // While houses of a chosen street are searched, the street itself is dropped from the results
    private fun removeDuplicateSuggestions(list: ArrayList<SuggestedAddress>?) {
        // Pruning happens only without strict search. The loop returns early unless a street is
        // chosen, every item has a type, and every non-house item has the street's title. Example:
        // with street "Main" chosen, results [street "Main", house "Main 1", house "Main 2"] lose
        // the street; a result holding another street's title leaves the list as it is.
        if (list != null && !geocodingProvider.isStrictSearch()) {
            for (address in list) {
                if (address.addressType == null || !streetChosen) {
                    return
                }
                if (address.addressType != SuggestedAddress.AddressType.HOUSE && suggestedAddress != null) {
                    if (address.title != suggestedAddress!!.title) {
                        return
                    }
                }
            }
            var duplicate: SuggestedAddress? = null
            // If several items share the street's title, only the last one is removed.
            for (item in list) {
                if (suggestedAddress != null && item.title == suggestedAddress!!.title) {
                    duplicate = item
                }
            }
            if (duplicate != null) {
                list.remove(duplicate)
            }
        }
    }

    /**
     * The list object itself becomes suggestedItems, so later pruning or clearing acts on it.
     * Suggestions are shown only in the editing modes, and the panel is opened first if it is
     * closed.
     */
    internal fun showSuggestedAddresses(list: ArrayList<SuggestedAddress>?) {
        if (list == null) {
            return
        }
        suggestedItems = list
        val items = ArrayList<AddressItem>()
        for (address in list) {
            items.add(AddressItem(address))
        }
        if (mode == AddressEditMode.EDIT_ADDRESS || mode == AddressEditMode.SEARCH_MANUAL) {
            if (!searchActive) {
                createSearchOpenHandler().invoke()
            }
            view.setRecentList(items)
        }
        // Cleared after each result, so a place-id or house pick applies to one search only.
        suggestedAddress = null
        addressText = null
    }

    /**
     * The loading state stays on until onAddressSaved or handleSaveError turns it off.
     */
    private fun addFavorite(address: HistoryAddress) {
        view.setLoading(true)
        disposables.add(
            savedAddressProvider.addAddress(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAddressSaved() }, { handleSaveError(it) })
        )
    }

    /**
     * After an add: sync, return to the list, flag the change, notify the listener and log
     * analytics.
     */
    private fun onAddressSaved() {
        historyItem = null
        syncFavorites()
        view.setLoading(false)
        setMode(AddressEditMode.ADDRESSES_LIST)
        applyMode()
        addedNewAddress = true
        listener?.onFavoritesChanged()
        analyticsProvider.onFavoriteAdded()
    }

    /**
     * selectedAddressId tells the provider which stored entry the new address replaces; it stays
     * null unless a history entry was picked.
     */
    private fun updateFavoriteAddress(address: HistoryAddress) {
        view.setLoading(true)
        disposables.add(
            savedAddressProvider.updateAddress(address, selectedAddressId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAddressUpdated() }, { handleUpdateError(it) })
        )
    }

    private fun onAddressUpdated() {
        historyItem = null
        syncFavorites()
        view.setLoading(false)
        setMode(AddressEditMode.ADDRESSES_LIST)
        applyMode()
        addedNewAddress = true
        listener?.onFavoritesChanged()
    }

    private fun removeAddress(address: HistoryAddress) {
        view.setLoading(true)
        disposables.add(
            savedAddressProvider.removeAddress(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAddressRemoved() }, { handleRemoveError(it) })
        )
    }

    /**
     * After a removal: sync, return to the list, log the removal and notify the listener;
     * addedNewAddress is not raised.
     */
    private fun onAddressRemoved() {
        view.setLoading(false)
        syncFavorites()
        setMode(AddressEditMode.ADDRESSES_LIST)
        logRemoveFavoriteEvent()
        applyMode()
        listener?.onFavoritesChanged()
    }

    /**
     * Saving needs a stored item with coordinates and a non-empty name. The typed details replace
     * its entrance number, and the original's id is kept. Example: editing favorite id 7 sets
     * historyItem id 7, so updateAddress runs; a new address with no historyItem is added instead.
     */
    private fun saveAddressAction() {
        val address = savedAddressProvider.getHistoryItem()
        if (address != null && !address.isEmpty() && address.withCoordinates()) {
            if (!addressFields.getName().isNullOrEmpty()) {
                address.name = addressFields.getName()
                address.entranceNumber = buildAddressDetails()
                address.id = historyItem?.id ?: address.id
                if (historyItem?.id != null) {
                    updateFavoriteAddress(address)
                    return
                }
                addFavorite(address)
                return
            }
            showEmptyNameError()
            return
        }
        showEmptyAddressError()
    }

    /**
     * Typed text becomes the title of the stored item, or of a new empty item if none is stored;
     * coordinates are not set here. The search closes either way.
     */
    private fun applyTypedAddress() {
        if (view.addressText.length > 0) {
            val address = savedAddressProvider.getHistoryItem() ?: HistoryAddress()
            address.title = view.addressText
            savedAddressProvider.setHistoryItem(address)
        }
        createHideSearchAction().invoke()
    }

    /**
     * Empties the stored item's title, subtitle and coordinates (0.0, 0.0), then reloads recent
     * history into the panel.
     */
    private fun clearAddress() {
        val address = savedAddressProvider.getHistoryItem()
        if (address != null) {
            address.title = null
            address.subtitle = null
            address.setLat(0.0)
            address.setLon(0.0)
            savedAddressProvider.setHistoryItem(address)
        }
        view.setLoading(false)
        view.setProgressVisible(false)
        loadHistory()
        addressText = null
    }

    private fun notifyListenerCall() {
        listener?.call()
    }

    companion object

    /**
     * Typed values kept across mode switches. A null name means nothing was typed yet, and the
     * edit views then fall back to the stored item's name.
     */
    private class AddressFields constructor(
        private var name: String? = null,
        private var entrance: String? = null,
        private var apartment: String? = null,
        private var comment: String? = null
    ) {

        fun clearName() {
            name = null
        }

        /**
         * The name counts as data here, so a name alone lets hasUnsavedChanges and
         * buildAddressDetails go on.
         */
        fun hasAnyData(): Boolean {
            return !name.isNullOrEmpty() || !entrance.isNullOrEmpty() ||
                !apartment.isNullOrEmpty() || !comment.isNullOrEmpty()
        }

        fun setName(value: String?) {
            name = value
        }

        fun setEntrance(value: String?) {
            entrance = value
        }

        fun setApartment(value: String?) {
            apartment = value
        }

        fun setComment(value: String?) {
            comment = value
        }

        fun getName(): String? = name

        fun getEntrance(): String? = entrance

        fun getApartment(): String? = apartment

        fun getComment(): String? = comment
    }
}
