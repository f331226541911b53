/*
 * Builds a screen for topping up an account balance. It inflates one layout, exposes its amount
 * field, client header and action button, and fills a scrolling list with payment-method rows that
 * each report a PaymentItem through a listener. Every row click writes into the shared
 * selectedItem and is gated by listElementsClickable, so a caller can freeze the list without
 * removing it. showFillingOptions rebuilds the whole list and decides the default choice, while
 * several interface methods restyle single rows in place. A wait overlay comes from the host
 * through bindItemViews, and a confirmation image and an error dialog report the transfer's
 * outcome.
 */
package funds.payment.options

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import com.zenrenix.taxophone.view.view.PaymentOptionsItemView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import resources.ColorResolver
import dialogs.AlertDialogs
import actions.Action
import callbacks.BooleanCallback
import app.ui.base.OverscrollDisabledLayout
import topbar.BackgroundType

class PaymentOptionsView(context: Context) : OverscrollDisabledLayout(context), FundsFillingView {
    /**
     * Set while the error dialog from showPaymentError is on screen, so repeated errors do not
     * stack dialogs; either dialog button clears it.
     */
    private var dialogShowing = false
    /**
     * The public views are assigned by bindViews during construction, so they are usable as soon
     * as the constructor returns.
     */
    lateinit var titleTextView: TextView
    lateinit var subtitleTextView: TextView
    lateinit var amountTextView: TextView
    lateinit var accountImageView: ImageView
    lateinit var valueEditText: EditText
    lateinit var valueHintTextView: TextView
    lateinit var cardsContainerScroll: NestedScrollView
    lateinit var cardsContainerLayout: LinearLayout
    lateinit var actionButton: Button
    lateinit var userInfoLoad: ProgressBar
    lateinit var clientInfoGroup: Group
    lateinit var transferConfirmed: ImageView
    lateinit var transferConfirmedMsg: TextView
    /**
     * These three have no value until bindItemViews runs; calling showProgress,
     * setPaymentListVisible or hideWaitViews before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var waitShadowView: View
    private lateinit var waitProgressBar: ProgressBar
    private lateinit var waitMsgTextView: TextView
    /**
     * Each holds the last row built for its action entry, so the in-place restyling methods can
     * reach it. Each stays null until its row is first built, and the restylers do nothing while
     * it is null.
     */
    private var addCardItem: PaymentOptionsItemView? = null
    private var addSberPayItem: PaymentOptionsItemView? = null
    private var addSbpItem: PaymentOptionsItemView? = null

    private var googlePayItem: PaymentOptionsItemView? = null
    /**
     * Card rows of the current list; addCardItems empties it before each rebuild.
     */
    private val cardItems = mutableListOf<PaymentOptionsItemView>()
    private var updatingCardsItem: PaymentOptionsItemView? = null
    /**
     * Read inside every row click handler; while false, taps are ignored and selectedItem is left
     * as it is.
     */
    private var listElementsClickable = true
    private val ENABLED_ALPHA = 1.0f
    /**
     * Alpha for unselected card and wallet rows, so they draw at about a third of the selected
     * row's opacity.
     */
    private val DISABLED_ALPHA = 0.35F
    /**
     * An empty id means nothing is chosen yet. updateGooglePayItem and bindCardStorage replace
     * only an empty id, so the first of those rows built in that state becomes the default.
     */
    private var selectedItem = PaymentItem("")
    /**
     * Milliseconds that showPaymentScreen waits before scrolling the list to its end.
     */
    private val DELAY_TIME_SMOOTH_SCROLL = 500L
    /**
     * Inflation and view lookup happen here, so every layout view exists before any interface
     * method can be called.
     */
    init {
        inflateLayout()
    }

    override fun getCurrentValueEditText(): EditText {
        return valueEditText
    }

    override fun getSelectedPaymentItem(): PaymentItem {
        return selectedItem
    }

    override fun setSelectedPaymentItem(paymentItem: PaymentItem) {
        selectedItem = paymentItem
    }

