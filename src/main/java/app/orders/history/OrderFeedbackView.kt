/*
 * Presents the rating screen for a finished order: a star bar, a horizontal strip of choice chips,
 * a favourite or black-list toggle button, a comment link and a strip of attached photos. Touching
 * the bar fires the listener installed by refreshState, which rounds the value, updates the
 * comment text, then calls applyRating to rebuild the chips, the toggle button and the photo
 * controls and store the rating in OrderManager2. The chips come either from crew-type
 * requirements or from fixed good, bad or neutral answers, chosen by
 * OrderManager2.isRequirementsMode(). The photo strip reads the shared PhotoSelection singleton,
 * so other screens that change it must call updatePhotos afterwards. historyItem has to be
 * assigned before onContentReady, and reset returns the view to an unrated state for reuse.
 */
package app.orders.history

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView
import app.requirements.RequirementsManager
import app.ui.base.OverscrollDisabledLayout
import callbacks.BooleanCallback
import callbacks.Callback
import config.AppConfig
import crewtypes.CrewTypeManager
import dialogs.AlertDialogs
import files.LoadResult
import photos.PhotoSelection
import logging.ErrorLogger
import orders.OrderManager2
import photos.PhotosAdapter
import text.ScreenUtils
import java.io.File

class OrderFeedbackView(context: Context) : OverscrollDisabledLayout(context), PhotosAdapter.PhotoListener {

    /**
     * Bound by bindViews, which runs from init, so these views are set once construction finishes.
     */
    lateinit var orderRating : RatingBar
    lateinit var orderRatingComment : TextView
    lateinit var universalButtonTextView : TextView
    lateinit var choiceRecyclerView : RecyclerView
    lateinit var addPhotoTextView : TextView
    lateinit var selectedPhotosRecycler : RecyclerView
    lateinit var sendCommentView : Button
    lateinit var commentLink: LinkToOtherOptionView

    private val choiceAdapter = FinishOrderChoiceAdapter()
    /**
     * Kept so the next setupChoices call can remove this listener before adding a new one; without
     * that, every call would stack another interceptor on the list.
     */
    private var choiceTouchListener: RecyclerView.OnItemTouchListener? = null
    /**
     * Set by refreshRatingComment or by the rating listener; while false, refreshState shows the
     * default rating prompt.
     */
    private var ratingInitialized = false
    /**
     * Whole star count after rounding up in the rating listener; 0 means unrated and drives
     * hasRating, setupChoices and refreshState.
     */
    private var rating = 0
    /**
     * Last value handed to applyRating, i.e. the truncated bar value; -1 until the first rating.
     */
    var ratingValue = -1
        private set
    /**
     * Holds ratingValue from the previous applyRating call, so a change is only marked when the
     * rating moves into a different group (for example from 2 to 4, but not from 4 to 5).
     */
    private var previousRating = -1
    /**
     * While true, rating touches, chip clicks and toggle-button clicks are all ignored.
     */
    var feedbackWasSent = false
    /**
     * Until applyRating sets this, the chip list intercepts drag gestures, so it cannot be
     * scrolled before a rating is chosen.
     */
    private var ratingPicked = false
    var historyItem: OrdersHistoryItem? = null
    /**
     * Holds one of "usual", "favourite" or "black"; the toggles write it back to the assigned
     * crew.
     */
    var favoriteKind: String = "usual"

    /**
     * Invoked with the path of a tapped photo, only when that file exists and is readable.
     */
    var showImageClickHandler: BooleanCallback? = null
    /**
     * Created in bindViews and replaced by a fresh adapter each time setupPhotos runs.
     */
    private lateinit var selectedPhotosAdapter: PhotosAdapter
    var listener: OrderFeedbackListener? = null

    init {
        initView()
    }

    /**
     * Clears every rating counter, the bar and its text, and detaches the listener, then rebuilds
     * the sections for rating 0, so the chip list ends up hidden and the toggle button collapsed.
     * The shared photo selection is cleared last, so the next order starts with no photos.
     */
    fun reset() {
        previousRating = -1
        ratingValue = -1
        rating = 0
        feedbackWasSent = false
        ratingPicked = false
        orderRating.rating = 0f
        orderRatingComment.text = null

        selectedPhotosAdapter.setFiles(null)

        listener = null

        setupCommentLink()
        setupUniversalButton()
        setupChoices()
        setupPhotos()

        PhotoSelection.getInstance().clear()
    }

    /**
     * refreshState runs first so that the rating listener is already installed when
     * refreshRatingComment posts the stored rating to the bar.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        refreshState()
        refreshRatingComment()
    }

    /**
     * Reads favoriteKind and the requirements from historyItem, so historyItem must be set before
     * this is called.
     */
    override fun onContentReady() {
        loadFavoriteKind()
        setupUniversalButton()
        setupChoices()
        syncFavoriteKind()
        setupRatingTouch()
        setupPhotos()
        refreshCommentLink()
    }

