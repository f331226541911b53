/*
 * Builds and drives a family payments screen: a list of payment options (balance, bonus, stored
 * cards and two "add" rows), a list of family members, two push-notification switches and an
 * invite form. User choices go back to the caller only through the lambdas it passes in. Selection
 * state lives in selectedItems. Each option's click listener toggles its own PaymentOption there
 * and hands it to the handler, and the update* methods draw a row from that list. The screen moves
 * between a main state (resetSelection), an invite form (setRefreshing) and an invite result
 * (setSaveButtonEnabled) by switching view visibilities. inputEnabled, set through
 * setSwipeEnabled, makes most listeners ignore taps while input is locked.
 */
package com.zenrenix.taxophone.ui.family

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import app.ui.base.OverscrollDisabledLayout

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneMaskSymbols
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.BalanceItemView
import com.zenrenix.taxophone.view.view.PaymentOptionsItemView
import com.zenrenix.taxophone.view.view.TaxophoneCheckbox
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

import members.FamilyMember
import models.PaymentOption

import employees.EmployeeItemView

import logging.ErrorLogger

import actions.Action

import topbar.BackgroundType

/**
 * Implements FamilyView as a layout inflated into itself; callers drive it through the interface
 * methods and receive user actions only through the lambdas they pass in.
 */
class FamilyView2(context: Context) : OverscrollDisabledLayout(context), FamilyView {
    /**
     * Only stored and handed back by the display-mode accessors; nothing in this class reads it to
     * change what is shown.
     */
    private var currentDisplayMode: FamilyView.DisplayMode = FamilyView.DisplayMode.MAIN
    /**
     * Holds the invite-form entry that familyMember reads and writes here: saveMemberInput copies
     * the trimmed field texts into it on each edit, setRefreshing(true) copies it back into the
     * fields, and clearInviteFields swaps in a fresh instance.
     */
    private var currentFamilyMember: FamilyMember = FamilyMember()

    override fun getDisplayMode(): FamilyView.DisplayMode = currentDisplayMode
    override fun setDisplayMode(value: FamilyView.DisplayMode) {
        currentDisplayMode = value
    }

    override fun getFamilyMember(): FamilyMember = currentFamilyMember
    override fun setFamilyMember(value: FamilyMember) {
        currentFamilyMember = value
    }

    /**
     * Assigned only in setupTopBar, so setTopBarTitle called before it fails on the unset
     * lateinit.
     */
    lateinit var topBarView: TopBarView

    /**
     * Bound by bindViews during construction; scrollView is also passed to disableOverScroll right
     * after binding.
     */
    lateinit var scrollView: NestedScrollView
    lateinit var rootLayout: ConstraintLayout
    /**
     * Shared progress spinner switched by setCommonLoadProgress.
     */
    lateinit var actionInProgress: ProgressBar

    private lateinit var familyPaymentsTitleTextView: TextView
    private lateinit var familyPaymentsTitleDividerView: View
    private lateinit var familyPaymentsSubtitleTextView: TextView
    private lateinit var familyPaymentsSubtitleDividerView: View
    /**
     * Container that showMemberEditor empties and refills with payment rows; showEmptyState
     * appends a placeholder to it.
     */
    private lateinit var paymentsContainerLayout: LinearLayout

    private lateinit var familyMembersTitleTextView: TextView
    private lateinit var familyMembersSubtitleTextView: TextView
    private lateinit var familyMembersLayout: LinearLayout
    /**
     * Configured by showConfirmDialog; setSwipeEnabled dims it and saves and restores its enabled
     * state.
     */
    private lateinit var inviteFamilyMemberButton: Button

    /**
     * Overlay shown by setSwipeEnabled(true); it is hidden on unlock and by the two methods that
     * switch to the invite form or the invite result.
     */
    private lateinit var whiteFlap: View

    private lateinit var paymentsDelimiterView: View
    private lateinit var pushDelimiterView: View

    private lateinit var familyPushTitleTextView: TextView
    private lateinit var familyPushTitleDividerView: View
    private lateinit var familyPushSubtitleTextView: TextView
    private lateinit var familyOrderCreatePush: TaxophoneCheckbox
    private lateinit var familyOrderFinishPush: TaxophoneCheckbox

    /**
     * Invite form fields. Their TextInputLayout wrappers are reached through parent.parent,
     * because TextInputLayout nests its edit text inside an inner frame; the wrappers get the
     * hints and the visibility changes.
     */
    private lateinit var nameTextInput: TextInputEditText
    private lateinit var phoneTextInput: TextInputEditText
    private lateinit var inviteFamilyMemberSendButton: Button
    private lateinit var familyInviteResultComment: TextView
    private lateinit var familyInviteResultImage: ImageView

    /**
     * Built by setPhoneMaskAndWatcher. It stays null until a mask has been set, and while it is
     * null applyPhoneMask and clearPhoneMask do nothing.
     */
    private var phoneMaskWatcher: ru.tinkoff.decoro.watchers.FormatWatcher? = null
    /**
     * Last snackbar from showError, kept so that the next error or clearErrors can dismiss it.
     */
    private var snackbar: Snackbar? = null