    /**
     * These are overlay views supplied by the host. hideWaitViews resets their message and hides
     * them at once, so the overlay starts hidden.
     */
    override fun bindItemViews(shadow: View, bar: ProgressBar, message: TextView) {
        this.waitShadowView = shadow
        this.waitProgressBar = bar
        this.waitMsgTextView = message
        hideWaitViews()
    }

    override fun finishFilling() {
        hideKeyboard(valueEditText)
    }

    override fun hideProgress() {
        // Appends a disabled placeholder row with a card progress indicator. showFillingOptions
        // removes it together with all other rows when it rebuilds.
        val paymentOptionsItemView = PaymentOptionsItemView(context).apply {
            // A non-empty id here stops the next rebuild from picking a default. Rows then draw as
            // unselected unless a card id equals this string, until the user taps a row.
            this@PaymentOptionsView.selectedItem = PaymentItem("update")
            setIconDrawable(
                BitmapUtils.getTintedDrawable(context, R.drawable.ic_bank_card, R.color.icon_disabled_color),
                false,
                false
            )
            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
        }
        updatingCardsItem = paymentOptionsItemView
        cardsContainerLayout.addView(paymentOptionsItemView)
    }

    /**
     * Shows the wait overlay bound by bindItemViews over the screen while a top-up runs;
     * setPaymentListVisible(false) hides it again.
     */
    override fun showProgress() {
        AnimationUtils2.visibleOrGone(waitShadowView, true, null)
        AnimationUtils2.visibleOrGone(waitProgressBar, true, null)
        AnimationUtils2.visibleOrGone(waitMsgTextView, true, null)
    }

