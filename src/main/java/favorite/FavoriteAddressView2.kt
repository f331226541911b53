/*
 * Provides the favorite-address screen as a custom layout. It inflates one layout, binds its child
 * views, and moves between four states by toggling visibility as its interface methods are called:
 * a saved-address list, an empty message, an edit form with a search panel, and a map with a pin.
 * A controller drives it through those methods and gets user input back through the handlers and
 * listeners it passes in. Touches on the search panel are split by handleTouch between the
 * suggestion list and a draggable anchor, whose listener feeds the controller's drag handler. A
 * map view is created on each setPinListener call and torn down by clearSearch, and a global
 * layout listener keeps the map-open button above the keyboard.
 */
package favorite

import actions.Action
import adapters.FavoriteAdapter
import adapters.SuggestionAdapter
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.OverscrollDisabledLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressTextView
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import com.zenrenix.taxophone.view.view.PinView
import com.zenrenix.taxophone.view.view.base.InterceptableConstraintLayoutLayout
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import text.SpanUtils
import kotlin.math.abs
import geo.DefaultGeoPoint
import ixmedex.FavoriteAddressMapController
import io.reactivex.rxjava3.processors.PublishProcessor
import text.ScreenUtils
import topbar.BackgroundType

/**
 * Needs a Context that is an AppCompatActivity, because updateKeyboardMargin casts it to read the
 * window's visible frame. All child views are bound in the init block, so the lateinit fields are
 * ready once construction ends.
 */