    /**
     * Rows built by showMemberEditor. Each stays null until its add* method runs, so the matching
     * update* call does nothing before then.
     */
    private var cashLessCard: BalanceItemView? = null
    private var bonusCard: PaymentOptionsItemView? = null
    private var addCardItem: PaymentOptionsItemView? = null
    private var sberPayItem: PaymentOptionsItemView? = null
    /**
     * Placeholder row created by showEmptyState. It is only stored here, and it leaves the screen
     * when showMemberEditor clears the container.
     */
    private var updatingCardsItem: PaymentOptionsItemView? = null

    /**
     * Stored-card rows from the latest addStoredCards call; the list is cleared at the start of
     * that call.
     */
    private val addedCardItems = ArrayList<PaymentOptionsItemView>()

    /**
     * Enabled states of the two invite buttons, captured by setSwipeEnabled(true) and restored by
     * setSwipeEnabled(false). Null means nothing was captured, and it restores as disabled. Two
     * lock calls in a row would capture the already-disabled state, so lock and unlock need to
     * alternate.
     */
    private var inviteButtonWasEnabled: Boolean? = null
    private var sendButtonWasEnabled: Boolean? = null
    /**
     * Read by the option, confirm-button and push-switch listeners, which ignore taps while it is
     * false. The send button and the member rows don't check it.
     */
    private var inputEnabled = true

    /**
     * Currently selected payment options. They are matched with contains and remove, so matching
     * follows PaymentOption's equality. Click listeners toggle entries; setSelectedItems replaces
     * the whole list without redrawing any row.
     */
    private var selectedItems = ArrayList<PaymentOption>()

    /**
     * Inflation and binding happen here, so every lateinit view except topBarView can be used as
     * soon as the constructor returns.
     */
    init {
        inflateLayout()
    }

    /**
     * Appends the add-card row and keeps it in addCardItem so setAddCardOptionEnabled can restyle
     * it later. A tap is not a selection: it never touches selectedItems. It either forwards
     * PaymentOption("add_card") to the handler or, when canAddCard is false, shows the card-limit
     * snackbar.
     */
    private fun addCardOption(addCardHandler: (PaymentOption) -> Unit, canAddCard: Boolean) {
        val addCardOptionView = PaymentOptionsItemView(context)
        addCardOptionView.setClickListener {
            if (!inputEnabled) {
                return@setClickListener
            }

            if (canAddCard) {
                addCardHandler.invoke(PaymentOption("add_card"))
            } else {
                showCardLimitMessage()
            }
        }
        addCardOptionView.setRemoveCardImageVisibility(false)
        addCardOptionView.setRippleNoShadow()
        addCardItem = addCardOptionView

        // Only the right padding changes, to smallest_margin; the other three sides keep their
        // current values.
        addCardOptionView.setPadding(
            addCardOptionView.paddingLeft,
            addCardOptionView.paddingTop,
            context.resources.getDimension(R.dimen.smallest_margin).toInt(),
            addCardOptionView.paddingBottom
        )

        paymentsContainerLayout.addView(addCardOptionView)

        // Gives the new row its enabled look immediately after it is added.
        updateAddCardOption()
    }

    /**
     * Appends the add_sber row, following the same pattern as addCardOption. showMemberEditor
     * passes hasStoredCards as canAdd, so with no stored cards a tap shows the card-limit message
     * instead of calling the handler.
     */
    private fun addSberPayOption(addSberPayHandler: (PaymentOption) -> Unit, canAdd: Boolean) {
        val sberPayOptionView = PaymentOptionsItemView(context)
        sberPayOptionView.setClickListener {
            if (!inputEnabled) {
                return@setClickListener
            }

            if (canAdd) {
                addSberPayHandler.invoke(PaymentOption("add_sber"))
            } else {
                showCardLimitMessage()
            }
        }
        sberPayOptionView.setRemoveCardImageVisibility(false)
        sberPayOptionView.setRippleNoShadow()
        sberPayItem = sberPayOptionView

        paymentsContainerLayout.addView(sberPayOptionView)

        updateSberPayOption()
    }

    /**
     * Appends the bonus row. A tap toggles PaymentOption("bonus") in selectedItems, but only when
     * something is already selected. Example: with [cash_less] selected, a tap gives [cash_less,
     * bonus]; with [] selected, a tap does nothing and the handler isn't called.
     */
    private fun addBonusOption(selectionHandler: (PaymentOption) -> Unit, bonusAmount: String) {
        val bonusOptionsView = PaymentOptionsItemView(context)
        bonusCard = bonusOptionsView
        bonusOptionsView.setTitle(R.string.select_payment_options_bonus)
        bonusOptionsView.setAmount(bonusAmount)
        bonusOptionsView.setRemoveCardImageVisibility(false)
        val selection = PaymentOption("bonus")
        bonusOptionsView.setClickListener {
            if (!inputEnabled) {
                return@setClickListener
            }

            // Бонусы нельзя использовать отдельно от чего-то другого
            if (selectedItems.isEmpty()) {
                return@setClickListener
            }

            if (!isSelected(selection)) {
                selectItem(selection)
            } else {
                deselectItem(selection)
            }
            // The handler gets the same option on select and on deselect; only the current
            // selectedItems tells which one happened.
            selectionHandler.invoke(selection)
        }
        paymentsContainerLayout.addView(bonusOptionsView)

        updateBonusOption()
    }

    /**
     * Shown when an add row is tapped while adding is not allowed.
     */
    private fun showCardLimitMessage() {
        val limitMessage = context.getString(R.string.activity_add_card_limit)
        showError(limitMessage)
    }