    /**
     * An empty comment restores the default title instead of showing a blank link.
     */
    fun setComment(comment: String) {
        if (comment.isNotEmpty()) {
            commentLink.setTitle(comment)
        } else {
            commentLink.setTitle(R.string.order_comment_title)
        }
    }

    /**
     * Rebuilds the adapter from the shared selection and marks as stubs the selected images
     * missing from the given list. Half a second later it scrolls to the last pair, if there is at
     * least one.
     */
    fun updatePhotos(list: List<String>?) {
        val photos = getFilesAdapterData()

        selectedPhotosAdapter.setFiles(photos)
        selectedPhotosAdapter.setStubs(excludeSelectedPhotos(list))
        selectedPhotosAdapter.notifyDataSetChanged()

        Handler(Looper.getMainLooper()).postDelayed({
            if (photos.isNotEmpty()) {
                selectedPhotosRecycler.smoothScrollToPosition(photos.size - 1)
            }
        }, 500)
    }

    // Selected images that are not contained in the given list.
    private fun excludeSelectedPhotos(source: List<String>?): List<String> {
        // Example: selected [a, b, c] with source [b] gives [a, c]. A null or empty source gives
        // an empty result, not every selected image.
        val result = mutableListOf<String>()

        val stubs = source
        val images = PhotoSelection.getInstance().getSelectedImages()

        if (stubs == null || stubs.isEmpty() || images == null || images.isEmpty()) {
            return result
        }

        for (image in images) {
            if (image.isNotEmpty() && image !in stubs) {
                result.add(image)
            }
        }

        return result
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupRatingTouch() {
        // Returning true while feedback is sent consumes the touch, so the bar cannot change.
        // Otherwise the progress drawable is switched to selected on press and back to unselected
        // on release if the bar still reads 0. Returning false lets the RatingBar handle the touch
        // itself.
        orderRating.setOnTouchListener { v, event ->
            val rating = v as RatingBar
            if (feedbackWasSent) {
                return@setOnTouchListener true
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> setRatingProgressSelected()
                MotionEvent.ACTION_UP -> when {
                    rating.rating == 0f -> setRatingProgressUnselected()
                    else -> setRatingProgressSelected()
                }
            }
            false
        }
    }

    /**
     * A missing crew means "usual".
     */
    private fun loadFavoriteKind() {
        val crew = historyItem?.assignedCrew
        favoriteKind = if (crew != null) crew.favoriteKind else "usual"
    }

    /**
     * Fills the chip list for the current rating and decides whether the list shows at all.
     * INVISIBLE, rather than GONE, keeps the list's space in the layout.
     */
    private fun setupChoices() {
        val orderManager = OrderManager2.getInstance()
        val showRequirement = orderManager.isRequirementsMode()

        val noItemsToBeShown: Boolean = when (showRequirement) {
            true -> {
                val storedRequirements = orderManager.getRequirementsList(true)
                val feedbackRating = orderManager.getFeedbackRating()

                // The stored requirements are reused only when they were saved for this same
                // rating; otherwise they are rebuilt from the crew type, so their selections start
                // over.
                val requirementsNeeded: MutableList<Requirement> =
                    if (feedbackRating != rating || storedRequirements == null) {
                        getRequirements(rating)
                    } else {
                        storedRequirements
                    }
                val empty = requirementsNeeded.isEmpty()
                orderManager.saveRequirements(requirementsNeeded, true)
                choiceAdapter.items = toRequirementItems(requirementsNeeded)
                // The toggle button reads this tag on click to pick the favourite or black-list
                // action.
                universalButtonTextView.tag = rating
                empty
            }

            false -> {
                val answersNeeded: MutableList<FinishOrderAnswer> = getChoiceItems(rating)
                // Rating 0 hides the list even though getChoiceItems(0) returns the bad answers.
                val empty = answersNeeded.isEmpty() || rating == 0
                choiceAdapter.items = toAnswerItems(answersNeeded)
                universalButtonTextView.tag = rating
                empty
            }
        }

        choiceRecyclerView.adapter = choiceAdapter
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        choiceRecyclerView.layoutManager = layoutManager

        choiceRecyclerView.visibility = if (noItemsToBeShown) INVISIBLE else VISIBLE

        // Extra spacing is used only for the neutral rating of 3.
        choiceAdapter.spacingEnabled = rating == 3
        choiceAdapter.notifyDataSetChanged()

        choiceAdapter.setOnItemClickListener { index ->
            if (feedbackWasSent) {
                return@setOnItemClickListener
            }
            // In requirements mode a click flips the selected flag on the stored requirement at
            // that index, saves it back and redraws the chips from the stored list.
            if (orderManager.isRequirementsMode()) {
                val requirements = orderManager.getRequirementsList(true)
                if (requirements != null && requirements.size > index) {
                    val requirement = requirements[index]
                    if (requirement != null) {
                        requirement.setSelectedFeedback(!requirement.isSelectedFeedback())
                        orderManager.updateRequirement(requirement, true)
                        choiceAdapter.items = toRequirementItems(requirements)
                        choiceAdapter.notifyDataSetChanged()
                    }
                }
            } else {
                // In answer mode the chip title becomes a FinishOrderAnswer, its membership in
                // OrderManager2's selection is toggled, and the chips are rebuilt from ratingValue
                // so the selection marks refresh.
                val items = choiceAdapter.items
                if (items != null && items.size >= index) {
                    val item = items[index]
                    val finishOrderAnswer = FinishOrderAnswer(item.title)
                    if (orderManager.isAnswerSelected(finishOrderAnswer, true)) {
                        finishOrderAnswer.setSelected(false)
                        orderManager.removeAnswer(finishOrderAnswer, true)
                    } else {
                        finishOrderAnswer.setSelected(true)
                        orderManager.addAnswer(finishOrderAnswer, true)
                    }
                    choiceAdapter.items = toAnswerItems(getChoiceItems(ratingValue))
                    choiceAdapter.notifyDataSetChanged()
                }
            }
        }

        val touchListener = object : RecyclerView.OnItemTouchListener {
            // Intercepting a drag while no rating is picked takes the gesture away from the list's
            // own scrolling.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = when {
                rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING -> !ratingPicked
                else -> false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) = Unit

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
        }
        choiceTouchListener?.let { choiceRecyclerView.removeOnItemTouchListener(it) }
        choiceTouchListener = touchListener
        choiceRecyclerView.addOnItemTouchListener(touchListener)
    }