    /**
     * The amount typed in the field goes to callback on every change, as typed.
     */
    override fun showPaymentData(callback: BooleanCallback) {
        // Each call registers another watcher and earlier ones stay attached, so the callback from
        // every call receives each change. A null Editable is passed on as an empty string.
        valueEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                callback.invoke(s?.toString() ?: "")
            }
        })
    }

    override fun setCardsVisible(visible: Boolean) {
        cardsContainerScroll.visibility = if (visible) VISIBLE else GONE
    }

    override fun onContentReady() {
    }

    /**
     * Enabled, clickable and focusable are switched together, so a disabled button neither reacts
     * to taps nor takes focus.
     */
    override fun setActionButtonEnabled(enable: Boolean) {
        actionButton.isEnabled = enable
        actionButton.isClickable = enable
        actionButton.isFocusable = enable
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setActionButtonVisible(visible: Boolean) {
        actionButton.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * A null amount leaves the text view empty.
     */
    override fun setAmount(amount: String?) {
        amountTextView.text = amount
    }

    /**
     * The name always goes to the subtitle. isEntityClientType picks both the title text and the
     * account icon: a business icon or an individual icon.
     */
    override fun setClientInfo(info: ClientInfo) {
        subtitleTextView.text = info.name
        if (info.isEntityClientType) {
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_entity)
            accountImageView.setImageDrawable(
                BitmapUtils.getDrawable(
                    context, R.drawable.ic_acc_business
                )
            )
        } else {
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_individual)
            accountImageView.setImageDrawable(
                BitmapUtils.getDrawable(
                    context, R.drawable.ic_individual
                )
            )
        }
    }

    override fun setEditTextEnabled(enable: Boolean) {
        valueEditText.isEnabled = enable
    }

    override fun setInputVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the group's space, so the views below do not shift when
        // input is hidden.
        clientInfoGroup.visibility = if (visible) VISIBLE else INVISIBLE
    }

    /**
     * Only stores the flag. Rows already on screen read it on each tap, so the change takes effect
     * without a rebuild.
     */
    override fun setListElementClickable(clickable: Boolean) {
        listElementsClickable = clickable
    }

    /**
     * Hides the client header, amount field, hint, list scroller and list layout through
     * AnimationUtils2. The typed text itself is not cleared.
     */
    override fun clearAmount() {
        AnimationUtils2.visibleOrGone(clientInfoGroup, false, null)
        AnimationUtils2.visibleOrGone(valueEditText, false, null)
        AnimationUtils2.visibleOrGone(valueHintTextView, false, null)
        AnimationUtils2.visibleOrGone(cardsContainerScroll, false, null)
        AnimationUtils2.visibleOrGone(cardsContainerLayout, false, null)
    }

    /**
     * Restyles the addSberPayItem row in place. True shows the logo at full opacity with its title
     * and add icon and makes the row clickable. False fades the logo to alpha 75 of 255 (about
     * 29%), tints the add icon, keeps the previous title and stops clicks. Does nothing while that
     * row has not been built.
     */
    override fun setProgressVisible(visible: Boolean) {
        addSberPayItem?.apply {
            val drawable = ColorResolver.getDrawable(
                context,
                R.drawable.ic_sberpay_logo_04
            )
            if (visible) {
                drawable?.alpha = 255
                setTitle(R.string.add_sber_pay)
                setIconDrawable(drawable, true, true)
                setActiveTitle(true)
                setCheckIcon(
                    BitmapUtils.getDrawable(
                        context,
                        R.drawable.ic_add_bank_card
                    )
                )
                isClickable = true
            } else {
                drawable?.alpha = 75
                setIconDrawable(drawable, false, false)
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                isClickable = false
            }
        }
    }

    /**
     * Applies the same two-state restyling as setProgressVisible, but to the addSbpItem row.
     * addSbpItem calls it with true right after building the row.
     */
    fun updateSbpItem(visible: Boolean) {
        addSbpItem?.apply {
            val drawable = ColorResolver.getDrawable(
                context,
                R.drawable.ic_sbp
            )
            if (visible) {
                drawable?.alpha = 255
                setTitle(R.string.add_sbp_pay)
                setIconDrawable(drawable, true, true)
                setActiveTitle(true)
                setCheckIcon(
                    BitmapUtils.getDrawable(
                        context,
                        R.drawable.ic_add_bank_card
                    )
                )
                isClickable = true
            } else {
                drawable?.alpha = 75
                setIconDrawable(drawable, false, false)
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                isClickable = false
            }
        }
    }

    /**
     * Rebuilds the list in a fixed order: googlePayItem row, addSberPayItem row, card rows,
     * add-card row, then addSbpItem row. Each appears only when its flag is true, and the card
     * rows and the add-card row share showCards. When showPlusIcon is false nothing is added, but
     * existing rows are still removed.
     */
    override fun showFillingOptions(
        listener: (PaymentItem) -> Unit,
        showPlusIcon: Boolean,
        showGooglePay: Boolean,
        showCards: Boolean,
        enableNavigateToAddCard: Boolean,
        showSberPay: Boolean,
        showSbp: Boolean,
        cards: List<CardForStorage>?,
        surcharge: String?,
        errorHandler: () -> Unit
    ) {
        // Clearing first means repeated calls replace the list instead of appending to it; the
        // placeholder from hideProgress is removed too.
        cardsContainerLayout.removeAllViews()
        if (showPlusIcon) {
            if (showGooglePay) {
                // This row is built before the cards. With no prior choice it claims the default
                // before bindCardStorage can give it to the first card.
                addGooglePayItem(listener)
            }
            if (showSberPay) {
                // enableNavigateToAddCard is checked inside each action row's click handler. It
                // decides whether a tap selects the row or runs errorHandler.
                addSberPayItem(
                    listener,
                    enableNavigateToAddCard,
                    errorHandler
                )
            }
            if (showCards) {
                // Card rows go in before the add-card row, so the add-card row sits below the
                // saved cards.
                addCardItems(listener, cards, surcharge)
                addAddCardItem(
                    listener,
                    enableNavigateToAddCard,
                    errorHandler
                )
            }
            if (showSbp) {
                addSbpItem(
                    listener,
                    enableNavigateToAddCard,
                    errorHandler
                )
            }
            // clearAmount can leave this layout GONE, and within this class only this line shows
            // it again.
            cardsContainerLayout.visibility = VISIBLE
        }
    }

    override fun setRefreshing(refreshing: Boolean) {
        userInfoLoad.visibility = if (refreshing) VISIBLE else GONE
    }

    /**
     * Restyles the add-card row in place; scrolling of the list is not touched. True gives the
     * title, the normal icon, the add icon and clicks. False tints both icons, keeps the title and
     * stops clicks. addAddCardItem calls it with true, so a new row starts enabled.
     */
    override fun setScrollEnabled(enable: Boolean) {
        addCardItem?.apply {
            if (enable) {
                setTitle(R.string.select_payment_options_add_card)
                setIconDrawable(
                    BitmapUtils.getDrawable(context, R.drawable.ic_add_card),
                    false,
                    false
                )
                setActiveTitle(true)
                setCheckIcon(
                    BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card)
                )
                isClickable = true
            } else {
                setIconDrawable(
                    BitmapUtils.getTintedDrawable(context, R.drawable.ic_add_card, R.color.icon_disabled_color),
                    false,
                    false
                )
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                isClickable = false
            }
        }
    }

    /**
     * Configures the shared top bar for this screen, calling onContentReady last, after every
     * setting is applied. The bar's click forwards to callback, and a null callback makes taps do
     * nothing.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: Action?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.funds_filling_screen_title))
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        topBarView.setClickListener { callback?.call() }
        topBarView.setBackButtonVisibility(true, false)
        topBarView.onContentReady()
    }

    /**
     * Toggles the same three overlay views that showProgress shows. The rows of the payment list
     * are not touched.
     */
    override fun setPaymentListVisible(isVisible: Boolean) {
        AnimationUtils2.visibleOrGone(waitShadowView, isVisible, null)
        AnimationUtils2.visibleOrGone(waitProgressBar, isVisible, null)
        AnimationUtils2.visibleOrGone(waitMsgTextView, isVisible, null)
    }

    /**
     * setOnClickListener replaces any listener set by an earlier call.
     */
    override fun showPaymentActionListener(listener: (View) -> Unit) {
        actionButton.setOnClickListener { listener(it) }
    }

    /**
     * Shows at most one error dialog at a time. The dialog cannot be dismissed by back or outside
     * taps, so the flag is only cleared through one of its two buttons. Only the positive button
     * runs listener, to retry.
     */
    override fun showPaymentError(listener: () -> Unit) {
        if (!dialogShowing) {
            dialogShowing = true
            // Precondition: the view must be hosted in an AppCompatActivity, or this cast throws
            // ClassCastException.
            val activity = context as AppCompatActivity
            AlertDialogs.Builder(activity)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.funds_transfer_error_message)
                .setPositiveButton(
                    R.string.chat_msg_send_error_repeat,
                    {
                        dialogShowing = false
                        listener()
                    }
                )
                .setNegativeButton(
                    R.string.user_photo_select_dialog_negative,
                    {
                        dialogShowing = false
                    }
                )
                .setCancelable(false)
                .show(
                    AlertDialogs.Builder.defaultStyle()
                )
        }
    }

    override fun showPaymentScreen() {
        // Posting with a delay runs the scroll after pending layout work, so fullScroll sees the
        // list's final height.
        cardsContainerScroll.postDelayed(
            {
                // 130 == View.FOCUS_DOWN
                cardsContainerScroll.fullScroll(130)
            },
            DELAY_TIME_SMOOTH_SCROLL
        )
    }

    /**
     * Plays the transfer confirmation and does not touch the keyboard. The image is shown first.
     * The block handed to AnimationUtils2 then starts an animated drawable and reveals the
     * message.
     */
    override fun showKeyboard() {
        AnimationUtils2.visibleOrGone(transferConfirmed, true) {
            // Only animated drawables implement Animatable, so the check guards the cast; a static
            // image is just shown.
            if (transferConfirmed.drawable is Animatable) {
                (transferConfirmed.drawable as Animatable).start()
            }
            transferConfirmedMsg.visibility = VISIBLE
        }
    }

    /**
     * Builds the add-card row; isCardPaymentSelected receives enableNavigateToAddCard. When true,
     * a tap selects add_card and notifies the listener. When false, the tap calls errorHandler
     * instead. Nothing happens while listElementsClickable is false. setScrollEnabled(true) then
     * gives the row its title and icons.
     */
    private fun addAddCardItem(
        balanceSourceSelectListener: (PaymentItem) -> Unit,
        isCardPaymentSelected: Boolean,
        errorHandler: () -> Unit
    ) {
        addCardItem = PaymentOptionsItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    if (isCardPaymentSelected) {

                        selectedItem =
                            PaymentItem("add_card")
                        balanceSourceSelectListener(selectedItem)
                    } else {
                        runErrorHandler(errorHandler)
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            setRippleNoShadow()
        }
        cardsContainerLayout.addView(addCardItem)
        setScrollEnabled(true)
    }

    /**
     * Uses the same click rules as addAddCardItem, with the id add_sber. setProgressVisible(true)
     * sets the row's look afterwards, and it needs addSberPayItem assigned first, which the line
     * above does.
     */
    private fun addSberPayItem(
        balanceSourceSelectListener: (PaymentItem) -> Unit,
        isCardPaymentSelected: Boolean,
        errorHandler: () -> Unit
    ) {
        addSberPayItem = PaymentOptionsItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    if (isCardPaymentSelected) {
                        selectedItem = PaymentItem(
                            "add_sber"
                        )
                        balanceSourceSelectListener(selectedItem)
                    } else {
                        runErrorHandler(errorHandler)
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            setRippleNoShadow()
        }
        cardsContainerLayout.addView(addSberPayItem)
        setProgressVisible(true)
    }

    /**
     * Uses the same click rules as addAddCardItem, with the id add_sbp. updateSbpItem(true) then
     * styles the row through the addSbpItem field assigned here.
     */
    private fun addSbpItem(
        balanceSourceSelectListener: (PaymentItem) -> Unit,
        isCardPaymentSelected: Boolean,
        errorHandler: () -> Unit
    ) {
        addSbpItem = PaymentOptionsItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    if (isCardPaymentSelected) {
                        selectedItem = PaymentItem(
                            "add_sbp"
                        )
                        balanceSourceSelectListener(selectedItem)
                    } else {
                        runErrorHandler(errorHandler)
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            setRippleNoShadow()
        }
        cardsContainerLayout.addView(addSbpItem)
        updateSbpItem(true)
    }

    /**
     * Invokes the handler passed to showFillingOptions; all three action rows route their refused
     * taps through here.
     */
    private fun runErrorHandler(errorHandler: () -> Unit) {
        errorHandler()
    }

    /**
     * Styles one card row by selection and kind. The icon comes from the first true flag in this
     * order: isBrandVisa, isBrandMasterCard, isSberPayCard, isSbp, then a generic card. Selected
     * rows get the plain icon and other rows a tinted one.
     */
    private fun bindCardStorage(item: PaymentOptionsItemView, it: CardForStorage) {
        // addCardItem appends to cardItems before calling here, so this check passes on that path.
        if (cardItems.isNotEmpty()) {
            if (selectedItem.id == "") {
                // Example: cards A then B, with an empty choice and no wallet row. A's call sets
                // the id to A's cardId, so A draws selected, while B is checked against A and
                // draws at 0.35 alpha.
                selectedItem = PaymentItem(it.cardId)
            }
            val isSelected = selectedItem.id == it.cardId

            if (it.isBrandVisa) {
                item.setIconDrawable(
                    if (isSelected) {
                        ContextCompat.getDrawable(context, R.drawable.ic_visa)
                    } else {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_visa,
                            R.color.icon_disabled_color
                        )
                    },
                    false,
                    false
                )
            } else if (it.isBrandMasterCard) {
                item.setIconDrawable(
                    if (isSelected) {
                        ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
                    } else {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_mastercard,
                            R.color.icon_disabled_color
                        )
                    },
                    false,
                    false
                )
            } else if (it.isSberPayCard) {
                item.setIconDrawable(
                    if (isSelected) {
                        ContextCompat.getDrawable(context,
                            R.drawable.ic_sberpay_logo_04
                        )
                    } else {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_sberpay_logo_04,
                            R.color.icon_disabled_color
                        )
                    },
                    false,
                    false
                )
            } else if (it.isSbp) {
                item.setIconDrawable(
                    if (isSelected) {
                        ContextCompat.getDrawable(context,
                            R.drawable.ic_sbp
                        )
                    } else {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_sbp,
                            R.color.icon_disabled_color
                        )
                    },
                    false,
                    false
                )
            } else {
                item.setIconDrawable(
                    if (isSelected) {
                        BitmapUtils.getDrawable(context, R.drawable.ic_bank_card)
                    } else {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_bank_card,
                            R.color.icon_disabled_color
                        )
                    },
                    false,
                    false
                )
            }
            // isSbp rows get a title formatted with the card number and trimmed, which replaces
            // the number set in addCardItem. They skip the active-title styling that other cards
            // get.
            if (it.isSbp) {
                item.setTitle(
                    String.format(
                        context.getString(R.string.sbp_payment_option_title),
                        it.number
                    ).trim()
                )
            } else {
                item.setActiveTitle(isSelected)
            }
            // The radio icon and row alpha both follow isSelected, so the chosen card looks active
            // and the others fade.
            item.setCheckIcon(
                if (isSelected) {
                    BitmapUtils.getDrawable(
                        context,
                        R.drawable.icon_radio_button_active
                    )
                } else {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_radio_button_inactive_empty
                    )
                }
            )
            item.alpha = if (isSelected) ENABLED_ALPHA else DISABLED_ALPHA
        }
    }

    /**
     * Builds one card row titled with its number. A tap selects its cardId and notifies the
     * listener; unlike the action rows, it has no errorHandler path. The row goes into cardItems
     * and the layout before bindCardStorage styles it.
     */
    private fun addCardItem(
        balanceSourceSelectListener: (PaymentItem) -> Unit,
        creditCard: CardForStorage,
        surcharge: String?
    ) {

        val newCardItem = PaymentOptionsItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    selectedItem =
                        PaymentItem(creditCard.cardId)
                    balanceSourceSelectListener(selectedItem)
                }
            }
            setTitle(creditCard.number)
            // The commission note shows only for a non-empty surcharge other than the exact string
            // 0. For example, 1.5 shows it, while 0 and null do not; the test compares strings,
            // not numbers.
            if (!surcharge.isNullOrEmpty() && surcharge != "0") {
                setComment(
                    context.getString(
                        R.string.select_payment_options_card_commission,
                        surcharge
                    )
                )
            }
            setRemoveCardImageVisibility(false)
        }
        cardItems.add(newCardItem)
        cardsContainerLayout.addView(newCardItem)
        bindCardStorage(newCardItem, creditCard)
    }

    /**
     * Empties cardItems, then adds one row per card in list order; a null or empty list adds none.
     * The old card views were already removed by showFillingOptions.
     */
    private fun addCardItems(
        balanceSourceSelectListener: (PaymentItem) -> Unit,
        cards: List<CardForStorage>?,
        surcharge: String?
    ) {
        cardItems.clear()
        cards?.takeIf { it.isNotEmpty() }?.forEach {
            addCardItem(
                balanceSourceSelectListener,
                it,
                surcharge
            )
        }
    }

    /**
     * Builds the wallet row titled Google Pay and styles it before adding it to the layout; a tap
     * on it selects google_pay.
     */
    private fun addGooglePayItem(balanceItemSelectListener: (PaymentItem) -> Unit) {
        googlePayItem = PaymentOptionsItemView(context).apply {
            setTitle("Google Pay")
            setRemoveCardImageVisibility(false)
            setClickListener {
                if (listElementsClickable) {
                    selectedItem =
                        PaymentItem(
                            "google_pay"
                        )
                    balanceItemSelectListener(selectedItem)
                }
            }
        }
        updateGooglePayItem()
        cardsContainerLayout.addView(googlePayItem)
    }

    /**
     * Styles the wallet row from selectedItem, first claiming an empty choice for google_pay. When
     * selected, the row shows the plain mark, active title, active radio icon and full alpha.
     * Otherwise it gets a recolored mark, the inactive radio icon and 0.35 alpha. This runs only
     * when the row is built, so later taps do not restyle it.
     */
    private fun updateGooglePayItem() {
        googlePayItem?.let { item ->
            if (selectedItem.id == "") {
                selectedItem =
                    PaymentItem(
                        "google_pay"
                    )
            }
            val isSelected = selectedItem.id == "google_pay"
            item.setActiveTitle(isSelected)
            item.setCheckIcon(
                if (isSelected) {
                    BitmapUtils.getDrawable(
                        context,
                        R.drawable.icon_radio_button_active
                    )
                } else {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_radio_button_inactive_empty
                    )
                }
            )
            item.setIconDrawable(
                if (isSelected) {
                    ContextCompat.getDrawable(context,
                        R.drawable.ic_google_pay_mark_800_gray
                    )
                } else {
                    BitmapUtils.getRecoloredDrawable(
                        R.drawable.ic_google_pay_mark_800_gray,
                        R.color.icon_disabled_color,
                        Color.parseColor("#FFFFFF")
                    )
                },
                true,
                false
            )
            item.alpha = if (isSelected) ENABLED_ALPHA else DISABLED_ALPHA
        }
    }

    /**
     * The layout is inflated with attachToRoot false and then added explicitly. bindViews must
     * follow, because its lookups search the added children.
     */
    private fun inflateLayout() {
        val inflate = LayoutInflater.from(context)
        addView(inflate.inflate(R.layout.layout_funds_filling_view, this, false))
        bindViews()
        resetTransferViews()
    }

    /**
     * Must run after the layout is added, since each findViewById searches this view's children.
     */
    private fun bindViews() {
        titleTextView = findViewById(R.id.item_payment_options_title)
        subtitleTextView = findViewById(R.id.item_payment_options_subtitle)
        amountTextView = findViewById(R.id.item_payment_options_amount)
        accountImageView = findViewById(R.id.account_icon)
        valueEditText = findViewById(R.id.bonus_selected_value)
        valueHintTextView = findViewById(R.id.amount_selected_value_hint)
        cardsContainerScroll = findViewById(R.id.payment_options_list_scroller)
        cardsContainerLayout = findViewById(R.id.payment_options_list_layout)
        actionButton = findViewById(R.id.action_button)
        userInfoLoad = findViewById(R.id.user_info_load_progress)
        clientInfoGroup = findViewById(R.id.account_group)
        transferConfirmed = findViewById(R.id.transfer_confirmed_img)
        transferConfirmedMsg = findViewById(R.id.transfer_confirmed_img_msg)
    }

    /**
     * Also resets the overlay message, so the standard wait text appears the next time the overlay
     * is shown.
     */
    private fun hideWaitViews() {
        waitMsgTextView.text = context.getString(R.string.funds_filling_screen_amount_wait_msg)
        waitShadowView.visibility = GONE
        waitProgressBar.visibility = GONE
        waitMsgTextView.visibility = GONE
    }

    /**
     * Sets the default hint and confirmation texts, and hides the confirmation image and message
     * until showKeyboard reveals them.
     */
    private fun resetTransferViews() {
        valueHintTextView.setText(R.string.funds_filling_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)
        transferConfirmed.visibility = GONE
        transferConfirmedMsg.visibility = GONE
    }
}