    /**
     * Rebuilds addedCardItems and the card rows from cards; null or empty input leaves the list
     * empty and adds no rows.
     */
    private fun addStoredCards(selectItemHandler: (PaymentOption) -> Unit, cards: List<CardForStorage>?, cardCommission: String?) {
        addedCardItems.clear()

        if (cards.isNullOrEmpty()) {
            return
        }

        for (card in cards) {
            addStoredCard(selectItemHandler, card, cardCommission)
        }
    }

    /**
     * Appends the balance row, keeps it in cashLessCard and draws it from the current selection.
     * Tapping the row toggles PaymentOption("cash_less"); the add-funds tap is handled by a
     * separate listener.
     */
    private fun addCashLessOption(
        selectItemHandler: (PaymentOption) -> Unit,
        addFundCallback: () -> Unit,
        clientName: String?,
        balanceName: String?,
        balanceValue: String?
    ) {
        val individualClientItem = BalanceItemView(context)
        cashLessCard = individualClientItem
        val individualClientItemTitle = R.string.activity_balance_item_client_type_individual
        individualClientItem.setTitle(individualClientItemTitle)
        individualClientItem.setSubTitle(clientName)
        individualClientItem.setComment(balanceName)
        individualClientItem.setAmount(balanceValue)

        val paymentOption = PaymentOption("cash_less")
        individualClientItem.setClickListener {
            if (!inputEnabled) {
                return@setClickListener
            }

            if (!isSelected(paymentOption)) {
                selectItem(paymentOption)
            } else {
                deselectItem(paymentOption)
            }

            // Bonus may not remain selected alone: if only bonus, or nothing, is left after the
            // toggle, the whole list is cleared and the bonus row redrawn. Example: [cash_less,
            // bonus], tap balance → [bonus] → cleared to [].
            if (!hasNonBonusSelection()) {
                selectedItems.clear()
                updateBonusOption()
            }

            // Runs after the selection has been settled, so the handler sees the final list.
            selectItemHandler.invoke(paymentOption)
        }
        // The add-funds tap reaches addFundCallback only while cash_less is selected; otherwise it
        // is ignored.
        individualClientItem.setAddFundsClickListener {
            if (!inputEnabled) {
                return@setAddFundsClickListener
            }

            if (isSelected(paymentOption)) {
                addFundCallback.invoke()
            }
        }
        paymentsContainerLayout.addView(individualClientItem)

        updateCashLessOption()
    }

    /**
     * Fills in the fixed section titles, switch labels and input hints from resources; it changes
     * no data and no visibility.
     */
    override fun updateFamilyList() {
        // Настраиваем Payments
        with(familyPaymentsTitleTextView) {
            setText(R.string.family_payments_title)
        }

        with(familyPaymentsSubtitleTextView) {
            setText(R.string.family_payments_subtitle)
        }

        // Настраиваем Members
        with(familyMembersTitleTextView) {
            setText(R.string.family_members_title)
        }

        // Настраиваем Push
        with(familyPushTitleTextView) {
            setText(R.string.push_request)
        }

        with(familyPushSubtitleTextView) {
            setText(R.string.family_members_push_subtitle)
        }

        with(familyOrderCreatePush) {
            setTitleText(R.string.family_members_push_create_order)
            setTitleStyleBold(false)
            setDescText(null)
        }

        with(familyOrderFinishPush) {
            setTitleText(R.string.family_members_push_finish_order)
            setTitleStyleBold(false)
            setDescText(null)
        }

        // Настраиваем InviteSend
        with(nameTextInput.parent.parent as TextInputLayout) {
            hint = this@FamilyView2.context.getString(R.string.family_members_phone_hint)
        }

        with(phoneTextInput.parent.parent as TextInputLayout) {
            hint = this@FamilyView2.context.getString(R.string.auth_view_phone_hint)
        }
    }