    /**
     * Each call installs a new adapter. The reversed layout puts the first pair at the right-hand
     * end, and the list is scrolled to the last index.
     */
    private fun setupPhotos() {
        val photos = getFilesAdapterData()

        selectedPhotosAdapter = PhotosAdapter(context)
        selectedPhotosAdapter.setFiles(photos)
        selectedPhotosRecycler.adapter = selectedPhotosAdapter
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).also {
            it.reverseLayout = true
        }
        selectedPhotosRecycler.layoutManager = layoutManager
        selectedPhotosAdapter.setListener(this)
        selectedPhotosAdapter.notifyDataSetChanged()
        selectedPhotosRecycler.scrollToPosition(photos.size - 1)
    }

    /**
     * The index is checked against the shared selection, not the adapter, before the path is used.
     */
    override fun onPhotoClicked(index: Int) {
        val selectedImages = PhotoSelection.getInstance().getSelectedImages()
        if (index < selectedImages.size) {
            val path = selectedImages[index]
            if (path.isNotEmpty()) {
                val file = File(path)
                if (file.exists() && file.canRead()) {
                    showImageClickHandler?.invoke(path)
                }
            }
        }
    }

    /**
     * The image is removed from the shared selection first, then the adapter is rebound. The range
     * notification covers the stub count from the removed index onward, so the positions after it
     * are redrawn.
     */
    override fun onPhotoRemoved(index: Int) {
        val selectedImages = PhotoSelection.getInstance().getSelectedImages()
        if (index < selectedImages.size) {
            PhotoSelection.getInstance().removeImage(index)
            val stubs = PhotoSelection.getInstance().getSelectedImagesStubs()
            selectedPhotosAdapter.setFiles(getFilesAdapterData())
            selectedPhotosAdapter.notifyItemRemoved(index)
            selectedPhotosAdapter.notifyItemRangeChanged(index, stubs.size)
        }
    }

    /**
     * The button starts collapsed at scale 0 and GONE, so animateButton can grow it from nothing.
     */
    private fun setupUniversalButton() {
        universalButtonTextView.scaleX = 0f
        universalButtonTextView.scaleY = 0f
        universalButtonTextView.visibility = GONE

        universalButtonTextView.setOnClickListener { v ->
            if (feedbackWasSent) {
                return@setOnClickListener
            }
            // The tag holds the rating set by setupChoices or applyRating. Ratings 1 or 2 act on
            // the black list and 4 or 5 on favourites. The dialog asks only when entering that
            // state; if the crew is already in it, the click returns it to "usual" without asking.
            val tagValueAsString = v.tag
            if (tagValueAsString != null) {
                try {
                    val tagValueAsInteger = tagValueAsString.toString().toInt()
                    when (tagValueAsInteger) {
                        1, 2 -> {
                            if (favoriteKind != "black") {
                                showBlackListDialog()
                            } else {
                                toggleBlackList()
                            }
                        }

                        4, 5 -> {
                            if (favoriteKind != "favourite") {
                                showFavouriteDialog()
                            } else {
                                toggleFavourite()
                            }
                        }
                        else -> Unit
                    }
                } catch (nfe: NumberFormatException) {
                    // A non-numeric tag is logged and the click does nothing.
                    ErrorLogger.getInstance().log(nfe)
                }
            }
        }
    }

    private fun showFavouriteDialog() {
        // No dialog is shown unless the context is an AppCompatActivity.
        val activity = context
        if (activity is AppCompatActivity) {
            AlertDialogs.Builder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_white_dialog_message)
                .setPositiveButton(R.string.app_yes) { toggleFavourite() }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle())
        }
    }

    /**
     * "favourite" becomes "usual"; any other value, "black" included, becomes "favourite". The new
     * value is written to the crew, if there is one, and the button is redrawn.
     */
    private fun toggleFavourite() {
        favoriteKind = when {
            favoriteKind != "favourite" -> "favourite"
            else -> "usual"
        }

        historyItem?.assignedCrew?.setFavoriteKind(favoriteKind)
        drawFavouriteOnClick()
    }

    private fun showBlackListDialog() {
        val activity = context
        if (activity is AppCompatActivity) {
            AlertDialogs.Builder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_black_dialog_message)
                .setPositiveButton(R.string.app_yes) { toggleBlackList() }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle())
        }
    }

    /**
     * Mirrors toggleFavourite for "black"; a crew that is currently "favourite" moves straight to
     * "black".
     */
    private fun toggleBlackList() {
        favoriteKind = when {
            favoriteKind != "black" -> "black"
            else -> "usual"
        }

        historyItem?.assignedCrew?.setFavoriteKind(favoriteKind)
        drawBlackListOnClick()
    }

    /**
     * Pairs stubs and paths by index. Lists of different length give an empty result, and a pair
     * with either string empty is skipped. Example: stubs [s1, ""] with paths [p1, p2] gives one
     * LoadResult(s1, p1).
     */
    private fun getFilesAdapterData(): MutableList<LoadResult> {
        val imageStubs = PhotoSelection.getInstance().getSelectedImagesStubs()
        val imagePaths = PhotoSelection.getInstance().getSelectedImages()

        val result = mutableListOf<LoadResult>()

        if (imageStubs == null || imagePaths == null || imageStubs.size != imagePaths.size) {
            return result
        }

        val count = imagePaths.size
        for (i in 0 until count) {
            val stub = imageStubs[i]
            val image = imagePaths[i]
            if (stub.isNotEmpty() && image.isNotEmpty()) {
                result.add(LoadResult(stub, image))
            }
        }

        return result
    }

    /**
     * 0 to 2 give the bad answers, 3 gives all of them, and 4 or 5 give the good ones; any other
     * value, such as the initial -1, gives an empty list.
     */
    private fun getChoiceItems(rating: Int): MutableList<FinishOrderAnswer> {
        var result = mutableListOf<FinishOrderAnswer>()

        when (rating) {
            3 -> {
                result = OrderManager2.getInstance().initAllChoiceItems()
            }

            2, 1, 0 -> {
                result = OrderManager2.getInstance().initBadChoiceItems()
            }

            4, 5 -> {
                result = OrderManager2.getInstance().initGoodChoiceItems()
            }

            else -> Unit
        }

        return result
    }

    /**
     * A null input gives null. Each chip takes its image and name from the requirement, with the
     * requirement's own feedback flag as its selection.
     */
    private fun toRequirementItems(choiceItems: MutableList<Requirement>?): MutableList<FinishOrderChoiceAdapter.ChoiceItem>? {
        if (choiceItems != null) {
            val result = mutableListOf<FinishOrderChoiceAdapter.ChoiceItem>()
            for (item in choiceItems) {
                run {
                    val choiceItem = FinishOrderChoiceAdapter.ChoiceItem(
                        Requirement.getImageForFeedback(item),
                        item.getName()
                    ).apply {
                        setSelected(item.isSelectedFeedback)
                    }
                    result.add(choiceItem)
                }
            }

            return result
        }
        return null
    }

    /**
     * A chip is selected when OrderManager2's selected feedback contains the answer, as judged by
     * FinishOrderAnswer's equals.
     */
    private fun toAnswerItems(choiceTemp: MutableList<FinishOrderAnswer>?): MutableList<FinishOrderChoiceAdapter.ChoiceItem>? {
        if (choiceTemp != null) {
            val selectedItems = OrderManager2.getInstance().getSelectedFeedback(true)
            val result = mutableListOf<FinishOrderChoiceAdapter.ChoiceItem>()
            for (item in choiceTemp) {
                run {
                    val choiceItem = FinishOrderChoiceAdapter.ChoiceItem(
                        getChoiceIcon(item.getTitle()),
                        item.getTitle()
                    ).apply {
                        setSelected(selectedItems != null && selectedItems.contains(item))
                    }
                    result.add(choiceItem)
                }
            }

            return result
        }

        return null
    }

    /**
     * Maps the string resource used as an answer's title to its icon. Any other title gets 0.
     */
    private fun getChoiceIcon(id: Int): Int = when (id) {
        R.string.finish_order_choice_0_good_msg -> {
            R.drawable.ic_good_driving
        }

        R.string.finish_order_choice_1_good_msg -> {
            R.drawable.ic_good_driver
        }

        R.string.finish_order_choice_2_good_msg -> {
            R.drawable.ic_good_salon
        }

        R.string.finish_order_choice_3_good_msg -> {
            R.drawable.ic_good_music
        }

        R.string.finish_order_choice_0_bad_msg -> {
            R.drawable.ic_bad_driving
        }

        R.string.finish_order_choice_1_bad_msg -> {
            R.drawable.ic_bad_driver
        }

        R.string.finish_order_choice_2_bad_msg -> {
            R.drawable.ic_bad_salon
        }

        R.string.finish_order_choice_3_bad_msg -> {
            R.drawable.ic_bad_music
        }

        else -> {
            0
        }
    }

    /**
     * Uses the order's crew group when details exist and the default crew type otherwise, then
     * keeps the requirements that apply to the given rating. A missing list gives an empty result,
     * and null entries are skipped.
     */
    private fun getRequirements(rating: Int): MutableList<Requirement> {
        val orderDetails = historyItem?.historyItemDetails
        val crewType: CrewType? = if (orderDetails != null) {
            CrewTypeManager.getInstance().getCrewType(orderDetails.crewGroupId)
        } else {
            CrewTypeManager.getInstance().getDefaultCrewType()
        }

        val requirements = RequirementsManager.getInstance().getRequirements(crewType)
        if (requirements == null) {
            return mutableListOf()
        }
        val result = mutableListOf<Requirement>()
        val ratingAsEnum = Requirement.Rating.fromInteger(rating)

        for (requirement in requirements) {
            requirement?.let { r ->
                if (r.isUseAttrForRating(ratingAsEnum)) {
                    result.add(r)
                }
            }
        }

        return result
    }

    /**
     * Does nothing when photos are not allowed, so controls that are already hidden stay hidden.
     */
    private fun showPhotoControls() {
        if (OrderManager2.getInstance().isPhotosAllowed()) {
            addPhotoTextView.visibility = VISIBLE
            selectedPhotosRecycler.visibility = VISIBLE
        }
    }

    private fun hidePhotoControls() {
        addPhotoTextView.visibility = GONE
        selectedPhotosRecycler.visibility = GONE
    }

    /**
     * Swaps the tiled progress drawable so the stars show in the selected style.
     */
    private fun setRatingProgressSelected() {
        val context: Context? = context
        context?.let {
            val drawable = ContextCompat.getDrawable(context, R.drawable.selected_rating_bar)
            orderRating.setProgressDrawableTiled(drawable)
        }
    }

    private fun setRatingProgressUnselected() {
        val context: Context? = context
        context?.let {
            val drawable = ContextCompat.getDrawable(context, R.drawable.unselected_rating_bar)
            orderRating.setProgressDrawableTiled(drawable)
        }
    }

    // Scrolls the choice list a little when the items do not fit the screen width.
    private fun scrollChoicesIfNeeded() {
        val p = resources.getDimension(R.dimen.answer_item_width).toInt()
        val mg = resources.getDimension(R.dimen.small_margin).toInt()
        val wdth = ScreenUtils.getScreenWidth()

        var check = 0
        for (count in 1..8) {
            check = wdth - (p * count + mg * 2)
            if (check < 0) {
                if (Math.abs(check) > p * 0.5) break
            }
        }

        if (check < 0) {
            val t = when {
                Math.abs(check) > p * 0.5 -> (p * 0.5).toInt()
                else -> Math.abs(check)
            }
            Handler(Looper.myLooper()!!).postDelayed({
                choiceRecyclerView.smoothScrollBy(t, 0)
            }, 100)
        }
    }

    /**
     * Restores the default labels and the comment icon; used at construction and by reset.
     */
    private fun setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title)
        commentLink.setSubtitle(null)
        commentLink.setIcon(BitmapUtils.getDrawable(context, R.drawable.ic_user_comment))
        commentLink.visibility = VISIBLE
        addPhotoTextView.setText(R.string.order_statistics_add_photo)
        sendCommentView.setText(R.string.fragment_referral_code_checked_button)
    }

    /**
     * The "done" state shows accent-coloured text with a tinted icon, and the other state shows
     * the default text and colour.
     */
    private fun drawFavouriteOnClick() {
        val context: Context? = context
        if (favoriteKind == "favourite") {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_done_text)

            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.accent))
            }

            val icon = BitmapUtils.getTintedDrawable(context, R.drawable.ic_favorite_list_done, R.color.favorite_heart_color)

            if (icon != null) {
                val xIconSize = scaleDrawable(icon)
                // setCompoundDrawables draws with the drawable's existing bounds, which
                // scaleDrawable has just set.
                universalButtonTextView.setCompoundDrawables(null, xIconSize, null, null)
            }
        } else {
            val icon = BitmapUtils.getDrawable(context, R.drawable.ic_favorite_list)

            if (icon != null) {
                val xIconSize = scaleDrawable(icon)
                universalButtonTextView.setCompoundDrawables(null, xIconSize, null, null)
            }

            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color))
            }

            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    private fun drawBlackListOnClick() {
        val context: Context? = context
        if (favoriteKind == "black") {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_done_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.accent))
            }

            val icon = BitmapUtils.getDrawable(context, R.drawable.ic_black_list_done)

            if (icon != null) {
                val xIconSize = scaleDrawable(icon)
                universalButtonTextView.setCompoundDrawables(null, xIconSize, null, null)
            }
        } else {
            val icon = BitmapUtils.getDrawable(context, R.drawable.ic_black_list)

            if (icon != null) {
                val xIconSize = scaleDrawable(icon)
                universalButtonTextView.setCompoundDrawables(null, xIconSize, null, null)
            }

            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color))
            }
        }
    }

    /**
     * Bounds start at x 0 and y small_margin, and are extra_medium_margin wide with a bottom at
     * 1.3 times that size. For example, a 24 px size gives a bottom of 31.
     */
    private fun scaleDrawable(icon: Drawable?): Drawable? {
        if (icon != null) {
            val xIconSize = resources.getDimension(R.dimen.extra_medium_margin).toInt()
            icon.setBounds(0,
                resources.getDimension(R.dimen.small_margin).toInt(),
                xIconSize,
                (xIconSize.toDouble() * ICON_SCALE).toInt())

            return icon
        } else {
            return null
        }
    }

    /**
     * Showing makes the view visible before it grows. Hiding shrinks it first and sets GONE only
     * when the animation ends. The animator starts on its own, without a start() call.
     */
    private fun animateButton(button: View, show: Boolean) {
        when (show) {
            true -> {
                button.visibility = View.VISIBLE
                button.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION)
            }

            false -> {
                button.animate().scaleX(0f).scaleY(0f).setDuration(ANIMATION_DURATION).withEndAction {
                    button.visibility = View.GONE
                }
            }
        }
    }

    /**
     * r is the truncated bar value. Each group shows or hides the chips, the toggle button and the
     * photo controls, marks the feedback as changed on entering the group, then rebuilds the chips
     * for r.
     */
    private fun applyRating(r: Int) {
        ratingValue = r

        val orderManager = OrderManager2.getInstance()
        if (AppConfig.getInstance().isFavouriteEnabled || AppConfig.getInstance().isBlackListEnabled) {
            universalButtonTextView.tag = r
        }

        when (r) {
            4, 5 -> {
                setRatingProgressSelected()
                // Marks a change when coming from below 4, including the initial -1.
                if (previousRating < 4) {
                    orderManager.markFeedbackChanged(true)
                }
                ratingPicked = true
                choiceRecyclerView.smoothScrollToPosition(0)

                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }

                if (AppConfig.getInstance().isFavouriteEnabled) {
                    drawFavouriteOnClick()
                    animateButton(universalButtonTextView, true)
                }

                showPhotoControls()
            }
            3 -> {
                setRatingProgressSelected()
                if (previousRating != 3) {
                    orderManager.markFeedbackChanged(true)
                }
                ratingPicked = true
                choiceRecyclerView.smoothScrollToPosition(0)

                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }

                if (AppConfig.getInstance().isFavouriteEnabled || AppConfig.getInstance().isBlackListEnabled) {
                    animateButton(universalButtonTextView, false)
                }

                showPhotoControls()
                scrollChoicesIfNeeded()
            }
            2, 1 -> {
                setRatingProgressSelected()
                // Marks a change only when coming from 3 or higher, so a first rating of 1 or 2
                // from -1 is not marked.
                if (previousRating > 2) {
                    orderManager.markFeedbackChanged(true)
                }
                ratingPicked = true
                choiceRecyclerView.smoothScrollToPosition(0)

                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }

                if (AppConfig.getInstance().isBlackListEnabled) {
                    drawBlackListOnClick()
                    animateButton(universalButtonTextView, true)
                } else {
                    animateButton(universalButtonTextView, false)
                }

                showPhotoControls()
            }
            0 -> {
                setRatingProgressUnselected()
                if (previousRating != 0) {
                    orderManager.markFeedbackChanged(true)
                }
                ratingPicked = true
                choiceRecyclerView.smoothScrollToPosition(0)

                // For 0, the chips stay only in requirements mode when some requirements apply to
                // rating 0; otherwise they fade out and end up INVISIBLE.
                if (getRequirements(0).isNotEmpty() && orderManager.isRequirementsMode()) {
                    if (choiceRecyclerView.visibility != VISIBLE) {
                        choiceRecyclerView.alpha = 0f
                        choiceRecyclerView.visibility = VISIBLE
                        choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                    }
                } else {
                    if (choiceRecyclerView.visibility != INVISIBLE) {
                        choiceRecyclerView.visibility = VISIBLE
                        choiceRecyclerView.animate().alpha(0f).setDuration(200).withEndAction {
                            choiceRecyclerView.visibility = INVISIBLE
                        }.start()
                    }
                }

                if (AppConfig.getInstance().isFavouriteEnabled || AppConfig.getInstance().isBlackListEnabled) {
                    animateButton(universalButtonTextView, false)
                }

                // Without requirements for 0, the photo controls hide and the stubs are cleared,
                // but they show again below if images are still selected.
                if (getRequirements(0).isEmpty()) {
                    hidePhotoControls()
                    PhotoSelection.getInstance().clearStubs()
                }

                val selectedImages = PhotoSelection.getInstance().getSelectedImages()
                if (selectedImages != null) {
                    if (selectedImages.isNotEmpty()) {
                        showPhotoControls()
                    } else {
                        hidePhotoControls()
                    }
                } else {
                    hidePhotoControls()
                }
            }
        }

        if (OrderManager2.getInstance().isRequirementsMode()) {
            val requirements = getRequirements(r)
            choiceAdapter.items = toRequirementItems(requirements)
            orderManager.saveRequirements(requirements, true)
        } else {
            val answers = getChoiceItems(r)
            choiceAdapter.items = toAnswerItems(answers)
        }

        // Updated after the switch so that the next call compares against this rating.
        previousRating = ratingValue
        choiceAdapter.spacingEnabled = r == 3
        choiceAdapter.notifyDataSetChanged()

        // Stores the rating field, which the listener set before calling here.
        OrderManager2.getInstance().saveRating(rating)
    }

    private val hasRating: Boolean
        get() = rating != 0

    /**
     * The comment link is visible only once a rating exists. The listener receives !hasRating, so
     * it gets true while unrated, through the callback given to AnimationUtils2.animateVisibility.
     */
    private fun refreshCommentLink() {
        AnimationUtils2.animateVisibility(commentLink, hasRating) {
            listener?.onCommentVisibilityChanged(!hasRating)
        }
    }

    private fun refreshRatingComment() {
        ratingInitialized = true

        // The value is posted, so the bar updates after the current message finishes.
        orderRating.post {
            orderRating.rating = rating.toFloat()
        }

        // 5 adds the favourites text after " + " when favourites are on and the crew is a
        // favourite. 4 shows the positive text and 0 the prompt, and 1 to 3 the negative text.
        when (rating) {
            5 -> {
                var text: CharSequence = resources.getText(R.string.drivers_rating_positive_text)

                if (AppConfig.getInstance().isFavouriteEnabled && favoriteKind == "favourite") {
                    text = text.toString() + " + " + resources.getString(R.string.add_driver_to_favorites_text)
                }

                orderRatingComment.text = text
            }
            4 -> {
                orderRatingComment.text =
                    resources.getText(R.string.drivers_rating_positive_text)
            }
            0 -> {
                orderRatingComment.setText(R.string.finish_order_rating_comment)
            }
            else -> {
                if (rating < 4) {
                    orderRatingComment.text =
                        resources.getText(R.string.negative_feedback_text)
                }
            }
        }
    }

    /**
     * Installs the rating listener, then sets the photo controls and the toggle button to match
     * the current rating.
     */
    private fun refreshState() {
        if (!ratingInitialized) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        }

        val conf = AppConfig.getInstance()
        if (conf.isBlackListEnabled || conf.isFavouriteEnabled) {
            // With either list feature on, rounded truncates while rating rounds up. Example: 3.5
            // gives rounded 3, and the bar and rating become 4. The comment text and applyRating
            // use rounded.
            orderRating.onRatingBarChangeListener =
                RatingBar.OnRatingBarChangeListener { ratingBar, f, _ ->
                    val rounded = f.toInt()
                    ratingInitialized = true

                    ratingBar.rating = Math.ceil(f.toDouble()).toFloat()
                    rating = ratingBar.rating.toInt()

                    when (rounded) {
                        5 -> {
                            var txt: CharSequence = resources.getText(R.string.drivers_rating_positive_text)

                            if (AppConfig.getInstance().isFavouriteEnabled && favoriteKind == "favourite") {
                                txt = txt.toString() + " " + resources.getString(R.string.add_driver_to_favorites_text)
                            }

                            orderRatingComment.text = txt
                        }
                        4 -> {
                            orderRatingComment.text =
                                resources.getText(R.string.drivers_rating_positive_text)
                        }
                        else -> {
                            if (rounded < 4) {
                                orderRatingComment.text =
                                    resources.getText(R.string.negative_feedback_text)
                            }
                        }
                    }

                    applyRating(rounded)
                    refreshCommentLink()
                }
        } else {
            // Without the features, the comment always shows the positive text, whatever the
            // rating.
            orderRating.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, f, _ ->
                ratingBar.rating = Math.ceil(f.toDouble()).toFloat()
                rating = ratingBar.rating.toInt()
                orderRatingComment.text =
                    resources.getText(R.string.drivers_rating_positive_text)
                applyRating(f.toInt())
                refreshCommentLink()
            }
        }

        val images = PhotoSelection.getInstance().getSelectedImages()
        // Selected images keep the controls visible even when unrated.
        when {
            images != null && images.isNotEmpty() -> {
                showPhotoControls()
            }
            rating <= 0 -> {
                hidePhotoControls()
            }
            else -> {
                showPhotoControls()
            }
        }

        // 3 and 0 hide the button at once, without animation.
        when (rating) {
            5, 4 -> {
                if (AppConfig.getInstance().isFavouriteEnabled) {
                    drawFavouriteOnClick()
                    animateButton(universalButtonTextView, true)
                }
            }
            3, 0 -> {
                universalButtonTextView.visibility = GONE
            }
            1, 2 -> {
                if (AppConfig.getInstance().isBlackListEnabled) {
                    drawBlackListOnClick()
                    animateButton(universalButtonTextView, true)
                }
            }
        }
    }

    /**
     * Re-reads the crew's kind after the chips are set up.
     */
    private fun syncFavoriteKind() {
        val crew = historyItem?.assignedCrew
        favoriteKind = if (crew != null) crew.favoriteKind!! else "usual"
    }

    /**
     * A null handler leaves the link clickable but doing nothing.
     */
    fun setCommentLinkHandler(handler: Callback?) {
        commentLink.getClickable().setOnClickListener {
            handler?.invoke()
        }
    }

    fun setSendCommentHandler(handler: Callback?) {
        sendCommentView.setOnClickListener {
            handler?.invoke()
        }
    }

    fun setAddPhotoLinkHandler(handler: Callback?) {
        addPhotoTextView.setOnClickListener {
            handler?.invoke()
        }
    }

    /**
     * Passes the list straight to the current photo adapter.
     */
    fun setSendFiles(handler: List<String>?) {
        selectedPhotosAdapter.setSendFiles(handler)
    }

    private fun initView() {
        // Inflates into this layout, and the views must be bound before setupCommentLink touches
        // them.
        LayoutInflater.from(context).inflate(R.layout.orders_history_feedback_view, this, true)
        bindViews()
        setupCommentLink()
    }

    private fun bindViews() {
        selectedPhotosAdapter = PhotosAdapter(context)
        orderRating = findViewById(R.id.finish_order_rating)
        orderRatingComment = findViewById(R.id.finish_order_rating_comment)
        universalButtonTextView = findViewById(R.id.universal_button)
        choiceRecyclerView = findViewById(R.id.choice_recycler)
        addPhotoTextView = findViewById(R.id.order_statistics_add_photo)
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos)
        sendCommentView = findViewById(R.id.finish_order_comment_send)
        commentLink = findViewById(R.id.finish_order_comment_link)
    }

    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface OrderFeedbackListener {
        fun onCommentVisibilityChanged(visible: Boolean)
    }

    companion object {
        /**
         * Icon height as a multiple of its width in scaleDrawable.
         */
        private const val ICON_SCALE: Float = 1.3f
        /**
         * Milliseconds for the toggle button's scale animation.
         */
        private const val ANIMATION_DURATION: Long = 250
    }
}
