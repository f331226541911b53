/*
 * Drives the order panel: before an order exists it lists available crews in a swipe pager and
 * shows status messages, and after creation it shows the assigned crew and an order detail view
 * from which one editor at a time can be opened (route, crew group, payments, bonus, requirements,
 * comment, phone, order time, transporter, flight number). mCurrentParam records which editor is
 * open. Each edit request sets it, then cross-fades the detail view into that editor with
 * animateViewSwap. finishCurrentEdit reads it to save the editor's values and picks the views to
 * swap; when that fade ends, applyEditChanges writes the editor's UpdatedOrder into OrderManager2
 * and resetEditState steps mCurrentParam back one level. Order data comes from the OrderManager
 * and OrderManager2 singletons, and the host is driven through OrderContentListener. initView must
 * run before other calls, and hideEditAddresses nulls most child view fields, so methods that
 * dereference them without a check cannot run after it.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import com.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import com.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;

import payment.PaymentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Flowable;

import org.reactivestreams.Publisher;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import app.ui.base.CrewGroupPagerView;
import app.ui.base.OverscrollDisabledLayout;

import types.AddressType;
import states.ContainerState;
import events.OrderEvent;
import states.OrderState;
import states.TabType;
import states.ViewState;

import orders.OrderManager;
import orders.OrderManager2;
import app.requirements.RequirementsManager;
import logging.ErrorLogger;
import analytics.Analytics;
import config.ConfigManager;
import config.AppConfig;
import search.AddressSearch;
import text.DateUtils;
import dialogs.AlertDialogs;

public class OrderContentView extends OverscrollDisabledLayout
     implements
        MenuTrackListView.MenuTrackListListener,
        MenuComboAddressesView.AddressesListener,
        OrderDetailView.Listener,
        CrewGroupPagerView.CrewGroupPagerListener,
        MenuSelectRequirementsListView.Listener,
        MenuCommentView.CommentListener,
        PhoneToDialView.PhoneListener,
        MenuSelectPreOrderView.PreOrderListener,
        SelectCrewPagerView.PagerListener,
        SelectCrewSwipePagerView.SelectionListener,
        PaymentOptionsListView.PaymentOptionsListener,
        MenuBonusView.BonusChangeListener,
        TransporterInfoView.TransporterListener
{
    /**
     * Tab indices passed to selectTab, which compares the boxed argument with equals and maps 0, 1
     * and 2 to the NEAREST, MOST_RATED and FAVOURITE tab types.
     */
    public static final Integer TAB_NEAREST = 0;
    public static final Integer TAB_MOST_RATED = 1;
    public static final Integer TAB_FAVOURITE = 2;

    /**
     * Read from string resources through the application singleton when the class is first loaded,
     * so the application must already exist by then; formatCrewListLog fills it with three
     * arguments: tab type, active crew and the formatted crew list.
     */
    private static final String CREW_LIST_FORMAT = TaxophoneApplication.instance().getString(R.string.select_crew_list_view_tab_content_info);

    private ViewGroup mRootContainer;
    private CrewsPagerPlaceholder mPlaceholder;
    private SingleLineViewPlaceholder mSingleLinePlaceholder;
    private DoubleLineViewPlaceholder mDoubleLinePlaceHolder;
    /**
     * Position in MessagesPager.MessageType values for the next rotating auto-search message;
     * getAutoSearchMessage wraps it back to 0 at the enum's length, and stopAutoSearch resets it
     * so a new cycle starts from the first message.
     */
    private long mAutoSearchTextIndex;

    private ProgressBar mOrderProgress, mCostProgressBar, mLoadProgress;
    private TextView mMessageView, mCostTextView;

    private SelectCrewPagerView mAvailableCrewsPagerView;
    private SelectCrewSwipePagerView mAvailableCrewsPagerSwipeView;
    private ComboCrewInfoView mComboCrewInfoView;
    private OrderDetailView mOrderDetailView;

    /**
     * Editor remembered by saveCurrentEditView; showAcceptedCrews makes it visible again instead
     * of the detail view, and clearing it to null makes that method fall back to the detail view.
     */
    private View mWhiteFlap, mActiveEditView;

    private MessagesPager mAutoSearchPager;
    private CombinedMessageTimerView mCombinedTimerView;
    private AddressType mAddressType;
    private MenuTrackListView mTrackListView;
    private MenuComboAddressesView mAddressesView;
    private CrewGroupDetailInfoPagerView mCrewsView;
    private MenuSelectRequirementsListView mRequirementsView;
    private MenuCommentView mCommentView;
    private PhoneToDialView mPhoneView;
    private MenuSelectPreOrderView mPreOrderView;
    private TransporterInfoView mTransporterView;
    private FlightNumberView mFlightNumberView;
    /**
     * Cached crew item height in pixels, where 0 means not yet measured; getItemHeight fills it,
     * resetScrollOffset clears it, and getItemHeightForSelection overwrites it with the message
     * view's height when no crews are listed.
     */
    private int mCachedItemHeight;
    /**
     * Last crew list handed to the swipe pager; showAvailableCrews compares each new list against
     * it to decide whether to reload items and notify the host, and showAssignedCrew replaces it
     * with a one-element list.
     */
    private List mList;
    private PaymentOptionsListView mPaymentOptionsView;
    private MenuBonusView mMenuBonusView;
    /**
     * Handler and runnable of the single pending delayed action set by setPreviousViewHandler;
     * both are set together and cleared together in cancelPreviousViewHandler, so both null means
     * nothing is pending.
     */
    private Handler mPreviousHandler;
    private Runnable mEndAction;
    /**
     * Subscription of the rotating auto-search message timer; null means no timer runs, which
     * startAutoSearchTimer and the message paths use to start at most one timer.
     */
    private Disposable mAutoSearchDisposable;

    /**
     * Panel state read by updateContainerVisibility and getViewToAlphaAnimation; set at init from
     * AppConfig and later by the host through setAnimatingContainerState.
     */
    private ContainerState mContainerState;
    private TabType mTabType = TabType.NEAREST;
    private OrderState mOrderState = OrderState.SELECTING_AVAILABLE_CREW;
    /**
     * True once the user has picked a crew in the list; while false, showAvailableCrews may
     * auto-select the first crew of the current tab, and selectTab sets it back to false.
     */
    private boolean mIsListSelected;
    private boolean mCrewSelectionDone;
    /**
     * Set by markOrderDetailEdit and consumed by resetDSPList, which then clears mCurrentParam
     * even when a created order exists.
     */
    private boolean mResetMode;
    /**
     * Set when the user picks from the waiting list; showAssignedCrew consumes it to clear
     * mCurrentParam for an order not yet created.
     */
    private boolean mIsWaitingListDisplay;
    /**
     * Set by markMessageReady; updateCrewsVisibility and showCrewInfoOnly consume it to clear
     * mCurrentParam even when a created order exists.
     */
    private boolean mFlagMessageReady;
    private boolean mIsSuggestedEditByClick;
    /**
     * While true, set through setOrderUpdatedNow, most edit requests and startSuggestedView return
     * without opening an editor.
     */
    private boolean mIsAddressEdit;
    /**
     * True when the user confirmed the edit; finishCurrentEdit then commits the crew group choice
     * and skips the delayed payments or bonus reset, and clears the flag at its end.
     */
    private boolean mDoneClicked;
    private boolean mOrderOptionsEdit;
    /**
     * True from the hand-off to the host's suggested address search until showTrackAfterSuggested
     * runs; while set, finishCurrentEdit routes back through that method instead of closing the
     * editor.
     */
    private boolean mIsSuggestedDisplayed;
    /**
     * Only read by resetSelection, which ignores departure edit requests while it is false.
     */
    private boolean mDepartureEditEnabled = true;

    /**
     * Host callbacks through which the panel drives the footer, buttons, dragging, loading
     * indicator, title and map; each call in this class is guarded by a null check on mListener,
     * so without a host those effects are skipped.
     */
    public interface OrderContentListener{
        boolean isAutoSearchActive();

        void updatePaymentsPanel();

        void updateRequirements(UpdatedOrder order);

        void onAddressesShown();

        boolean isCollapsed();

        void setExtraButtonVisible(boolean show);

        void setCloseAction(Runnable onClick);

        void onCrewChosen();

        void setPanelVisible(boolean visible);

        void onSuggestedShown();

        void setOrderPanelState(boolean orderPanelShow, boolean isAddressEdit);

        void setTitle(String title);

        boolean isEditLocked();

        void onRefreshRequested();

        void onCrewGroupRestored();

        void onCrewSelected(CrewInfo info);

        void setLoadingVisible(boolean show);

        void onBackRequested();

        boolean isPaymentSaveAllowed();

        void setFooterAction(boolean show, Runnable onEditClick, boolean clickOK, boolean showEditDialog);

        void onCrewChanged();

        void startSuggestedEdit(AddressType type, UpdatedOrder order, Runnable onEndAction);

        void resetMapAndRun(Runnable action);

        void setCloseButtonVisible(boolean value);

        void onCrewGroupShown();

        void setCrewTab(TabType tab);

        void expandPanel();

        void setMainContainerDraggingState(boolean enabled);

        void onCityChanged(CityInfo city);

        void setDoneButton(PaymentOptionsForEdit options, String doneTitle);
    }

    @Keep
    private enum CurrentParamEdit {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        PAYMENTS,
        BONUS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        TRANSPORTER,
        FLIGHT_NUMBER
    }

    @Keep
    public enum PlaceHoldersType {
        LIST_CHOICE,
        PRE_ORDER,
        AUTO_SEARCH,
        ORDER_STATE
    }

    private CurrentParamEdit mCurrentParam;
    /**
     * Shared by the crew info view, the detail view and the auto-search timer subscription;
     * hideEditAddresses clears it, disposing every subscription it holds.
     */
    private final CompositeDisposable mTimerHolder = new CompositeDisposable();
    private OrderContentListener mListener;

    /**
     * Only calls super: the layout is not inflated and no field is set until initView runs.
     */
    public OrderContentView(Context context) {
        super(context);
    }

    /**
     * Returns the inflated root container instead of the window's root, so this is null until
     * initView has run findViews.
     */
    @Override
    public ViewGroup getRootView() {
        return mRootContainer;
    }

    private void logCrewSwipe() {
        Analytics.getInstance().logEvent("on_crew_swipe", new Bundle());
    }

    private void logCrewSelectFromList() {
        Analytics.getInstance().logEvent("on_crew_select_from_list", new Bundle());
    }

    /**
     * The running check keeps repeated calls from restarting the countdown of a timer already
     * shown.
     */
    private void showCombinedTimer() {
        mCombinedTimerView.setVisibility(VISIBLE);
        if (!mCombinedTimerView.isTimerRunning()) {
            mCombinedTimerView.startTimer();
        }
    }

    /**
     * Null-tolerant because setAutoSearchText can reach it before findCombinedTimerView has
     * assigned the field.
     */
    private void hideCombinedTimer() {
        if (mCombinedTimerView != null) {
            mCombinedTimerView.stopTimer();
            mCombinedTimerView.setVisibility(GONE);
        }
    }

    /**
     * Schedules one action 750 ms ahead, well after the 150 ms fade, and ignores the call while
     * another action is still pending; cancelPreviousViewHandler drops it, for example when a new
     * edit closes first.
     */
    private void setPreviousViewHandler(BaseActivity.Action action) {
        if (mPreviousHandler == null && mEndAction == null) {
            mPreviousHandler = new Handler();
            mEndAction = () -> runPreviousAction(action);
            mPreviousHandler.postDelayed(mEndAction, 750);
        }
    }

    /**
     * Switches to the swipe pager and hides every editor; clearing mActiveEditView means a later
     * showAcceptedCrews returns to the detail view rather than to an editor.
     */
    public void showCrewSelection() {
        mMessageView.setVisibility(GONE);
        mComboCrewInfoView.setVisibility(GONE);

        mAvailableCrewsPagerView.setVisibility(GONE);
        mAvailableCrewsPagerSwipeView.setVisibility(VISIBLE);
        mAvailableCrewsPagerView.setAlpha(1);

        mTrackListView.setVisibility(GONE);
        mAddressesView.setVisibility(GONE);
        mCrewsView.setVisibility(GONE);
        mPaymentOptionsView.setVisibility(GONE);
        mMenuBonusView.setVisibility(GONE);
        mRequirementsView.setVisibility(GONE);
        mCommentView.setVisibility(GONE);
        mPhoneView.setVisibility(GONE);
        mPreOrderView.setVisibility(GONE);
        mTransporterView.setVisibility(GONE);
        mFlightNumberView.setVisibility(GONE);
        mActiveEditView = null;
    }

    /**
     * Comment and phone editors hold the text focus, so the keyboard is dismissed from them; for
     * any other state it is dismissed from this view.
     */
    private void hideEditKeyboard() {
        if (mCurrentParam == CurrentParamEdit.COMMENT) {
            if (mCommentView != null)
                hideKeyboard(mCommentView);
        } else if (mCurrentParam == mCurrentParam.PHONE) {
            if (mPhoneView != null)
                hideKeyboard(mPhoneView);
        } else
            hideKeyboard(this);
    }

    /**
     * INVISIBLE keeps the pagers' layout space, unlike the GONE used by hideOrderDetail for the
     * detail and editors.
     */
    public void hideCrewsPanel() {
        hideOrderDetail();
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerView.setVisibility(INVISIBLE);
    }

    /**
     * Acts only while the payments editor is both open and visible, marking its user data as
     * loaded so it leaves the waiting state set by onPaymentEditRequested.
     */
    public void onPaymentsShown() {
        if (mPaymentOptionsView != null && mPaymentOptionsView.getVisibility() == VISIBLE &&
                mCurrentParam == CurrentParamEdit.PAYMENTS) {
            mPaymentOptionsView.onViewResumed();
            mPaymentOptionsView.setUserDataLoadComplete(true);
        }
    }

    /**
     * Hands each editor a fresh UpdatedOrder built from OrderManager2's current one, so editors
     * reflect the stored order after it changed elsewhere; the payments and bonus views get fresh
     * options from PaymentManager, which are null when it has none.
     */
    public void refreshEditors() {
        if (mOrderDetailView != null)
            mOrderDetailView.onContentReady();

        if (mAddressesView != null) {
            mAddressesView.setUpdatedOrder(createUpdatedOrderCopy());
            mAddressesView.onContentReady();
        }

        if (mTrackListView != null) {
            mTrackListView.setUpdatedOrder(createUpdatedOrderCopy());
            mTrackListView.onContentReady();
        }

        if (mCrewsView != null) {
            mCrewsView.setUpdatedOrder(createUpdatedOrderCopy());
            mCrewsView.onContentReady();
        }

        // The requirements editor is refreshed only when it already holds an order, and
        // RequirementsManager is first told that order's crew type so the options match it.
        if (mRequirementsView != null) {
            UpdatedOrder order = mRequirementsView.getUpdatedOrder();
            if (order != null) {
                RequirementsManager.getInstance().refreshCrew(order.getUsedCrewType());
                mRequirementsView.setUpdatedOrder(createUpdatedOrderCopy());
                mRequirementsView.onContentReady();
            }
        }

        if (mCommentView != null) {
            mCommentView.setUpdatedOrder(createUpdatedOrderCopy());
            mCommentView.onContentReady();
        }

        if (mPhoneView != null) {
            mPhoneView.setUpdatedOrder(createUpdatedOrderCopy());
            mPhoneView.onContentReady();
        }

        if (mPreOrderView != null) {
            mPreOrderView.setUpdatedOrder(createUpdatedOrderCopy());
            mPreOrderView.onContentReady();
        }

        if (mMenuBonusView != null) {
            mMenuBonusView.setPaymentOptions(createPaymentOptions());
        }

        if (mPaymentOptionsView != null) {
            mPaymentOptionsView.setPaymentOptions(createPaymentOptions());
        }
    }

    /**
     * With a host, shows the swipe pager; mCurrentParam is cleared only when no order has been
     * created yet or a ready message was marked, and that mark is consumed here.
     */
    public void updateCrewsVisibility() {
        if (mListener != null) {
            mAvailableCrewsPagerSwipeView.setVisibility(VISIBLE);
            mAvailableCrewsPagerView.setVisibility(GONE);

            if (mListener != null && (OrderManager2.getInstance().getCreatedOrder() == null || mFlagMessageReady)) {
                mFlagMessageReady = false;
                mCurrentParam =  null;
            }
        }
    }

    /**
     * Remembers the open editor only when one other than DETAIL is open; otherwise the previously
     * saved editor stays.
     */
    public void saveCurrentEditView() {
        if (isEditing()) {
            mActiveEditView = getCurrentEditView();
        }
    }

    /**
     * Cross-fades two views over 150 ms and runs onEndAction when the fade-in ends. If either view
     * is null nothing happens and onEndAction never runs: with mCurrentParam at DETAIL or null,
     * getViewToHide returns null, so finishCurrentEdit then starts no swap and applyEditChanges is
     * not reached.
     */
    private void animateViewSwap(final View viewToHide, View viewToShow, final Runnable onEndAction) {
        if (viewToHide != null && viewToShow != null) {
            viewToHide.animate()
                    .alpha(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .withEndAction(() -> hideAndResetAlpha(viewToHide))
                    .start();
            // Alpha is set to 0 before the view becomes visible so it does not appear for a frame
            // at full opacity before the fade-in starts.
            viewToShow.setAlpha(0);
            viewToShow.setVisibility(View.VISIBLE);
            viewToShow.animate()
                    .alpha(1)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .withEndAction(onEndAction)
                    .start();
        }
    }

    /**
     * Alpha goes back to 1 after hiding so a later plain setVisibility(VISIBLE) shows the view
     * opaque rather than still faded out.
     */
    private static void hideAndResetAlpha(View viewToHide) {
        viewToHide.setVisibility(View.GONE);
        viewToHide.setAlpha(1);
    }

    /**
     * Used as the host's close action after suggested search returns: it fades out the open editor
     * and runs applyEditChanges when done.
     */
    private void swapToPreviousView() {
        animateViewSwap(getViewToHide(), getViewToShow(), getFinishClickHandler());
    }

    private Runnable getFinishClickHandler() {
        return this::applyEditChanges;
    }

    /**
     * Forces getItemHeight to measure again on its next call.
     */
    public void resetScrollOffset() {
        mCachedItemHeight = 0;
    }

    /**
     * defer makes each timer tick call getAutoSearchMessage at subscription time, so every tick
     * yields the next message rather than one value captured once.
     */
    private Flowable createAutoSearchObservable(long value) {
        return Flowable.defer(this::createAutoSearchPublisher);
    }

    private Publisher createAutoSearchPublisher() {
        return Flowable.fromCallable(this::getAutoSearchMessage);
    }

    /**
     * Must run right after inflation since every setup step uses these fields. It also hides the
     * order and cost progress bars and the cost text until needed, and shares mTimerHolder with
     * the crew info and detail views so their timers are disposed together with the panel's.
     */
    private void findViews() {
        mRootContainer = findViewById(R.id.root_view);
        mPlaceholder = findViewById(R.id.crews_pager_placeholder);
        mSingleLinePlaceholder = findViewById(R.id.single_line_placeholder);
        mDoubleLinePlaceHolder = findViewById(R.id.double_line_placeholder);

        mAvailableCrewsPagerSwipeView = findViewById(R.id.horizontal_swipe_stack_view);

        mComboCrewInfoView = findViewById(R.id.available_crews_info_view);
        mComboCrewInfoView.setDisposables(mTimerHolder);
        mMessageView = findViewById(R.id.info_message);

        mOrderProgress = findViewById(R.id.order_update_progress);
        mOrderProgress.setVisibility(GONE);
        mCostProgressBar = findViewById(R.id.cost_load_progress);
        mCostProgressBar.setVisibility(GONE);
        mCostTextView = findViewById(R.id.preliminary_cost_value_text_view);
        mCostTextView.setVisibility(INVISIBLE);

        mAvailableCrewsPagerView = findViewById(R.id.available_crews_pager_view);
        mAvailableCrewsPagerView.setListener(this);

        mOrderDetailView = findViewById(R.id.order_detail_view);
        mOrderDetailView.setDisposable(mTimerHolder);

        mTrackListView = findViewById(R.id.menu_track_list_view);
        mAddressesView = findViewById(R.id.suggested_addresses_view);
        mCrewsView = findViewById(R.id.crew_groups_pager_view);
        mPaymentOptionsView = findViewById(R.id.payments_view);
        mPaymentOptionsView.setListener(this);
        mPaymentOptionsView.setViewState(ViewState.ORDER_EDIT);

        mMenuBonusView = findViewById(R.id.bonus_view);
        mMenuBonusView.setDisplayMode(MenuBonusView.DisplayMode.EDIT_ORDER);
        mMenuBonusView.setListener(this);
        mRequirementsView = findViewById(R.id.requirements_view);
        mCommentView = findViewById(R.id.comment_view);
        mPhoneView = findViewById(R.id.phone_view);
        mPreOrderView = findViewById(R.id.pre_order_view);
        mTransporterView = findViewById(R.id.transporter_view);
        mTransporterView.setListener(this);
        mFlightNumberView = findViewById(R.id.flight_number_view);
        mWhiteFlap = findViewById(R.id.white_flap);
        mLoadProgress = findViewById(R.id.load_progress);
    }

    /**
     * The addresses view starts hidden in order-edit mode for the departure address; the show
     * requests switch its display type before it is faded in.
     */
    private void setupAddressesView() {
        mAddressesView.setListener(this);
        mAddressesView.setVisibility(GONE);
        mAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        mAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        mAddressesView.reloadAddresses(false);
    }

    /**
     * The requirements editor works on its own UpdatedOrder copy of the created order's edit state
     * from the start.
     */
    private void setupRequirementsView() {
        if (mRequirementsView != null) {
            mRequirementsView.setListener(this);
            mRequirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
            mRequirementsView.setUpdatedOrder(createUpdatedOrderCopy());
            mRequirementsView.onContentReady();
        }
    }

    private void setupSwipePager() {
        mAvailableCrewsPagerSwipeView.setListener(this);
        mAvailableCrewsPagerSwipeView.setOnViewPagerClickListener(this::onViewPagerClick);
    }

    /**
     * A tap picks the shown crew only when crew search is allowed (no created order, or the driver
     * refused) and that crew is not already selected: the old choice is cleared, the new one
     * stored, crew selection enabled in AppConfig, and onContentReady re-run before the host and
     * analytics hear of the change.
     */
    private void onViewPagerClick(ViewPager pager) {
        if (mAvailableCrewsPagerSwipeView != null) {
            CrewInfo selectedCrew = mAvailableCrewsPagerSwipeView.getSelectedItem();
            OrderManager orderManager = OrderManager.getInstance();
            AppConfig appConfig = AppConfig.getInstance();
            Analytics analytics = Analytics.getInstance();

            if (selectedCrew != null && isCrewSearchAllowed() && !orderManager.isSelectedCrew(selectedCrew)) {
                OrderManager2.getInstance().clearCrewSelection();
                OrderManager2.getInstance().setSelectedCrew(selectedCrew);
                appConfig.setCrewSelectEnabled(true);
                onContentReady();

                if (mListener != null)
                    mListener.onCrewChanged();

                analytics.setSelectionSource("by_crew_info");
                analytics.logCrewSelected();
            }
        }
    }

    private void setupCommentView() {
        if (mCommentView != null) {
            mCommentView.setListener(this);
            mCommentView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPhoneView() {
        if (mPhoneView != null) {
            mPhoneView.setListener(this);
            mPhoneView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPreOrderView() {
        if (mPreOrderView != null) {
            mPreOrderView.setListener(this);
            mPreOrderView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
            mPreOrderView.initDefaults();
        }
    }

    /**
     * The crew group pager gets the activity's tab layout as its indicator only when the context
     * is a SelectCrewActivity; in any other host it has none.
     */
    private void setupCrewGroupView() {
        if (mCrewsView != null) {
            mCrewsView.setListener(this);
            mCrewsView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);
            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity activity = (SelectCrewActivity) getContext();
                mCrewsView.setIndicator(activity.getTabLayout());
            }
        }
    }

    private void setupOrderDetailListener() {
        mOrderDetailView.setListener(this);
    }

    private void setupTrackListView() {
        mTrackListView.setListener(this);
        mTrackListView.setDisplayType(MenuTrackListView.DisplayType.CREATED_ORDER);
        mTrackListView.setVisibility(GONE);
    }

    /**
     * Must be called once after construction and before any other method. The order matters: the
     * layout is inflated, findViews assigns the fields, the container state is read from
     * AppConfig, and only then are listeners and modes set on the child views.
     */
    public void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_order_content_view, this, true);
        findViews();
        setupOrderDetailListener();
        initContainerState();
        setupSwipePager();
        setupTrackListView();
        setupAddressesView();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
        findMessagesPager();
        findCombinedTimerView();
    }

    /**
     * The white flap is shown with the progress bar, covering the content while loading.
     */
    @Override
    public void setLoading(boolean value) {
        mLoadProgress.setVisibility(value ? VISIBLE : GONE);
        mWhiteFlap.setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * Clears the edit state entirely, so isNoEdit becomes true and getViewToShow falls back to the
     * detail view.
     */
    public void resetPaymentCostFlags() {
        mCurrentParam = null;
    }

    /**
     * Nothing changes when OrderManager2 cannot calculate a cost; otherwise the progress bar and
     * cost text swap, with the text INVISIBLE rather than GONE so its space stays.
     */
    public void setCostLoading(boolean loading) {
        if (OrderManager2.getInstance().canCalculateCost()) {
            mCostProgressBar.setVisibility(loading ? VISIBLE : GONE);
            mCostTextView.setVisibility(loading ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * Marks the detail view as current with no editor open; isEditing returns false for this
     * value.
     */
    public void resetEditToDetail() {
        mCurrentParam =  CurrentParamEdit.DETAIL;
    }

    /**
     * Opens the address search under the route editor: crew views are hidden, payments
     * deactivated, and the track list fades into the addresses view, whose content is filled by
     * showSuggestedAddressesEditor when the fade ends. Ignored while mIsAddressEdit is set.
     */
    public void startSuggestedView() {
        if (mIsAddressEdit) return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);

        mCurrentParam =  CurrentParamEdit.SUGGESTED;
        mPaymentOptionsView.setActive(false);
        animateViewSwap(mTrackListView, mAddressesView, this::showSuggestedAddressesEditor);
    }

    /**
     * Reacts to the created order's server state: "new" hides all placeholders and refreshes the
     * status message, "driver_refused" loads the order into the crew info view and shows it only
     * if the host reports the panel as not collapsed; other states and a missing order change
     * nothing.
     */
    public void updateViewsForOrderState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        if (order != null) {
            String orderState = order.getState();

            if (orderState != null) {
                switch (orderState) {
                    case "new":
                        mPlaceholder.setVisibility(GONE);
                        mSingleLinePlaceholder.setVisibility(GONE);
                        mDoubleLinePlaceHolder.setVisibility(GONE);
                        setAutoSearchText(false);
                        break;
                    case "driver_refused":
                        mSingleLinePlaceholder.setVisibility(GONE);
                        mDoubleLinePlaceHolder.setVisibility(GONE);
                        mPlaceholder.setVisibility(GONE);
                        mComboCrewInfoView.setContent(order);
                        if (mListener != null && !mListener.isCollapsed())
                            mComboCrewInfoView.setVisibility(VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * With a created order and its edit copy, the cost of the edited crew type is formatted by
     * PaymentManager; a "~" prefix marks an estimate that is not final and above zero, so a cost
     * of 0 gets no prefix. When cost cannot be calculated both views are hidden.
     */
    public void updatePreliminaryCost() {
        if (OrderManager2.getInstance().canCalculateCost()) {
            UpdatedOrder updatedOrder = OrderManager2.getInstance().getUpdatedOrder();
            CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();

            if (updatedOrder != null && createdOrder != null) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
                CrewType crewType = updatedOrder.getUsedCrewType();
                if (crewType != null) {
                    OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
                    String estimatePrefix = !crewType.isEstimateIsFinal() && cost.getCost() > 0 ? "~" : "";
                    mCostTextView.setText(String.format("%1$s%2$s", estimatePrefix, PaymentManager.getInstance().formatPriceLabel(cost.getCost())));
                    mCostTextView.setVisibility(VISIBLE);
                    mCostProgressBar.setVisibility(GONE);
                }
            }
        } else {
            mCostTextView.setVisibility(View.GONE);
            mCostProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Of the twelve values, only DETAIL and SUGGESTED make this true; every editor value and null
     * make it false. applyEditChanges uses it to keep a footer for a nested return, and
     * onAutoSearchMessage to suppress messages.
     */
    private boolean isEditingOther() {
        return mCurrentParam != null &&
                (mCurrentParam != CurrentParamEdit.ADDRESSES &&
                        mCurrentParam != CurrentParamEdit.CREW_GROUP &&
                        mCurrentParam != CurrentParamEdit.PAYMENTS &&
                        mCurrentParam != CurrentParamEdit.BONUS &&
                        mCurrentParam != CurrentParamEdit.REQUIREMENTS &&
                        mCurrentParam != CurrentParamEdit.COMMENT &&
                        mCurrentParam != CurrentParamEdit.PHONE &&
                        mCurrentParam != CurrentParamEdit.ORDER_TIME &&
                        mCurrentParam != CurrentParamEdit.TRANSPORTER &&
                        mCurrentParam != CurrentParamEdit.FLIGHT_NUMBER);

    }

    /**
     * Applies only while crews are being selected; in other order states the detail view and
     * editors are left as they are.
     */
    public void resetSelectionState() {
        if (mOrderState == OrderState.SELECTING_AVAILABLE_CREW) {
            mOrderDetailView.setVisibility(View.GONE);

            hideAllEditViews();
        }
    }

    /**
     * Hides every editor and the cost views but leaves the detail view and crew views alone.
     */
    private void hideAllEditViews() {
        mTrackListView.setVisibility(View.GONE);
        mAddressesView.setVisibility(GONE);
        mCrewsView.setVisibility(GONE);
        mPaymentOptionsView.setVisibility(GONE);
        mMenuBonusView.setVisibility(GONE);
        mRequirementsView.setVisibility(GONE);
        mPreOrderView.setVisibility(GONE);
        mCommentView.setVisibility(GONE);
        mPhoneView.setVisibility(GONE);
        mCostProgressBar.setVisibility(View.GONE);
        mCostTextView.setVisibility(GONE);
        mTransporterView.setVisibility(View.GONE);
        mFlightNumberView.setVisibility(GONE);
    }

    /**
     * Without a created order, or with no editor open, the detail view is returned. Unlike
     * getViewToHide, SUGGESTED maps to the addresses view and DETAIL to the detail view, so this
     * never returns null after initView.
     */
    private View getCurrentEditView() {
        if (mCurrentParam != null && OrderManager2.getInstance().hasCreatedOrder()) {
            switch (mCurrentParam) {
                case ADDRESSES:
                    return mTrackListView;
                case CREW_GROUP:
                    return mCrewsView;
                case PAYMENTS:
                    return mPaymentOptionsView;
                case BONUS:
                    return mMenuBonusView;
                case REQUIREMENTS:
                    return mRequirementsView;
                case SUGGESTED:
                    return mAddressesView;
                case COMMENT:
                    return mCommentView;
                case PHONE:
                    return mPhoneView;
                case ORDER_TIME:
                    return mPreOrderView;
                case TRANSPORTER:
                    return mTransporterView;
                case FLIGHT_NUMBER:
                    return mFlightNumberView;
                case DETAIL:
                    return mOrderDetailView;
            }
        }

        // If no explicit entry - then in detail view
        return mOrderDetailView;
    }

    /**
     * Steps one level back after an edit closes: SUGGESTED goes to ADDRESSES and BONUS to
     * PAYMENTS, every other editor to DETAIL. For example closing BONUS then PAYMENTS goes BONUS,
     * PAYMENTS, DETAIL; null becomes DETAIL and DETAIL stays DETAIL.
     */
    private void resetEditState() {
        if (mCurrentParam != null) {
            switch (mCurrentParam) {
                case REQUIREMENTS:
                case CREW_GROUP:
                case PAYMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                case ADDRESSES:
                    mCurrentParam = CurrentParamEdit.DETAIL;
                    break;
                case SUGGESTED:
                    mCurrentParam = CurrentParamEdit.ADDRESSES;
                    break;
                case BONUS:
                    mCurrentParam = CurrentParamEdit.PAYMENTS;
                    break;
            }
        } else {
            mCurrentParam = CurrentParamEdit.DETAIL;
        }
    }

    /**
     * Acts only while closing the suggested address search: if the stored order's destination
     * address is empty, the destination at the selected arrival index is removed and the track
     * list redrawn. applyEditChanges calls it before resetEditState, while mCurrentParam is still
     * SUGGESTED.
     */
    private void removeEmptyDestination() {
        if (mCurrentParam != null && mCurrentParam == CurrentParamEdit.SUGGESTED) {
            UpdatedOrder order = OrderManager2.getInstance().getUpdatedOrder();

            if (order != null) {
                AddressBeforeCreating address = order.getDestinationAddress();

                if (address != null && address.isEmptyAddress()) {
                    order.removeDestinationAddressAtIndex(order.getSelectedArrivalIndex());
                    mTrackListView.onContentReady();
                }
            }
        }
    }

    /**
     * Closes the open editor: per-editor values are saved, the editor fades back to its parent
     * view, and applyEditChanges runs when that fade ends. Some transitions also update the host's
     * panel and footer afterwards.
     */
    public void finishCurrentEdit() {
        // While the host's suggested search is showing, closing first returns to the track list;
        // showTrackAfterSuggested clears the flag and calls this method again through the host.
        if (mIsSuggestedDisplayed && mListener != null) {
            // This means suggested edit not finished yet
            showTrackAfterSuggested();
            return;
        }

        // A delayed payments or bonus reset from an earlier close is dropped so it cannot land on
        // the state this close produces.
        cancelPreviousViewHandler();
        hideEditKeyboard();

        UpdatedOrder order = OrderManager2.getInstance().getUpdatedOrder();

        // The chosen crew group is committed only when Done was pressed; the extra button shown by
        // showCrewGroupEditor is hidden in either case.
        if (mListener != null && mCurrentParam == CurrentParamEdit.CREW_GROUP) {
            mListener.setExtraButtonVisible(false);
            if (mDoneClicked) {
                if (mCrewsView != null)
                    mCrewsView.commitSelection();
            }

            if (OrderManager2.getInstance().isCrewSuggestionActive()) {
                showSuggestedMessage();
            }

        } else if (mCurrentParam == CurrentParamEdit.PHONE) {
            // An empty number falls back to the configured phone. An invalid one opens an error
            // dialog and returns before any swap, so the editor stays open with mCurrentParam
            // unchanged; the negative button goes through resetPhoneNumber, which restores the
            // configured phone and calls this method again.
            String phone = mPhoneView.getPhoneNumber();

            if (phone != null && !phone.isEmpty()) {
                if (!ConfigManager.getInstance().isPhoneValid(phone)) {
                    if (getContext() instanceof AppCompatActivity) {
                        AppCompatActivity baseActivity = (AppCompatActivity) getContext();
                        new AlertDialogs.Builder(baseActivity)
                                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                                .setMessage(R.string.phone_to_dial_dialog_error)
                                .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneDialogRetry)
                                .setNegativeButton(R.string.app_cancel, this::resetPhoneNumber)
                                .setCancelable(false)
                                .show(AlertDialogs.Builder.defaultStyle());
                    }

                    return;
                } else {
                    if (order != null)
                        order.setPhoneToDial(phone);
                }
            } else {
                if (order != null)
                    order.setPhoneToDial(ConfigManager.getInstance().getPhone());
            }

            if (OrderManager2.getInstance().isCrewSuggestionActive()) {
                showSuggestedMessage();
            }
        } else if (mCurrentParam == CurrentParamEdit.REQUIREMENTS) {
            // Leaving requirements hides the cost shown while editing them, keeping its space with
            // INVISIBLE.
            mCostTextView.setVisibility(INVISIBLE);
            mCostProgressBar.setVisibility(GONE);

            if (OrderManager2.getInstance().isCrewSuggestionActive())
                showSuggestedMessage();
        } else if (mCurrentParam == CurrentParamEdit.COMMENT) {
            // The comment is written straight into OrderManager2's order here; applyEditChanges
            // later writes it again through the editor's own order.
            String comment = mCommentView.getOrderComment();
            if (order != null)
                order.setComment(comment);

            if (OrderManager2.getInstance().isCrewSuggestionActive())
                showSuggestedMessage();
        } else if (mCurrentParam == CurrentParamEdit.SUGGESTED) {
            // An arrival index of -1 means no stop is selected, so the next route edit does not
            // open on the stop last searched.
            if (order != null)
                order.setSelectedArrivalIndex(-1);

            if (mListener != null) {
                mListener.setMainContainerDraggingState(false);
                hideEditKeyboard();
            }
        } else if (mCurrentParam == CurrentParamEdit.ADDRESSES) {
            if (OrderManager2.getInstance().isCrewSuggestionActive())
                showSuggestedMessage();
        } else if (mCurrentParam == CurrentParamEdit.PAYMENTS) {
            if (OrderManager2.getInstance().isCrewSuggestionActive())
                showSuggestedMessage();

            if (mPaymentOptionsView != null)
                mPaymentOptionsView.setActive(false);
        } else if (mCurrentParam == CurrentParamEdit.BONUS) {
            // The bonus value is rounded and the resulting options are pushed into the payments
            // view, which getViewToShow makes the next visible view, so it shows the bonus change.
            if (mMenuBonusView != null && mPaymentOptionsView != null) {
                mMenuBonusView.applyRoundedValue();
                mMenuBonusView.refreshBonusCurrent();
                PaymentOptionsForEdit paymentOptions = mMenuBonusView.getPaymentOptions();

                if (paymentOptions != null) {
                    mPaymentOptionsView.setPaymentOptions(paymentOptions);
                    mPaymentOptionsView.onContentReady();
                }

                mPaymentOptionsView.onViewResumed();
                mPaymentOptionsView.setUserDataLoadComplete(true);
            }

            if (OrderManager2.getInstance().isCrewSuggestionActive()) {
                showSuggestedMessage();
            }

            if (mListener != null) {
                mListener.updatePaymentsPanel();
            }
        }

        // Common close path: the crew info stays hidden during editing, the detail view is
        // refreshed, and the fade to the parent view starts with applyEditChanges as its end
        // action.
        mComboCrewInfoView.setVisibility(INVISIBLE);
        mOrderDetailView.onContentReady();

        View viewToShow = getViewToShow();
        View viewToHide = getViewToHide();

        animateViewSwap(viewToHide, viewToShow, getFinishClickHandler());

        // Follow-up by transition type, for example leaving the crew group pager restores the
        // host's order panel and deactivates requirements, while payments or bonus closed without
        // Done schedule a reset of their options 750 ms later.
        if (viewToShow instanceof OrderDetailView && viewToHide instanceof CrewGroupDetailInfoPagerView) {
            if (mListener != null) {
                mListener.setOrderPanelState(true, false);
                mListener.setPanelVisible(false);
            }

            mRequirementsView.setActive(false);
            mMessageView.setVisibility(GONE);
        } else if (viewToShow instanceof MenuTrackListView &&
                viewToHide instanceof MenuComboAddressesView) {

            if (mListener != null)
                mListener.onAddressesShown();
        } else if (viewToHide instanceof MenuTrackListView) {

            if (mListener != null)
                mListener.setOrderPanelState(true, false);
        } else if (viewToHide instanceof PaymentOptionsListView) {
            if (!mDoneClicked) {
                setPreviousViewHandler(this::hidePaymentsEditor);
            }
        } else if (viewToHide instanceof MenuBonusView) {
            if(!mDoneClicked) {
                setPreviousViewHandler(this::hideBonusEditor);
            }
        }
        // Cleared here, so callers that must report a confirmed edit, such as onCommentFinished
        // and onPhoneSaved, set it after this call; applyEditChanges runs at the end of the 150 ms
        // fade and then still sees it true.
        mDoneClicked = false;
    }

    public void onPhoneDialogRetry() {

    }

    /**
     * Stores the editor's number only when it differs from the configured phone; a null or equal
     * number stores the configured one. For example with the configured number in the editor, the
     * order simply keeps the default.
     */
    private void saveOrderPhone() {
        if (mPhoneView != null) {
            String phone = mPhoneView.getPhoneNumber();
            String configPhone = ConfigManager.getInstance().getPhone();
            UpdatedOrder order = OrderManager2.getInstance().getUpdatedOrder();

            if (order != null) {
                if (phone != null && !phone.equals(configPhone)) {
                    order.setPhoneToDial(phone);
                } else {
                    order.setPhoneToDial(configPhone);
                }
            }
        }
    }

    /**
     * Restores the configured phone in both the stored order and the editor, then closes the
     * editor, which now passes the phone check.
     */
    public void resetPhoneNumber() {
        String configPhone = ConfigManager.getInstance().getPhone();
        UpdatedOrder order = OrderManager2.getInstance().getUpdatedOrder();

        if (order != null)
            order.setPhoneToDial(configPhone);
        mPhoneView.resetPhone();

        finishCurrentEdit();
    }

    /**
     * Changes only the phone editor's own order copy and redraws it; OrderManager2's order takes
     * the number when the edit is applied.
     */
    public void setPhoneNumber(String phone) {
        if (mPhoneView != null) {
            UpdatedOrder updatedOrder = mPhoneView.getUpdatedOrder();
            if (updatedOrder != null) {
                updatedOrder.setPhoneToDial(phone);
            }
            mPhoneView.setUpdatedOrder(updatedOrder);
            mPhoneView.onContentReady();
        }
    }

    /**
     * These predicates compare mCurrentParam with one value each, so a null state gives false.
     */
    public boolean isRequirementsEdit() {
        return mCurrentParam != null && mCurrentParam == CurrentParamEdit.REQUIREMENTS;
    }


    public boolean isWaitingRequirements() {
        return mCurrentParam != null && mCurrentParam == CurrentParamEdit.REQUIREMENTS;
    }

    public boolean isDetailEdit() {
        return mCurrentParam != null && mCurrentParam == CurrentParamEdit.DETAIL;
    }

    public boolean isSuggestedEdit() {
        return  mCurrentParam != null && mCurrentParam == CurrentParamEdit.SUGGESTED;
    }

    public boolean isPhoneEdit() {
        return mCurrentParam != null && mCurrentParam == CurrentParamEdit.PHONE;
    }

    /**
     * In auto search with the message pager visible, the pager's measured height is the info
     * height; otherwise the single message view's.
     */
    public int getInfoTextHeight() {
        if (mOrderState == OrderState.ORDER_AUTO_SEARCH &&
                mAutoSearchPager.getVisibility() == VISIBLE)
            return AnimationUtils.measureHeight(mAutoSearchPager);
        return  AnimationUtils.measureHeight(mMessageView);
    }

    /**
     * True for any editor, SUGGESTED included, and false both for DETAIL and when nothing is open.
     */
    public boolean isEditing() {
        return mCurrentParam != null && mCurrentParam != CurrentParamEdit.DETAIL;
    }

    public int getCrewInfoHeight() {
        if (mComboCrewInfoView != null)
            return AnimationUtils.measureHeight(mComboCrewInfoView);

        return 0;
    }

    /**
     * Measured once and cached: the list pager's item height is preferred, and only when that is 0
     * is the crew info view measured. A result of 0 is not kept as a cache hit, so the next call
     * measures again.
     */
    public int getItemHeight() {
        if (mCachedItemHeight == 0) {
            if (mAvailableCrewsPagerView != null) {
                mCachedItemHeight = mAvailableCrewsPagerView.getItemHeight();
                if (mCachedItemHeight > 0)
                    return mCachedItemHeight;
            }

            if (mComboCrewInfoView != null) {
                mCachedItemHeight = AnimationUtils.measureHeight(mComboCrewInfoView);
            }
        }

        return mCachedItemHeight;
    }

    /**
     * Takes the larger of the measured and inner heights of the crew info view, then adds room for
     * photos; for example 140 px plus a driver photo size and two small margins when photos are
     * shown.
     */
    public int getItemHeightForAnimation() {
        int height = AnimationUtils.measureHeight(mComboCrewInfoView);
        height = Math.max(height, mComboCrewInfoView.getInnerHeight());

        if (!hasCrewPhotos())
            return height;

        height += (int) getResources().getDimension(R.dimen.driver_photo_size);
        height += (int) getResources().getDimension(R.dimen.small_margin);
        height += (int) getResources().getDimension(R.dimen.small_margin);

        return height;
    }

    /**
     * While selecting a crew, the swipe pager's original height is measured once from a new
     * CrewInfoView; with no crews on the current tab the message height is used and cached
     * instead. Otherwise the crew info height without its state line is returned.
     */
    public int getItemHeightForSelection() {
        if (OrderManager2.getInstance().isSelectingCrew()) {
            if (mAvailableCrewsPagerSwipeView.getOriginalHeight() == 0) {
                CrewInfoView infoView = new CrewInfoView(getContext());
                int originalHeight = AnimationUtils.measureHeight(infoView);
                mAvailableCrewsPagerSwipeView.setOriginalHeight(originalHeight);
            }

            if (isCrewsVisibleForUncreated()) {
                return mAvailableCrewsPagerSwipeView.getOriginalHeight();
            } else {
                mCachedItemHeight = AnimationUtils.measureHeight(mMessageView);
                return mCachedItemHeight;
            }
        }

        return AnimationUtils.measureHeight(mComboCrewInfoView) - AnimationUtils.measureHeight(mComboCrewInfoView.getStateView());
    }

    public int getItemHeightForState() {
        return AnimationUtils.measureHeight(mComboCrewInfoView);
    }

    public View getTextInfoView() {
        return mComboCrewInfoView.getStateView();
    }

    /**
     * Picks the view the host fades. A refused driver wins first with whichever crew view is
     * visible; then the panel state decides: expanded shows the open editor or a visible pager,
     * selection the swipe pager, collapsed the message. STATUS and unmatched cases return null.
     */
    public View getViewToAlphaAnimation() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        if (order != null && order.getState() != null &&
                order.getState().equals("driver_refused")) {
            if (mComboCrewInfoView.getVisibility() == VISIBLE) {
                return mComboCrewInfoView;
            } else if (mAvailableCrewsPagerSwipeView.getVisibility() == VISIBLE) {
                return mAvailableCrewsPagerSwipeView;
            }
        }

        if (mContainerState == ContainerState.EXPANDED) {
            if (mOrderState != OrderState.SELECTING_AVAILABLE_CREW) {
                return getCurrentEditView();
            } else if (mAvailableCrewsPagerView.getVisibility() == VISIBLE) {
                return mAvailableCrewsPagerView;
            } else if (mAvailableCrewsPagerSwipeView.getVisibility() == VISIBLE) {
                return mAvailableCrewsPagerSwipeView;
            }
        }

        if (mContainerState == ContainerState.SELECTION) {
            return mAvailableCrewsPagerSwipeView;
        }

        if (mContainerState == ContainerState.COLLAPSED) {
            return mMessageView;
        }

        return null;
    }

    public ContainerState getAnimatingState() {
        return mContainerState;
    }

    public void setAnimatingContainerState(ContainerState containerState) {
        mContainerState = containerState;
    }

    private void findMessagesPager() {
        mAutoSearchPager = findViewById(R.id.messages_pager);
    }

    private void findCombinedTimerView() {
        mCombinedTimerView = findViewById(R.id.combined_message_timer_view);
    }

    /**
     * The starting state comes from AppConfig: collapsed when configured so, expanded otherwise.
     */
    private void initContainerState() {
        if (AppConfig.getInstance().isStartCollapsed())
            setAnimatingContainerState(ContainerState.COLLAPSED);
        else
            setAnimatingContainerState(ContainerState.EXPANDED);
    }

    /**
     * Stops the rotation entirely: the timer is disposed and forgotten so startAutoSearchTimer can
     * start a new one, and the pager is hidden.
     */
    private void stopAutoSearch() {
        if (mAutoSearchDisposable != null) {
            mAutoSearchDisposable.dispose();
            mAutoSearchDisposable = null;
        }
        if (mAutoSearchPager != null) {
            mAutoSearchPager.stopCycle();
            mAutoSearchPager.setVisibility(GONE);
        }
        mAutoSearchTextIndex = 0;
    }

    /**
     * Returns quietly once any of the crew views has been released by hideEditAddresses. In
     * SELECTION the swipe pager shows only when OrderManager2 allows crew choice, else the
     * message; in STATUS the placeholders are left as they are.
     */
    private void updateContainerVisibility() {
        if (mAvailableCrewsPagerView == null ||
                mAvailableCrewsPagerSwipeView == null || mComboCrewInfoView == null ||
                mMessageView == null)
            return;

        if (mContainerState == ContainerState.EXPANDED) {
            mAvailableCrewsPagerView.setVisibility(VISIBLE);
            mAvailableCrewsPagerSwipeView.setVisibility(GONE);
            mComboCrewInfoView.setVisibility(GONE);
            mMessageView.setVisibility(GONE);
            hideCrewPlaceholders();
        } else if (mContainerState == ContainerState.COLLAPSED) {
            mAvailableCrewsPagerView.setVisibility(GONE);
            mAvailableCrewsPagerSwipeView.setVisibility(GONE);
            mComboCrewInfoView.setVisibility(GONE);
            mMessageView.setVisibility(VISIBLE);
            hideCrewPlaceholders();
        } else if (mContainerState == ContainerState.SELECTION) {
            if (OrderManager2.getInstance().isCrewChoiceAllowed()) {
                mAvailableCrewsPagerView.setVisibility(GONE);
                mAvailableCrewsPagerSwipeView.setVisibility(VISIBLE);
                mMessageView.setVisibility(GONE);
                mComboCrewInfoView.setVisibility(GONE);
                hideCrewPlaceholders();
            } else {
                mComboCrewInfoView.setVisibility(GONE);
                mAvailableCrewsPagerView.setVisibility(GONE);
                mAvailableCrewsPagerSwipeView.setVisibility(GONE);
                mMessageView.setVisibility(VISIBLE);
            }
        } else if (mContainerState == ContainerState.STATUS) {
            mAvailableCrewsPagerView.setVisibility(GONE);
            mAvailableCrewsPagerSwipeView.setVisibility(GONE);
            mMessageView.setVisibility(GONE);
            mComboCrewInfoView.setVisibility(VISIBLE);
        }
    }

    private void hideCrewPlaceholders() {
        mPlaceholder.setVisibility(GONE);
        mSingleLinePlaceholder.setVisibility(GONE);
        mDoubleLinePlaceHolder.setVisibility(GONE);
    }

    public boolean hasCrewPhotos() {
        return mComboCrewInfoView.hasPhotos();
    }

    @Override
    public boolean isAutoSearchActive() {
        return mListener != null && mListener.isAutoSearchActive();
    }

    @Override
    public boolean isCrewInfoHidden() {
        return mListener != null && mListener.isCollapsed();
    }

    /**
     * The two checks together let a message through only when mCurrentParam is null:
     * isEditingOther excludes DETAIL and SUGGESTED, and isEditing excludes every other non-null
     * value.
     */
    private void onAutoSearchMessage(String msg) {
        if (mAutoSearchPager != null && !isEditingOther() && !isEditing()) {
            mAutoSearchPager.setVisibility(VISIBLE);
            mAutoSearchPager.setNextMessage(msg);
        }
    }

    /**
     * Cycles through the message types: the index wraps to 0 when it reaches the number of types,
     * so with three types the sequence is 0, 1, 2, 0 and so on.
     */
    private String getAutoSearchMessage() {
        if (mAutoSearchTextIndex == MessagesPager.MessageType.values().length) {
            mAutoSearchTextIndex = 0;
        }

        String message = mAutoSearchPager.getMessageText(MessagesPager.MessageType.fromInt((int) mAutoSearchTextIndex));
        mAutoSearchTextIndex++;
        return message;
    }

    /**
     * Emits at once and then every 10 seconds; ticks that arrive while a message is pending are
     * dropped, messages are built on the main thread, and errors are logged. The subscription
     * joins mTimerHolder so hideEditAddresses disposes it, and the null check keeps at most one
     * timer running.
     */
    private void startAutoSearchTimer() {
        if (mAutoSearchDisposable == null) {
            Flowable observable = Flowable.interval(0L, 10L, TimeUnit.SECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(value -> createAutoSearchObservable((Long) value));
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            mAutoSearchDisposable = observable.subscribe(message -> onAutoSearchMessage((String) message),
                    error -> errorLogger.log((Throwable) error));
            mTimerHolder.add(mAutoSearchDisposable);
        }
    }

    private int getAutoSearchText() {
        return R.string.order_list_state_auto_search;
    }

    /**
     * Exactly one placeholder is visible for the first three types; ORDER_STATE hides them all.
     */
    public void showPlaceholder(PlaceHoldersType type) {
        switch (type) {
            case LIST_CHOICE:
                mPlaceholder.setVisibility(VISIBLE);
                mSingleLinePlaceholder.setVisibility(GONE);
                mDoubleLinePlaceHolder.setVisibility(GONE);
                break;
            case AUTO_SEARCH:
                mPlaceholder.setVisibility(GONE);
                mSingleLinePlaceholder.setVisibility(VISIBLE);
                mDoubleLinePlaceHolder.setVisibility(GONE);
                break;
            case PRE_ORDER:
                mPlaceholder.setVisibility(GONE);
                mSingleLinePlaceholder.setVisibility(GONE);
                mDoubleLinePlaceHolder.setVisibility(VISIBLE);
                break;
            case ORDER_STATE:
                mPlaceholder.setVisibility(GONE);
                mSingleLinePlaceholder.setVisibility(GONE);
                mDoubleLinePlaceHolder.setVisibility(GONE);
                break;
        }
    }

    /**
     * Shows the selected crew's info, the auto-search timer or message, or a state message, then
     * hides every pager and editor and clears both the saved editor and mCurrentParam, so any open
     * edit is dropped.
     */
    public void updateCrewsVisibility2() {
        if (hasSelectedCrew()) {
            mComboCrewInfoView.setVisibility(VISIBLE);
            mComboCrewInfoView.setAlpha(1.0f);
            mMessageView.setVisibility(GONE);
        } else if (OrderManager2.getInstance().isAutoSearchRequested()) {
            if (isAutoSearchActive()) {
                mCombinedTimerView.setVisibility(VISIBLE);
                mMessageView.setVisibility(INVISIBLE);
                mAutoSearchPager.setVisibility(GONE);
            } else {
                mComboCrewInfoView.setVisibility(GONE);
                mAutoSearchPager.setVisibility(VISIBLE);

                if (mAutoSearchPager.getVisibility() == VISIBLE)
                    mAutoSearchPager.applySmallPadding();

                mMessageView.setVisibility(VISIBLE);
                mMessageView.setAlpha(1.0f);
            }
        } else {
            mComboCrewInfoView.setVisibility(GONE);
            mMessageView.setVisibility(VISIBLE);
            mMessageView.setAlpha(1.0f);
            String state = OrderManager.getInstance().getOrderState();

            if (state != null) {
                if (state.equals("new")) {
                    setAutoSearchText(false);
                } else if (state.equals("driver_refused")) {
                    if (isCrewsVisibleForUncreated())
                        showOpenListMessage();
                }
            }
        }

        mAvailableCrewsPagerView.setVisibility(GONE);
        // The crew info shown above stays visible only when a crew is selected; in every other
        // case it is hidden again here.
        if (!hasSelectedCrew())
            mComboCrewInfoView.setVisibility(GONE);
        mAvailableCrewsPagerSwipeView.setVisibility(GONE);
        mOrderDetailView.setVisibility(GONE);
        mTrackListView.setVisibility(GONE);
        mAddressesView.setVisibility(GONE);
        mCrewsView.setVisibility(GONE);
        mPaymentOptionsView.setVisibility(GONE);
        mMenuBonusView.setVisibility(GONE);
        mRequirementsView.setVisibility(GONE);
        mCommentView.setVisibility(GONE);
        mPhoneView.setVisibility(GONE);
        mPreOrderView.setVisibility(GONE);
        mTransporterView.setVisibility(GONE);
        mFlightNumberView.setVisibility(GONE);
        mActiveEditView = null;
        mCurrentParam =  null;
    }

    public void setOrderState(OrderState orderState) {
        mOrderState = orderState;
    }

    public void markOrderDetailEdit() {
        mResetMode = true;
        mOrderDetailView.enableEditing();
    }

    public void setProgressVisible(boolean progressVisible) {
        mOrderProgress.setVisibility(progressVisible ? VISIBLE : GONE);
    }

    /**
     * Picks the status text: a prior order shows its time on two lines and stops auto search;
     * host-reported auto search shows the combined timer; otherwise a crew suggestion message or
     * the rotating search message with its timer. The parameter only lets the call proceed when no
     * order has been created; the auto-search branch asks the host, not the parameter.
     */
    private void setAutoSearchText(boolean isAutoSearchActive) {
        if (!OrderManager2.getInstance().isAutoSearchMessagesEnabled())
            return;

        if (mMessageView != null) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();

            if (order == null && !isAutoSearchActive)
                return;


            if ((order != null && order.isPrior()) ||
                    (uncreatedOrder != null && uncreatedOrder.isPrior() && (order == null || order.getState() == null))) { // Show prior order
                // The order just made is not known as prior until its first state: the draft's time is shown.
                String orderTime = order != null && order.isPrior() ? DateUtils.formatOrderTime(order, true) : DateUtils.formatOrderTime(uncreatedOrder, true);
                String text = getContext().getString(R.string.pre_order_accepted_message, orderTime);

                mMessageView.setText(text);
                mMessageView.setLines(2);
                mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                mMessageView.setVisibility(VISIBLE);
                stopAutoSearch();
                hideCombinedTimer();
            } else if (isAutoSearchActive()) { // Show autoSearch message
                mMessageView.setText(null);
                mMessageView.setLines(2);
                mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                mMessageView.setVisibility(VISIBLE);
                mSingleLinePlaceholder.setVisibility(View.GONE);
                mDoubleLinePlaceHolder.setVisibility(View.GONE);

                stopAutoSearch();
                showCombinedTimer();
            } else { // Show text message for order initiation or suggested drivers
                hideCombinedTimer();
                if (OrderManager2.getInstance().isCrewSuggestionActive()) {
                    if (mContainerState != ContainerState.EXPANDED) {
                        showSuggestedMessage();
                    }

                } else {
                    // The first text is set only when the timer starts; while it runs, the pager
                    // supplies the later messages every 10 seconds.
                    if (mAutoSearchDisposable == null) {
                        mMessageView.setText(getAutoSearchText());
                        startAutoSearchTimer();
                    }

                    mMessageView.setLines(1);
                    mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                    mMessageView.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * The relayout is posted so it runs after the new text and minimum height have been applied.
     */
    public void showOpenListMessage() {
        if (mMessageView != null) {
            setNormalFont();
            mMessageView.setText(R.string.select_crew_open_list);
            mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            mMessageView.setVisibility(VISIBLE);
            mMessageView.post(this::relayoutOpenListMessage);
        }
    }

    private void setBoldFont() {
        mMessageView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    private void setNormalFont() {
        mMessageView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    private void relayoutOpenListMessage() {
        mMessageView.requestLayout();
    }

    /**
     * Changes text, font and minimum height but not visibility, so the message shows only if
     * already visible.
     */
    public void showNoAvailableCrews() {
        if (mMessageView != null) {
            setNormalFont();
            mMessageView.setText(R.string.available_crews_no_available_crews);
            mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            mMessageView.post(this::relayoutNoCrewsMessage);
        }
    }

    private void relayoutNoCrewsMessage() {
        mMessageView.requestLayout();
    }

    /**
     * An expanded panel shows the no-crews text; a collapsed one shows the rotating search message
     * instead and, for a "new" or "driver_refused" order, hides the crew info.
     */
    public void showNoCrewsMessage() {
        if (mMessageView != null) {
            if (mListener != null && !mListener.isCollapsed()) {
                setNormalFont();
                mMessageView.setText(R.string.available_crews_no_available_crews);
                mMessageView.setVisibility(VISIBLE);
                mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            } else {
                if (mAutoSearchDisposable == null) {
                    mMessageView.setText(getAutoSearchText());
                    startAutoSearchTimer();
                }

                mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
                mMessageView.setVisibility(VISIBLE);

                CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
                String state = order != null ? order.getState() : null;

                if (state != null && (state.equals("new") || state.equals("driver_refused"))) {
                    mComboCrewInfoView.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Bold text marks a crew suggestion; the posted relayout applies the new minimum height.
     */
    public void showSuggestedMessage() {
        if (mMessageView != null) {
            setBoldFont();
            mMessageView.setText(R.string.suggested_crew_msg);
            mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
            mMessageView.setVisibility(VISIBLE);
            mMessageView.post(this::relayoutSuggestedMessage);
        }
    }

    private void relayoutSuggestedMessage() {
        mMessageView.requestLayout();
    }

    /**
     * Hides the detail view, every editor and the host's extra button, leaving the crew views as
     * they are.
     */
    public void hideOrderDetail() {
        mOrderDetailView.setVisibility(GONE);
        hideAllEditViews();
        if (mListener != null)
            mListener.setExtraButtonVisible(false);
    }

    /**
     * Refreshes the swipe pager for the current tab. It picks the active crew, logs the choice,
     * tells the host when that crew is not in the previous list, reloads items when the list
     * changed, syncs the pager's selection and finally remembers the list and updates the
     * container.
     */
    private void showAvailableCrews() {
        OrderManager cloudOrderManager = OrderManager.getInstance();
        AppConfig appConfig = AppConfig.getInstance();

        CrewInfo activeCrew = OrderManager2.getInstance().getSelectedCrew();
        List crews = null;

        if (hasSelectedCrew()) {
            if (mAvailableCrewsPagerSwipeView != null)
                mAvailableCrewsPagerSwipeView.setVisibility(VISIBLE);
        }

        if (mComboCrewInfoView != null)
            mComboCrewInfoView.setVisibility(GONE);

        if (mTabType != null) {
            if (mTabType.equals(TabType.NEAREST)) {
                crews = appConfig.getNearestCrews();
            } else if (mTabType.equals(TabType.MOST_RATED)) {
                crews = appConfig.getMostRatedCrews();
            } else if (mTabType.equals(TabType.FAVOURITE)) {
                crews = appConfig.getFavouriteCrews();
            }
        }

        // The first crew of the tab is auto-selected only when the user has not picked from the
        // list and the list is non-empty, and either selection is forced or the driver refused;
        // for example forced selection with three nearest crews selects the first. Any other case
        // clears the selection, though activeCrew keeps its earlier value.
        if ((!mIsListSelected && crews != null && !crews.isEmpty() && OrderManager2.getInstance().isCrewSelectionForced()) ||
                (!mIsListSelected && cloudOrderManager.getOrderState() != null && cloudOrderManager.getOrderState().equals("driver_refused") && crews != null && !crews.isEmpty())) {
            activeCrew = (CrewInfo) crews.get(0);
            if (!cloudOrderManager.isSelectedCrew(activeCrew)) {
                OrderManager2.getInstance().setSelectedCrew(activeCrew);
            }
        } else {
            OrderManager2.getInstance().setSelectedCrew(null);
        }

        ErrorLogger.getInstance().log(OrderContentView.class, formatCrewListLog(activeCrew, crews));

        // If crew selected - inform listener
        if (mList != null && activeCrew != null &&
                !appConfig.containsCrew(mList, activeCrew)) {
            if (!mList.isEmpty()) {
                if (mListener != null)
                    mListener.onCrewSelected(activeCrew);
            } else {
                if (mListener != null)
                    mListener.onCrewSelected(null);
            }
        }

        // A changed list reloads the pager and clears the stored selection; a null list clears the
        // pager and tells the host nothing is selected.
        if (crews != null) {
            if (!appConfig.isSameList(mList, crews)) {
                mAvailableCrewsPagerSwipeView.setItems(crews);
                OrderManager2.getInstance().setSelectedCrew(null);
            }
        } else {
            mList = null;
            mAvailableCrewsPagerSwipeView.setItems(null);
            if (mListener != null)
                mListener.onCrewSelected(null);
        }

        // With no pager selection, items are reloaded only when the active crew is in the new
        // list; otherwise the pager is moved to the active crew by id and the host notified.
        if (activeCrew != null) {
            if (mAvailableCrewsPagerSwipeView.getSelectedItem() == null) {
                if (appConfig.findCrew(crews, activeCrew) != null) {
                    mAvailableCrewsPagerSwipeView.setItems(crews);
                }
            } else {
                if (mAvailableCrewsPagerSwipeView.getSelectedItem().getId() !=
                        activeCrew.getId()) {
                    mAvailableCrewsPagerSwipeView.setSelectedItem(activeCrew);
                }

                if (mListener != null)
                    mListener.onCrewSelected(activeCrew);
            }
        }

        mList = crews;
        setCrewsLoading(true);
        updateContainerVisibility();
    }

    private String formatCrewListLog(CrewInfo activeCrew, List crews) {
        return String.format(CREW_LIST_FORMAT,
                mTabType, activeCrew, ErrorLogger.getInstance().formatList(crews));
    }

    public void hideCrewInfo() {
        mComboCrewInfoView.setVisibility(GONE);
    }

    /**
     * Only with a host: both pagers are hidden and the crew info shown; mCurrentParam is cleared
     * when no order exists or a ready message was marked, consuming that mark.
     */
    public void showCrewInfoOnly() {
        if (mListener != null) {
            mAvailableCrewsPagerSwipeView.setVisibility(GONE);
            mAvailableCrewsPagerView.setVisibility(GONE);
            mComboCrewInfoView.setVisibility(VISIBLE);
            mComboCrewInfoView.onContentReady();

            if (mListener != null && (OrderManager2.getInstance().getCreatedOrder() == null || mFlagMessageReady)) {
                mFlagMessageReady = false;
                mCurrentParam =  null;
            }
        }
    }

    /**
     * Does nothing without a selected crew; otherwise shows only the crew info, resetting pager
     * alphas and deactivating payments so none stays half faded.
     */
    public void showUncreatedCrews() {
        if (hasSelectedCrew()) {
            mMessageView.setVisibility(GONE);
            mComboCrewInfoView.setVisibility(VISIBLE);
            mComboCrewInfoView.setAlpha(1);
            mAvailableCrewsPagerView.setVisibility(GONE);
            mAvailableCrewsPagerSwipeView.setVisibility(GONE);
            mAvailableCrewsPagerSwipeView.setAlpha(1);
            mAvailableCrewsPagerView.setAlpha(1);
            mOrderDetailView.setVisibility(GONE);

            mTrackListView.setVisibility(GONE);
            mAddressesView.setVisibility(GONE);

            mCrewsView.setVisibility(GONE);

            mRequirementsView.setVisibility(GONE);
            mCommentView.setVisibility(GONE);
            mPhoneView.setVisibility(GONE);
            mPreOrderView.setVisibility(GONE);
            mTransporterView.setVisibility(GONE);
            mFlightNumberView.setVisibility(GONE);
            mMenuBonusView.setVisibility(GONE);
            mPaymentOptionsView.setVisibility(GONE);
            mPaymentOptionsView.setActive(false);
            mActiveEditView = null;
        }
    }

    /**
     * Shows the saved editor or, failing that, the detail view, and hides every other editor.
     * Restoring the crew group pager tells the host; the detail view collapses its details and
     * scrolls up unless it is the saved view. With doneClicked the saved editor is dropped and the
     * state set to DETAIL.
     */
    public void showAcceptedCrews(boolean doneClicked) {
        mComboCrewInfoView.setVisibility(View.GONE);
        mComboCrewInfoView.setAlpha(0);

        mMessageView.setVisibility(View.GONE);
        mMessageView.setAlpha(0);

        mAvailableCrewsPagerSwipeView.setVisibility(View.GONE);
        mAvailableCrewsPagerView.setVisibility(View.GONE);
        mAutoSearchPager.setVisibility(View.GONE);

        if (mActiveEditView != null) {
            mActiveEditView.setVisibility(View.VISIBLE);
            mActiveEditView.setAlpha(1);
        } else {
            mOrderDetailView.setVisibility(View.VISIBLE);
            mOrderDetailView.setAlpha(1);
        }

        if (mTrackListView != mActiveEditView) {
            mTrackListView.setVisibility(View.GONE);
        }

        if (mAddressesView != mActiveEditView) {
            mAddressesView.setVisibility(View.GONE);
        }

        if (mCrewsView != mActiveEditView) {
            mCrewsView.setVisibility(View.GONE);
        } else {
            if (mListener != null) {
                mListener.onCrewGroupRestored();
            }
        }

        if (mRequirementsView != mActiveEditView) {
            mRequirementsView.setVisibility(View.GONE);
        }

        if (mCommentView != mActiveEditView) {
            mCommentView.setVisibility(View.GONE);
        }

        if (mPhoneView != mActiveEditView) {
            mPhoneView.setVisibility(View.GONE);
        }

        if (mPreOrderView != mActiveEditView) {
            mPreOrderView.setVisibility(View.GONE);
        }

        if (mOrderDetailView != mActiveEditView) {
            mOrderDetailView.hideDetails();
            mOrderDetailView.scrollToTop();
        }

        if (mTransporterView != mActiveEditView) {
            mTransporterView.setVisibility(View.GONE);
        }

        if (mFlightNumberView != mActiveEditView) {
            mFlightNumberView.setVisibility(View.GONE);
        }

        if (doneClicked) {
            mActiveEditView = null;
            mCurrentParam =  CurrentParamEdit.DETAIL;
        }

        if (mListener != null)
            mListener.setMainContainerDraggingState(true);

        // A suggestion message takes the message view back to full opacity, since it was set to 0
        // above.
        if (OrderManager2.getInstance().isCrewSuggestionActive()) {
            mMessageView.setAlpha(1);
            showSuggestedMessage();
        }
    }

    public void setMainContainerDraggingState(boolean draggingEnabled) {
    }

    /**
     * Reads the selection on the uncreated order, not OrderManager2's selected crew, so it is
     * false when no draft order exists.
     */
    public boolean hasSelectedCrew() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        return order != null && order.getSelectedCrew() != null;
    }

    /**
     * True without a created order or when its state is "driver_refused"; for example a "new"
     * order gives false and a null state gives false.
     */
    public boolean isCrewSearchAllowed() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        return order == null || (order.getState() != null &&
                order.getState().equals("driver_refused"));

    }

    /**
     * Uses the same tab lookup as showAvailableCrews, but mTabType is dereferenced without a check
     * here, so it must not be null.
     */
    private boolean isCrewsVisibleForUncreated() {
        AppConfig appConfig = AppConfig.getInstance();
        List crews = null;

        if (mTabType.equals(TabType.NEAREST)) {
            crews = appConfig.getNearestCrews();
        } else if (mTabType.equals(TabType.MOST_RATED)) {
            crews = appConfig.getMostRatedCrews();
        } else if (mTabType.equals(TabType.FAVOURITE)) {
            crews = appConfig.getFavouriteCrews();
        }

        return crews != null && !crews.isEmpty();
    }

    /**
     * The message is visible without a host or when the panel is collapsed; crew views are hidden
     * in every case.
     */
    public void updateInfoVisibility() {
        if (mListener == null || mListener.isCollapsed())
            mMessageView.setVisibility(VISIBLE);
        else
            mMessageView.setVisibility(GONE);

        mComboCrewInfoView.setVisibility(GONE);
        mAvailableCrewsPagerView.setVisibility(GONE);
        mAvailableCrewsPagerSwipeView.setVisibility(GONE);
    }

    public void refreshDetails() {
        if (mOrderDetailView != null)
            mOrderDetailView.onContentReady();

        if (mRequirementsView != null)
            mRequirementsView.onContentReady();
    }

    private void hideInfoMessage() {
        mMessageView.setVisibility(GONE);
    }

    public void refreshCrewInfo() {
        mComboCrewInfoView.onContentReady();
    }

    public void resetCrewInfo() {
        mComboCrewInfoView.reset();
    }

    public boolean isNoEdit() {
        return mCurrentParam == null;
    }

    /**
     * Releases the panel's children: listeners are detached, views with resources released and the
     * fields nulled, the message pager stopped, a pending delayed action cancelled and
     * mTimerHolder cleared.
     */
    public void hideEditAddresses() {
        if (mAvailableCrewsPagerSwipeView != null) {
            mAvailableCrewsPagerSwipeView.refresh();
            mAvailableCrewsPagerSwipeView.setListener(null);
            mAvailableCrewsPagerSwipeView = null;
        }

        if (mAvailableCrewsPagerView != null) {
            mAvailableCrewsPagerView.refresh();
            mAvailableCrewsPagerView.setListener(null);
            mAvailableCrewsPagerView = null;
        }

        if (mComboCrewInfoView != null) {
            mComboCrewInfoView.release();
            mComboCrewInfoView = null;
        }

        if (mOrderDetailView != null) {
            mOrderDetailView.setListener(null);
            mOrderDetailView.release();
            mOrderDetailView = null;
        }

        if (mTrackListView != null) {
            mTrackListView.setListener(null);
            mTrackListView = null;
        }

        if (mAddressesView != null) {
            mAddressesView.setListener(null);
            mAddressesView = null;
        }

        if (mCrewsView != null) {
            mCrewsView.setListener(null);
            mCrewsView = null;
        }

        if (mRequirementsView != null) {
            mRequirementsView.setListener(null);
            mRequirementsView.cancelVtmSubscription();
            mRequirementsView = null;
        }

        if (mCommentView != null) {
            mCommentView.setListener(null);
            mCommentView = null;
        }

        if (mPhoneView != null) {
            mPhoneView.setListener(null);
            mPhoneView = null;
        }

        if (mPreOrderView != null) {
            mPreOrderView.setListener(null);
            mPreOrderView.release();
            mPreOrderView = null;
        }

        if (mAutoSearchPager != null) {
            mAutoSearchPager.stopCycle();
            mAutoSearchPager.setVisibility(GONE);
        }

        cancelPreviousViewHandler();
        mTimerHolder.clear();
    }

    public void setCrewsLoading(boolean loading) {
        if (mListener != null)
            mListener.setLoadingVisible(loading);
    }

    /**
     * When the crew is assigned or at the place, an open crew group, requirements, comment, time
     * or phone editor fades back to the detail view with no end action, so applyEditChanges does
     * not run and mCurrentParam is left unchanged. For waiting, client inside or refused states
     * the footer and extra button are reset as well.
     */
    private void updateEditForState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        if (order != null) {
            String orderState = order.getState();

            if (orderState != null && !orderState.isEmpty()) {
                switch (orderState) {
                    case "crew_assigned":
                    case "crew_at_place":
                        if (mCurrentParam == CurrentParamEdit.CREW_GROUP ||
                                mCurrentParam == CurrentParamEdit.REQUIREMENTS ||
                                mCurrentParam == CurrentParamEdit.COMMENT ||
                                mCurrentParam == CurrentParamEdit.ORDER_TIME ||
                                mCurrentParam == CurrentParamEdit.PHONE) {
                            View viewToHide = getViewToHide();
                            animateViewSwap(viewToHide, mOrderDetailView, null);
                        }
                        break;

                    case "waiting_confirm":
                    case "client_inside":
                    case "driver_refused":
                        if (mCurrentParam == CurrentParamEdit.CREW_GROUP ||
                                mCurrentParam == CurrentParamEdit.REQUIREMENTS ||
                                mCurrentParam == CurrentParamEdit.COMMENT ||
                                mCurrentParam == CurrentParamEdit.ORDER_TIME ||
                                mCurrentParam == CurrentParamEdit.PHONE) {
                            View viewToHide = getViewToHide();

                            animateViewSwap(viewToHide, mOrderDetailView, this::resetActionsState);
                        }
                        break;
                }
            }
        }
    }

    private static void runPreviousAction(BaseActivity.Action endAction) {
        if (endAction != null) {
            endAction.execute();
        }
    }

    /**
     * Builds an editable copy of PaymentManager's options, or returns null when there are none.
     */
    private PaymentOptionsForEdit createPaymentOptions() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();

        if (options != null) {
            return new PaymentOptionsForEdit(options);
        }

        return null;
    }

    /**
     * Returns a new UpdatedOrder built from OrderManager2's current edit state, or null when there
     * is none.
     */
    public UpdatedOrder createUpdatedOrderCopy() {
        UpdatedOrder order = OrderManager2.getInstance().getUpdatedOrder();

        if (order != null) {
            return new UpdatedOrder(order);
        }

        return null;
    }

    /**
     * The editor that closes for each state; DETAIL and null return null, which makes
     * animateViewSwap skip the fade.
     */
    private View getViewToHide() {
        if (mCurrentParam != null) {
             switch (mCurrentParam) {
                 case ADDRESSES:
                     return mTrackListView;
                 case CREW_GROUP:
                     return mCrewsView;
                 case PAYMENTS:
                     return mPaymentOptionsView;
                 case BONUS:
                     return mMenuBonusView;
                 case REQUIREMENTS:
                     return mRequirementsView;
                 case COMMENT:
                     return mCommentView;
                 case PHONE:
                     return mPhoneView;
                 case ORDER_TIME:
                     return mPreOrderView;
                 case TRANSPORTER:
                     return mTransporterView;
                 case FLIGHT_NUMBER:
                     return mFlightNumberView;
                 case SUGGESTED:
                     return mAddressesView;
            }
        }

        return null;
    }

    /**
     * Parent view after a close, matching resetEditState: BONUS returns to the payments view,
     * SUGGESTED to the track list, every other editor and no state to the detail view.
     */
    private View getViewToShow() {
        if (mCurrentParam != null) {
            switch (mCurrentParam) {
                case ADDRESSES:
                case CREW_GROUP:
                case PAYMENTS:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                    return mOrderDetailView;
                case BONUS:
                    return mPaymentOptionsView;
                case SUGGESTED:
                    return mTrackListView;
            }
        }

        // If no explicit entry - then in detail view
        return mOrderDetailView;
    }

    /**
     * Main refresh: state views are updated first. Without a created order it handles crew
     * selection or hides the detail view and returns early; with an order, or during auto search,
     * it hides the swipe pager, closes editors the order state no longer allows and refreshes the
     * status message.
     */
    @Override
    public void onContentReady() {
        updateStateViews();
        OrderManager orderManager = OrderManager.getInstance();

        // When the order cannot take a crew choice but crew search is still open, only the message
        // is shown.
        if (!OrderManager2.getInstance().isCrewChoiceAllowed() && isCrewSearchAllowed()) {
            updateInfoVisibility();
            hideCrewPlaceholders();
        }

        mOrderDetailView.onContentReady();

        // If the route editor's state was "new" but the order has since moved on, the open address
        // search is closed.
        if (mCurrentParam == CurrentParamEdit.SUGGESTED) {
            if (mTrackListView != null && mTrackListView.getOrderState() != null &&
                    mTrackListView.getOrderState().equals("new") && orderManager.getOrderState() != null &&
                    !orderManager.getOrderState().equals("new")) {
                finishCurrentEdit();
            }
        } else if (mCurrentParam == CurrentParamEdit.TRANSPORTER) {
            if (mTransporterView != null) {
                mTransporterView.setCreatedOrder(OrderManager2.getInstance().getCreatedOrder());
                mTransporterView.onContentReady();
            }
        }

        if (!OrderManager2.getInstance().hasCreatedOrder()) {
            if (mOrderState != OrderState.ORDER_AUTO_SEARCH) {
                if (mOrderState == OrderState.SELECTING_AVAILABLE_CREW) {
                    if (mAvailableCrewsPagerView != null)
                        mAvailableCrewsPagerView.onContentReady();

                    if (mAvailableCrewsPagerSwipeView != null)
                        mAvailableCrewsPagerSwipeView.onContentReady();

                    // With crews on the tab a collapsed panel invites opening the list; with none,
                    // and the list pager hidden, the no-crews message is shown.
                    if (isCrewsVisibleForUncreated()) {
                        if (mContainerState == ContainerState.COLLAPSED)
                            showOpenListMessage();
                    } else if (mAvailableCrewsPagerView.getVisibility() != VISIBLE) {
                        showNoCrewsMessage();
                    }

                    if (mAvailableCrewsPagerSwipeView != null) {
                        mAvailableCrewsPagerSwipeView.onContentReady();
                        mAvailableCrewsPagerSwipeView.requestLayout();
                    }
                    return;
                }

                hideOrderDetail();
                return;
            }
        }

        mAvailableCrewsPagerSwipeView.setVisibility(GONE);
        updateEditForState();
        setCrewsLoading(true);

        // In the selection state the keyboard from an earlier edit is dismissed.
        if (mContainerState == ContainerState.SELECTION)
            hideEditKeyboard();

        if (OrderManager2.getInstance().getSelectedCrew() == null)
            setAutoSearchText(false);
    }

    /**
     * Only for a created order: opens the address search for a stop, using the arrival type and
     * STOP display.
     */
    @Override
    public void showAddressEditor() {
        if (!OrderManager2.getInstance().hasCreatedOrder()) {
            return;
        }

        mAddressType = AddressType.ARRIVAL;
        if (mAddressesView != null) {
            mAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }

        startSuggestedView();
    }

    /**
     * Opens the departure address search; ignored without a created order or while departure edits
     * are disabled.
     */
    @Override
    public void resetSelection() {
        if (!mDepartureEditEnabled || !OrderManager2.getInstance().hasCreatedOrder()) {
            return;
        }

        mAddressType = AddressType.DEPARTURE;
        if (mAddressesView != null) {
            mAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }

        startSuggestedView();
    }

    /**
     * Opens the address search for the arrival address of a created order.
     */
    @Override
    public void showEmptyHint() {
        if (!OrderManager2.getInstance().hasCreatedOrder()) {
            return;
        }

        mAddressType = AddressType.ARRIVAL;
        if (mAddressesView != null) {
            mAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        startSuggestedView();
    }

    /**
     * Hides the footer and extra button after the detail view has been restored for a newer order
     * state.
     */
    private void resetActionsState() {
        if (mListener != null) {
            mListener.setExtraButtonVisible(false);
            mListener.setFooterAction(false, null,
                    mDoneClicked, false);
        }
    }

    /**
     * Maps the tab index, for example 1 to MOST_RATED; an unknown value keeps the current tab but
     * still runs the rest. The selection is dropped unless the preferred crew is kept, the
     * auto-select guard reset and the crew list rebuilt, then the message text set without
     * changing its visibility.
     */
    @Override
    public void selectTab(Integer tab) {
        if (tab == null)
            return;

        if (tab.equals(TAB_NEAREST)) {
            mTabType = TabType.NEAREST;
        } else if (tab.equals(TAB_MOST_RATED)) {
            mTabType = TabType.MOST_RATED;
        } else if (tab.equals(TAB_FAVOURITE)) {
            mTabType = TabType.FAVOURITE;
        }

        if (!OrderManager2.getInstance().isPreferredCrewKept()) {
            OrderManager2.getInstance().setSelectedCrew(null);
        }

        mIsListSelected = false;
        updateStateViews();

        if (mListener != null)
            mListener.setCrewTab(mTabType);

        if (isCrewsVisibleForUncreated()) {
            mMessageView.setText(R.string.select_crew_open_list);
            mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
        } else {
            mMessageView.setText(R.string.available_crews_no_available_crews);
            mMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
        }

        logCrewSwipe();
    }

    /**
     * Edit requests follow one pattern: ignored while mIsAddressEdit is set, crew views hidden,
     * mCurrentParam set before the fade so getViewToHide and applyEditChanges see it, and the
     * editor filled by the end action once it is visible.
     */
    @Override
    public void onTrackEditRequested() {
        if (mIsAddressEdit)
            return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);

        mCurrentParam = CurrentParamEdit.ADDRESSES;
        mAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        mPaymentOptionsView.setActive(false);
        animateViewSwap(mOrderDetailView, mTrackListView, this::showAddressesEditor);
    }

    /**
     * The message view is also hidden, since the crew group pager takes its place.
     */
    @Override
    public void onCrewTypeEditRequested() {
        if (mIsAddressEdit)
            return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mCurrentParam = CurrentParamEdit.CREW_GROUP;
        mMessageView.setVisibility(GONE);
        mPaymentOptionsView.setActive(false);
        animateViewSwap(mOrderDetailView, mCrewsView, this::showCrewGroupEditor);
    }

    @Override
    public void onCommentEditRequested() {
        if (mIsAddressEdit)
            return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mCurrentParam = CurrentParamEdit.COMMENT;
        mPaymentOptionsView.setActive(false);
        animateViewSwap(mOrderDetailView, mCommentView, this::showCommentEditor);
    }

    @Override
    public void onPhoneEditRequested() {
        if (mIsAddressEdit)
            return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mCurrentParam = CurrentParamEdit.PHONE;
        mPaymentOptionsView.setActive(false);
        animateViewSwap(mOrderDetailView, mPhoneView, this::showPhoneEditor);
    }

    /**
     * The payments view waits for user data until onPaymentsShown marks it loaded, and the bonus
     * editor is hidden so only one of the two shows.
     */
    @Override
    public void onPaymentEditRequested() {
        if (mIsAddressEdit)
            return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mCurrentParam = CurrentParamEdit.PAYMENTS;
        mMessageView.setVisibility(GONE);
        mPaymentOptionsView.setUserDataLoadComplete(false);
        mMenuBonusView.setVisibility(GONE);
        animateViewSwap(mOrderDetailView, mPaymentOptionsView, this::showPaymentsEditor);
    }

    /**
     * Hands the address view's order to the host's search with showTrackAfterSuggested as the
     * return; setting mIsSuggestedDisplayed makes finishCurrentEdit route through that return.
     */
    @Override
    public void onProceedToOrder() {
        if (mListener != null) {
            if (mAddressesView != null) {
                mCurrentParam = CurrentParamEdit.SUGGESTED;
                mIsSuggestedEditByClick = true;
                mListener.startSuggestedEdit(mAddressType, mAddressesView.getUpdatedOrder(), this::showTrackAfterSuggested);
                mIsSuggestedDisplayed = true;
            }
        }
    }

    @Override
    public void onCodesClick() {

    }

    @Override
    public void onOptionsChanged() {

    }

    /**
     * During a bonus edit the Done button is updated with the current bonus options each time the
     * bonus changes.
     */
    @Override
    public void onBonusChanged() {
        if (mListener != null && mCurrentParam == CurrentParamEdit.BONUS) {
            if (mMenuBonusView != null) {
                String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
                mListener.setDoneButton(mMenuBonusView.getPaymentOptions(), doneTitle);
            }
        }
    }

    /**
     * The panel is expanded first so the bonus editor appears in the expanded layout.
     */
    @Override
    public void onBonusClick() {
        if (mListener != null)
            mListener.expandPanel();

        startBonusEdit();
    }

    public void setTransporterAvailable(boolean available) {
       if (mTransporterView != null)
           mTransporterView.setAvailable(available);
    }

    /**
     * Unlike most edit requests this one is not blocked by mIsAddressEdit; the transporter view is
     * made INVISIBLE and then faded in by animateViewSwap.
     */
    @Override
    public void onPartnerInfoClicked() {
        mTransporterView.setVisibility(INVISIBLE);

        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);

        mCurrentParam = CurrentParamEdit.TRANSPORTER;
        mPaymentOptionsView.setActive(false);
        animateViewSwap(mOrderDetailView, mTransporterView, this::showTransporterEditor);
    }

    @Override
    public void onDataChanged() {

    }

    public void onRefreshRequested() {
        if (mListener != null)
            mListener.onRefreshRequested();
    }

    public void onContentReadyDetail() {
        if (mOrderDetailView != null)
            mOrderDetailView.onContentReady();
    }

    public void onEntranceNumberSaved() {

    }

    @Override
    public void onFinishOrderChanged() {

    }

    /**
     * A swipe counts as a list choice even when no crew is under it; only a non-null crew is
     * stored and reported.
     */
    @Override
    public void onPositionChanged() {
        mIsListSelected = true;
        if (mAvailableCrewsPagerSwipeView != null) {
            CrewInfo selectedCrew = mAvailableCrewsPagerSwipeView.getSelectedItem();

            if (selectedCrew != null) {
                OrderManager2.getInstance().setSelectedCrew(selectedCrew);
                if (mListener != null)
                    mListener.onCrewChosen();
            }
        }
    }

    /**
     * The flags are set before onContentReady so the refresh it runs treats the tap as a list
     * choice; mIsWaitingListDisplay is later consumed by showAssignedCrew.
     */
    @Override
    public void onScrollRequested() {
        mIsWaitingListDisplay = true;
        mIsListSelected = true;
        mCrewSelectionDone = true;
        onContentReady();
        // The list has just stored the tapped crew: the earlier choice is reset, the new one kept.
        CrewInfo chosen = OrderManager2.getInstance().getSelectedCrew();
        OrderManager2.getInstance().clearCrewSelection();
        OrderManager2.getInstance().setSelectedCrew(chosen);

        if (mListener != null)
            mListener.onCrewChanged();

        logCrewSelectFromList();
    }

    /**
     * The route is redrawn before closing so the closing fade shows the chosen address.
     */
    @Override
    public void onAddressChosen() {
        if (mTrackListView != null) {
            mTrackListView.onContentReady();
        }

        finishCurrentEdit();
    }

    /**
     * Ignored unless adding is enabled. A new empty destination is appended and selected by index,
     * so with two destinations the third gets index 2, then the address search opens for it.
     */
    @Override
    public void onAddressAdded() {
        if (!OrderManager2.getInstance().isAddButtonEnabled())
            return;

        mAddressType = AddressType.ARRIVAL;

        if (mAddressesView != null) {
            mAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            mAddressesView.onContentReady();
            mAddressesView.setVisibility(VISIBLE);
        }

        Analytics.getInstance().logAddDestination();

        if (mTrackListView != null) {
            UpdatedOrder updatedOrder = mTrackListView.getUpdatedOrder();

            if (updatedOrder != null) {
                updatedOrder.addDestinationAddress(null);
                updatedOrder.setSelectedArrivalIndex(updatedOrder.getDestinationAddressesCount() - 1);
                mTrackListView.setUpdatedOrder(updatedOrder);
                mTrackListView.setOrderState(OrderManager.getInstance().getOrderState());
                startSuggestedView();
            }
        }
    }

    @Override
    public void onQueryChanged(AddressType type, String address) {

    }

    @Override
    public void onAddressRemoved() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onCrewSelected(OrderEvent event) {

    }

    @Override
    public void onFinishClicked() {

    }

    /**
     * Switches the address search to the map: the state becomes SUGGESTED, the host starts its
     * search with showTrackAfterSuggested as the return, and the search is marked as opened from
     * an order.
     */
    @Override
    public void onCloseRequested() {
        hideEditKeyboard();

        mCurrentParam = CurrentParamEdit.SUGGESTED;
        mIsSuggestedEditByClick = true;

        if (mListener != null) {
            mListener.startSuggestedEdit(mAddressType, mAddressesView.getUpdatedOrder(), this::showTrackAfterSuggested);
            mIsSuggestedDisplayed = true;
        }

        AddressSearch.getInstance().setOpenedFromOrder(true);
        Analytics.getInstance().logMapSearch();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * mDoneClicked is set after finishCurrentEdit, which clears it, so applyEditChanges at the end
     * of the fade passes a confirmed edit to the footer.
     */
    @Override
    public void onCommentFinished() {
        hideEditKeyboard();
        mOrderOptionsEdit = true;
        finishCurrentEdit();
        mDoneClicked = true;
    }

    /**
     * The number is stored before finishCurrentEdit checks it; as with comments, the done flag is
     * set after that call so applyEditChanges sees it.
     */
    @Override
    public void onPhoneSaved() {
        saveOrderPhone();
        hideEditKeyboard();
        mOrderOptionsEdit = true;
        finishCurrentEdit();
        mDoneClicked = true;
    }

    @Override
    public void closeMenu() {

    }

    /** The crew group editor was closed: the chosen group is taken as when done is pressed. */
    @Override
    public void onClosed() {
        finishCurrentEdit();
    }

    /** The address editor hands over to the map, as when the user goes on from the list. */
    @Override
    public void onShowMapView() {
        onProceedToOrder();
    }

    /** While a crew list is loading the panel must not be dragged away from under it. */
    @Override
    public void setPagerSwipeEnabled(boolean enabled) {
        if (mListener != null)
            mListener.setMainContainerDraggingState(enabled);
    }

    /**
     * Starts adding a card with no authorization address.
     */
    @Override
    public void onAddCard() {
        if (getContext() instanceof Activity) {
            AddCardActivity.startWithAuthPath((Activity) getContext(), null);
        }
    }

    /** The card's bank asks for authorization at the given address. */
    @Override
    public void openAuthorization(String url) {
        if (getContext() instanceof Activity) {
            AddCardActivity.startWithAuthPath((Activity) getContext(), url);
        }
    }

    /** After topping up the balance the order is refreshed. */
    @Override
    public void onRefillBalance() {
        FundsFillingActivity.start(getContext(), () -> {
            if (mListener != null)
                mListener.onRefreshRequested();
        });
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {

    }

    @Override
    public void onFamilyAccountEdit() {

    }

    /**
     * The cost is refreshed before the fade so the requirements editor opens with the current
     * price.
     */
    @Override
    public void onRequirementsEditRequested() {
        if (mIsAddressEdit)
            return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mCurrentParam = CurrentParamEdit.REQUIREMENTS;
        mMessageView.setVisibility(GONE);
        mPaymentOptionsView.setActive(false);
        updatePreliminaryCost();
        animateViewSwap(mOrderDetailView, mRequirementsView, this::showRequirementsEditor);
    }

    /**
     * The host gets the editor's own order so it can react before the edit is applied.
     */
    @Override
    public void onRequirementsUpdated() {
        if (mListener != null)
            mListener.updateRequirements(mRequirementsView.getUpdatedOrder());
    }

    @Override
    public void onBonusSubmitted() {

    }

    @Override
    public void onNext() {

    }

    /**
     * Passes the scroll state to the host's order panel unchanged.
     */
    @Override
    public void onScrollStateChanged(boolean enabled, boolean scrolled) {
        if (mListener != null)
            mListener.setOrderPanelState(enabled, scrolled);
    }

    public void setTitle(String title) {
        if (mListener != null)
            mListener.setTitle(title);
    }

    @Override
    public boolean isEditLocked() {
        return mListener != null && mListener.isEditLocked();
    }

    @Override
    public void onPrev() {
        if (mListener != null)
            mListener.onBackRequested();
    }

    @Override
    public void onCityResolved(CityInfo city) {
        if (mListener != null)
            mListener.onCityChanged(city);
    }

    public void setDoneButtonClicked(boolean clicked) {
        mDoneClicked = clicked;
    }

    /**
     * True blocks most edit requests; false also resets the option-edit and done flags.
     */
    public void setOrderUpdatedNow(boolean updatedNow) {
        mIsAddressEdit = updatedNow;
        if (!updatedNow) {
            mOrderOptionsEdit = false;
            mDoneClicked = false;
        }
    }

    public void setScreenHeight(int height) {
        if (mAddressesView != null)
            mAddressesView.setScreenHeight(height);
    }

    /**
     * Unlike onPaymentsShown this does not require visibility and does not mark user data loaded.
     */
    public void onPaymentsShow() {
        if (mPaymentOptionsView != null && mCurrentParam == CurrentParamEdit.PAYMENTS) {
            mPaymentOptionsView.onViewResumed();
        }
    }

    /**
     * End action of the route edit: the track list gets a fresh copy, the arrival selection is
     * cleared, and the host shows the footer with Done, expands the panel and locks dragging so
     * the list can scroll.
     */
    private void showAddressesEditor() {
        if (mListener != null)
            mListener.setOrderPanelState(false, false);

        // Set current order state to condition view and edit
        mTrackListView.setUpdatedOrder(createUpdatedOrderCopy());
        // The route's edit starts from the order's addresses unless it has its own already.
        if (mTrackListView.getUpdatedOrder() != null && mTrackListView.getUpdatedOrder().getAddresses() == null) {
            mTrackListView.getUpdatedOrder().initAddresses(OrderManager2.getInstance().getCreatedOrder());
        }
        mTrackListView.setOrderState(OrderManager.getInstance().getOrderState());
        mTrackListView.onContentReady();

        mTrackListView.setVisibility(VISIBLE);

        UpdatedOrder updatedOrder = OrderManager2.getInstance().getUpdatedOrder();
        if (updatedOrder != null) {
            updatedOrder.setSelectedArrivalIndex(-1);
        }

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);

            mListener.setDoneButton(null, doneTitle);
            mListener.expandPanel();
            mListener.setMainContainerDraggingState(false);
        }
    }

    /**
     * The group pager opens on the order's current crew type; prepareContent must run before
     * onContentReady. The extra button shown here is hidden again in finishCurrentEdit.
     */
    private void showCrewGroupEditor() {
        UpdatedOrder updatedOrder = createUpdatedOrderCopy();

        if (updatedOrder != null) {
            mCrewsView.setUpdatedOrder(updatedOrder);
            mCrewsView.setSelectedCrewType(updatedOrder.getUsedCrewType());
        }

        mCrewsView.prepareContent();
        mCrewsView.onContentReady();

        mCrewsView.setVisibility(VISIBLE);

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.setExtraButtonVisible(true);

            String doneTitle = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            mListener.setDoneButton(null, doneTitle);
            mListener.onCrewGroupShown();
        }
    }

    /**
     * End action of the comment edit: fresh copy, footer and Done, panel expanded for the
     * keyboard.
     */
    private void showCommentEditor() {
        mCommentView.setUpdatedOrder(createUpdatedOrderCopy());
        mCommentView.onContentReady();

        mCommentView.setVisibility(VISIBLE);

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.setExtraButtonVisible(false);

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            mListener.setDoneButton(null, doneTitle);
            mListener.expandPanel();
        }
    }

    /**
     * The requirements editor is activated and filled; unlike the comment editor the panel is not
     * expanded.
     */
    private void showRequirementsEditor() {
        mRequirementsView.setUpdatedOrder(createUpdatedOrderCopy());
        mRequirementsView.setVisibility(VISIBLE);
        mRequirementsView.setActive(true);
        mRequirementsView.onContentReady();

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            mListener.setDoneButton(null, doneTitle);
        }
    }

    /**
     * End action of the phone edit, set up like the comment editor.
     */
    private void showPhoneEditor() {
        mPhoneView.setUpdatedOrder(createUpdatedOrderCopy());
        mPhoneView.onContentReady();

        mPhoneView.setVisibility(VISIBLE);

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.setExtraButtonVisible(false);

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            mListener.setDoneButton(null, doneTitle);
            mListener.expandPanel();
        }
    }

    /**
     * End action of the order time edit; the host's order panel is set to its non-scrolling state.
     */
    private void showOrderTimeEditor() {
        mPreOrderView.setUpdatedOrder(createUpdatedOrderCopy());
        mPreOrderView.onContentReady();

        mPreOrderView.setVisibility(VISIBLE);

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.setExtraButtonVisible(false);
            mListener.setOrderPanelState(false, false);

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            mListener.setDoneButton(null, doneTitle);
        }
    }

    private boolean hasCrewAssigned() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        return order != null && order.getAssignedCrew() != null;
    }

    /**
     * The transporter view gets the created order itself, not an edit copy, and a different Done
     * title, since it only shows information.
     */
    private void showTransporterEditor() {
        mTransporterView.setCreatedOrder(OrderManager2.getInstance().getCreatedOrder());
        mTransporterView.onContentReady();

        mTransporterView.setVisibility(View.VISIBLE);

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.setExtraButtonVisible(false);

            String doneTitle = getResources().getString(R.string.app_error_dialog_btn);
            mListener.setDoneButton(null, doneTitle);
            mListener.expandPanel();
        }
    }

    /**
     * End action of the flight number edit, set up like the comment editor.
     */
    private void showFlightNumberEditor() {
        mFlightNumberView.setUpdatedOrder(createUpdatedOrderCopy());
        mFlightNumberView.onContentReady();

        mFlightNumberView.setVisibility(VISIBLE);

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.setExtraButtonVisible(false);

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            mListener.setDoneButton(null, doneTitle);
            mListener.expandPanel();
        }
    }

    /**
     * Prefers the options held by the bonus view so a bonus change carries over, falling back to
     * PaymentManager's options; the host's Done button gets the same options.
     */
    private void showPaymentsEditor() {
        if (mPaymentOptionsView != null) {
            mPaymentOptionsView.setActive(true);
            PaymentOptionsForEdit paymentOptions = null;

            if (mMenuBonusView != null)
                paymentOptions = mMenuBonusView.getPaymentOptions();

            mPaymentOptionsView.setPaymentOptions(paymentOptions == null ? createPaymentOptions() : paymentOptions);
            mPaymentOptionsView.onContentReady();
            mPaymentOptionsView.setAlpha(1.0f);
            mPaymentOptionsView.setVisibility(VISIBLE);
        }

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.setExtraButtonVisible(false);

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);

            mListener.setDoneButton(mPaymentOptionsView.getPaymentOptions(), doneTitle);
            mListener.expandPanel();
            mListener.updatePaymentsPanel();
        }
    }

    /**
     * Nested under payments: the payments view fades into the bonus editor, and resetEditState
     * later returns to PAYMENTS.
     */
    public void startBonusEdit() {
        if (mIsAddressEdit)
            return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mCurrentParam = CurrentParamEdit.BONUS;
        mMessageView.setVisibility(GONE);
        mPaymentOptionsView.setUserDataLoadComplete(false);

        animateViewSwap(mPaymentOptionsView, mMenuBonusView, this::showBonusEditor);
    }

    /**
     * Mirrors showPaymentsEditor: takes the payments view's options when it has any, and holds the
     * payments view's data as not loaded while bonus is edited.
     */
    private void showBonusEditor() {
        if (mMenuBonusView != null) {
            PaymentOptionsForEdit paymentOptions = null;

            if (mPaymentOptionsView != null)
                paymentOptions = mPaymentOptionsView.getPaymentOptions();

            mMenuBonusView.setPaymentOptions(paymentOptions == null ? createPaymentOptions() : paymentOptions);
            mMenuBonusView.onContentReady();
            mMenuBonusView.setAlpha(1.0f);
            mMenuBonusView.setVisibility(VISIBLE);
        }

        if (mPaymentOptionsView != null) {
            mPaymentOptionsView.setUserDataLoadComplete(false);
        }

        if (mListener != null) {
            mListener.setFooterAction(true, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.setExtraButtonVisible(false);

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);

            mListener.setDoneButton(mMenuBonusView.getPaymentOptions(), doneTitle);
            mListener.expandPanel();
            mListener.updatePaymentsPanel();
        }
    }

    /**
     * End action of the address search: the route's order is handed to the addresses view; the
     * footer stays hidden while searching.
     */
    private void showSuggestedAddressesEditor() {
        mOrderDetailView.setVisibility(GONE);
        mTrackListView.setVisibility(GONE);
        mTrackListView.onContentReady();
        mAddressesView.setUpdatedOrder(mTrackListView.getUpdatedOrder());
        mAddressesView.onContentReady();
        mAddressesView.setVisibility(VISIBLE);

        if (mListener != null) {
            mListener.setFooterAction(false, this::finishCurrentEdit,
                    mDoneClicked, false);
            mListener.setCloseButtonVisible(true);
            mListener.onSuggestedShown();

            String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            mListener.setDoneButton(null, doneTitle);
        }
    }

    /**
     * Both views get fresh options from PaymentManager, discarding unsaved edits.
     */
    public void resetPaymentOptions() {
        if (mPaymentOptionsView != null) {
            mPaymentOptionsView.setPaymentOptions(createPaymentOptions());
            mPaymentOptionsView.onContentReady();
        }

        if (mMenuBonusView != null) {
            mMenuBonusView.setPaymentOptions(createPaymentOptions());
            mMenuBonusView.onContentReady();
        }
    }

    public boolean isProgressVisible() {
        return mLoadProgress.getVisibility() != GONE;
    }

    /**
     * Returns from suggested search to the track list under ADDRESSES. The close action is set to
     * fade back to the previous view, and finishCurrentEdit is allowed to close normally again;
     * the panel slides back over the map with the footer on finishCurrentEdit.
     */
    private void showTrackAfterSuggested() {
        if (mListener != null) {
            mListener.setCloseAction(this::swapToPreviousView);
            mIsSuggestedEditByClick = false;

            if (mAddressesView != null) {
                mAddressesView.onContentReady();
                mAddressesView.setVisibility(GONE);
                mCurrentParam = CurrentParamEdit.ADDRESSES;
            }

            if (mTrackListView != null) {
                mTrackListView.setVisibility(View.VISIBLE);
                mTrackListView.onContentReady();
            }

            mIsSuggestedDisplayed = false;
            // The flag is cleared above, so the finishCurrentEdit the host runs after resetting
            // the map goes past its early return and closes the route editor.
            mListener.resetMapAndRun(this::finishCurrentEdit);
        }
    }

    public void setCurrentTabsState(TabType selectedState) {
        mTabType = selectedState;
    }

    /**
     * Only a pending pair is cancelled; both fields are cleared so setPreviousViewHandler can
     * schedule again.
     */
    private void cancelPreviousViewHandler() {
        if (mPreviousHandler != null && mEndAction != null) {
            mPreviousHandler.removeCallbacks(mEndAction);
            mPreviousHandler = null;
            mEndAction = null;
        }
    }

    /**
     * Delayed reset after payments closed without Done: edits are dropped by reloading options
     * from PaymentManager.
     */
    private void hidePaymentsEditor() {
        if (mPaymentOptionsView != null) {
            mPaymentOptionsView.setActive(false);
            mPaymentOptionsView.setPaymentOptions(createPaymentOptions());
            mPaymentOptionsView.onContentReady();
        }
    }

    private void hideSelectionViews() {
        if (mAvailableCrewsPagerView != null)
            mAvailableCrewsPagerView.setVisibility(GONE);

        if (mAvailableCrewsPagerSwipeView != null)
            mAvailableCrewsPagerSwipeView.setVisibility(GONE);
    }

    public void hideCrewViews() {
        mAvailableCrewsPagerSwipeView.setVisibility(GONE);
        mComboCrewInfoView.setVisibility(GONE);
    }

    /**
     * Only before an order exists and while selecting crews: the list pager replaces the swipe
     * pager and fades in over 100 ms.
     */
    public void showCrewsPager() {
        if (!OrderManager2.getInstance().hasCreatedOrder() && mOrderState == OrderState.SELECTING_AVAILABLE_CREW) {
            mMessageView.setVisibility(GONE);
            mComboCrewInfoView.setVisibility(GONE);
            mAvailableCrewsPagerSwipeView.setVisibility(GONE);
            mAvailableCrewsPagerView.setVisibility(VISIBLE);
            mAvailableCrewsPagerView.animate().alpha(1.0f).setDuration(100L).start();
            mMessageView.setAlpha(1.0f);
            mAvailableCrewsPagerSwipeView.setAlpha(1.0f);
        }
    }

    /**
     * Time edit request, following the same pattern as the route edit.
     */
    @Override
    public void onTimeEditRequested() {
        if (mIsAddressEdit)
            return;

        mComboCrewInfoView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mCurrentParam = CurrentParamEdit.ORDER_TIME;
        mPaymentOptionsView.setActive(false);
        animateViewSwap(mOrderDetailView, mPreOrderView, this::showOrderTimeEditor);
    }

    /**
     * Like the transporter request, this is not blocked by mIsAddressEdit.
     */
    @Override
    public void onFlightNumberRequested() {
        mFlightNumberView.setVisibility(INVISIBLE);
        mAvailableCrewsPagerSwipeView.setVisibility(INVISIBLE);
        mCurrentParam = CurrentParamEdit.FLIGHT_NUMBER;
        mPaymentOptionsView.setActive(false);
        animateViewSwap(mOrderDetailView, mFlightNumberView, this::showFlightNumberEditor);
    }

    public void setListener(OrderContentListener listener) {
        mListener = listener;
    }

    public void setListItemSelected(boolean listItemSelected) {
        mIsListSelected = listItemSelected;
    }

    public void markCrewSelectionDone() {
        mCrewSelectionDone = true;
    }

    public void markWaitingListDisplay() {
        mIsWaitingListDisplay = true;
    }

    public void markMessageReady() {
        mFlagMessageReady = true;
    }

    /**
     * Selection shows the crew list, auto search the search messages, and the created-order state
     * the assigned crew; the auto-search timer is stopped for the other two. A null state does
     * nothing.
     */
    private void updateStateViews() {
        if (mOrderState == null) return;

        switch (mOrderState) {
            case SELECTING_AVAILABLE_CREW:
                stopAutoSearch();

                hideCombinedTimer();

                showAvailableCrews();
                setNormalFont();
                break;

            case ORDER_AUTO_SEARCH:
                resetDSPList();
                setAutoSearchText(true);
                setBoldFont();
                break;

            case UPDATING_CREATED_ORDER_STATE:
                stopAutoSearch();

                hideCombinedTimer();
                hideInfoMessage();
                showAssignedCrew();
                setBoldFont();
                break;
        }
    }

    /**
     * Shows the crew for the order: a server-assigned crew wins; otherwise the selected crew is
     * used and written into an order that has no assigned crew yet. The chosen crew becomes the
     * one-item list and the selection pagers are hidden.
     */
    private void showAssignedCrew() {
        OrderManager api = OrderManager.getInstance();
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        CrewInfo assignedCrew = order != null && order.getAssignedCrew() != null ? order.getAssignedCrew() : null;
        CrewInfo activeCrew = OrderManager2.getInstance().getSelectedCrew();

        // Check assigned crew and assign it to UI
        if (assignedCrew != null) {
            mList = new ArrayList<>();
            mList.add(assignedCrew);
            OrderManager2.getInstance().setSelectedCrew(assignedCrew);
            mComboCrewInfoView.setContent(order);
            mPlaceholder.setVisibility(GONE);
            mSingleLinePlaceholder.setVisibility(GONE);
            mDoubleLinePlaceHolder.setVisibility(GONE);
            mComboCrewInfoView.onContentReady();

            if (mListener != null && !mListener.isCollapsed() && mCurrentParam == null) {
                if (mComboCrewInfoView != null)
                    mComboCrewInfoView.setVisibility(VISIBLE);
            }
            if (mCurrentParam == null) {
                if (mComboCrewInfoView != null) {
                    mComboCrewInfoView.setVisibility(VISIBLE);
                    if (mComboCrewInfoView.getAlpha() != 1.0f)
                        mComboCrewInfoView.setAlpha(1.0f);
                }
            }
        } else if (activeCrew != null) {
            mList = new ArrayList<>();
            mList.add(activeCrew);

            if (order != null && order.getAssignedCrew() == null) {
                order.setAssignedCrew(activeCrew);
            }

            mComboCrewInfoView.setContent(order);
            mComboCrewInfoView.onContentReady();

            if (mCurrentParam == null)
                mComboCrewInfoView.setVisibility(VISIBLE);
        }

        if (mList != null && !mList.isEmpty())
            mAvailableCrewsPagerSwipeView.setItems(mList);

        if (OrderManager2.getInstance().hasCreatedOrder()) {
            mCrewSelectionDone = true;
        }

        setCrewsLoading(OrderManager2.getInstance().hasCreatedOrder());

        mAvailableCrewsPagerSwipeView.setVisibility(GONE);

        // An expanded panel shows the crew info without the message; a collapsed one shows the
        // message and a single-line placeholder.
        if (mListener != null && !mListener.isCollapsed()) {
            mMessageView.setVisibility(GONE);
        } else {
            mSingleLinePlaceholder.setVisibility(VISIBLE);
            mMessageView.setVisibility(VISIBLE);
        }

        mAvailableCrewsPagerView.setVisibility(GONE);
        hideSelectionViews();

        // Before an order exists, a crew picked from the waiting list clears the edit state and
        // consumes the flags.
        if (!OrderManager2.getInstance().hasCreatedOrder() &&
                (assignedCrew != null || activeCrew != null) &&
                mListener != null && (hasCrewAssigned() || mIsWaitingListDisplay)) {
            mCrewSelectionDone = false;
            mIsWaitingListDisplay = false;
            mCurrentParam = null;
        }
    }

    /**
     * End action of closing an editor: the editor's order is stored in OrderManager2, empty
     * destinations dropped, the footer and close button updated, and finally mCurrentParam stepped
     * back, which must come last since everything above reads the closing state.
     */
    private void applyEditChanges() {
        if (mCurrentParam != null) {
            switch (mCurrentParam) {
                case ADDRESSES:
                    if (mTrackListView.getUpdatedOrder() != null) {
                        OrderManager api = OrderManager.getInstance();
                        OrderManager2.getInstance().setUpdatedOrder(new UpdatedOrder(mTrackListView.getUpdatedOrder()));
                        // A route change marks the created order's addresses as changed and clears
                        // its stored track.
                        if (OrderManager2.getInstance().hasChange(UpdatedOrder.OrderChangeType.ADDRESSES)) {
                            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
                            if (order != null) {
                                order.setAddressesChanged(true);
                                order.setTrack(null);
                            }
                        }
                    }
                    break;

                case CREW_GROUP:
                    if (mCrewsView.getUpdatedOrder() != null) {
                        OrderManager2.getInstance().setUpdatedOrder(new UpdatedOrder(mCrewsView.getUpdatedOrder()));
                    }
                    break;

                case REQUIREMENTS:
                    if (mRequirementsView.getUpdatedOrder() != null) {
                        UpdatedOrder updatedOrder = mRequirementsView.getUpdatedOrder();
                        OrderManager2.getInstance().setUpdatedOrder(updatedOrder);
                        // The editor's order is stored as is and its crew type applied in
                        // RequirementsManager.
                        CrewType type = updatedOrder.getUsedCrewType();
                        RequirementsManager.getInstance().applyCrewType(type);
                    }
                    break;

                case COMMENT:
                    if (mCommentView.getUpdatedOrder() != null) {
                        UpdatedOrder order = mCommentView.getUpdatedOrder();
                        order.setComment(mCommentView.getOrderComment());
                        OrderManager2.getInstance().setUpdatedOrder(order);
                    }
                    break;

                case PHONE:
                    if (mPhoneView.getUpdatedOrder() != null) {
                        UpdatedOrder order = mPhoneView.getUpdatedOrder();
                        order.setPhoneToDial(mPhoneView.getPhoneNumber());
                        OrderManager2.getInstance().setUpdatedOrder(order);
                    }
                    break;

                case ORDER_TIME:
                    if (mPreOrderView.getUpdatedOrder() != null) {
                        OrderManager2.getInstance().setUpdatedOrder(new UpdatedOrder(mPreOrderView.getUpdatedOrder()));
                    }
                    break;
                // SUGGESTED hands the addresses view's order to the track list only; the route's
                // editor stores it when it is done.
                case SUGGESTED:
                    if (mTrackListView != null && mAddressesView != null) {
                        mTrackListView.setUpdatedOrder(mAddressesView.getUpdatedOrder());
                        mTrackListView.setOrderState(OrderManager.getInstance().getOrderState());
                        mTrackListView.onContentReady();
                    }
                    break;
                case FLIGHT_NUMBER:
                    if (mFlightNumberView.getUpdatedOrder() != null) {
                        UpdatedOrder order = mFlightNumberView.getUpdatedOrder();
                        order.setFlightNumber(mFlightNumberView.getNewFlightNumber());
                        OrderManager2.getInstance().setUpdatedOrder(order);
                    }
                    break;
            }
        }

        removeEmptyDestination();

        if (mListener != null) {
            if (mCurrentParam == CurrentParamEdit.BONUS) {
                String doneTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
                PaymentOptionsForEdit paymentOptions = mMenuBonusView.getPaymentOptions();

                if (paymentOptions != null) {
                    mPaymentOptionsView.setPaymentOptions(paymentOptions);
                    mPaymentOptionsView.onContentReady();
                }

                mListener.setFooterAction(true, () -> animatePaymentsToDetail(doneTitle), false,
                        mCurrentParam == CurrentParamEdit.PAYMENTS);
                mListener.setDoneButton(mPaymentOptionsView.getPaymentOptions(), doneTitle);

            } else {
                // Closing payments saves to PaymentManager only when the options changed and the
                // host allows saving, then both payment views drop their options.
                boolean needSavePayments = false;
                if (mCurrentParam == CurrentParamEdit.PAYMENTS) {
                    PaymentOptionsForEdit paymentOptions = mPaymentOptionsView.getPaymentOptions();
                    needSavePayments = PaymentManager.getInstance().isPaymentOptionChanged(paymentOptions);

                    if (needSavePayments && canSavePayments()) {
                        if(paymentOptions != null){
                            paymentOptions.validateOptions();
                        }
                        PaymentManager.getInstance().updateFromEditState(paymentOptions);
                    }

                    mMenuBonusView.setPaymentOptions(null);
                    mPaymentOptionsView.setPaymentOptions(null);
                }

                // After closing a nested editor, for example SUGGESTED, the footer stays with a
                // fade from the route to the detail view; after COMMENT, isEditingOther is false
                // and the footer hides.
                mListener.setFooterAction(isEditingOther(), isEditingOther() ? this::animateTrackToDetail : null,
                        mDoneClicked || mOrderOptionsEdit, needSavePayments &&
                                mCurrentParam == CurrentParamEdit.PAYMENTS);
            }

            // Only SUGGESTED and BONUS keep the close button, as both return to a parent editor.
            mListener.setCloseButtonVisible(mCurrentParam == CurrentParamEdit.SUGGESTED || mCurrentParam == CurrentParamEdit.BONUS);
            resetEditState();
        }
    }

    private boolean canSavePayments() {
        return mListener != null && mListener.isPaymentSaveAllowed();
    }

    public void onEditReady() {}

    public void onAddressesShown() {}

    /**
     * Clears the edit state when no order exists or after markOrderDetailEdit, consuming that
     * mark, then hides the selection pagers.
     */
    private void resetDSPList() {
        if (mListener != null && (OrderManager2.getInstance().getCreatedOrder() == null || mResetMode)) {
            mResetMode = false;
            mCurrentParam = null;
        }

        if (OrderManager2.getInstance().getCreatedOrder() != null) {
            hideCrewPlaceholders();
        }

        hideSelectionViews();
    }

    public boolean isCommentEdit() {
        return mCurrentParam != null && mCurrentParam == CurrentParamEdit.COMMENT;
    }

    public boolean isCrewGroupEdit() {
        return mCurrentParam != null && mCurrentParam == CurrentParamEdit.CREW_GROUP;
    }

    public boolean isSuggestedEditByClick() {
        return mIsSuggestedEditByClick;
    }

    /**
     * Clears change flags on both payment views' options so the current values count as unchanged.
     */
    public void dropPaymentChangeFlags() {
        if (mPaymentOptionsView != null && mPaymentOptionsView.getPaymentOptions() != null) {
            PaymentOptionsForEdit paymentOptions = mPaymentOptionsView.getPaymentOptions();
            paymentOptions.dropChangeFlags();
            mPaymentOptionsView.setPaymentOptions(paymentOptions);
        }

        if (mMenuBonusView != null && mMenuBonusView.getPaymentOptions() != null) {
            PaymentOptionsForEdit paymentOptions = mMenuBonusView.getPaymentOptions();
            paymentOptions.dropChangeFlags();
            mMenuBonusView.setPaymentOptions(paymentOptions);
        }
    }

    public void setImagesClickHandler(CrewInfoView.OnCrewInfoListener listener) {
        if (mComboCrewInfoView != null) {
            mComboCrewInfoView.setImagesClickHandler(listener);
        }

        if (mOrderDetailView != null) {
            mOrderDetailView.setImagesClickHandler(listener);
        }
    }

    /**
     * Delayed reset after bonus closed without Done: the bonus view takes the payments view's
     * options, or fresh ones from PaymentManager.
     */
    private void hideBonusEditor() {
        if (mMenuBonusView != null) {
            PaymentOptionsForEdit paymentOptions = null;
            if (mPaymentOptionsView != null)
                paymentOptions = mPaymentOptionsView.getPaymentOptions();
            mMenuBonusView.setPaymentOptions(paymentOptions == null ? createPaymentOptions() : paymentOptions);
            mMenuBonusView.onContentReady();
        }
    }

    /**
     * Footer action after returning from address search: fades the route back to detail and then
     * stores it.
     */
    private void animateTrackToDetail() {
        animateViewSwap(mTrackListView, mOrderDetailView, this::finishAddressesEdit);
    }

    private void animatePaymentsToDetail(String doneTitle) {
        animateViewSwap(mPaymentOptionsView, mOrderDetailView, () -> finishPaymentsEdit(doneTitle));
    }

    /**
     * Runs after resetEditState, so mCurrentParam is ADDRESSES after returning from search; the
     * route is then stored and the close button hidden.
     */
    private void finishAddressesEdit() {
        if (mListener != null) {
            if (mCurrentParam == CurrentParamEdit.ADDRESSES) {
                if (mTrackListView != null && mTrackListView.getUpdatedOrder() != null) {
                    UpdatedOrder order = mTrackListView.getUpdatedOrder();
                    OrderManager2.getInstance().setUpdatedOrder(order);
                }
            }

            mListener.setFooterAction(false, null,
                    mDoneClicked, false);

            mListener.setCloseButtonVisible(mCurrentParam != CurrentParamEdit.ADDRESSES);
        }
    }

    /**
     * Runs after a bonus close stepped mCurrentParam back to PAYMENTS, so changed options are
     * saved when allowed and the footer hidden.
     */
    private void finishPaymentsEdit(String doneTitle) {
        if (mListener != null) {
            if (mCurrentParam == CurrentParamEdit.PAYMENTS) {
                PaymentOptionsForEdit paymentOptions = mPaymentOptionsView.getPaymentOptions();
                boolean needSavePayments = PaymentManager.getInstance().isPaymentOptionChanged(paymentOptions);

                if (needSavePayments && canSavePayments()) {
                    if(paymentOptions != null){
                        paymentOptions.validateOptions();
                    }
                    PaymentManager.getInstance().updateFromEditState(paymentOptions);
                }
            }

            mListener.setFooterAction(mCurrentParam == CurrentParamEdit.BONUS, null,
                    false, mCurrentParam == CurrentParamEdit.PAYMENTS);

            mListener.setCloseButtonVisible(mCurrentParam == CurrentParamEdit.BONUS);

            mListener.setDoneButton(mPaymentOptionsView.getPaymentOptions(), doneTitle);
        }
    }

}