    /**
     * Redraws the balance row from selectedItems. Selected gives the plain icon, the active check
     * icon and full opacity; unselected gives a tinted icon, an empty radio icon and 50% alpha.
     * Does nothing before addCashLessOption has run.
     */
    private fun updateCashLessOption() {
        val selected = isSelected(PaymentOption("cash_less"))

        cashLessCard?.apply {
            setActiveTitle(selected)
            val iconBmp = if (selected) {
                BitmapUtils.getDrawable(context, R.drawable.ic_individual)
            } else {
                BitmapUtils.getTintedDrawable(context, R.drawable.ic_individual, R.color.icon_disabled_color)
            }
            setIcon(iconBmp)

            val checkIcon = if (selected) {
                BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
            setCheckIcon(checkIcon)
            alpha = if (selected) 1.0F else 0.5F
        }
    }

    /**
     * Stores the top bar for setTopBarTitle and styles it with a white background and a visible
     * back button. A click anywhere on the bar runs callback, which may be null.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: Action?) {
        this.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisibility(true, false)
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        topBarView.setClickListener {
            callback?.call()
        }

        topBarView.setTitle(topBarView.context.getString(R.string.nav_item_favorites_family_msg))

        // onContentReady follows the title change, as it does in setTopBarTitle.
        topBarView.onContentReady()
    }

    /**
     * Replaces only the stored member; the text fields keep their content. The next edit refills
     * the new instance from both fields.
     */
    override fun clearInviteFields() {
        familyMember = FamilyMember()
    }

    /**
     * Switches the add-card row between its full look and a tinted disabled look, and sets
     * isClickable to match; does nothing if no add-card row was built.
     */
    override fun setAddCardOptionEnabled(enabled: Boolean) {
        addCardItem?.apply {
            if (enabled) {
                setTitle(R.string.select_payment_options_add_card)
                setIconDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_add_card), false, false)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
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
     * Only hides the keyboard: from whichever invite field has focus, otherwise from the whole
     * view. No message is shown here.
     */
    override fun showNoInternet() {
        if (nameTextInput.hasFocus()) {
            hideKeyboard(nameTextInput)
        } else if (phoneTextInput.hasFocus()) {
            hideKeyboard(phoneTextInput)
        } else {
            hideKeyboard(this)
        }
    }

    override fun setCommonLoadProgress(active: Boolean) {
        actionInProgress.visibility = if (active) VISIBLE else GONE
    }

    /**
     * Copies the list so later changes to the caller's list don't carry over; no row is redrawn.
     */
    override fun setSelectedItems(items: List<PaymentOption>) {
        selectedItems = ArrayList(items)
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this view's
     * selection.
     */
    override fun getSelectedItems(): ArrayList<PaymentOption> {
        return selectedItems
    }

    /**
     * Switches to the invite-result state: hides the main sections and the invite form, then shows
     * the result text and image. enabled picks the success content or the error content.
     */
    override fun setSaveButtonEnabled(enabled: Boolean) {
        familyPaymentsTitleTextView.visibility = GONE
        familyPaymentsSubtitleTextView.visibility = GONE
        paymentsContainerLayout.visibility = GONE
        familyMembersTitleTextView.visibility = GONE
        familyMembersSubtitleTextView.visibility = GONE
        familyMembersLayout.visibility = GONE
        inviteFamilyMemberButton.visibility = GONE
        whiteFlap.visibility = GONE
        paymentsDelimiterView.visibility = GONE
        familyPaymentsTitleDividerView.visibility = GONE
        familyPaymentsSubtitleDividerView.visibility = GONE
        pushDelimiterView.visibility = GONE
        familyPushTitleTextView.visibility = GONE
        familyPushTitleDividerView.visibility = GONE
        familyPushSubtitleTextView.visibility = GONE
        familyOrderCreatePush.visibility = GONE
        familyOrderFinishPush.visibility = GONE
        (nameTextInput.parent.parent as TextInputLayout).visibility = GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = GONE
        inviteFamilyMemberSendButton.visibility = GONE

        familyInviteResultComment.visibility = VISIBLE
        familyInviteResultImage.visibility = VISIBLE

        if (enabled) {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_success)
            familyInviteResultImage.setImageResource(R.drawable.animated_check)
            // The check image animates only if the loaded drawable is Animatable; otherwise it is
            // shown still.
            familyInviteResultImage.drawable.let { if (it is Animatable) it.start() }
        } else {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_error)
            familyInviteResultImage.setImageResource(R.drawable.error_mark)
        }
    }

    /**
     * Switches to the invite form: hides the main sections and any earlier result, fills or clears
     * the fields, then shows the inputs and the send button.
     */
    override fun setRefreshing(active: Boolean) {
        familyPaymentsTitleTextView.visibility = GONE
        familyPaymentsSubtitleTextView.visibility = GONE
        paymentsContainerLayout.visibility = GONE
        familyMembersTitleTextView.visibility = GONE
        familyMembersSubtitleTextView.visibility = GONE
        familyMembersLayout.visibility = GONE
        inviteFamilyMemberButton.visibility = GONE
        whiteFlap.visibility = GONE
        paymentsDelimiterView.visibility = GONE
        familyPaymentsTitleDividerView.visibility = GONE
        familyPaymentsSubtitleDividerView.visibility = GONE
        pushDelimiterView.visibility = GONE
        familyPushTitleTextView.visibility = GONE
        familyPushTitleDividerView.visibility = GONE
        familyPushSubtitleTextView.visibility = GONE
        familyOrderCreatePush.visibility = GONE
        familyOrderFinishPush.visibility = GONE

        familyInviteResultComment.visibility = GONE
        familyInviteResultImage.visibility = GONE

        if (active) {
            // Both values are read before either setText. Once watchInput has installed its
            // watchers, each setText runs saveMemberInput, which would copy the still-old phone
            // field into familyMember.phone before it is restored.
            val sName = familyMember.name
            val sPhone = familyMember.phone
            nameTextInput.setText(sName)
            phoneTextInput.setText(sPhone)
        } else {
            nameTextInput.setText("")
            // The mask watcher is removed around the clearing setText so the empty text reaches
            // the field unformatted, then reinstalled for later typing.
            clearPhoneMask()
            phoneTextInput.setText("")
            applyPhoneMask()
        }

        // Показываем инвайт поля для ввода данных
        (nameTextInput.parent.parent as TextInputLayout).visibility = VISIBLE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = VISIBLE
        inviteFamilyMemberSendButton.visibility = VISIBLE
    }

    /**
     * true locks input: it clears inputEnabled, shows the overlay, dims the invite button,
     * disables the push switches, and saves and then disables both invite buttons. false undoes
     * each step and restores the saved button states.
     */
    override fun setSwipeEnabled(active: Boolean) {
        if (active) {
            inputEnabled = false
            whiteFlap.visibility = VISIBLE
            inviteFamilyMemberButton.alpha = 0.15f
            familyOrderCreatePush.isEnabled = false
            familyOrderFinishPush.isEnabled = false
            inviteButtonWasEnabled = inviteFamilyMemberButton.isEnabled
            inviteFamilyMemberButton.isEnabled = false
            sendButtonWasEnabled = inviteFamilyMemberSendButton.isEnabled
            inviteFamilyMemberSendButton.isEnabled = false
        } else {
            whiteFlap.visibility = GONE
            inviteFamilyMemberButton.alpha = 1.0f
            familyOrderCreatePush.isEnabled = true
            familyOrderFinishPush.isEnabled = true
            inviteFamilyMemberButton.isEnabled = inviteButtonWasEnabled ?: false
            inviteFamilyMemberSendButton.isEnabled = sendButtonWasEnabled ?: false
            inputEnabled = true
        }
    }

    /**
     * Sets up invite input: installs the phone mask only when a template is given, then adds a
     * validator watcher to both fields. Each call adds new watchers without removing earlier ones.
     */
    override fun showInviteResult(validator: (FamilyMember) -> Unit, maskTemplate: String) {
        if (maskTemplate.isNotEmpty()) {
            setPhoneMaskAndWatcher(maskTemplate)
        }
        // After every edit of either field, the validator receives familyMember already updated
        // from both fields.
        watchInput(nameTextInput, validator)
        watchInput(phoneTextInput, validator)
    }

    /**
     * Configures the invite button: dark sets its enabled, clickable and focusable state, compact
     * becomes its text, and taps reach clickHandler only while input is enabled.
     */
    override fun showConfirmDialog(compact: String?, dark: Boolean, clickHandler: () -> Unit) {
        setInviteMemberButtonState(dark)
        inviteFamilyMemberButton.text = compact
        inviteFamilyMemberButton.setOnClickListener(View.OnClickListener {
            if (inputEnabled) {
                clickHandler.invoke()
            }
        })
    }

    override fun onContentReady() {
    }

    /**
     * Appends a placeholder row with a tinted card icon, the updating-cards title and its progress
     * indicator switched on. The container isn't cleared first; the removeAllViews in
     * showMemberEditor removes the placeholder later.
     */
    override fun showEmptyState() {
        val updatingCardsItemView = PaymentOptionsItemView(context)
        updatingCardsItemView.setIconDrawable(
            BitmapUtils.getTintedDrawable(
                updatingCardsItemView.context,
                R.drawable.ic_bank_card,
                R.color.icon_disabled_color
            ), false, false
        )
        updatingCardsItemView.setTitle(R.string.select_payment_options_updating_cards)
        updatingCardsItemView.setActiveTitle(false)
        updatingCardsItemView.setCardProgress(true)
        updatingCardsItemView.setRemoveCardImageVisibility(false)
        updatingCardsItem = updatingCardsItemView

        paymentsContainerLayout.addView(updatingCardsItemView)
    }

    /**
     * Rebuilds the payment list in a fixed order: balance, bonus, add_sber row, stored cards,
     * add-card row. Each part appears only when its flag is true. The add-card row appears only
     * together with the stored cards, and hasStoredCards also decides whether a tap on the
     * add_sber row is allowed. All rows report to the same listener.
     */
    override fun showMemberEditor(
        listener: (PaymentOption) -> Unit,
        addFundsClickHandler: () -> Unit,
        showCashLess: Boolean,
        workPlaceTitle: String?,
        balanceNameTitle: String?,
        balanceAmountTitle: String?,
        canAddCard: Boolean,
        showSberPay: Boolean,
        hasStoredCards: Boolean,
        cardList: List<CardForStorage>?,
        bonusBalanceIsUsable: Boolean,
        bonusBalance: String,
        cardDealFeeAmountTitle: String?
    ) {
        // Removes earlier rows, including a placeholder from showEmptyState.
        paymentsContainerLayout.removeAllViews()
        if (showCashLess) {
            addCashLessOption(listener, addFundsClickHandler, workPlaceTitle, balanceNameTitle, balanceAmountTitle)
        }
        if (bonusBalanceIsUsable) {
            addBonusOption(listener, bonusBalance)
        }
        if (showSberPay) {
            addSberPayOption(listener, hasStoredCards)
        }

        if (hasStoredCards) {
            // addStoredCards resets addedCardItems first, so rows from an earlier call are dropped
            // from that list before new ones are added.
            addStoredCards(listener, cardList, cardDealFeeAmountTitle)
            addCardOption(listener, canAddCard)
        }

    }

    /**
     * Binds the order-finish switch: sets its checked state first, then attaches a listener that
     * forwards changes only while input is enabled. isEditMode reads this same switch.
     */
    override fun showMemberDetails(
        onChangeState: (Boolean) -> Unit,
        optionTitle: Boolean
    ) {
        familyOrderFinishPush.setChecked(optionTitle)
        familyOrderFinishPush.setSwitchListener { state ->
            if (inputEnabled) {
                onChangeState.invoke(state)
            }
        }
    }

    /**
     * Keeps enabled, clickable and focusable in step.
     */
    override fun setInviteMemberButtonState(active: Boolean) {
        inviteFamilyMemberButton.isEnabled = active
        inviteFamilyMemberButton.isClickable = active
        inviteFamilyMemberButton.isFocusable = active
    }

    /**
     * This handler isn't gated by inputEnabled; while input is locked, the send button is held
     * back only by setSwipeEnabled disabling it.
     */
    override fun setInviteMemberSendHandler(clickHandler: () -> Unit) {
        inviteFamilyMemberSendButton.setOnClickListener(View.OnClickListener {
            clickHandler.invoke()
        })
    }

    override fun setInviteMemberSendState(active: Boolean) {
        inviteFamilyMemberSendButton.isEnabled = active
        inviteFamilyMemberSendButton.isClickable = active
        inviteFamilyMemberSendButton.isFocusable = active
    }

    override fun setSendInviteButtonText(text: String) {
        inviteFamilyMemberSendButton.text = text
    }

    /**
     * Same as showMemberDetails but for the order-create switch, which isInviteValid reads.
     */
    override fun showRequestDetails(
        onChangeState: (Boolean) -> Unit,
        optionTitle: Boolean
    ) {
        familyOrderCreatePush.setChecked(optionTitle)
        familyOrderCreatePush.setSwitchListener { state ->
            if (inputEnabled) {
                onChangeState.invoke(state)
            }
        }
    }

    /**
     * Requires setupTopBar to have run first.
     */
    override fun setTopBarTitle(titleText: String?) {
        topBarView.setTitle(titleText)
        topBarView.onContentReady()
    }

    /**
     * Reports the order-finish switch state.
     */
    override fun isEditMode(): Boolean = familyOrderFinishPush.isChecked()

    /**
     * Gives the add-card row its enabled look, the same result as setAddCardOptionEnabled(true).
     */
    private fun updateAddCardOption() {
        addCardItem?.apply {
            setTitle(R.string.select_payment_options_add_card)
            setIconDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_add_card), false, false)
            setActiveTitle(true)
            setCheckIcon(BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
            isClickable = true
        }
    }