class FavoriteAddressView2 @JvmOverloads constructor(
    context: Context,
) : OverscrollDisabledLayout(context), FavoriteAddressView {

    /**
     * Vertical finger direction between two consecutive touch events on the search panel. It is
     * UNKNOWN before a second sample exists, or when rawY has not changed.
     */
    enum class ScrollDirection { UP, DOWN, UNKNOWN }

    companion object {
        /**
         * These are -1 sentinels: the root height and keyboard height stay -1 until measured, and
         * lastRawY stays -1 until the first touch sample.
         */
        private const val BASE_ROOT_HEIGHT_UNDEFINED = -1
        private const val BASE_KEYBOARD_HEIGHT_UNDEFINED = -1
        private const val BASE_LAST_Y_VALUE_UNDEFINED = -1
    }

    lateinit var rootLayout: ConstraintLayout
    lateinit var topBarView: TopBarView
    lateinit var favoritesRecyclerView: RecyclerView
    lateinit var nameInputLayout: TextInputLayout
    lateinit var nameEditText: TextInputEditText
    lateinit var addressTextView: FavoriteAddressTextView
    lateinit var entranceInputLayout: TextInputLayout
    lateinit var entranceEditText: TextInputEditText
    lateinit var apartmentInputLayout: TextInputLayout
    lateinit var apartmentEditText: TextInputEditText
    lateinit var commentInputLayout: TextInputLayout
    lateinit var commentEditText: TextInputEditText
    lateinit var mapTouchableLayer: MapViewTouchableLayer
    lateinit var mapContainer: FrameLayout
    lateinit var pinView: PinView
    lateinit var emptyListTextView: TextView
    lateinit var actionButton: Button
    lateinit var loadProgressBar: ProgressBar
    lateinit var addressInputEditTextView: FavoriteAddressEditTextView
    lateinit var suggestedRecyclerView: RecyclerView
    lateinit var mapOpenLayout: FrameLayout
    lateinit var mapOpenTextView: TextView
    lateinit var searchBackgroundLayout: View
    lateinit var suggestedLayout: InterceptableConstraintLayoutLayout
    lateinit var draggableAnchorView: View
    lateinit var suggestedContainer: ConstraintLayout

    /**
     * Created by setPinListener and released by clearSearch. It is null in between, so every
     * mapView?. call does nothing then.
     */
    var mapView: OrderMapBase? = null
    /**
     * Holds the last positive margin given to setPinInitial and is applied to each new map.
     */
    private var pinTopMargin = 0
    /**
     * Root height from the first layout pass, which is the reference for working out keyboard
     * height.
     */
    private var baseRootHeight = BASE_ROOT_HEIGHT_UNDEFINED
    /**
     * Last computed keyboard height, used to skip relayout when the value has not changed.
     */
    private var keyboardHeight = BASE_KEYBOARD_HEIGHT_UNDEFINED
    /**
     * A single instance created in bindViews, so setPinVisible removes exactly the listener it
     * added.
     */
    private var mapOpenLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Set by the controller. When true, every move event is routed to the draggable anchor
     * whatever its direction.
     */
    private var dragInAction = false
    private var canScrollDown = false
    private var canScrollUp = false
    /**
     * Invoked on each move event that goes to the suggestion list rather than to the drag anchor.
     */
    private var scrollEventHandler: (() -> Unit)? = null
    /**
     * Copy of the last ACTION_DOWN, held back from the list until the gesture turns out to be a
     * scroll. It becomes null once replayed, or once a drag passes the touch slop.
     */
    private var motionEventSaved: MotionEvent? = null

    private val favoritesAdapter = FavoriteAdapter(context)
    private val suggestedAdapter = SuggestionAdapter()
    /**
     * Whole-pixel rawY of the previous event; -1 means there is no previous sample yet.
     */
    private var lastRawY = BASE_LAST_Y_VALUE_UNDEFINED
    private var scrollDirection = ScrollDirection.UNKNOWN

    init {
        initView()
    }

    /**
     * Forwards to the current map; it does nothing before setPinListener or after clearSearch.
     */
    override fun moveCamera(position: MapGeoPosition, animated: Boolean) {
        mapView?.moveCamera(position, animated)
    }

    /**
     * Makes the pin visible and then runs the handler. When the pin reports hidden, the handler
     * runs after the pin's show-address step; otherwise it runs at once.
     */
    override fun showPinAddress(handler: () -> Unit) {
        if (pinView.visibility != VISIBLE) {
            pinView.visibility = VISIBLE
        }
        if (pinView.isHidden()) {
            pinView.showAddress { handler.invoke() }
        } else {
            handler.invoke()
        }
    }

    /**
     * The name handler is always bound, and each optional handler is bound only when it is
     * non-null. Each call adds new watchers without removing earlier ones, so calling this twice
     * makes every change reach both sets of handlers.
     */
    override fun setTextChangeHandlers(
        nameHandler: (String) -> Unit,
        entranceHandler: ((String) -> Unit)?,
        apartmentHandler: ((String) -> Unit)?,
        commentHandler: ((String) -> Unit)?,
    ) {
        bindTextWatcher(nameEditText, nameHandler)
        entranceHandler?.let { bindTextWatcher(entranceEditText, it) }
        apartmentHandler?.let { bindTextWatcher(apartmentEditText, it) }
        commentHandler?.let { bindTextWatcher(commentEditText, it) }
    }

    override fun updateMap() {
        mapView?.refresh()
    }

    override fun enableSuggestedInterception() {
        suggestedLayout.isInterceptable = true
    }

    override fun setProgressVisible(visible: Boolean) {
        loadProgressBar.visibility = if (visible) VISIBLE else GONE
    }

    override fun focusName() {
        nameEditText.requestFocus()
    }

    /**
     * Feeds a touch event into the map container as if it had landed there.
     */
    override fun dispatchMapTouchEvent(event: MotionEvent?) {
        mapContainer.dispatchTouchEvent(event)
    }

    /**
     * Sets up the top bar as a titled white bar with a visible back button. The back button's
     * click calls onClickHandler only when that handler is non-null.
     */
    override fun setAddressItem(onClickHandler: Action?) {
        val topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.menu_item_favorite_addresses))
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        topBarView.backButton.setOnClickListener(
            View.OnClickListener { v -> onClickHandler?.call() },
        )
        topBarView.setBackButtonVisibility(true, false)
        topBarView.onContentReady()
    }

    override fun onContentReady() = Unit

    /**
     * Switches to the list state. A null list is shown as empty, and every form, search and map
     * view is hidden. The empty-list message is hidden here whatever the list size;
     * showCurrentLocation is the method that shows it.
     */
    override fun setAddressList(favorites: List<*>?) {
        favoritesAdapter.setItems(favorites ?: emptyList<Any>())
        favoritesRecyclerView.visibility = VISIBLE
        favoritesAdapter.notifyDataSetChanged()

        emptyListTextView.visibility = GONE

        loadProgressBar.visibility = GONE

        nameInputLayout.visibility = GONE
        addressTextView.visibility = GONE
        entranceInputLayout.visibility = GONE
        apartmentInputLayout.visibility = GONE
        commentInputLayout.visibility = GONE

        mapTouchableLayer.visibility = GONE
        mapContainer.visibility = GONE
        pinView.visibility = GONE

        suggestedLayout.visibility = GONE
        addressInputEditTextView.visibility = GONE
        suggestedRecyclerView.visibility = GONE
        mapOpenLayout.visibility = GONE
        searchBackgroundLayout.visibility = GONE
    }

    override fun setLoading(loading: Boolean) {
        addressInputEditTextView.setLoading(loading)
    }

    /**
     * Shows a short snackbar on rootLayout, reusing one instance. A visible snackbar is dismissed
     * first, and the first call creates it. The text is set again on every call because make only
     * applies it when the snackbar is created.
     */
    override fun setPlaceAction(text: String, actionTitle: String?, onClickHandler: (() -> Unit)?) {
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
        }
        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        }
        snackbar!!.setText(text)
        // With a null actionTitle, the button uses the app_error_dialog_btn string. Tapping it
        // dismisses the snackbar before calling the handler.
        snackbar!!.setAction(
            actionTitle ?: context.getString(R.string.app_error_dialog_btn),
            View.OnClickListener { v ->
                snackbar!!.dismiss()
                onClickHandler?.invoke()
            }
        )
        snackbar!!.show()
    }

    /**
     * true starts the pin's request progress, and false schedules the pin's pencil state.
     */
    override fun setSaveEnabled(saveEnabled: Boolean) {
        if (saveEnabled) {
            pinView.showRequestProgress()
        } else {
            pinView.scheduleShowPencil()
        }
    }

    /**
     * Switches to the edit form with the search panel shown and the map hidden. Each optional
     * field is shown and filled only when its indication flag is true; otherwise it is hidden and
     * its text cleared. For example, isIndicationApartmentEnabled=false with apartment "12" leaves
     * the apartment field empty and GONE.
     */
    override fun fillAddressFields(
        addressTitle: String?,
        addressSubtitle: String?,
        name: String?,
        entrance: String?,
        apartment: String?,
        comment: String?,
        isIndicationEntranceEnabled: Boolean,
        isIndicationApartmentEnabled: Boolean,
        isIndicationCommentEnabled: Boolean,
    ) {
        favoritesRecyclerView.visibility = GONE

        mapTouchableLayer.visibility = GONE
        mapContainer.visibility = GONE
        pinView.visibility = GONE
        emptyListTextView.visibility = GONE

        loadProgressBar.visibility = GONE

        nameInputLayout.visibility = VISIBLE
        addressTextView.visibility = VISIBLE
        entranceInputLayout.visibility =
            if (isIndicationEntranceEnabled) VISIBLE
            else GONE
        apartmentInputLayout.visibility =
            if (isIndicationApartmentEnabled) VISIBLE
            else GONE
        commentInputLayout.visibility =
            if (isIndicationCommentEnabled) VISIBLE
            else GONE

        // setText runs the watchers bound by setTextChangeHandlers, so these lines call the
        // controller's handlers with the new text (an empty string for null). The entrance,
        // apartment and comment handlers fire before the name handler.
        entranceEditText.setText(
            if (isIndicationEntranceEnabled) entrance
            else null
        )
        apartmentEditText.setText(
            if (isIndicationApartmentEnabled) apartment
            else null
        )
        commentEditText.setText(
            if (isIndicationCommentEnabled) comment
            else null
        )

        suggestedLayout.visibility = VISIBLE
        suggestedContainer.visibility = VISIBLE
        suggestedRecyclerView.visibility = VISIBLE
        mapOpenLayout.visibility = VISIBLE
        searchBackgroundLayout.visibility = GONE

        nameEditText.setText(name)

        addressTextView.setTitle(addressTitle)
        addressTextView.setSubtitle(addressSubtitle)
        addressTextView.onContentReady()
    }

    override fun getAddressChangeObservable(): PublishProcessor<CharSequence> {
        return addressInputEditTextView.getContentChangeObservable()
    }

    override fun getAddressText(): String {
        return addressInputEditTextView.getAddressText()
    }

    override fun getBackgroundView(): View {
        return searchBackgroundLayout
    }

    override fun getNameEditView(): View {
        return nameEditText
    }

    override fun getSearchFields(): View {
        return suggestedLayout
    }

    override fun getTopBar(): TopBarView {
        return topBarView
    }

    /**
     * Only dismisses a visible snackbar; it does not touch any field text.
     */
    override fun clearAddress() {
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
        }
    }

    /**
     * Wires the drag path. Every event that reaches draggableAnchorView, including those forwarded
     * by handleTouch, goes to dragHandler and is consumed there. The search panel also consumes
     * all its touches, and while it is shown it updates direction and list scrollability before
     * routing the event through handleTouch.
     */
    override fun setSavedAddresses(dragHandler: (MotionEvent) -> Unit) {
        draggableAnchorView.setOnTouchListener(OnTouchListener { view, event ->
            dragHandler.invoke(event!!)
            true
        })

        suggestedLayout.setOnTouchListener(OnTouchListener { view, event ->
            if (suggestedLayout.isShown && event != null) {
                updateScrollDirection(event)
                updateScrollability()
                handleTouch(event)
            }
            true
        })
    }

    /**
     * Drops focus from all four form fields and does nothing else.
     */
    override fun showMap() {
        nameEditText.clearFocus()
        entranceEditText.clearFocus()
        apartmentEditText.clearFocus()
        commentEditText.clearFocus()
    }

    override fun setFavoriteItems(
        clickHandler: (Int) -> Unit,
        deleteHandler: (Int) -> Unit,
    ) {
        favoritesAdapter.setOnItemClickListener { clickHandler.invoke(it) }
        favoritesAdapter.setOnItemDeleteListener(DeleteListener(deleteHandler))
    }

    /**
     * Tears down the current map: it releases the map, detaches its listener and removes it from
     * the container. With no map, every step is skipped and mapView stays null.
     */
    override fun clearSearch() {
        mapView?.releaseResources()
        mapView?.setListener(null)
        mapView?.let { mapContainer.removeView(it) }
        mapView = null
    }

    /**
     * Refreshes the cached list scroll limits that isDragActive reads.
     */
    override fun showSearch() {
        updateScrollability()
    }

    /**
     * Like showSearch, this only refreshes the scroll limits.
     */
    override fun hideLoading() {
        updateScrollability()
    }

    /**
     * Switches to the map state. Form, list and search views are hidden, and the map, its touch
     * layer and the action button are shown. The pin's visibility is left as it was.
     */
    override fun dismiss() {
        suggestedLayout.visibility = GONE
        suggestedContainer.visibility = GONE
        searchBackgroundLayout.visibility = GONE

        nameInputLayout.visibility = GONE
        addressTextView.visibility = GONE
        entranceInputLayout.visibility = GONE
        apartmentInputLayout.visibility = GONE
        commentInputLayout.visibility = GONE

        favoritesRecyclerView.visibility = GONE

        mapContainer.visibility = VISIBLE
        mapTouchableLayer.visibility = VISIBLE
        actionButton.visibility = VISIBLE
    }

    /**
     * Replaces any existing map with a new one from FavoriteAddressMapController, so these calls
     * leave at most one map in the container.
     */
    override fun setPinListener(
        mapListener: OrderMapBase.MapListener,
        changeListener: AddressSelectionListener,
    ) {
        clearSearch()
        mapView = FavoriteAddressMapController().createAndConfigureMap(context, mapListener)
        mapView?.let {
            mapContainer.addView(it)
            // pinTopMargin only gets positive values from setPinInitial, so this passes 0 until
            // that call and the stored margin afterwards.
            it.setPinTopMargin(if (pinTopMargin <= 0) 0 else pinTopMargin)
            // The new map starts at the default position, without animation.
            it.moveCamera(DefaultGeoPoint.getInstance().getPosition(), false)
            it.setFavoriteEditListener(changeListener)
        }
    }

    /**
     * Switches to the empty-list state: among the views toggled here, only the empty message stays
     * visible.
     */
    override fun showCurrentLocation() {
        emptyListTextView.visibility = VISIBLE

        loadProgressBar.visibility = GONE

        favoritesRecyclerView.visibility = GONE

        nameInputLayout.visibility = GONE
        addressTextView.visibility = GONE
        entranceInputLayout.visibility = GONE
        apartmentInputLayout.visibility = GONE
        commentInputLayout.visibility = GONE

        mapTouchableLayer.visibility = GONE
        mapContainer.visibility = GONE
        pinView.visibility = GONE

        suggestedLayout.visibility = GONE
        addressInputEditTextView.visibility = GONE
        suggestedRecyclerView.visibility = GONE
        mapOpenLayout.visibility = GONE
        searchBackgroundLayout.visibility = GONE
    }

    override fun setActionButtonClickHandler(handler: () -> Unit) {
        actionButton.setOnClickListener(View.OnClickListener {
            handler.invoke()
        })
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setActionButtonVisible(visible: Boolean) {
        actionButton.visibility = if (visible) VISIBLE else GONE
    }

    override fun setAddressChangeListener(listener: FavoriteAddressEditTextView.AddressRemoveListener) {
        addressInputEditTextView.setAddressRemoveListener(listener)
    }

    override fun setCanGeocodeFromMapPosition(canGeocodeFromMapPosition: Boolean) {
        mapView?.setCanGeocodeFromMapPosition(canGeocodeFromMapPosition)
    }

    override fun setDragInAction(dragInAction: Boolean) {
        this.dragInAction = dragInAction
    }

    override fun setHideSearchClickHandler(handler: () -> Unit) {
        searchBackgroundLayout.setOnClickListener(View.OnClickListener { handler.invoke() })
    }

    /**
     * Each call adds another layout-change listener to the touch layer; earlier ones remain.
     */
    override fun setMapTouchListener(listener: MapViewTouchableLayer.TouchListener) {
        mapTouchableLayer.setListener(listener)
        mapTouchableLayer.setMapUserInteractionEnabled(true)
        // The layer is laid out only once the map is shown; from then on it takes the touches
        // (it counts as laid out only after its layout listeners ran, hence the post).
        mapTouchableLayer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            mapTouchableLayer.post { mapTouchableLayer.onContentReady() }
        }
    }

    override fun setOpenSearchClickHandler(handler: () -> Unit) {
        addressTextView.clickableView.setOnClickListener(View.OnClickListener {
            handler.invoke()
        })
    }

    /**
     * Margins of zero or less are ignored entirely. A positive margin is stored for later maps and
     * applied to the pin's layout params, and the pin is hidden with its address collapsed without
     * animation.
     */
    override fun setPinInitial(pinAddressFrameTopMargin: Int) {
        if (pinAddressFrameTopMargin > 0) {
            pinTopMargin = pinAddressFrameTopMargin
            setMargin(pinAddressFrameTopMargin)
            pinView.visibility = GONE
            pinView.setPoint(3)
            pinView.requestLayout()
            pinView.hideAddress(false)
        }
    }

    override fun setRecentItemListener(clickHandler: (Int) -> Unit) {
        suggestedAdapter.setOnItemClickListener { clickHandler.invoke(it) }
    }

    override fun setScrollEventHandler(onScrollEventHandler: (() -> Unit)?) {
        scrollEventHandler = onScrollEventHandler
    }

    /**
     * Toggles the address input, the suggestion list, and the map-open button and its text as one
     * group.
     */
    override fun setSearchViewsVisible(visible: Boolean) {
        if (visible) {
            addressInputEditTextView.visibility = VISIBLE
            suggestedRecyclerView.visibility = VISIBLE
            mapOpenLayout.visibility = VISIBLE
            mapOpenTextView.visibility = VISIBLE
        } else {
            addressInputEditTextView.visibility = GONE
            suggestedRecyclerView.visibility = GONE
            mapOpenLayout.visibility = GONE
            mapOpenTextView.visibility = GONE
        }
    }

    override fun setShowMapClickHandler(handler: () -> Unit) {
        mapOpenLayout.setOnClickListener { handler.invoke() }
    }

    override fun setTopBarTitle(title: String?) {
        val topBarView = topBarView
        topBarView.setTitle(title)
        topBarView.onContentReady()
    }

    /**
     * A null list is shown as empty. The list jumps to its first item so new results start at the
     * top.
     */
    override fun setRecentList(recentAddresses: List<*>?) {
        suggestedAdapter.setItems(recentAddresses ?: emptyList<Any>())
        suggestedRecyclerView.visibility = VISIBLE
        suggestedAdapter.notifyDataSetChanged()
        suggestedRecyclerView.scrollToPosition(0)
    }

    /**
     * Forwards to the map's cancelDelayedRedraw; it does nothing without a map.
     */
    override fun onAddressEdited() {
        mapView?.cancelDelayedRedraw()
    }

    /**
     * Only records the map's start time; the top bar itself is not touched.
     */
    override fun hideTopBar() {
        mapView?.markStartTime()
    }

    /**
     * Only tells the pin that its content is ready.
     */
    override fun hideKeyboard() {
        pinView.onContentReady()
    }

    /**
     * Returns the search field inside the address input view.
     */
    override fun getPinView2(): View {
        return addressInputEditTextView.searchEditText
    }

    /**
     * Registers or removes the listener that keeps mapOpenLayout above the keyboard on each global
     * layout. The same instance is used both ways, so a remove undoes an add.
     */
    override fun setPinVisible(pinVisible: Boolean) {
        if (pinVisible) {
            viewTreeObserver.addOnGlobalLayoutListener(mapOpenLayoutListener)
        } else {
            viewTreeObserver.removeOnGlobalLayoutListener(mapOpenLayoutListener)
        }
    }

    /**
     * addrFrom goes into the editable address text, and addrTo goes into the subtitle.
     */
    override fun showAddressNames(addrFrom: String?, addrTo: String?) {
        addressInputEditTextView.setAddressText(addrFrom)
        addressInputEditTextView.subtitle = addrTo
    }

    /**
     * Fades the pin in if it is not visible, then runs onClickHandler. When the address bubble is
     * shown, the handler runs after the bubble finishes its animated hide; otherwise it runs at
     * once.
     */
    override fun setSaveClickHandler(onClickHandler: (() -> Unit)?) {
        if (pinView.visibility != VISIBLE) {
            AnimationUtils2.animateVisibility(pinView, true, null)
        }
        if (pinView.isAddressShown()) {
            pinView.hideAddressWithListener(true) {
                onClickHandler?.invoke()
            }
        } else {
            onClickHandler?.invoke()
        }
    }

    /**
     * VERSION_CODES.R is API 30, so the favorites list allows overscroll only on API 31 and up.
     * The suggestion list never allows it.
     */
    private fun setupRecyclerViews() {
        favoritesRecyclerView.layoutManager = LinearLayoutManager(context)
        favoritesRecyclerView.adapter = favoritesAdapter
        favoritesRecyclerView.overScrollMode =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                OVER_SCROLL_ALWAYS
            } else {
                OVER_SCROLL_NEVER
            }

        suggestedRecyclerView.layoutManager = LinearLayoutManager(context)
        suggestedRecyclerView.adapter = suggestedAdapter
        suggestedRecyclerView.overScrollMode = OVER_SCROLL_NEVER
    }

    private fun setupEmptyList() {
        emptyListTextView.text = context.getText(R.string.favorite_addr_activity_empty_list_msg)
        emptyListTextView.visibility = GONE
    }

    private fun setupMapOpenButton() {
        // setCompoundDrawables uses the drawable's bounds as given, so they are first set to a
        // square of medium_margin pixels. If the drawable is null, only the text is set.
        BitmapUtils.getDrawable(context, R.drawable.ic_address_from_map)?.let {
            val imageSize = context.resources.getDimension(R.dimen.medium_margin).toInt()
            it.setBounds(0, 0, imageSize, imageSize)
            mapOpenTextView.setCompoundDrawables(it, null, null, null)
        }
        mapOpenTextView.text =
            context.getText(R.string.open_map_button_text)
    }

    private fun setupSuggestedInterception() {
        suggestedLayout.isInterceptable = true
    }

    /**
     * Initialize all ui elements
     */
    private fun initView() {
        // Inflates into this view with attachToRoot true. This must come before bindViews, since
        // every findViewById searches the inflated children.
        LayoutInflater.from(context).inflate(R.layout.layout_favorite2_view, this, true)
        bindViews()
    }

    private fun applyInputHints() {
        entranceInputLayout.hint = SpanUtils.applyStyle(
            context.getText(R.string.address_editable_entrance).toString()
        )
        apartmentInputLayout.hint = SpanUtils.applyStyle(
            context.getText(R.string.apartment_label).toString()
        )
        commentInputLayout.hint = SpanUtils.applyStyle(
            context.getText(R.string.address_editable_entrance_comment).toString()
        )
        nameInputLayout.hint = SpanUtils.applyStyle(
            context.getText(R.string.favorite_addr_activity_new_addr_title).toString()
        )
        addressTextView.setHint(
            SpanUtils.applyStyle(
                context.getText(R.string.favorite_addr_activity_new_addr_hint).toString()
            )
        )
    }

    private fun updateSuggestedMargin() {
        // Pushes the search panel down by the full screen height, so it starts below the visible
        // area.
        val layoutParams = suggestedLayout.layoutParams as MarginLayoutParams
        layoutParams.topMargin = ScreenUtils.getScreenHeight()
        suggestedLayout.layoutParams = layoutParams
        suggestedLayout.requestLayout()
    }

    /**
     * Remembers the root layout height once after its first layout pass
     */
    private fun observeRootLayout() {
        // The listener removes itself before reading, so only the first pass is recorded and later
        // resizes do not overwrite the reference height.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                baseRootHeight = rootLayout.height
            }
        })
    }

    private fun bindViews() {
        // All views are found before the setup calls below, which use them.
        rootLayout = findViewById(R.id.favorite_root_view)
        topBarView = findViewById(R.id.standard_top_bar)
        favoritesRecyclerView = findViewById(R.id.favorite_recycler)
        nameInputLayout = findViewById(R.id.favorite_input_name_layout)
        nameEditText = findViewById(R.id.favorite_input_name)
        addressTextView = findViewById(R.id.favorite_input_address_layout)
        entranceInputLayout = findViewById(R.id.favorite_input_entrance_layout)
        entranceEditText = findViewById(R.id.favorite_input_entrance)
        apartmentInputLayout = findViewById(R.id.favorite_input_apartment_layout)
        apartmentEditText = findViewById(R.id.favorite_input_apartment)
        commentInputLayout = findViewById(R.id.favorite_input_comment_layout)
        commentEditText = findViewById(R.id.favorite_input_comment)
        mapTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapContainer = findViewById(R.id.map_container)
        pinView = findViewById(R.id.favorite_position_pin)
        emptyListTextView = findViewById(R.id.favorite_empty)
        actionButton = findViewById(R.id.favorite_action_button)
        loadProgressBar = findViewById(R.id.favorite_load_progress)
        addressInputEditTextView = findViewById(R.id.favorite_input)
        suggestedRecyclerView = findViewById(R.id.suggested_recycler)
        mapOpenLayout = findViewById(R.id.favorite_open_map)
        mapOpenTextView = findViewById(R.id.favorite_open_map_button)
        searchBackgroundLayout = findViewById(R.id.favorite_search_back)
        suggestedLayout = findViewById(R.id.favorite_search_fields)
        draggableAnchorView = findViewById(R.id.favorite_draggable_element)
        suggestedContainer = findViewById(R.id.favorite_search_fields_container)

        applyInputHints()
        setupMapOpenButton()

        // observeRootLayout runs before the first layout pass so it can catch that pass.
        // mapOpenLayoutListener is created here but is only attached by setPinVisible.
        updateSuggestedMargin()
        observeRootLayout()
        mapOpenLayoutListener = getMapOpenLayoutListener()

        setupRecyclerViews()
        setupEmptyList()
        setupSuggestedInterception()

        setFocusChangeHandler(nameEditText)
        setFocusChangeHandler(entranceEditText)
        setFocusChangeHandler(apartmentEditText)
        setFocusChangeHandler(commentEditText)

        // Drop focus from the comment field on the keyboard "done" action
        setupCommentEditorAction()
    }

    /**
     * Adapts the controller's position lambda to the adapter's delete-listener interface.
     */
    private class DeleteListener(
        private val onDeleteHandler: (Int) -> Unit,
    ) : FavoriteAdapter.ItemDeleteListener {
        override fun onItemDelete(position: Int) {
            onDeleteHandler.invoke(position)
        }
    }

    //region ListActions & event listeners
    // _____________________________________________________________________________________________

    private fun setMargin(margin: Int) {
        // Sets only the pin's top margin; reassigning layoutParams asks for a new layout.
        val pinViewLayoutParams = pinView.layoutParams as MarginLayoutParams
        pinViewLayoutParams.topMargin = margin
        pinView.layoutParams = pinViewLayoutParams
    }

    /**
     * Returns true once the finger has moved vertically more than the system touch slop from the
     * saved down event, and false when no event is saved. For example, with a slop of 24 px, a
     * down at y=100 and a move at y=130 give 30 > 24, so the result is true.
     */
    private fun computeDragDelta(ev: MotionEvent): Boolean {
        return motionEventSaved?.let {
            abs(ev.y - it.y) > ViewConfiguration.get(context).scaledTouchSlop
        } ?: run {
            false
        }
    }

    /**
     * Skipped while the view is not shown. Keyboard height is the base root height minus the
     * visible frame height: a base of 2000 with a frame from top 0 to bottom 1200 gives 800, which
     * becomes mapOpenLayout's bottom margin. The margin is reapplied only when the value changes,
     * since this runs on every global layout and requestLayout starts another pass.
     */
    private fun updateKeyboardMargin() {
        if (!isShown) {
            return
        }

        val rect = Rect()
        val v = (context as AppCompatActivity).window.decorView
        v.getWindowVisibleDisplayFrame(rect)
        val keyboardHeight = baseRootHeight - (rect.bottom - rect.top)

        if (this.keyboardHeight != keyboardHeight) {
            val mapOpenLayoutParams = mapOpenLayout.layoutParams as MarginLayoutParams
            mapOpenLayoutParams.bottomMargin = keyboardHeight
            mapOpenLayout.layoutParams = mapOpenLayoutParams
            mapOpenLayout.requestLayout()
        }

        this.keyboardHeight = keyboardHeight
    }

    /**
     * canScrollVertically(1) checks for more content below and -1 for content above; canScrollUp
     * being false means the list is at its top.
     */
    private fun updateScrollability() {
        canScrollDown = suggestedRecyclerView.canScrollVertically(1)
        canScrollUp = suggestedRecyclerView.canScrollVertically(-1)
    }

    /**
     * The first sample only records lastRawY. Later samples compare rawY with the previous value
     * truncated to an int: a previous 300 and a rawY of 320.6 give DOWN, and then 320 is stored.
     */
    private fun updateScrollDirection(event: MotionEvent) {
        if (lastRawY > BASE_LAST_Y_VALUE_UNDEFINED) {
            scrollDirection =
                if (event.rawY > lastRawY) ScrollDirection.DOWN
                else if (event.rawY < lastRawY) ScrollDirection.UP
                else ScrollDirection.UNKNOWN
        }
        lastRawY = event.rawY.toInt()
    }

    /**
     * && binds tighter than ||, so dragging is on when the controller forced it, or when the
     * finger moves down while the list is already at its top. In that case, pulling down a list
     * scrolled to the top moves the panel instead of the list.
     */
    private fun isDragActive(): Boolean {
        return dragInAction || scrollDirection == ScrollDirection.DOWN && !canScrollUp
    }

    private fun dispatchToSuggested(event: MotionEvent) {
        suggestedContainer.dispatchTouchEvent(event)
    }

    private fun dispatchToDraggable(event: MotionEvent) {
        draggableAnchorView.dispatchTouchEvent(event)
    }

    /**
     * Uses event.action without masking, so secondary-pointer events fall to the else branch and
     * are ignored.
     */
    private fun handleTouch(event: MotionEvent) = when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            // The down event is copied because the original is recycled after dispatch. Only the
            // drag anchor receives it for now.
            motionEventSaved = MotionEvent.obtain(event)
            dispatchToDraggable(event)
        }

        MotionEvent.ACTION_MOVE -> {
            when {
                isDragActive() -> {
                    // Once the finger is past the slop, the held down event is dropped so the list
                    // never sees this gesture start.
                    if (computeDragDelta(event)) {
                        motionEventSaved = null
                    }
                    dispatchToDraggable(event)
                }

                else -> {
                    // The list receives the held down event first, so it gets a complete gesture
                    // that starts with the down before any move.
                    motionEventSaved?.also {
                        dispatchToSuggested(it)
                        motionEventSaved = null
                    }
                    scrollEventHandler?.invoke()
                    dispatchToSuggested(event)
                }
            }
        }

        MotionEvent.ACTION_UP -> {
            // If the gesture never became a scroll, the held down event is replayed before the up
            // so the list can still register a click. Both targets then receive the up to end
            // their gestures.
            motionEventSaved?.also {
                dispatchToSuggested(it)
                motionEventSaved = null
            }
            dispatchToSuggested(event)
            dispatchToDraggable(event)
        }

        MotionEvent.ACTION_CANCEL -> {
            // Both targets are told to cancel, and the held down event is discarded without being
            // replayed.
            motionEventSaved = null
            dispatchToSuggested(event)
            dispatchToDraggable(event)
        }

        else -> Unit
    }
    //endregion ListActions & event listeners

    //region Event handlers
    // _____________________________________________________________________________________________

    private fun bindTextWatcher(
        editText: TextInputEditText,
        afterTextChangedHandler: (String) -> Unit,
    ) {
        // Each call appends a new TextChangeWatcher, and addTextChangedListener keeps the earlier
        // ones.
        editText.addTextChangedListener(
            TextChangeWatcher(
                editText,
                this,
                afterTextChangedHandler
            )
        )
    }

    private fun onCommentEditorAction(
        textView: TextView?,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        // Returns false so the action counts as unhandled, and the default editor action still
        // runs after focus is cleared.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commentEditText.clearFocus()
        }
        return false
    }

    private fun setupCommentEditorAction() {
        commentEditText.setOnEditorActionListener { textView, actionId, event ->
            onCommentEditorAction(
                textView,
                actionId,
                event
            )
        }
    }

    private fun onEditFocusChanged(
        editTextView: TextInputEditText?,
        view: View?,
        hasFocus: Boolean,
    ) {
        // On gaining focus, moves the cursor to the end of the text in a posted task, which runs
        // after the current event has been handled.
        if (hasFocus) {
            editTextView?.post {
                val text = editTextView.text
                text?.length?.let { editTextView.setSelection(it) }
            }
        }
    }

    private fun setFocusChangeHandler(editTextView: TextInputEditText?) {
        editTextView?.onFocusChangeListener =
            OnFocusChangeListener { view, hasFocus ->
                onEditFocusChanged(
                    editTextView,
                    view,
                    hasFocus
                )
            }
    }

    private fun getMapOpenLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener {
        // Each call builds a new listener; bindViews calls this once and keeps the result.
        return ViewTreeObserver.OnGlobalLayoutListener { updateKeyboardMargin() }
    }

    /**
     * Created on the first setPlaceAction call and reused afterwards.
     */
    private var snackbar: Snackbar? = null
    //endregion Event handlers

    //region TextWatcher
    // _____________________________________________________________________________________________
    private class TextChangeWatcher constructor(
        private val editText: TextInputEditText,
        private val favoriteAddressView2: FavoriteAddressView2, private val afterTextChangedHandler: (String) -> Unit,
    ) :
        TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit
        /**
         * Colors the field by its content: toolbar_title_text_color when non-empty,
         * favorite_inactive_text_color when empty.
         */
        override fun afterTextChanged(text: Editable?) {
            if (text.toString().isNotEmpty()) {
                editText.setTextColor(
                    ContextCompat.getColor(
                        favoriteAddressView2.context,
                        R.color.toolbar_title_text_color
                    )
                )
            } else {
                editText.setTextColor(
                    ContextCompat.getColor(
                        favoriteAddressView2.context,
                        R.color.favorite_inactive_text_color
                    )
                )
            }
        }

        /**
         * The controller's handler runs here, on each change and before afterTextChanged, with the
         * full new text rather than only the changed range.
         */
        override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
            afterTextChangedHandler.invoke(text.toString())
        }
    }

    //endregion TextWatcher
}