    /**
     * Styles the add_sber row. It has only one look, since its tap never adds anything to
     * selectedItems.
     */
    private fun updateSberPayOption() {
        sberPayItem?.apply {
            setTitle(R.string.add_sber_pay)
            setIconDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_sberpay_logo_04), true, true)
            setActiveTitle(true)
            setCheckIcon(BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
            isClickable = true
        }
    }

    /**
     * Redraws the bonus row from selectedItems with the same selected and unselected rules as the
     * balance row; it also switches the active state of the amount.
     */
    private fun updateBonusOption() {
        val selected = isSelected(PaymentOption("bonus"))

        bonusCard?.apply {
            setActiveTitle(selected)
            setActiveAmount(selected)
            val checkIcon = if (selected) {
                BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
            setCheckIcon(checkIcon)
            val iconBitmap = if (selected) {
                BitmapUtils.getDrawable(context, R.drawable.ic_bonus)
            } else {
                BitmapUtils.getTintedDrawable(context, R.drawable.ic_bonus, R.color.icon_disabled_color)
            }
            setIconDrawable(iconBitmap, false, false)
            val checkIcon2 = if (selected) {
                BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
            setCheckIcon(checkIcon2)
            alpha = if (selected) 1.0F else 0.5F
        }
    }

    /**
     * Shows the members subtitle only for non-empty text; null or "" clears and hides it.
     * resetSelection applies the same rule when it restores the main view.
     */
    override fun setPaymentSubtitle(subtitle: String?) {
        if (subtitle?.isNotEmpty() == true) {
            familyMembersSubtitleTextView.let {
                it.text = subtitle
                it.visibility = VISIBLE
            }
        } else {
            familyMembersSubtitleTextView.let {
                it.text = null
                it.visibility = GONE
            }
        }
    }

    // region private

    private fun inflateLayout() {
        // The layout is attached to this view. bindViews must run before disableOverScroll, which
        // reads the lateinit scrollView.
        LayoutInflater.from(context).inflate(R.layout.layout_family_view, this, true)
        bindViews()
        disableOverScroll(scrollView)
    }

    /**
     * Reinstalls the last built mask watcher; does nothing when there is none.
     */
    private fun applyPhoneMask() {
        phoneMaskWatcher?.installOn(phoneTextInput)
    }

    /**
     * Builds one stored-card row. A tap toggles PaymentOption(card.cardId), applies the same bonus
     * clean-up as the balance row, then calls the handler.
     */
    private fun addStoredCard(
        selectItemHandler: (PaymentOption) -> Unit,
        card: CardForStorage,
        cardCommission: String?
    ) {
        val cardItem = PaymentOptionsItemView(context)
        cardItem.setClickListener {
            if (!inputEnabled) {
                return@setClickListener
            }

            val paymentOption = PaymentOption(card.cardId)
            if (!isSelected(paymentOption)) {
                selectItem(paymentOption)
            } else {
                deselectItem(paymentOption)
            }

            if (!hasNonBonusSelection()) {
                selectedItems.clear()
                updateBonusOption()
            }

            selectItemHandler.invoke(paymentOption)
        }

        if (card.isSbp) {
            // isSbp entries get a formatted title with the card number inserted; other cards show
            // the number as it is.
            val sbpTitleFormat = context.getString(R.string.sbp_payment_option_title)
            val sbpTitle = String.format(sbpTitleFormat, card.number)
            cardItem.setTitle(sbpTitle)
        } else {
            cardItem.setTitle(card.number)
        }

        // The commission comment is shown unless the value is null, "0" or empty. The test
        // compares strings, so "1.5" shows a comment and "0.00" would show one too.
        if (cardCommission != null &&
            cardCommission != "0" &&
            cardCommission != ""
        ) {
            cardItem.setComment(
                context.getString(R.string.select_payment_options_card_commission, cardCommission)
            )
        }
        cardItem.setRemoveCardImageVisibility(false)

        // The row is recorded before updateCardOption, which draws nothing while addedCardItems is
        // empty.
        addedCardItems.add(cardItem)
        paymentsContainerLayout.addView(cardItem)
        updateCardOption(cardItem, card)
    }

    /**
     * Picks the icon by checking the type flags in order: isSbp first, then the two brand flags,
     * then a generic card icon. Selected rows get the plain icon and unselected rows a tinted one;
     * the check icon and alpha follow the balance row's rules.
     */
    private fun updateCardOption(cardItem: PaymentOptionsItemView, card: CardForStorage) {
        if (addedCardItems.isNotEmpty()) {
            val selected = isSelected(PaymentOption(card.cardId))

            if (card.isSbp) {
                cardItem.setIconDrawable(
                    if (selected) {
                        ContextCompat.getDrawable(context, R.drawable.ic_sbp)
                    } else {
                        BitmapUtils.getTintedDrawable(context, R.drawable.ic_sbp, R.color.icon_disabled_color)
                    }, false, false
                )
            } else if (card.isBrandVisa) {
                cardItem.setIconDrawable(
                    if (selected) {
                        ContextCompat.getDrawable(context, R.drawable.ic_visa)
                    } else {
                        BitmapUtils.getTintedDrawable(context, R.drawable.ic_visa, R.color.icon_disabled_color)
                    }, false, false
                )
            } else if (card.isBrandMasterCard) {
                cardItem.setIconDrawable(
                    if (selected) {
                        ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
                    } else {
                        BitmapUtils.getTintedDrawable(context, R.drawable.ic_mastercard, R.color.icon_disabled_color)
                    }, false, false
                )
            } else {
                cardItem.setIconDrawable(
                    if (selected) {
                        BitmapUtils.getDrawable(context, R.drawable.ic_bank_card)
                    } else {
                        BitmapUtils.getTintedDrawable(context, R.drawable.ic_bank_card, R.color.icon_disabled_color)
                    }, false, false
                )
            }

            cardItem.setActiveTitle(selected)

            val checkIcon = if (selected) {
                BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
            cardItem.setCheckIcon(checkIcon)
            cardItem.alpha = if (selected) 1.0F else 0.5F
        }
    }

    /**
     * Builds and installs the phone mask. A null or empty mask falls back to the library's
     * predefined Russian phone slots. Otherwise PhoneMaskSymbols.oldSymbol is replaced by
     * newSymbol, and then UnderscoreDigitSlotsParser reads the template. The mask is created
     * terminated, so typing can't go past its last slot. Any exception is logged, not rethrown; a
     * failed parse leaves phoneMaskWatcher unchanged.
     */
    private fun setPhoneMaskAndWatcher(mask: String?) {
        try {
            val maskToUse = if (mask.isNullOrEmpty()) {
                ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER!!
            } else {
                val hashedMask = mask.replace(
                    oldValue = PhoneMaskSymbols.oldSymbol.toString(),
                    newValue = PhoneMaskSymbols.newSymbol.toString()
                )
                ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots(hashedMask)!!
            }
            phoneMaskWatcher = ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(maskToUse))
            phoneMaskWatcher!!.installOn(phoneTextInput)
        } catch (e: Exception) {
            ErrorLogger.getInstance().log(e)
        }
    }

    /**
     * Called once from inflateLayout, after inflation, so every id is looked up inside
     * layout_family_view.
     */
    private fun bindViews() {
        scrollView = findViewById(R.id.family_root_view)
        rootLayout = findViewById(R.id.root_view)
        actionInProgress = findViewById(R.id.load_progress)

        familyPaymentsTitleTextView = findViewById(R.id.family_payments_title)
        familyPaymentsTitleDividerView = findViewById(R.id.family_payments_title_divider_0)
        familyPaymentsSubtitleTextView = findViewById(R.id.family_payments_subtitle)
        familyPaymentsSubtitleDividerView = findViewById(R.id.family_members_divider)
        paymentsContainerLayout = findViewById(R.id.family_payments_items)

        familyMembersTitleTextView = findViewById(R.id.family_members_title)
        familyMembersSubtitleTextView = findViewById(R.id.family_members_subtitle)
        familyMembersLayout = findViewById(R.id.family_members)
        inviteFamilyMemberButton = findViewById(R.id.invite_family_members)

        whiteFlap = findViewById(R.id.white_flap)

        paymentsDelimiterView = findViewById(R.id.family_payments_delimiter)
        pushDelimiterView = findViewById(R.id.family_push_delimiter)

        familyPushTitleTextView = findViewById(R.id.family_push_title)
        familyPushTitleDividerView = findViewById(R.id.family_push_title_divider)
        familyPushSubtitleTextView = findViewById(R.id.family_push_subtitle)
        familyOrderCreatePush = findViewById(R.id.layout_settings_push_info_family_order_create)
        familyOrderFinishPush = findViewById(R.id.layout_settings_push_info_family_order_finish)

        nameTextInput = findViewById(R.id.family_payments_name_value)
        phoneTextInput = findViewById(R.id.family_payments_phone_value)
        inviteFamilyMemberSendButton = findViewById(R.id.family_payments_invite_send)
        familyInviteResultComment = findViewById(R.id.family_invite_result_header)
        familyInviteResultImage = findViewById(R.id.family_invite_result_img)
    }

    /**
     * Adds only if absent, so this path keeps each option in the list at most once.
     */
    private fun selectItem(item: PaymentOption) {
        if (!selectedItems.contains(item)) {
            selectedItems.add(item)
        }
    }

    /**
     * Selection checks throughout the class go through this, so they all share PaymentOption's
     * equality.
     */
    private fun isSelected(item: PaymentOption): Boolean {
        return selectedItems.contains(item)
    }

    /**
     * Removes the first equal entry; does nothing when there is none.
     */
    private fun deselectItem(item: PaymentOption) {
        selectedItems.remove(item)
    }

    /**
     * Attaches a watcher whose afterTextChanged copies both fields into familyMember and passes it
     * to callback; the other two TextWatcher hooks are left empty.
     */
    private fun watchInput(textInputEditText: TextInputEditText, callback: (FamilyMember) -> Unit) {
        textInputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                saveMemberInput()
                callback.invoke(familyMember)
            }
        })
    }

    /**
     * Detaches the watcher from the phone field; does nothing when no mask was built.
     */
    private fun clearPhoneMask() {
        phoneMaskWatcher?.removeFromTextView()
    }

    /**
     * True when something other than bonus is selected. Two or more entries count as true straight
     * away, assuming no duplicates, since at most one can then be bonus. One entry counts only if
     * its id isn't "bonus". Examples: [] → false, [bonus] → false, [card] → true, [bonus,
     * cash_less] → true.
     */
    private fun hasNonBonusSelection(): Boolean {
        if (selectedItems.size > 1) {
            return true
        }

        if (selectedItems.isEmpty()) {
            return false
        }

        val first = selectedItems[0]
        return first.id != "bonus"
    }

    /**
     * Trims both texts, so values saved here carry no surrounding spaces.
     */
    private fun saveMemberInput() {
        familyMember.name = nameTextInput.text.toString().trim()
        familyMember.phone = phoneTextInput.text.toString().trim()
    }
    // endregion

    override fun getFamilyMemberName(): String = nameTextInput.text.toString().trim()
    /**
     * Both getters trim like saveMemberInput but read the fields directly, so after
     * clearInviteFields they can differ from familyMember until the next edit.
     */
    override fun getFamilyMemberPhone(): String = phoneTextInput.text.toString().trim()

    /**
     * Reports the order-create switch state.
     */
    override fun isInviteValid(): Boolean = familyOrderCreatePush.isChecked()

    /**
     * Rebuilds the member rows; a null list leaves the section empty. A row tap calls editListener
     * with the employee id 150 ms later on the main looper, not during the tap itself. Removal is
     * forwarded by the row to removeListener.
     */
    override fun showMembersList(
        employees: List<ClientInfo.Employee>?,
        editListener: (Int) -> Unit,
        removeListener: (ClientInfo.Employee) -> Unit
    ) {
        familyMembersLayout.removeAllViews()
        employees?.forEach { emp ->
            EmployeeItemView(context).apply {
                setEmployee(emp)
                setEditable(true)
                setOnClickListener {
                    val delay = 150L
                    Handler(Looper.getMainLooper()).postDelayed({
                        editListener.invoke(emp.id)
                    }, delay)
                }
                setOnRemoveEmployeeListener(removeListener)
                familyMembersLayout.addView(this)
            }
        }
    }

    /**
     * Returns to the main state: hides the invite form and the result, then shows every main
     * section again, with the members subtitle only when it has text. The overlay from
     * setSwipeEnabled is left as it is.
     */
    override fun resetSelection() {
        (nameTextInput.parent.parent as TextInputLayout).visibility = GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = GONE
        inviteFamilyMemberSendButton.visibility = GONE
        familyInviteResultComment.visibility = GONE
        familyInviteResultImage.visibility = GONE

        familyPaymentsTitleTextView.visibility = VISIBLE
        familyPaymentsSubtitleTextView.visibility = VISIBLE
        paymentsContainerLayout.visibility = VISIBLE
        familyMembersTitleTextView.visibility = VISIBLE
        if (familyMembersSubtitleTextView.text.isNotEmpty())
            familyMembersSubtitleTextView.visibility = VISIBLE
        else
            familyMembersSubtitleTextView.visibility = GONE

        familyMembersLayout.visibility = VISIBLE
        inviteFamilyMemberButton.visibility = VISIBLE
        paymentsDelimiterView.visibility = VISIBLE
        familyPaymentsTitleDividerView.visibility = VISIBLE
        familyPaymentsSubtitleDividerView.visibility = VISIBLE
        pushDelimiterView.visibility = VISIBLE
        familyPushTitleTextView.visibility = VISIBLE
        familyPushTitleDividerView.visibility = VISIBLE
        familyPushSubtitleTextView.visibility = VISIBLE
        familyOrderCreatePush.visibility = VISIBLE
        familyOrderFinishPush.visibility = VISIBLE
    }
    /**
     * Dismisses the last snackbar, if there is one.
     */
    override fun clearErrors() {
        snackbar?.dismiss()
    }

    /**
     * Replaces any visible snackbar with a short one anchored on rootLayout; its action button
     * dismisses it.
     */
    override fun showError(text: String) {
        snackbar?.run { if (isShown()) snackbar?.dismiss() }

        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).apply {
            setAction(R.string.app_error_dialog_btn) {
                // Reads the field at tap time, which refers to this snackbar unless a newer one
                // has replaced it.
                snackbar!!.dismiss()
            }
            show()
        }
    }

    companion object
}
