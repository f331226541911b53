/*
 * Renders the bottom panel of the order menu: a payment tab, a requirements tab, an auction
 * control, a comment field and one footer button whose text and click action follow the current
 * app mode and the step held in displayingType. updateAllViews is the central refresh. It first
 * recomputes the mode, then lays out and fills the tabs, then sets the footer text through
 * updateFooterState and binds the matching click handler. Most of the stream subscriptions opened
 * in the constructor rerun it on the main thread. Order, crew, payment and client data is read
 * from shared singletons on each refresh rather than kept here, and the static FooterButtonTexts
 * helper turns that state into a plain label, a price estimate, a "from" price or an address
 * prompt. Clicks and step changes go to the MenuListener host, several methods switch on
 * OrderEvent ordinals, and the owner must call disposeSubscriptions when the view is discarded.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.view.FooterButtonView;

import analytics.Analytics;
import company.cache.TaxiCompanyCache;
import city.CityRepository;
import client.ClientManager;
import config.ConfigManager;
import crewtypes.CrewTypeManager;
import customization.FeatureConfig;
import time.DateFormatter;
import geo.DefaultGeoPoint;
import logging.ErrorLogger;
import orders.OrderManager2;
import payment.PaymentManager;
import paymentstore.PaymentConfig;
import prefs.AppPrefs;
import app.requirements.RequirementsManager;
import routes.RouteManager;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import config.AppConfig;
import app.jaldato.JaldaToRepository;
import state.AppMode;
import events.OrderEvent;
import text.ArrayUtils;
import text.ThemeUtils;
import text.DateUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

/**
 * Класс View, представляющий закладки с информаций о заказе и кнопку заказа.
 */

public class MenuTabsAndButtonView extends BaseMenuView {
    /**
     * Holds each subscription opened in subscribeToStateUpdates so disposeSubscriptions can end
     * them together. With RxJava, anything added after the container is disposed is disposed at
     * once, so the view cannot be re-subscribed after that.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Constraint layout of the extra buttons row. updateFooterLayout rewrites its guideline
     * through a cloned ConstraintSet, and measureButtonsHeights caches its height the first time
     * that height is non-zero.
     */
    private ConstraintLayout additionalButtons;
    /**
     * Auction price control beside the footer button. updateAuctionVisibility fades it in or out,
     * and both updateAllViews and refreshAuctionState forward refreshes to it.
     */
    private AuctionControlView auctionControl;
    /**
     * Splits the footer row between auctionControl and footerButton: guidePercent 0.5 gives each
     * half, and 0 gives the footer the whole width. updateAuctionVisibility reads its bias to
     * decide whether a shift animation is still needed.
     */
    private Guideline buttonsGuideline;
    /**
     * Background holders that setBottomBackground recolors together, so the footer and the spacer
     * always share one color.
     */
    private View footerButtonContainer, spacer;
    /**
     * The step currently shown in the menu; footer text, click binding, tab layout, comment
     * visibility and tab colors all switch on it. Only setDisplayingType changes it. Because
     * bindFooterClickListener calls its name(), callers must not pass null.
     */
    private OrderEvent displayingType = OrderEvent.NOTHING_SELECTED;
    /**
     * The mode stays unspecified until updateAppMode or switchToJaldaToMode sets it
     * during updateAllViews.
     */
    private AppMode currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;
    /**
     * Host that receives navigation requests and answers readiness questions. Most handlers skip
     * their call while it is null, so refreshes that run before setListener only update views.
     */
    private MenuListener listener;
    /**
     * One-shot request set through setUseAnimation and cleared by updateLayoutForMode when it acts
     * on it, either by opening the fast-mode editor or the full-mode editor.
     */
    private boolean useAnimation;
    /**
     * Gate for the auction fade in updateAuctionVisibility: true lets the next refresh start an
     * animation, which clears it. The end callbacks markAnimationDone and hideAuctionControl set
     * it back. resetAnimationFlag and restoreAnimationFlag let the owner block or allow
     * animations.
     */
    private boolean animationPending = true;
    private TextView paymentTypeText, paymentTypeSubtitle, preOrderTimeText, requirementsCountText;
    private TextView requirementsLabel, flightNumberText;
    private View tabsLargeSeparator, footerButtonSeparator;
    private Group paymentOptionsViewGroup, requirementsViewGroup;
    private View selectPaymentOptionsTab, selectRequirementsTab;
    private ImageView paymentOptionsIcon, paymentOptionsIconBackground;
    private ImageView requirementsIcon, requirementsIconBackground;
    private EditText commentEdit;
    private FooterButtonView footerButton;
    /**
     * Height of additionalButtons in pixels, 0 until measureButtonsHeights first sees a measured
     * value. getButtonsViewHeight returns 0 instead while special transport is active.
     */
    private int buttonsViewHeight;
    /**
     * Parent height minus buttonsViewHeight, fixed the first time it is computed as non-zero;
     * getWithoutButtonsViewHeight adds the corner radius to it.
     */
    private int withoutButtonsViewHeight;
    private Button addTechButton;
    /**
     * Bitmaps made on the first updatePaymentIcons call that needs them and reused on every later
     * refresh, so each is decoded once per view. The drawables below wrap the same bitmaps for the
     * tinted background icon.
     */
    private Bitmap sberPayBitmap, sbpBitmap;
    private BitmapDrawable sberPayDrawable, sbpDrawable;

    /**
     * Стандартный конструктор
     *
     * @param context Контекст View
     */
    public MenuTabsAndButtonView(Context context) {
        super(context);
        // Inflation happens inside initViews before any findViewById, and the subscriptions opened
        // there start refreshing the view as soon as their streams emit.
        initViews();
    }

    /**
     * Central refresh. The mode is recomputed first because every later step switches on
     * currentAppMode. The tabs, comment field and footer follow, with bindFooterClickListener also
     * resetting the footer text through updateFooterState, and the tab colors are animated last.
     * When isReadyToUpdate is false these steps are skipped and views keep their previous state,
     * but the auction control and the host are still asked to refresh.
     */
    @Override
    public void updateAllViews() {
        if (isReadyToUpdate()) {
            // In special transport mode this also trims displayingType to the steps that mode
            // handles, so the steps after it never see a step from another mode.
            updateOrderAndMode();
            refreshAllTabs();
            updateCommentVisibility();
            bindFooterClickListener();
            // Runs after the footer is bound, so the colors match the step that the tab listeners
            // were just rebuilt for.
            animateTabsColors();
        }

        if (auctionControl != null) {
            auctionControl.updateAllViews();
        }

        // The host refresh runs on every call, whether or not the views above were updated.
        if (listener != null) {
            listener.refreshDisplay();
        }
    }

    /**
     * Refreshes everything under the footer in dependency order. Layout for the mode, which also
     * measures heights, comes before icons and texts, and the footer guideline comes last so it
     * reflects the final visibility of the tabs. The tab enablement results also drive the host's
     * pager, which is allowed only when both tabs are active.
     */
    private void refreshAllTabs() {
        updateAuctionVisibility();
        updateLayoutForMode();
        updatePaymentIcons();
        updateRequirementsCount();
        updateDepartureTimeText();
        // One crew list snapshot is used for both the crew enablement and the requirements tab
        // check, so both decisions see the same data.
        ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getCrewTypes();
        updateCrewTypesEnabled(listCrewTypes);
        ListRequirements listRequirements = RequirementsManager.getInstance().getListRequirements();
        Customization customization = FeatureConfig.getInstance().getCustomization();
        // Example: valid cached customization with bonus enabled but cashless not allowed gives
        // false, so the payment tab is greyed and its click listener removed.
        boolean paymentOptionsTabEnabled = isPaymentOptionsTabEnabled(customization,
                PaymentManager.getInstance().isBonusEnabled(), PaymentConfig.isCashlessAllowed());
        setPaymentOptionsTabEnabled(paymentOptionsTabEnabled);
        // Requires valid crew, requirement and customization caches plus something to show on the
        // tab; see computeRequirementsTabEnabled.
        boolean requirementsTabEnabled = computeRequirementsTabEnabled(listRequirements, listCrewTypes, customization);
        setRequirementsTabEnabled(requirementsTabEnabled);
        if (listener != null) {
            // Example: payment tab enabled and requirements tab disabled gives
            // setPagerState(false).
            listener.setPagerState(paymentOptionsTabEnabled && requirementsTabEnabled);
        }
        // Guideline placement reads the mode and requirement state updated above, so it must come
        // after them.
        updateFooterLayout();
    }

    /**
     * Logs the next-button analytics event with an empty bundle; handlers call it just before
     * switching to a following step.
     */
    public void sendNextButtonEvent() {
        Analytics.getInstance().logEvent("on_next_btn_click",
                new Bundle());
    }

    void showBottomSeparatorView() {
        // Alpha is zeroed first so the fade starts from fully transparent, even if the separator
        // was visible before.
        footerButtonSeparator.setAlpha(0.0F);
        AnimationUtils.fadeIn(footerButtonSeparator);
        footerButtonSeparator.setVisibility(View.VISIBLE);
    }

    void setBottomSeparatorVisible(boolean show) {
        // GONE removes the separator from layout so neighbouring views take its space, unlike the
        // INVISIBLE used for the tabs.
        footerButtonSeparator.setVisibility(show ? VISIBLE : GONE);
    }

    public void setFooterDiscountVisible(boolean visible) {
        // No-op when the footer view is absent from the inflated layout.
        if (footerButton != null) {
            footerButton.setDiscountVisible(visible);
        }
    }

    /**
     * Static helpers that turn order, crew and payment singleton state into footer text. The three
     * package-level entry points serve the bonus and code steps, the fast and final screens, and
     * the middle screen. Each decision tree handles only the events it lists and leaves the button
     * untouched for any other event.
     */
    private abstract static class FooterButtonTexts {

        /**
         * Entry used for the bonus and code steps, called from updateFooterState and
         * updateBonusFooterText.
         */
        static void setFooterTextForState(FooterButtonView footerButton, @NonNull OrderEvent event) {
            applyBonusFooter(footerButton, event);
        }

        /**
         * Entry used by the fast and final screens; see applyOrderFooter.
         */
        static void setFooterTextForStateWithContext(FooterButtonView footerButton, @NonNull OrderEvent event, @NonNull Context context) {
            applyOrderFooter(footerButton, event, context);
        }

        /**
         * Entry used by the middle screen; see applyPaymentFooter, which prefers "next" labels
         * over ordering ones.
         */
        static void setFooterForNextStep(FooterButtonView footerButton, @NonNull OrderEvent event, @NonNull Context context) {
            applyPaymentFooter(footerButton, event, context);
        }

        /**
         * Shows the confirm label and, when a visible discount changes the price, adds the
         * discounted price with the undiscounted one as the old price. The cost is the auction
         * cost when the client fixed a price, otherwise the preliminary cost of the selected crew.
         * Example: cost 500 with a visible discount giving a final price of 450, and a crew that
         * shows estimates, yields the 450 label plus 500 as the old price. Cost 0, or a final
         * price equal to the cost, yields the label alone.
         */
        private static void applyBonusFooter(@NonNull FooterButtonView footerButton, @NonNull OrderEvent event) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager2 orderManager = OrderManager2.getInstance();
            // Other events leave the footer text and old price as they were.
            if (event == OrderEvent.BONUS_SELECT
                    || event == OrderEvent.CODE_INPUT) {
                // Without a ready route there is no price to show, so the else branch uses the
                // plain confirm label and clears any old price.
                if (orderManager.isRouteReady()) {
                    final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
                    if (crewType != null) {
                        final double cost;
                        if (isFixedPriceMode()) {
                            cost = paymentManager.getAuctionCost();
                        } else {
                            cost = getPreliminaryCost();
                        }
                        double finalPrice = PaymentManager.getInstance().getFinalPrice(cost);
                        // Any of these three conditions falls back to the plain label, and
                        // clearing the old price keeps a previous amount from lingering.
                        if (cost <= 0 || cost == finalPrice || !PaymentManager.getInstance().isDiscountVisible()) {
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            footerButton.setWithoutDiscountPrice(null);
                        } else {
                            // The tilde marks an approximate price. It is shown only when the
                            // crew's estimate is not final, no auction is running, the estimate is
                            // not hidden and the cost is positive.
                            final boolean tilda = !crewType.isEstimateIsFinal() && !paymentManager.isAuction() && !orderManager.isEstimateHidden() && cost > 0;
                            // The format joins the optional "~" directly to the formatted price,
                            // with nothing between them.
                            String priceText = String.format("%1$s%2$s", tilda ? "~" : "", PaymentManager.getInstance().formatPriceLabel(finalPrice));
                            if (crewType.needToShowEstimate()) {
                                // DOUBLE_WORD puts the price and the confirm label on one button;
                                // crews that do not show estimates get the plain label instead.
                                footerButton.setPriceText(priceText, R.string.fragment_referral_code_checked_button, FooterButtonView.LineMode.DOUBLE_WORD);
                                // The undiscounted amount carries the same tilde as the final
                                // price, so both read as equally approximate.
                                footerButton.setWithoutDiscountPrice(String.format("%1$s%2$s", tilda ? "~" : "", PaymentManager.getInstance().formatPriceLabel(cost)));
                            } else {
                                footerButton.setText(R.string.fragment_referral_code_checked_button);
                                footerButton.setWithoutDiscountPrice(null);
                            }

                        }
                    } else {
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        footerButton.setWithoutDiscountPrice(null);
                    }
                } else {
                    footerButton.setText(R.string.fragment_referral_code_checked_button);
                    footerButton.setWithoutDiscountPrice(null);
                }
            }
        }

        /**
         * Decision tree for the fast and final screens. For the no-selection event it clears the
         * old price and chooses, in priority: an order label for delivery crews, then a path for a
         * single hidden crew, then one for already priced orders, then the general path. The three
         * selecting steps share a second tree that shows price footers more often. Inside each
         * path the address checks run in a fixed order and the first match wins, so reordering
         * them changes which label appears.
         */
        private static void applyOrderFooter(@NonNull FooterButtonView footerButton, @NonNull OrderEvent event, @NonNull Context context) {
            OrderManager2 orderManager = OrderManager2.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            boolean routeReady = orderManager.isRouteReady();
            boolean farDestination = orderManager.isFarDestination();
            // Called with false here, whereas applyPaymentFooter passes the full-order-mode flag.
            boolean orderPriced = (crewTypeManager.isOrderPriced(false));
            // True only when the crew list holds exactly one crew type and it is hidden.
            boolean isPlaceholder = isHiddenCrewOnly();
            boolean isOnce = orderManager.isIntermediateStop();
            boolean isOver = orderManager.isDistanceOverLimit();
            // Compact mode is the fast, non-full order mode; it makes several branches show a
            // "from" price instead of a plain label.
            boolean compactMode = !OrderManager2.getInstance().isFullOrderMode();
            boolean stopIsRequired = orderManager.isStopRequired();
            boolean completeRouteMode = orderManager.isRouteComplete();
            CrewType crewType = crewTypeManager.getSelectedCrewType();
            AddressBeforeCreating departure = orderManager.getDepartureAddress();
            AddressBeforeCreating destination = orderManager.getDestinationAddress();
            // True when an auction price exists for the selected crew and the order manager has a
            // tariff or an order for it. It is used to show the estimate rather than the minimum
            // cost.
            boolean gotFullPrice = paymentManager.getAuctionCost(crewType) > 0 && (orderManager.hasTariffForCrew(crewType) || orderManager.hasOrderForCrew(crewType));
            // Any positive auction cost, for whatever crew is selected.
            boolean gotReadyPrice = paymentManager.getAuctionCost() > 0;
            boolean estimateHidden = OrderManager2.getInstance().isEstimateHidden();
            // A boolean that shadows the auctionControl view field inside this method. It is true
            // only when both the crew and the client allow auction orders.
            boolean auctionControl = canUseAuctionOrders();

            switch (event) {
                case NOTHING_SELECTED:
                    // Cleared first so none of the label-only branches below keeps a previous old
                    // price.
                    footerButton.setWithoutDiscountPrice(null);
                    if (routeReady) {
                        // Delivery crews get the order or offer label whatever the addresses are.
                        if (crewType != null && crewType.isDeliveryType()) {
                            if (isOfferMode()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                        } else if (isPlaceholder) {
                            // Both ends have coordinates and there is no intermediate stop, so the
                            // route is complete enough for an estimated price.
                            if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !isOnce) {
                                showEstimateFooter(footerButton, context);
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                // The departure exists but the route is incomplete, so the checks
                                // run in order and only the first true one applies. A far
                                // destination whose departure has no coordinates still gets a
                                // price: the minimum cost, unless compact mode asks for the
                                // estimate.
                                if (farDestination && !departure.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (isOver) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && isOnce) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    // Example: stops are not required and there is no destination,
                                    // so a departure-only order shows the "from" price.
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    // Stops are required but there is no destination, so the
                                    // prompt asks for the missing address.
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (!completeRouteMode) {
                                    // Reached only while the route is not complete. With a
                                    // complete route and nothing above matched, no branch sets
                                    // text and the footer keeps its previous label.
                                    showFinalCostFooter(footerButton, context, compactMode);
                                }
                            } else {
                                // Departure null or empty: showAddressErrorFooter names what is
                                // missing.
                                showAddressErrorFooter(footerButton, context);
                            }
                        } else if (orderPriced) {
                            if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !isOnce) {
                                if (isOfferMode()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (isOver) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && !departure.withCoordinates()) {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (isOver) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && isOnce) {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (!completeRouteMode) {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        } else {
                            // General path: a complete route shows the estimate. In compact mode
                            // incomplete routes show a "from" price; otherwise they show the order
                            // or offer label.
                            if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !isOnce) {
                                showEstimateFooter(footerButton, context);
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (farDestination && !departure.withCoordinates()) {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (isOver) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && isOnce) {
                                    // Example: fast mode (compact) with a far destination and an
                                    // intermediate stop shows the "from" price, while full order
                                    // mode shows the order label.
                                    if (compactMode) {
                                        showFinalCostFooter(footerButton, context, compactMode);
                                    } else {
                                        if (isOfferMode()) {
                                            footerButton.setText(R.string.offer_dialog_negative);
                                        } else {
                                            footerButton.setText(R.string.create_order_btn_text);
                                        }
                                    }
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    if (compactMode) {
                                        showFinalCostFooter(footerButton, context, compactMode);
                                    } else {
                                        if (isOfferMode()) {
                                            footerButton.setText(R.string.offer_dialog_negative);
                                        } else {
                                            footerButton.setText(R.string.create_order_btn_text);
                                        }
                                    }
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    if (compactMode) {
                                        showFinalCostFooter(footerButton, context, compactMode);
                                    } else {
                                        if (isOfferMode()) {
                                            footerButton.setText(R.string.offer_dialog_negative);
                                        } else {
                                            footerButton.setText(R.string.create_order_btn_text);
                                        }
                                    }
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        }
                    } else {
                        // Route not ready: a single hidden crew shows the "from" price, and
                        // anything else the order or offer label.
                        if (isPlaceholder) {
                            showFinalCostFooter(footerButton, context, compactMode);
                        } else {
                            if (isOfferMode()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                        }
                    }
                    break;
                // The three selecting steps share this tree. Unlike the no-selection event it does
                // not clear the old price itself; updateFooterState clears it before calling in.
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_PRE_ORDER_TIME:
                case SELECTING_REQUIREMENTS:
                    if (routeReady) {
                        if (isPlaceholder) {
                            if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !isOnce) {
                                showEstimateFooter(footerButton, context);
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (farDestination && !departure.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (isOver) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && isOnce) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (!completeRouteMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        } else if (orderPriced) {
                            if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !isOnce) {
                                // Unlike the no-selection event, a priced order with a complete
                                // route shows its estimated price here.
                                showEstimateFooter(footerButton, context);
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (farDestination && !departure.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (isOver) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && isOnce) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    // With no ready price, a visible estimate and no auction, the
                                    // "from" price is used, based on the estimate if compact or if
                                    // a full auction price exists; otherwise the estimate footer
                                    // is used. Example: no auction cost, estimate not hidden, no
                                    // auction and fast mode gives showFinalCostFooter with
                                    // estimate true.
                                    if (!gotReadyPrice && !estimateHidden && !auctionControl) {
                                        showFinalCostFooter(footerButton, context, compactMode || gotFullPrice);
                                    } else {
                                        showEstimateFooter(footerButton, context);
                                    }
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    // The estimate is used instead of the minimum cost when in
                                    // compact mode, when the estimate is hidden, or when auction
                                    // orders are allowed.
                                    showFinalCostFooter(footerButton, context, compactMode || estimateHidden || auctionControl);
                                } else if (!completeRouteMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        } else if (crewType != null && !crewType.needToShowEstimate()) {
                            if (isOfferMode()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                        } else if (departure != null && departure.withCoordinates()
                                && destination != null && destination.withCoordinates()
                                && !isOnce) {
                            // Not priced, with a crew that shows estimates: a complete route shows
                            // the estimated price.
                            showEstimateFooter(footerButton, context);
                        } else if (departure != null && !departure.isEmptyAddress()) {
                            if (farDestination && !departure.withCoordinates()) {
                                if (isOfferMode()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else if (isOver) {
                                showAddressErrorFooter(footerButton, context);
                            } else if (farDestination && isOnce) {
                                if (compactMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else if (!stopIsRequired
                                    && (destination == null || destination.isEmptyAddress())) {
                                if (compactMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else if (stopIsRequired
                                    && (destination == null || destination.isEmptyAddress())) {
                                showAddressErrorFooter(footerButton, context);
                            } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                if (compactMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else if (!completeRouteMode) {
                                if (compactMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else {
                                if (compactMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            }
                        } else {
                            showAddressErrorFooter(footerButton, context);
                        }
                    } else {
                        // Route not ready: compact mode with a single hidden crew shows the
                        // estimate footer, which falls back to a zero "from" price when no
                        // preliminary info exists. The other cases show a "from" price.
                        if (isPlaceholder) {
                            if (compactMode) {
                                showEstimateFooter(footerButton, context);
                            } else {
                                showFinalCostFooter(footerButton, context, compactMode);
                            }
                        } else {
                            showFinalCostFooter(footerButton, context, compactMode);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * True only when all of these hold: the route is complete, stops are required, a crew that
         * is neither partner nor delivery is selected, and the uncreated order's destination is
         * null or has an empty title. It reads the destination from the uncreated order rather
         * than from getDestinationAddress.
         */
        private static boolean hasDestinationMissing() {
            OrderManager2 orderManager = OrderManager2.getInstance();
            UncreatedOrder uncreatedOrder = orderManager.getUncreatedOrder();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            AddressBeforeCreating destination = uncreatedOrder.getDestinationAddress();
            boolean stopIsRequired = orderManager.isStopRequired();
            return orderManager.isRouteComplete()
                    && stopIsRequired
                    && crewType != null
                    && !crewType.isPartnerType()
                    && !crewType.isDeliveryType()
                    && (destination == null || destination.isEmptyTitle());
        }

        /**
         * True, only while the route is ready, when the departure is null, empty, or lacks
         * coordinates without a far destination. The null case is tested first, so
         * short-circuiting keeps the later calls from running on a null departure. Example: route
         * ready, a departure with text but no coordinates and no far destination gives true.
         */
        private static boolean hasDepartureMissing() {
            OrderManager2 orderManager = OrderManager2.getInstance();
            boolean routeReady = orderManager.isRouteReady();
            boolean farDestination = orderManager.isFarDestination();
            AddressBeforeCreating departure = orderManager.getDepartureAddress();
            return (routeReady
                    && departure == null)
                    || (routeReady
                    && departure.isEmptyAddress())
                    || (routeReady
                    && !departure.withCoordinates()
                    && !farDestination);
        }

        /**
         * True when the route is ready, stops are hidden and the distance is over the limit.
         */
        private static boolean hasStopsMissing() {
            OrderManager2 orderManager = OrderManager2.getInstance();
            return orderManager.isRouteReady()
                    && orderManager.isHiddenStops()
                    && orderManager.isDistanceOverLimit();
        }

        /**
         * Identifies a menu with a single hidden crew type, which the footer trees treat as a
         * placeholder. Example: a list of two crew types, or a single visible one, gives false; a
         * null list or a null inner list also gives false.
         */
        private static boolean isHiddenCrewOnly() {
            ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getCrewTypes();
            if (listCrewTypes == null) {
                return false;
            }

            List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
            if (crewTypes != null && crewTypes.size() == 1) {
                CrewType crewType = crewTypes.get(0);
                return crewType != null && crewType.isHidden();
            }

            return false;
        }

        /**
         * Prompts for the missing address, or falls back to the estimate when nothing is missing.
         * Priority is departure and destination together, then departure, then destination, then
         * stops, so only one prompt shows: with departure and stops both missing, the departure
         * prompt wins. The prompt is shown as a two-line price text prefixed by the dash label.
         */
        private static void showAddressErrorFooter(FooterButtonView footerButton, Context context) {
            boolean departureMissing = hasDepartureMissing();
            boolean destinationMissing = hasDestinationMissing();
            boolean stopsMissing = hasStopsMissing();
            // The dash label is prepended to each prompt by the "%1$s%2$s" format, with nothing
            // between them.
            String dashLabel = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
            if (!departureMissing && !destinationMissing && !stopsMissing) {
                showEstimateFooter(footerButton, context);
            } else if (departureMissing && destinationMissing) {
                String priceText = String.format("%1$s%2$s",
                        dashLabel,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                // Error styling is switched off, so a missing address is shown as a prompt rather
                // than as an error.
                footerButton.setErrorState(false);
                footerButton.setPriceText(null, priceText, FooterButtonView.LineMode.DOUBLE_LINE);
            } else if (departureMissing) {
                String priceText = String.format("%1$s%2$s",
                        dashLabel,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                footerButton.setErrorState(false);
                footerButton.setPriceText(null, priceText, FooterButtonView.LineMode.DOUBLE_LINE);
            } else if (destinationMissing) {
                String priceText = String.format("%1$s%2$s",
                        dashLabel,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                footerButton.setErrorState(false);
                footerButton.setPriceText(null, priceText, FooterButtonView.LineMode.DOUBLE_LINE);
            } else if (stopsMissing) {
                String priceText = String.format("%1$s%2$s",
                        dashLabel,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                footerButton.setErrorState(false);
                footerButton.setPriceText(null, priceText, FooterButtonView.LineMode.DOUBLE_LINE);
            }
        }

        /**
         * Decision tree for the middle screen. For the no-selection event it mostly shows "next",
         * or the combined label for combined crews, and keeps the order or offer label for
         * placeholder menus whose estimate is hidden. The selecting steps share a tree close to
         * applyOrderFooter's. Address checks run in the same fixed order, and the first match
         * wins.
         */
        private static void applyPaymentFooter(@NonNull FooterButtonView footerButton, @NonNull OrderEvent event, @NonNull Context context) {
            OrderManager2 orderManager = OrderManager2.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            boolean routeReady = orderManager.isRouteReady();
            boolean farDestination = orderManager.isFarDestination();
            // Passes the full-order-mode flag, unlike applyOrderFooter, which passes false.
            boolean orderPriced = crewTypeManager.isOrderPriced(OrderManager2.getInstance().isFullOrderMode());
            boolean isPlaceholder = isHiddenCrewOnly();
            boolean isOnce = orderManager.isIntermediateStop();
            boolean isOver = orderManager.isDistanceOverLimit();
            // This flag comes from the order manager's isEstimateHidden, negated, not from the crew type
            // method of the same name. In the placeholder branch it turns the label into "Next".
            boolean needToShowEstimate = !orderManager.isEstimateHidden();
            boolean compactMode = !OrderManager2.getInstance().isFullOrderMode();
            boolean stopIsRequired = orderManager.isStopRequired();
            boolean completeRouteMode = orderManager.isRouteComplete();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            AddressBeforeCreating departure = orderManager.getDepartureAddress();
            AddressBeforeCreating destination = orderManager.getDestinationAddress();
            boolean gotFullPrice = paymentManager.getAuctionCost(crewType) > 0 && (orderManager.hasTariffForCrew(crewType) || orderManager.hasOrderForCrew(crewType));
            boolean gotReadyPrice = paymentManager.getAuctionCost() > 0;
            boolean estimateHidden = orderManager.isEstimateHidden();
            boolean auctionControl = canUseAuctionOrders();

            switch (event) {
                case NOTHING_SELECTED:
                    footerButton.setWithoutDiscountPrice(null);
                    if (routeReady) {
                        // Single hidden crew: each label branch shows "next" when the order
                        // manager does not hide the estimate, and otherwise the offer or order
                        // label.
                        if (isPlaceholder) {
                            if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !orderManager.isIntermediateStop()) {
                                if (needToShowEstimate) {
                                    footerButton.setText(R.string.button_next);
                                } else if (isOfferMode()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (farDestination && !departure.withCoordinates()) {
                                    if (needToShowEstimate) {
                                        footerButton.setText(R.string.button_next);
                                    } else if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (orderManager.isDistanceOverLimit()) {
                                    // In this branch an over-limit distance shows the "from" price
                                    // rather than the address prompt used elsewhere.
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (farDestination && orderManager.isIntermediateStop()) {
                                    if (needToShowEstimate) {
                                        footerButton.setText(R.string.button_next);
                                    } else if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    if (needToShowEstimate) {
                                        footerButton.setText(R.string.button_next);
                                    } else if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    if (needToShowEstimate) {
                                        footerButton.setText(R.string.button_next);
                                    } else if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else if (!completeRouteMode) {
                                    // Reached only while the route is not complete. A complete
                                    // route with nothing matched sets no text and keeps the
                                    // previous label.
                                    if (needToShowEstimate) {
                                        footerButton.setText(R.string.button_next);
                                    } else if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        } else if (orderPriced) {
                            // Delivery and partner crews skip the address checks and get the
                            // combined label for combined crews, or "next" otherwise.
                            if (crewType != null && crewType.isDeliveryType()) {
                                if (crewTypeManager.isCombined()) {
                                    footerButton.setText(R.string.combined_footer_button_text);
                                } else {
                                    footerButton.setText(R.string.button_next);
                                }
                            } else if (crewType != null && crewType.isPartnerType()) {
                                if (crewTypeManager.isCombined()) {
                                    footerButton.setText(R.string.combined_footer_button_text);
                                } else {
                                    footerButton.setText(R.string.button_next);
                                }
                            } else if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !isOnce) {
                                if (crewTypeManager.isCombined()) {
                                    footerButton.setText(R.string.combined_footer_button_text);
                                } else {
                                    footerButton.setText(R.string.button_next);
                                }
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (farDestination && !departure.withCoordinates()) {
                                    if (crewTypeManager.isCombined()) {
                                        footerButton.setText(R.string.combined_footer_button_text);
                                    } else {
                                        footerButton.setText(R.string.button_next);
                                    }
                                } else if (isOver) {
                                    // An over-limit distance and a required but missing
                                    // destination are the only incomplete-route cases that prompt
                                    // for addresses here.
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && isOnce) {
                                    if (crewTypeManager.isCombined()) {
                                        footerButton.setText(R.string.combined_footer_button_text);
                                    } else {
                                        footerButton.setText(R.string.button_next);
                                    }
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    if (crewTypeManager.isCombined()) {
                                        footerButton.setText(R.string.combined_footer_button_text);
                                    } else {
                                        footerButton.setText(R.string.button_next);
                                    }
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    if (crewTypeManager.isCombined()) {
                                        footerButton.setText(R.string.combined_footer_button_text);
                                    } else {
                                        footerButton.setText(R.string.button_next);
                                    }
                                } else if (!completeRouteMode) {
                                    if (crewTypeManager.isCombined()) {
                                        footerButton.setText(R.string.combined_footer_button_text);
                                    } else {
                                        footerButton.setText(R.string.button_next);
                                    }
                                } else {
                                    if (crewTypeManager.isCombined()) {
                                        footerButton.setText(R.string.combined_footer_button_text);
                                    } else {
                                        footerButton.setText(R.string.button_next);
                                    }
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        } else {
                            // Not priced: "next" everywhere except for address prompts and, in
                            // compact mode, a far destination without coordinates.
                            if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !isOnce) {
                                footerButton.setText(R.string.button_next);
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (farDestination && !departure.withCoordinates()) {
                                    footerButton.setText(R.string.button_next);
                                } else if (isOver) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && isOnce) {
                                    footerButton.setText(R.string.button_next);
                                } else if (completeRouteMode
                                        && !stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    // Needs completeRouteMode. When the route is not complete, the
                                    // same address case reaches the "next" label through the later
                                    // branches.
                                    footerButton.setText(R.string.button_next);
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    // Example: fast mode with a far destination that lacks
                                    // coordinates shows a "from" price instead of "next".
                                    if (compactMode) {
                                        showFinalCostFooter(footerButton, context, compactMode);
                                    } else {
                                        footerButton.setText(R.string.button_next);
                                    }
                                } else if (!completeRouteMode) {
                                    footerButton.setText(R.string.button_next);
                                } else {
                                    footerButton.setText(R.string.button_next);
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        }
                    } else {
                        // Route not ready: "next" regardless of crew.
                        footerButton.setText(R.string.button_next);
                    }
                    break;
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_PRE_ORDER_TIME:
                case SELECTING_REQUIREMENTS:
                    if (routeReady) {
                        // Selecting steps on the middle screen have the same shape as in
                        // applyOrderFooter, with two differences. Priced delivery crews get the
                        // order label, and a priced complete route with nothing else matched gets
                        // the order label instead of keeping the old text.
                        if (isPlaceholder) {
                            if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !orderManager.isIntermediateStop()) {
                                showEstimateFooter(footerButton, context);
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (farDestination && !departure.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (orderManager.isDistanceOverLimit()) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && orderManager.isIntermediateStop()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (!completeRouteMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        } else if (orderPriced) {
                            if (crewType != null && crewType.isDeliveryType()) {
                                if (isOfferMode()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else if (departure != null && departure.withCoordinates()
                                    && destination != null && destination.withCoordinates()
                                    && !isOnce) {
                                showEstimateFooter(footerButton, context);
                            } else if (departure != null && !departure.isEmptyAddress()) {
                                if (farDestination && !departure.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (isOver) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && isOnce) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else if (!stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    // Same choice as in applyOrderFooter: a "from" price when
                                    // there is no auction price, the estimate is visible and there
                                    // is no auction; otherwise the estimate.
                                    if (!gotReadyPrice && !estimateHidden && !auctionControl) {
                                        showFinalCostFooter(footerButton, context, compactMode || gotFullPrice);
                                    } else {
                                        showEstimateFooter(footerButton, context);
                                    }
                                } else if (stopIsRequired
                                        && (destination == null || destination.isEmptyAddress())) {
                                    showAddressErrorFooter(footerButton, context);
                                } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                    showFinalCostFooter(footerButton, context, compactMode || estimateHidden || auctionControl);
                                } else if (!completeRouteMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    // The route is complete and no other case matched: the order
                                    // or offer label.
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else {
                                showAddressErrorFooter(footerButton, context);
                            }
                        } else if (crewType != null && !crewType.needToShowEstimate()) {
                            if (isOfferMode()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                        } else if (departure != null && departure.withCoordinates()
                                && destination != null && destination.withCoordinates()
                                && !isOnce) {
                            showEstimateFooter(footerButton, context);
                        } else if (departure != null && !departure.isEmptyAddress()) {
                            if (farDestination && !departure.withCoordinates()) {
                                if (isOfferMode()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else if (isOver) {
                                showAddressErrorFooter(footerButton, context);
                            } else if (farDestination && isOnce) {
                                if (isOfferMode()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else if (!stopIsRequired
                                    && (destination == null || destination.isEmptyAddress())) {
                                if (compactMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else if (stopIsRequired
                                    && (destination == null || destination.isEmptyAddress())) {
                                showAddressErrorFooter(footerButton, context);
                            } else if (farDestination && destination != null && !destination.withCoordinates()) {
                                if (compactMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else if (!completeRouteMode) {
                                if (isOfferMode()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else {
                                if (compactMode) {
                                    showFinalCostFooter(footerButton, context, compactMode);
                                } else {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                }
                            }
                        } else {
                            showAddressErrorFooter(footerButton, context);
                        }
                    } else {
                        // Route not ready: as in applyOrderFooter, compact placeholder menus show
                        // the estimate footer and the rest show a "from" price.
                        if (isPlaceholder) {
                            if (compactMode) {
                                showEstimateFooter(footerButton, context);
                            } else {
                                showFinalCostFooter(footerButton, context, compactMode);
                            }
                        } else {
                            showFinalCostFooter(footerButton, context, compactMode);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Cost used by the bonus footer: the selected crew group's preliminary cost when the route
         * is ready and both preliminary info and a crew exist. Otherwise it is 0, which
         * applyBonusFooter shows as the plain confirm label.
         */
        private static double getPreliminaryCost() {
            if (OrderManager2.getInstance().isRouteReady()) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
                CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
                if (preliminaryInfo != null && selectedCrewType != null) {
                    return preliminaryInfo.getCostForCrewGroup(selectedCrewType).getCost();
                }
            }
            return 0;
        }

        /**
         * Static counterpart of canShowAuctionControl: both the selected crew and the client must
         * allow auction orders, and a missing crew or client gives false.
         */
        private static boolean canUseAuctionOrders() {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

            return crewType != null && crewType.canUseAuctionOrders()
                    && clientInfo != null && clientInfo.canUseAuctionOrders();
        }

        /**
         * Shows a "from" price or, when there is none, a plain label. With a fixed price the
         * auction cost is used; otherwise the estimate flag picks the group's estimated cost or
         * the crew's minimum cost, clamped at 0. Example: estimate false and a minimum cost of 300
         * gives the "from" footer for 300. A cost of -5 clamps to 0 and gives the order label, or
         * the combined label for combined crews outside offer mode.
         */
        private static void showFinalCostFooter(FooterButtonView footerButton, Context context, boolean estimate) {
            // Null inputs make this a no-op that leaves the previous text.
            if (footerButton == null || context == null) {
                return;
            }

            OrderManager2 orderManager = OrderManager2.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            // Without a crew there is no cost to show, so only the offer or order label appears,
            // never the combined one.
            if (crewType == null) {
                if (isOfferMode()) {
                    footerButton.setText(R.string.offer_dialog_negative);
                } else {
                    footerButton.setText(R.string.create_order_btn_text);
                }
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
            // Without preliminary info, combined crews get their own label, unlike in the
            // missing-crew case above.
            if (preliminaryInfo == null) {
                if (isOfferMode()) {
                    footerButton.setText(R.string.offer_dialog_negative);
                } else {
                    if (CrewTypeManager.getInstance().isCombined()) {
                        footerButton.setText(R.string.combined_footer_button_text);
                    } else {
                        footerButton.setText(R.string.create_order_btn_text);
                    }
                }
                return;
            }
            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);

            double costValue;

            // Uses the order manager's isPriceFixed, while the other footers test
            // isFixedPriceMode.
            if (orderManager.isPriceFixed()) {
                costValue = paymentManager.getAuctionCost();
            } else {
                costValue = Math.max(estimate ? cost.getCost() : crewType.getMinCost(), 0);
            }

            // Positive costs go through showMinimalCostFooter, which may still show a plain label
            // for crews that hide estimates.
            if (costValue > 0) {
                showMinimalCostFooter(footerButton, context, costValue);
            } else {
                if (isOfferMode()) {
                    footerButton.setText(R.string.offer_dialog_negative);
                } else {
                    if (CrewTypeManager.getInstance().isCombined()) {
                        footerButton.setText(R.string.combined_footer_button_text);
                    } else {
                        footerButton.setText(R.string.create_order_btn_text);
                    }
                }
            }
        }

        /**
         * Shows the estimated price with an optional tilde and, when a visible discount changes
         * it, the undiscounted price as the old price. A missing crew, missing preliminary info,
         * or a ready but incomplete route on a priced order falls back to a zero "from" price.
         * Example: an estimate of 400 that is not final, a final price of 360 and a visible
         * discount give "~" with 360, plus "~" with 400 as the old price.
         */
        private static void showEstimateFooter(FooterButtonView footerButton, Context context) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager2 orderManager = OrderManager2.getInstance();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType == null) {
                showMinimalCostFooter(footerButton, context, 0);
                return;
            }

            // Fake crew types take the final-estimate flag from the order manager before it is
            // read below; this writes into the shared crew object.
            if (crewType instanceof FakeCrewType) {
                crewType.setEstimateIsFinal(orderManager.isEstimateFinal());
            }

            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
            if (preliminaryInfo == null) {
                showMinimalCostFooter(footerButton, context, 0);
                return;
            }

            boolean fullOrderMode = orderManager.isFullOrderMode();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            // A priced order with a ready but incomplete route has no usable estimate yet, so a
            // zero "from" price is shown.
            if (!orderManager.isRouteComplete() && orderManager.isRouteReady()
                    && crewTypeManager.isOrderPriced(fullOrderMode)) {
                showMinimalCostFooter(footerButton, context, 0);
                return;
            }

            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
            // In fixed-price mode the auction cost replaces the estimate, and negative values
            // clamp to 0.
            double costValue = Math.max(isFixedPriceMode() ? paymentManager.getAuctionCost() : cost.getCost(), 0);
            // The tilde appears only for a positive cost whose estimate is not final and which is
            // not a fixed cost for this crew.
            boolean priceTilda = !crewType.isEstimateIsFinal() && !orderManager.isFixedCost(crewType) && costValue > 0;

            if (crewType.needToShowEstimate()) {
                // Price-only mode formats with formatAmount and shows no discount.
                if (orderManager.isPriceOnly()) {
                    footerButton.setPriceText(String.format("%1$s%2$s", priceTilda ? "~" : "", paymentManager.formatAmount(isFixedPriceMode() ? paymentManager.getAuctionCost() : costValue)),
                            getOrderButtonText(),
                            getOrderButtonType());
                } else {
                    double finalPrice = paymentManager.getFinalPrice(isFixedPriceMode() ? paymentManager.getAuctionCost() : costValue);
                    // The exact double comparison means that any difference at all, with the
                    // discount visible, shows both prices.
                    if (finalPrice != costValue && paymentManager.isDiscountVisible()) {
                        footerButton.setPriceText(String.format("%1$s%2$s", priceTilda ? "~" : "", paymentManager.formatPriceLabel(finalPrice)),
                                getOrderButtonText(), getOrderButtonType());
                        footerButton.setWithoutDiscountPrice(String.format("%1$s%2$s", priceTilda ? "~" : "", paymentManager.formatPriceLabel(costValue)));
                    } else {
                        String priceText = String.format("%1$s%2$s", priceTilda ? "~" : "", paymentManager.formatPriceLabel(isFixedPriceMode() ? paymentManager.getAuctionCost() : costValue));
                        footerButton.setPriceText(priceText, getOrderButtonText(), getOrderButtonType());

                    }
                }
            } else {
                // Crews that hide estimates show only a label, and the old price is cleared so
                // none lingers.
                if (isOfferMode()) {
                    footerButton.setText(R.string.offer_dialog_negative);
                } else {
                    footerButton.setText(R.string.create_order_btn_text);
                }
                footerButton.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Shows a "from" price built from the resource pattern, a bare amount in price-only mode,
         * or just the offer or order label for crews that hide estimates. A null crew takes the
         * price path. Negative amounts clamp to 0, and callers pass 0 when no cost is known, which
         * is formatted the same way.
         */
        private static void showMinimalCostFooter(FooterButtonView footerButton, Context context, double estimatedAmount) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager2 orderManager = OrderManager2.getInstance();
            String fromText = context.getString(R.string.available_crew_minimal_cost_format_from);
            final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null && !crewType.needToShowEstimate()) {
                if (isOfferMode()) {
                    footerButton.setText(R.string.offer_dialog_negative);
                } else {
                    footerButton.setText(R.string.create_order_btn_text);
                }
            } else {
                if (orderManager.isPriceOnly()) {
                    footerButton.setPriceText(
                            PaymentManager.getInstance().formatAmount(Math.max(estimatedAmount, 0)),
                            getOrderButtonText(), getOrderButtonType());
                } else {
                    footerButton.setPriceText(String.format(fromText, paymentManager.formatPriceLabel(Math.max(estimatedAmount, 0))),
                            getOrderButtonText(), getOrderButtonType());
                }
            }
        }
    }

    /**
     * Footer handler for special transport bundles. Unauthorized users are sent to authentication
     * with the footer spinning. With a fast order available and the repository active, the
     * available-transport step opens when there is no bundle or the bundle allows manual selection
     * or has transport items. An empty bundle without manual selection resets the order and
     * requests cars instead, matching the create label updateFooterState gives that case.
     * Otherwise the click does nothing.
     */
    private void onCarsBundleButtonClick(JaldaToRepository jaldaToRepository,
                                         OrderManager2 orderManager2,
                                         View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (listener != null && listener.isFastOrderAvailable() && jaldaToRepository.isActive()) {
            CarsForOrderBundle currentBundle = JaldaToRepository.getInstance().getCurrentBundle();
            if (currentBundle != null) {
                if (currentBundle.isCanUseManualSelectMode()
                        || !currentBundle.getTransportItems().isEmpty()) {
                    sendNextButtonEvent();

                    final OrderEvent newDisplayingType = OrderEvent.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                    setDisplayingType(newDisplayingType);
                    if (listener != null) {
                        listener.showDisplayingType(newDisplayingType);
                    }
                } else {
                    footerButton.setInProgress(true);
                    orderManager2.resetOrderState();

                    // The enclosing condition already required a non-null listener, so no check is
                    // repeated here.
                    listener.openCarsRequest();
                }
            } else {
                sendNextButtonEvent();

                final OrderEvent newDisplayingType = OrderEvent.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                setDisplayingType(newDisplayingType);
                if (listener != null) {
                    listener.showDisplayingType(newDisplayingType);
                }
            }
        }
    }

    /**
     * Moves R.id.guideline, a different guideline from buttonsGuideline, according to the mode. In
     * fast mode it goes to 0.5 when fast ordering and requirements or pre-order both apply, 1 for
     * fast ordering alone, 0 for requirements or pre-order alone, and stays unchanged for neither.
     * The middle and unspecified screens use 0 without card payment and 0.5 with it. The final
     * screen and the special transport request step use -1.
     */
    private void updateFooterLayout() {
        boolean cashlessNotAllowed = !PaymentManager.getInstance().isCardPaymentEnabled();

        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning the current constraints first keeps everything else in the layout as it is, so
        // only the guideline percent changes.
        constraintSet.clone(additionalButtons);
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                constraintSet.setGuidelinePercent(R.id.guideline, -1);
                break;
            case APP_IN_FAST_MODE:
                if (isInFastOrderMode() && isRequirementsOrPreOrder()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                } else {
                    if (isInFastOrderMode()) {
                        constraintSet.setGuidelinePercent(R.id.guideline, 1F);
                    } else {
                        if (isRequirementsOrPreOrder()) {
                            constraintSet.setGuidelinePercent(R.id.guideline, 0F);
                        }
                    }
                }

                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        constraintSet.setGuidelinePercent(R.id.guideline, -1F);
                        break;
                    default:
                        // Other special transport steps re-apply the unchanged constraints and
                        // return.
                        constraintSet.applyTo(additionalButtons);
                        additionalButtons.requestLayout();
                        return;
                }
                break;
            default:
                if (cashlessNotAllowed) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0F);
                } else {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                }
                break;
        }

        constraintSet.applyTo(additionalButtons);
        additionalButtons.requestLayout();
    }

    /**
     * Creates the special transport order. Unauthorized users go to authentication. When the
     * repository is active the footer starts spinning, and with a host the order state is reset
     * before the car request opens.
     */
    private void onCreateJaldaToClick(
            @NonNull JaldaToRepository jaldaToRepository,
            @NonNull OrderManager2 orderManager,
            View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (jaldaToRepository.isActive()) {
            footerButton.setInProgress(true);

            if (listener != null) {
                orderManager.resetOrderState();
                listener.openCarsRequest();
            }
        }
    }

    /**
     * Opens the full-mode editor when the order is in full mode or its route is complete. It is
     * called from the fast-mode layout when a one-shot animation request is consumed.
     */
    private void resetOrderDialogIfNeeded() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        if (listener != null && (orderManager.isFullOrderMode() || orderManager.isRouteComplete())) {
            listener.openFullModeEditor();
        }
    }

    /**
     * Adds transport. Unauthorized users go to authentication. When the repository is active the
     * step is switched even without a host, while the pending flag, preparation and step
     * notification need one.
     */
    private void onSelectJaldaToClick(@NonNull JaldaToRepository jaldaToRepository,
                                               View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (jaldaToRepository.isActive()) {
            final OrderEvent newDisplayingType = OrderEvent.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(newDisplayingType);

            if (listener != null) {
                jaldaToRepository.setPending(true);
                listener.prepareJaldaTo();
                listener.showDisplayingType(newDisplayingType);
            }
        }
    }

    /**
     * Like onSelectJaldaToClick, but clears the special transport state through the host instead
     * of preparing it.
     */
    private void onJaldaToNextClick(@NonNull JaldaToRepository jaldaToRepository,
                                             View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (jaldaToRepository.isActive()) {
            final OrderEvent newDisplayingType = OrderEvent.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(newDisplayingType);

            if (listener != null) {
                listener.clearJaldaTo();
                listener.showDisplayingType(newDisplayingType);
            }
        }
    }

    /**
     * Accent color for enabled tabs, the platform darker_gray for disabled ones.
     */
    private int getTabTintColor(boolean enabled) {
        @ColorInt
        int normalColor = ContextCompat.getColor(getContext(), R.color.accent);
        @ColorInt
        int disabledColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return enabled ? normalColor : disabledColor;
    }

    /**
     * Returns to no selection and cancels the open editor; the views refresh later through
     * updateAllViews.
     */
    private void onNothingSelectedClick(View view) {
        setDisplayingType(OrderEvent.NOTHING_SELECTED);
        if (listener != null) {
            listener.openEditorCancel();
        }
    }

    /**
     * The target step is fixed when the listener is built, so tab listeners must be rebuilt after
     * each step change. setPaymentOptionsTabEnabled and setRequirementsTabEnabled do that on every
     * refresh.
     */
    private View.OnClickListener createDisplayingTypeClickListener(@NonNull OrderEvent displayingTypeToShow) {
        return (v) -> onDisplayingTypeTabClick(displayingTypeToShow, v);
    }

    /**
     * Switches the window to pan mode when the comment is touched so the keyboard pans the screen.
     * Returning false lets the text field still handle the touch itself.
     */
    private boolean onCommentTouch(View view, MotionEvent event) {
        setSoftInputAdjustPan();
        return false;
    }

    /**
     * Builds the view once. It inflates the layout, finds the views, sets up the add-tech button
     * and comment field, disables the tabs until data arrives, subscribes to state streams, then
     * lays out the auction control. footerButton and the auction views must be found before
     * updateAuctionLayoutParams reads them.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        initAdditionalButtons();
        initPaymentTabViews();
        initRequirementsTabViews();
        initGroupsAndCommentField();
        initAddTechButton();
        // These first tab listeners are replaced right away, because setPaymentOptionsTabEnabled
        // and setRequirementsTabEnabled below clear them until a refresh enables the tabs.
        bindTabClickListeners();
        setupCommentField();
        // No host can be set yet during construction, so this call changes nothing; crew
        // enablement comes from later refreshes.
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);
        subscribeToStateUpdates();
        initSeparators();
        updateAuctionLayoutParams();
        bindAuctionClickListener();
    }

    /**
     * The emitted list is ignored; the refresh reads crew types from the manager again.
     */
    private void onCrewTypesLoaded(ListCrewTypes listCrewTypes) {
        updateAllViews();
    }

    /**
     * Hidden at start; setAddTechButtonVisible shows it. A click opens the add-transport step only
     * while special transport is active.
     */
    private void initAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        BitmapUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable, BitmapUtils.IconPosition.END, getContext());
        addTechButton.setOnClickListener(view -> onAddTechClick(view));
        addTechButton.setVisibility(GONE);
    }

    /**
     * Error handler for the fast-mode flag stream; logging is all it does.
     */
    private static void logAddTechError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Lays out the footer row once at construction. With auction allowed, the control is visible,
     * the guideline splits the row at 0.5, and the footer gets a nano left margin and a normal
     * right margin. Otherwise the control is gone, the guideline is 0 and both margins are normal.
     */
    private void updateAuctionLayoutParams() {
        ConstraintLayout.LayoutParams guidelineLayoutParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        if (canShowAuctionControl()) {
            auctionControl.setVisibility(VISIBLE);
            if (guidelineLayoutParams != null) {
                guidelineLayoutParams.guidePercent = 0.5F;
            }
        } else {
            auctionControl.setVisibility(GONE);
            if (guidelineLayoutParams != null) {
                guidelineLayoutParams.guidePercent = 0;
            }
        }
        buttonsGuideline.setLayoutParams(guidelineLayoutParams);

        // The footer's params are cast to ConstraintLayout.LayoutParams, so the footer must sit
        // directly in a ConstraintLayout.
        ViewGroup.MarginLayoutParams footerLayoutParams = (ConstraintLayout.LayoutParams) footerButton.getLayoutParams();
        if (canShowAuctionControl()) {
            footerLayoutParams.leftMargin = (int) (getResources().getDimension(R.dimen.nano_margin));
            footerLayoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.normal_margin));
        } else {
            footerLayoutParams.leftMargin = footerLayoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.normal_margin));
        }
        footerButton.setLayoutParams(footerLayoutParams);

        buttonsGuideline.requestLayout();
        footerButton.requestLayout();
    }

    /**
     * Runs in doOnNext before onClientInfoUpdated, so crew selection is off while the client
     * change is applied. A later tab refresh sets it back to the computed state.
     */
    private void onClientInfoChangedCrew(ClientInfo clientInfo) {
        setCrewTypesSelectionEnabled(false);
    }

    private void initGroupsAndCommentField() {
        paymentOptionsViewGroup = findViewById(R.id.payment_options_view_group);
        requirementsViewGroup = findViewById(R.id.requirements_view_group);
        commentEdit = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    /**
     * Refreshes the selected crew type after a client change. If both the old and new selections
     * exist and differ, requirements are moved from the old crew to the new one. The tabs and
     * views refresh only when an old selection existed, it is not a JaldaTo crew, and crew
     * selection is not automatic. refreshAllTabs is called directly, so it runs even when
     * isReadyToUpdate would skip it.
     */
    private void onClientInfoUpdated(ClientInfo clientInfo) {
        CrewType selectedCrewTypeBeforeUpdate = CrewTypeManager.getInstance().getSelectedCrewType();
        CrewTypeManager.getInstance().refreshCrewType();
        CrewType selectedCrewTypeAfterUpdate = CrewTypeManager.getInstance().getSelectedCrewType();

        // Example: old crew A and new crew B gives true. A null on either side gives false, so
        // nothing is moved.
        boolean crewChanged = selectedCrewTypeBeforeUpdate != null && selectedCrewTypeAfterUpdate != null
                && !selectedCrewTypeBeforeUpdate.equals(selectedCrewTypeAfterUpdate);

        if (crewChanged) {
            RequirementsManager.getInstance().replaceRequirements(selectedCrewTypeBeforeUpdate, selectedCrewTypeAfterUpdate);
        }
        if (selectedCrewTypeBeforeUpdate != null && !selectedCrewTypeBeforeUpdate.isJaldaTo() && !CrewTypeManager.getInstance().isAutoCrewSelection()) {
            refreshAllTabs();
            updateAllViews();
        }
    }

    /**
     * The cash icon is a placeholder until updatePaymentIcons sets the icon for the current
     * payment type.
     */
    private void initPaymentTabViews() {
        selectPaymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash));
        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    /**
     * Besides logging, re-enables the crew selection that onClientInfoChangedCrew switched off,
     * since the client stream ends on error.
     */
    private void logCrewTypesError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * The pre-order flag is read here at construction to pick the requirements icon and its tinted
     * background; no other method in this class sets these two images.
     */
    private void initRequirementsTabViews() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        selectRequirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), orderManager.isPreOrder()
                ? R.drawable.ic_requirements_pre_order
                : R.drawable.ic_requirement_fast));
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        requirementsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), orderManager.isPreOrder()
                ? R.drawable.ic_requirements_pre_order
                : R.drawable.ic_requirement_fast, R.color.secondary_accent_color));
        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);
        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    private static void logRequirementsError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private void initSeparators() {
        tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * The emitted list is ignored; the refresh reads requirements from the manager again.
     */
    private void onRequirementsLoaded(ListRequirements listRequirements) {
        updateAllViews();
    }

    /**
     * Enters special transport mode and keeps displayingType only if its ordinal is one this mode
     * handles. Any other step falls back to NOTHING_SELECTED, so a step left over from the regular
     * modes never reaches the special transport switches.
     */
    private void switchToJaldaToMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);

        // A null step is left as it is.
        if (displayingType != null) {
            // Cases are OrderEvent ordinals
            switch (displayingType.ordinal()) {
                case 1:
                case 21:
                case 9:
                case 10:
                case 11:
                case 6:
                case 7:
                case 8:
                case 12:
                // The request, its vehicles (and adding one), kind of work and attributes as OrderEvent numbers them.
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    break;
                default:
                    setDisplayingType(OrderEvent.NOTHING_SELECTED);
                    break;
            }
        }
    }

    /**
     * Error handler of the crew types stream; logging only.
     */
    private static void logCrewGroupError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Chooses the regular mode: unspecified without customization, fast outside full order mode,
     * and in full order mode the middle or final screen depending on the step.
     */
    private void updateAppMode() {
        if (FeatureConfig.getInstance().getCustomization() == null) {
            setCurrentAppMode(AppMode.APP_IN_UNSPECIFIED_MODE);
            return;
        }

        if (OrderManager2.getInstance().isFullOrderMode()) {
            if (OrderManager2.getInstance().isFullOrderMode()) {
                // Steps not listed keep the mode from the previous refresh.
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        setCurrentAppMode(AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN);
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
                        break;
                    default:
                        break;
                }
            } else {
                setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
            }
        } else if (!OrderManager2.getInstance().isFullOrderMode()) {
            setCurrentAppMode(AppMode.APP_IN_FAST_MODE);
        }
    }

    private void onCustomizationLoaded(Customization customization) {
        // The customization passed in is ignored; the refresh reads it from FeatureConfig again.
        updateAllViews();
    }

    /**
     * Finds the footer row views; this must run before updateAuctionLayoutParams,
     * updateFooterLayout and setBottomBackground use them.
     */
    private void initAdditionalButtons() {
        additionalButtons = findViewById(R.id.additional_buttons);
        auctionControl = findViewById(R.id.footer_auction);
        buttonsGuideline = findViewById(R.id.guideline_buttons);
        footerButtonContainer = findViewById(R.id.footer_button_container);
        spacer = findViewById(R.id.spacer);
    }

    private static void logPaymentError(Throwable e) {
        ErrorLogger.getInstance().log(e);
    }

    /**
     * The flag value is ignored; the refresh reads the pre-order state from the order manager.
     */
    private void onPreOrderFlagChanged(Boolean preOrder) {
        updateAllViews();
    }

    /**
     * End callback of the fade-in. It re-arms the gate so a later refresh can fade the control
     * out.
     */
    private void markAnimationDone() {
        animationPending = true;
    }

    private static void logCustomizationError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * End callback of the fade-out. It removes the control from layout, then re-arms the gate.
     */
    private void hideAuctionControl() {
        auctionControl.setVisibility(GONE);
        animationPending = true;
    }

    /**
     * The flag value is ignored; the refresh recomputes the mode from the order manager.
     */
    private void onFastModeFlagChanged(Boolean fastOrderModeEnabled) {
        updateAllViews();
    }

    /**
     * Sends the done action to the comment field, as if it were pressed on the keyboard, so the
     * field's editor-action handling runs.
     */
    private void submitCommentText() {
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Order button handler. Unauthorized users are sent to authentication without a spinner.
     * Otherwise the comment is committed on a later main-thread pass, the order state is reset
     * when shouldShowPaymentPrompt holds, and the crew step opens.
     */
    private void onCreateOrderButtonClick(View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            AuthActivity.startWithMode(getContext(), true);
            return;
        }
        // Posted rather than called, so the done action runs after this click has been handled.
        commentEdit.post(this::submitCommentText);
        if (listener != null) {
            if (shouldShowPaymentPrompt()) {
                OrderManager2.getInstance().resetOrderState();
            }
            listener.openCrewStep();
        }
    }

    /**
     * True unless a host exists, the auction step is shown, and the host reports the auction not
     * ready. Example: step AUCTION with isAuctionReady false gives false, and updateFooterState
     * disables the footer.
     */
    private boolean canProceedFromAuction() {
        return listener == null
                || displayingType != OrderEvent.AUCTION
                || listener.isAuctionReady();
    }

    /**
     * Ignored without a host. The step is stored before the host is told and the view refreshes.
     * That refresh rebuilds the tab listeners, so the next tap on the same tab toggles back.
     */
    private void onDisplayingTypeTabClick(@NonNull final OrderEvent newDisplayingType, View view) {
        if (listener != null) {
            setDisplayingType(newDisplayingType);
            listener.showDisplayingType(newDisplayingType);

            updateAllViews();
        }
    }

    /**
     * Fast ordering needs card payment enabled and no active special transport.
     */
    private boolean isInFastOrderMode() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        return paymentManager.isCardPaymentEnabled() && !jaldaToRepository.isActive();
    }

    /**
     * Opens the add-transport step only while special transport is active and a host is set.
     */
    private void onAddTechClick(View view) {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        if (jaldaToRepository.isActive() && listener != null) {
            final OrderEvent newDisplayingType = OrderEvent.ADDING_SPECIAL_TRANSPORT;
            setDisplayingType(newDisplayingType);
            listener.showDisplayingType(newDisplayingType);
            updateAllViews();
        }
    }

    /**
     * True when requirements exist or the order is a pre-order, and special transport is not
     * active.
     */
    private boolean isRequirementsOrPreOrder() {
        boolean hasRequirements = RequirementsManager.getInstance().hasAnyRequirements();
        boolean isPreOrder = OrderManager2.getInstance().isPreOrder();
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        return (hasRequirements || isPreOrder) && !jaldaToRepository.isActive();
    }

    /**
     * Eligibility is checked again at click time, so a control still visible after auction became
     * unavailable does nothing.
     */
    private void onAuctionControlClick(View view) {
        if (canShowAuctionControl() && listener != null) {
            listener.openAuctionControl();
        }
    }

    /**
     * Moves to the final step from the crew-type and bus steps of the middle screen.
     */
    private void onBottomPanelClick(View view) {
        if (listener != null) {
            listener.openFinalStep();
        }
    }

    /**
     * Clears and hides every tab view. INVISIBLE keeps each view's space, so the layout does not
     * jump. additionalButtons is shown when the flag is true and otherwise left as it was.
     */
    private void hideAllTabs(boolean showAdditionalButtons) {
        if (showAdditionalButtons) {
            additionalButtons.setVisibility(VISIBLE);
        }
        addTechButton.setVisibility(GONE);
        requirementsCountText.setVisibility(INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(INVISIBLE);
        requirementsIcon.setVisibility(INVISIBLE);
        requirementsIconBackground.setVisibility(INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(INVISIBLE);
        requirementsViewGroup.setVisibility(INVISIBLE);
        paymentOptionsIcon.setVisibility(INVISIBLE);
        paymentOptionsIconBackground.setVisibility(INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(INVISIBLE);
        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(INVISIBLE);
        paymentOptionsViewGroup.setVisibility(INVISIBLE);
        tabsLargeSeparator.setVisibility(INVISIBLE);
    }

    /**
     * Middle-screen handler for the pre-order, payment and requirements steps. Unauthorized users
     * go to authentication with a spinner, and without geolocation the footer's click listener is
     * removed. With a host, a route that can be opened together with crew selection opens the
     * route editor; otherwise the order state may be reset and the crew step opens.
     */
    private void onPaymentNextClick(OrderManager2 orderManager, View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (!DefaultGeoPoint.getInstance().checkGeoAvailable(false)) {
            // After this the footer ignores taps until bindFooterClickListener binds a handler on
            // a later refresh.
            footerButton.setClickListener(null);
            return;
        }

        if (orderManager.canOpenRoute() && orderManager.canOpenCrewSelection()) {
            if (listener != null) {
                listener.openRouteEditor();
                return;
            }
        }

        if (listener != null) {
            if (shouldShowPaymentPrompt()) {
                orderManager.resetOrderState();
            }
            listener.openCrewStep();
        }
    }

    /**
     * Confirms the comment on the middle screen.
     */
    private void onCommentButtonClick(View view) {
        if (listener != null) {
            listener.confirmComment();
        }
    }

    /**
     * Отправка события при растановке цены на аукционе
     */
    private void sendAuctionPriceChangeEvent() {
        Analytics.getInstance().logEvent("on_auction_myprice_change",
                new Bundle());
    }

    /**
     * Confirms the phone on the middle screen.
     */
    private void onPhoneButtonClick(View view) {
        if (listener != null) {
            listener.confirmPhone();
        }
    }

    /**
     * Confirms address editing and logs that the invoice was opened, both only with a host.
     */
    private void onAddressEditButtonClick(View view) {
        if (listener != null) {
            listener.confirmAddressEditing();
            Analytics.getInstance().logInvoiceOpened();
        }
    }

    /**
     * Opens the partner order details, then logs the crew choice and the partner-site event.
     */
    private void onPartnerButtonClick(View view) {
        if (listener != null) {
            listener.openOrderDetailsPartner();

            final CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            // Without a selection the id sent to both events is 0.
            final int selectedCrewTypeId = selectedCrewType != null ? selectedCrewType.getCrewTypeId() : 0;

            Analytics.getInstance().logCrewTypeSelected(selectedCrewTypeId);
            sendPartnerSiteOpened(selectedCrewTypeId);
        }
    }

    /**
     * Отправка события при нажатии на кнопку открыть сайт партнера
     */
    private void sendPartnerSiteOpened(int groupId) {
        final Bundle params = new Bundle();
        // The only parameter logged is groupId, which callers fill with the crew type id.
        params.putInt("groupId", groupId);

        Analytics.getInstance().logEvent("on_partner_site_opened",
                params);
    }

    /**
     * The code-done event is logged even without a host.
     */
    private void onCodeButtonClick(View view) {
        if (listener != null) {
            listener.submitCodeInput();
        }

        sendCodeDoneEvent();
    }


    /**
     * Opens the bonus editor; the bonus-done event is logged even without a host.
     */
    private void onBonusButtonClick(View view) {
        if (listener != null) {
            listener.openBonusEditor();
        }
        sendBonusDoneEvent();
    }

    /**
     * Toggle: while the payment step is shown, the tab leads back to no selection; otherwise it
     * leads to the payment step. Example: a listener built during SELECTING_PAYMENT_OPTIONS shows
     * NOTHING_SELECTED on tap.
     */
    private View.OnClickListener createPaymentTabClickListener() {
        final OrderEvent displayingTypeToShow = displayingType.equals(OrderEvent.SELECTING_PAYMENT_OPTIONS)
                ? OrderEvent.NOTHING_SELECTED : OrderEvent.SELECTING_PAYMENT_OPTIONS;
        return createDisplayingTypeClickListener(displayingTypeToShow);
    }

    /**
     * Cancels the open editor from the entrance step.
     */
    private void onEntranceButtonClick(View view) {
        if (listener != null) {
            listener.openEditorCancel();
        }
    }

    /**
     * Same toggle as the payment tab, for the requirements step.
     */
    private View.OnClickListener createRequirementsTabClickListener() {
        final OrderEvent displayingTypeToShow = displayingType.equals(OrderEvent.SELECTING_REQUIREMENTS)
                ? OrderEvent.NOTHING_SELECTED : OrderEvent.SELECTING_REQUIREMENTS;
        return createDisplayingTypeClickListener(displayingTypeToShow);
    }

    /**
     * A method reference, so each call returns a new listener bound to this view.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderButtonClick;
    }

    /**
     * Full-mode forward step. Partner crews inside a super group show the partner or frame-partner
     * page; nothing happens when their group properties are null. In other cases, outside the
     * crew-type and route steps, it moves to the next unfinished part in order: combined order,
     * requirements, payment options, pre-order time, then the crew step. In the crew-type and
     * route steps with a normal crew it opens the final step.
     */
    private void getFullModeClickHandler() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.isInSuperGroup() && crewType.isPartnerType()) {
            CrewType.CrewGroupProperties crewGroupProps = crewType.getCrewGroupProperties();
            if (crewGroupProps != null) {
                // PARTNER maps to the partner page, and any other non-null group property maps to
                // the frame-partner page.
                OrderEvent event = (crewGroupProps == CrewType.CrewGroupProperties.PARTNER
                        ? OrderEvent.PARTNER : OrderEvent.FRAME_PARTNER);
                listener.showDisplayingType(event);
                sendNextButtonEvent();
            }
        } else {
            // && binds tighter than ||, so this reads: (not the crew-type step and not the route
            // step) or no crew or a super-group crew. Example: SELECTING_CREW_TYPE with a normal
            // crew is false and opens the final step.
            if (displayingType != OrderEvent.SELECTING_CREW_TYPE
                    && displayingType != OrderEvent.SELECTING_ROUTE
                    || crewType == null
                    || crewType.isInSuperGroup()) {
                if (CrewTypeManager.getInstance().isCombined()) {
                    if (listener != null) {
                        listener.openCombinedOrder();
                    }
                } else {
                    if (RequirementsManager.getInstance().hasAnyRequirements()) {
                        if (listener != null) {
                            listener.showDisplayingType(OrderEvent.SELECTING_REQUIREMENTS);
                        }
                        sendNextButtonEvent();
                    } else {
                        PaymentManager paymentManager = PaymentManager.getInstance();
                        if (paymentManager.isCardPaymentEnabled()) {
                            listener.showDisplayingType(OrderEvent.SELECTING_PAYMENT_OPTIONS);
                            sendNextButtonEvent();
                        } else if (OrderManager2.getInstance().isPreOrder()) {
                            listener.showDisplayingType(OrderEvent.SELECTING_PRE_ORDER_TIME);
                            sendNextButtonEvent();
                        } else {
                            listener.openCrewStep();
                        }
                    }
                }
            } else {
                if (listener != null) {
                    listener.openFinalStep();
                }
            }
        }
    }

    /**
     * The card in use. Family members get the family card, looked up by the gateway owner id and
     * their own id; everyone else gets the account's card. Returns null without client info or
     * payment options.
     */
    private CardForStorage getUsedBankCard() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            PaymentOptions options = PaymentManager.getInstance().getOptions();
            if (options != null) {
                if (clientInfo.isFamilyAccountForSimpleUser()) {
                    return options.getUsedFamilyBankCard(clientInfo.getPaymentGateOwnerId(),
                            clientInfo.getId());
                } else {
                    return options.getUsedBankCard();
                }
            }
        }
        return null;
    }

    private void onAuctionButtonClick(View view) {
        if (listener != null) {
            listener.openAuction();
        }
    }

    /**
     * Sets the payment tab's icon, its tinted background copy, the title and the subtitle from the
     * current payment type. With neither cashless payment nor QR, a fixed no-payments state is
     * shown. Otherwise updateCardSubtitle sets the subtitle first and the card branch may
     * overwrite it, while the other types set their own. A type string not listed leaves the icons
     * as they were.
     */
    private void updatePaymentIcons() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (!PaymentManager.getInstance().isCashlessAvailable(clientInfo)
                && !PaymentManager.getInstance().getOptions().useQR()) {
            //Без оплат
            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_no_payments, R.color.secondary_accent_color));
            paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_no_payments));
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentTypeSubtitle.setText(null);
        } else {
            String currentOption = PaymentManager.getInstance().getOptions().getCurrentPaymentType();
            //Сабтайтл
            updateCardSubtitle(currentOption, clientInfo);

            // Each case also sets the icon scale type and title margin, because these persist on
            // the views from the previous payment type.
            switch (currentOption) {
                case "card":
                    paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    CardForStorage usedBankCard = getUsedBankCard();
                    if (usedBankCard != null) {
                        // Bonus icons for the recognised card brands are built once as bitmaps and
                        // cached in fields, each with a drawable wrapper that the background tint
                        // is applied to.
                        if (isBonusApplicable()) {
                            if (usedBankCard.isBrandVisa()) {
                                //VisaBonus
                                if (visaBonusBitmap == null) {
                                    visaBonusBitmap = createBitmap(R.drawable.ic_visa_bonus, false);
                                }
                                paymentOptionsIcon.setImageBitmap(visaBonusBitmap);
                                if (visaBonusDrawable == null) {
                                    visaBonusDrawable = new BitmapDrawable(getResources(), visaBonusBitmap);
                                }
                                // The background always gets a copy tinted with
                                // secondary_accent_color while the icon keeps its own colors;
                                // animateTabsColors moves the pair with opposite biases.
                                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.tintDrawable(visaBonusDrawable, R.color.secondary_accent_color));
                            } else if (usedBankCard.isBrandMasterCard()) {
                                //MasterCardBonus
                                if (masterCardBitmap == null) {
                                    masterCardBitmap = createBitmap(R.drawable.ic_mastercard_bonus, false);
                                }
                                paymentOptionsIcon.setImageBitmap(masterCardBitmap);
                                if (masterCardDrawable == null) {
                                    masterCardDrawable = new BitmapDrawable(getResources(), masterCardBitmap);
                                }
                                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.tintDrawable(masterCardDrawable, R.color.secondary_accent_color));
                            } else if (usedBankCard.isSberPayCard()) {
                                // Zeroes the title margin at once, before the icon is set; the
                                // card case ends by setting it to 0 again in any event.
                                setTopMargin(paymentTypeText,0);
                                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                if (sberPayBitmap == null) {
                                    sberPayBitmap = createBitmap(R.drawable.ic_sberpay_logo_04, true);
                                }
                                paymentOptionsIcon.setImageBitmap(sberPayBitmap);
                                if (sberPayDrawable == null) {
                                    sberPayDrawable = new BitmapDrawable(getResources(), sberPayBitmap);
                                }
                                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.tintDrawable(sberPayDrawable, R.color.secondary_accent_color));
                            } else if (usedBankCard.isSbp()) {
                                setTopMargin(paymentTypeText,0);
                                if (sbpBitmap == null) {
                                    sbpBitmap = createBitmap(R.drawable.ic_sbp_large, false);
                                }
                                paymentOptionsIcon.setImageBitmap(sbpBitmap);
                                if (sbpDrawable == null) {
                                    sbpDrawable = new BitmapDrawable(getResources(), sbpBitmap);
                                }
                                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.tintDrawable(sbpDrawable, R.color.secondary_accent_color));
                            } else {
                                //Любая карта с бонусом
                                paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card_bonus));
                                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                            }
                        } else {
                            if (usedBankCard.isBrandVisa()) {
                                paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
                                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_visa, R.color.secondary_accent_color));
                            } else if (usedBankCard.isBrandMasterCard()) {
                                paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
                                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_mastercard, R.color.secondary_accent_color));
                            } else if (usedBankCard.isSberPayCard()) {
                                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                paymentOptionsIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                                Drawable paymentOptionsIconBackgroundDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sberpay_logo_04, R.color.secondary_accent_color);
                                paymentOptionsIconBackground.setImageDrawable(paymentOptionsIconBackgroundDrawable);
                                setTopMargin(paymentTypeText,0);
                            } else if (usedBankCard.isSbp()) {
                                paymentOptionsIcon.setImageResource(R.drawable.ic_sbp);
                                Drawable paymentOptionsIconBackgroundDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sbp, R.color.secondary_accent_color);
                                paymentOptionsIconBackground.setImageDrawable(paymentOptionsIconBackgroundDrawable);
                                setTopMargin(paymentTypeText,0);
                            } else {
                                paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card));
                                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.secondary_accent_color));
                            }
                        }

                        // Title: special modes get their own titles. Otherwise the title names the
                        // client type, and the subtitle logic may add the card number.
                        if (isSberPayMode()) {
                            paymentTypeText.setText("SberPay");
                        } else if (isSbpMode()) {
                            // The title pattern is formatted with an empty argument and trimmed,
                            // removing the whitespace left around the empty slot; the card number
                            // goes to the subtitle instead.
                            String sberPayPaymentOptionString = String.format(getContext().getString(R.string.sbp_payment_option_title), "");
                            paymentTypeText.setText(sberPayPaymentOptionString.trim());
                            paymentTypeSubtitle.setText(usedBankCard.getNumber());
                        } else {
                            // Here the same pattern is filled with the card number and shown as
                            // the subtitle.
                            if (isSbpSubtitle()) {
                                String string = getContext().getString(R.string.sbp_payment_option_title);
                                string = String.format(string, usedBankCard.getNumber());
                                paymentTypeSubtitle.setText(string.trim());
                            }

                            //Если клиент ИП или Юр лицо или Аккаунт бизнеса
                            if (clientInfo != null && clientInfo.isEntityClientType()) {
                                paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                            } else if (isFamilyMode() || hasEmployees() && isFamilyEnabled()) {
                                // Reached when family mode holds, or when employees and the family
                                // switch both hold, since && binds tighter than ||. Example: not
                                // in family mode, with employees but the family switch off, gives
                                // the individual label.
                                paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                            } else {
                                //Ничего не обрамлено, обычный ФЛ
                                paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                            }
                        }
                    } else {
                        //Нет выбранной карты
                        if (isBonusApplicable()) {
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card_bonus));
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                        } else {
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card));
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }
                    }
                    // Every card variant ends with a zero title margin and the standard icon size.
                    setTopMargin(paymentTypeText,0);
                    setImageLayout(false);
                    break;
                // This option is the only one that enlarges the icon, through
                // setImageLayout(true), and it recolors the background instead of tinting it.
                case "gPay":
                    paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    paymentTypeText.setText("Google Pay");
                    paymentOptionsIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                    Drawable paymentOptionsIconGPayBackgroundDrawable = BitmapUtils.getRecoloredDrawable(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                    paymentOptionsIconBackground.setImageDrawable(paymentOptionsIconGPayBackgroundDrawable);
                    setTopMargin(paymentTypeText,0);
                    setImageLayout(true);
                    break;
                // QR and cash clear the subtitle and push the title down by micro_margin, since
                // there is no second line.
                case "qr":
                    paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    if (isBonusApplicable()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_qr_bonus, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr_bonus));
                    } else {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_qr, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr));
                    }
                    paymentTypeText.setText(R.string.select_payment_options_qr_title);
                    paymentTypeSubtitle.setText(null);
                    setTopMargin(paymentTypeText, (int) (getResources().getDimension(R.dimen.micro_margin)));
                    setImageLayout(false);
                    break;
                case "cash":
                    paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    //Если бонус и наличные применимы
                    if (isBonusApplicable()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_cash_bonus, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash_bonus));
                    } else {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_cash, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash));
                    }
                    paymentTypeText.setText(R.string.statistics_cash_text);
                    paymentTypeSubtitle.setText(null);
                    setTopMargin(paymentTypeText, (int) (getResources().getDimension(R.dimen.micro_margin)));
                    setImageLayout(false);
                    break;
                // Both cashless variants share one icon pair chosen by business or individual
                // bonus; when neither applies, the icons stay as they were. The subtitle shows the
                // client's name or, without client info, the individual label.
                case "cashless":
                case "cashless_n_cash":
                    paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER);
                    paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                    //Если бонус применим для конторы или ФЛ
                    if (isBonusApplicable()) {
                        if (isBusinessBonus()) {
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color));
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_bonus));
                        } else if (isIndividualBonus()) {
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_individual_bonus, R.color.secondary_accent_color));
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual_bonus));
                        }
                    } else {
                        //Если бонус не применим
                        if (isBusinessBonus()) {
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large));
                        } else if (isIndividualBonus()) {
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_individual, R.color.secondary_accent_color));
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual));
                        }
                    }
                    if (clientInfo != null) {
                        paymentTypeSubtitle.setText(clientInfo.getName());
                    } else {
                        paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                    }
                    setTopMargin(paymentTypeText,0);
                    setImageLayout(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Default footer handler on the middle screen. When stops are below the maximum and the order
     * is multi-address or has a stop count other than 1, it checks authorization and geolocation.
     * It then opens the route editor when possible and the price is not fixed, and otherwise shows
     * the partner page or continues through getFullModeClickHandler. When the stop condition fails
     * it opens the client's orders, matching the label updateFooterState sets in that case.
     */
    private void onFullModeFooterClick(@NonNull OrderManager2 orderManager,
                                       @NonNull final CrewTypeManager crewTypeManager,
                                       View view) {
        // Example: 0 stops with a maximum of 3 passes; exactly 1 stop on a single-address order
        // fails and opens the orders list.
        if (orderManager.getStopsCount() < orderManager.getMaxStops() && (orderManager.isMultiAddress() || orderManager.getStopsCount() != 1)) {
            if (!ConfigManager.getInstance().isAuthorized()) {
                footerButton.setInProgress(true);
                AuthActivity.start(getContext());
                return;
            }

            if (!DefaultGeoPoint.getInstance().checkGeoAvailable(false)) {
                footerButton.setClickListener(null);
                return;
            }

            if (orderManager.canOpenRoute() && orderManager.canOpenCrewSelection()) {
                if (!OrderManager2.getInstance().isPriceFixed()) {
                    listener.openRouteEditor();
                    return;
                }
            }

            if (listener != null) {
                final CrewType crewType = crewTypeManager.getSelectedCrewType();
                if (crewType != null) {
                    CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
                    if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                        listener.showDisplayingType(OrderEvent.PARTNER);
                    } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                        listener.showDisplayingType(OrderEvent.FRAME_PARTNER);
                    } else {
                        getFullModeClickHandler();
                    }
                } else {
                    getFullModeClickHandler();
                }
            }
        } else {
            listener.openMyOrders();
        }
    }

    /**
     * Shows the departure time only for pre-orders outside special transport, and only when a time
     * other than "now" is set; otherwise the text is hidden.
     */
    private void updateDepartureTimeText() {
        final OrderManager2 orderManager = OrderManager2.getInstance();
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        boolean isPreOrder = orderManager.isPreOrder();

        if (!isPreOrder || jaldaToRepository.isActive()) {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(INVISIBLE);
            return;
        }
        UncreatedOrder uncreatedOrder = orderManager.getUncreatedOrder();
        // A "now" departure hides the time below but keeps the text.
        boolean nowTime = uncreatedOrder.isDepartureTimeNow();
        if (!nowTime) {
            Date date = uncreatedOrder.getDepartureTimeInDateFormat();
            final String formattedTime = DateUtils.formatDateTime(
                    date);
            preOrderTimeText.setText(formattedTime);
            preOrderTimeText.setVisibility(VISIBLE);
            return;
        }
        if (!orderManager.isPreOrder()) {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(INVISIBLE);
        } else {
            preOrderTimeText.setVisibility(INVISIBLE);
        }
    }

    private void submitCommentOnConfirm() {
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Fast mode only: shows the number of sorted requirements for the selected crew, hidden while
     * editing addresses or when there are none. Without a selected crew the count keeps its
     * previous state, while the label is still set. Other modes hide the requirements group and
     * the count.
     */
    private void updateRequirementsCount() {
        if (currentAppMode == AppMode.APP_IN_FAST_MODE) {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                List<?> allSortedRequirements = RequirementsManager.getInstance().getSorted(crewType, true, false);
                if (allSortedRequirements != null && !allSortedRequirements.isEmpty()) {
                    // The count is the list size, so three sorted requirements show "3".
                    requirementsCountText.setText(String.valueOf(allSortedRequirements.size()));
                    if (displayingType != OrderEvent.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }
            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsViewGroup.setVisibility(INVISIBLE);
            requirementsCountText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Bound when the stop condition fails. Unauthorized users go to authentication; otherwise the
     * comment is committed on a later pass and the client's orders open.
     */
    private void onCommentConfirmClick(View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        commentEdit.post(this::submitCommentOnConfirm);
        if (listener != null) {
            listener.openMyOrders();
        }
    }

    /**
     * Only an AppCompatActivity context is changed; a wrapped or other context leaves the window
     * mode as it was.
     */
    private void setSoftInputAdjustPan() {
        final Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Confirms the phone after the crew step in the fast and final modes.
     */
    private void onPostCrewClick(View view) {
        if (listener != null) {
            listener.confirmPhone();
        }
    }

    /**
     * Highlights the tab for the current step. Its background animates toward the active color,
     * the other tab's toward the inactive one, the title texts swap colors and the icon biases
     * flip. With neither tab selected, both backgrounds animate to active and the texts to
     * inactive colors.
     */
    private void animateTabsColors() {
        @ColorInt final int inactiveTab = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        @ColorInt final int activeTab;
        // The active tab color is a fixed literal chosen by theme rather than a color resource.
        if (ThemeUtils.isDarkTheme()) {
            activeTab = 0xFF3C3C3C;
        } else {
            activeTab = 0xFFFFFFFF;
        }
        @ColorInt final int activeTextColor = ContextCompat.getColor(getContext(), R.color.accent);
        @ColorInt final int inactiveTextColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                AnimationUtils.animateBackground(selectPaymentOptionsTab, inactiveTab, activeTab);
                AnimationUtils.animateBackground(selectRequirementsTab, activeTab, inactiveTab);
                AnimationUtils.animateTextColor(paymentTypeText, inactiveTextColor, activeTextColor);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, inactiveTextColor, activeTextColor);
                AnimationUtils.animateTextColor(requirementsLabel, activeTextColor, inactiveTextColor);
                AnimationUtils.animateBackground(requirementsCountText, activeTextColor, inactiveTextColor);
                AnimationUtils.setBias(paymentOptionsIcon, 1F);
                AnimationUtils.setBias(paymentOptionsIconBackground, 0F);
                AnimationUtils.setBias(requirementsIcon, 0);
                AnimationUtils.setBias(requirementsIconBackground, 1);
                break;
            case SELECTING_REQUIREMENTS:
                AnimationUtils.animateBackground(selectRequirementsTab, inactiveTab, activeTab);
                AnimationUtils.animateBackground(selectPaymentOptionsTab, activeTab, inactiveTab);
                AnimationUtils.animateTextColor(paymentTypeText, activeTextColor, inactiveTextColor);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, activeTextColor, inactiveTextColor);
                AnimationUtils.animateTextColor(requirementsLabel, inactiveTextColor, activeTextColor);
                AnimationUtils.animateBackground(requirementsCountText, inactiveTextColor, activeTextColor);
                AnimationUtils.setBias(requirementsIcon, 1);
                AnimationUtils.setBias(requirementsIconBackground, 0);
                AnimationUtils.setBias(paymentOptionsIcon, 0);
                AnimationUtils.setBias(paymentOptionsIconBackground, 1F);
                break;
            default:
                AnimationUtils.animateBackground(selectRequirementsTab, inactiveTab, activeTab);
                AnimationUtils.animateBackground(selectPaymentOptionsTab, inactiveTab, activeTab);
                AnimationUtils.animateTextColor(paymentTypeText, activeTextColor, inactiveTextColor);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, activeTextColor, inactiveTextColor);
                AnimationUtils.animateTextColor(requirementsLabel, activeTextColor, inactiveTextColor);
                AnimationUtils.animateBackground(requirementsCountText, inactiveTextColor, activeTextColor);
                AnimationUtils.setBias(paymentOptionsIcon, 1F);
                AnimationUtils.setBias(paymentOptionsIconBackground, 0F);
                AnimationUtils.setBias(requirementsIcon, 1F);
                AnimationUtils.setBias(requirementsIconBackground, 0);
                break;
        }
    }

    /**
     * Combined crews on the no-selection step open the combined order.
     */
    private void onSelectCarsClick(View view) {
        listener.openCombinedOrder();
    }

    /**
     * Negative values and null views are ignored, and the view's params must be
     * MarginLayoutParams.
     */
    private void setTopMargin(View view, int top) {
        if (view != null && top >= 0) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.topMargin = top;
            view.setLayoutParams(lp);
            view.requestLayout();
        }
    }

    /**
     * Only the control's clickable child gets the listener.
     */
    private void bindAuctionClickListener() {
        this.auctionControl.getClickableView().setOnClickListener(v -> onAuctionControlClick(v));
    }

    /**
     * Stores the one-shot request that updateLayoutForMode consumes.
     */
    public void setUseAnimation(final boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Runs only while the gate is armed. With auction allowed and nothing selected, the control is
     * made visible and, if the guideline is still left of 0.5, faded in while the footer shifts;
     * the gate stays closed until markAnimationDone. Otherwise a visible control is faded out and
     * then hidden by hideAuctionControl. Example: bias 0 starts the fade-in, while bias 0.5 shows
     * the control with no animation and leaves the gate armed.
     */
    private void updateAuctionVisibility() {
        if (animationPending) {
            if (canShowAuctionControl() && displayingType == OrderEvent.NOTHING_SELECTED) {
                auctionControl.setVisibility(View.VISIBLE);
                if (ViewAnimationUtils.getBias(buttonsGuideline) < 0.5f) {
                    animationPending = false;
                    ViewAnimationUtils.fadeInAndShift(footerButton, auctionControl, buttonsGuideline, () -> markAnimationDone());
                }
            } else if (auctionControl.getVisibility() == View.VISIBLE) {
                animationPending = false;

                ViewAnimationUtils.fadeOutAndShift(footerButton, auctionControl, buttonsGuideline, () -> hideAuctionControl());
            }
        }
    }

    /**
     * Sets the footer text through updateFooterState, then binds the click handler for the current
     * mode and step. The fast and final screens bind per step while the stop condition holds and
     * open the orders list otherwise. The middle screen binds per step, with onFullModeFooterClick
     * as the default. Special transport binds by ordinal. Other modes, such as unspecified, bind
     * nothing and keep the old handler.
     */
    private void bindFooterClickListener() {
        final OrderManager2 orderManager = OrderManager2.getInstance();
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        // Logged on every bind, e.g. "APP_IN_FAST_MODE -> NOTHING_SELECTED", as a trace of mode
        // and step.
        String merge = currentAppMode.name() + " -> " + displayingType.name();
        ErrorLogger.getInstance().log(MenuTabsAndButtonView.class, merge);

        updateFooterState();

        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                if (orderManager.getStopsCount() < orderManager.getMaxStops() && (orderManager.isMultiAddress() || orderManager.getStopsCount() != 1)) {
                    switch (displayingType) {
                        case SELECTING_CREW_TYPE:
                        case SELECTING_ROUTE:
                            footerButton.setClickListener(this::onOrderActionClick);
                            break;
                        case SELECTING_PAYMENT_OPTIONS:
                        case SELECTING_REQUIREMENTS:
                            // Without geolocation the footer gets no handler and ignores taps.
                            if (!DefaultGeoPoint.getInstance().checkGeoAvailable(false)) {
                                footerButton.setClickListener(null);
                            } else if (crewTypeManager.isCombined()) {
                                // Combined crews bind only with a host; without one, the previous
                                // handler stays.
                                if (listener != null) {
                                    footerButton.setClickListener(this::onCrewCommitClick);
                                }
                            } else {
                                footerButton.setClickListener(getCreateOrderClickListener());
                            }
                            break;
                        case ADDING_COMMENT:
                            footerButton.setClickListener(this::onFastCommentClick);
                            break;
                        case ADDING_PHONE:
                            footerButton.setClickListener(this::onPostCrewClick);
                            break;
                        case EDITING_ALL_ADDRESS:
                            footerButton.setClickListener(this::onCrewGroupClick);
                            break;
                        case NOTHING_SELECTED:
                            if (crewTypeManager.isCombined()) {
                                if (listener != null) {
                                    footerButton.setClickListener(this::onSelectCarsClick);
                                }
                            } else {
                                footerButton.setClickListener(getCreateOrderClickListener());
                            }
                            break;
                        case CODE_INPUT:
                            footerButton.setClickListener(this::onAfterCodeClick);
                            break;
                        case BONUS_SELECT:
                            footerButton.setClickListener(this::onBonusDoneClick);
                            break;
                        case ADDING_ENTRANCE:
                            footerButton.setClickListener(this::onFastEntranceClick);
                            break;
                        case INVOICE_AMOUNT:
                            footerButton.setClickListener(this::onInvoiceClick);
                            break;
                        case AUCTION:
                            footerButton.setClickListener(this::onAuctionTap);
                            break;
                        case PARTNER:
                            footerButton.setClickListener(this::onPartnerSiteClick);
                            break;
                        // Unlisted steps create the order if geolocation is available.
                        default:
                            if (!DefaultGeoPoint.getInstance().checkGeoAvailable(false)) {
                                footerButton.setClickListener(null);
                            } else {
                                footerButton.setClickListener(getCreateOrderClickListener());
                            }
                            break;
                    }
                } else {
                    // The stop condition failed, so the button opens the client's orders.
                    footerButton.setClickListener(this::onCommentConfirmClick);
                }
                break;
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case BUS_SELECTED:
                        footerButton.setClickListener(this::onBottomPanelClick);
                        break;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onCommentButtonClick);
                        break;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onPhoneButtonClick);
                        break;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onAddressEditButtonClick);
                        break;
                    case PARTNER:
                        footerButton.setClickListener(this::onPartnerButtonClick);
                        break;
                    case CODE_INPUT:
                        footerButton.setClickListener(this::onCodeButtonClick);
                        break;
                    case BONUS_SELECT:
                        footerButton.setClickListener(this::onBonusButtonClick);
                        break;
                    case ADDING_ENTRANCE:
                        footerButton.setClickListener(this::onEntranceButtonClick);
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                        // The lambda captures the order manager instance fetched above.
                        footerButton.setClickListener(v -> onPaymentNextClick(orderManager, v));
                        break;
                    case AUCTION:
                        footerButton.setClickListener(this::onAuctionButtonClick);
                        break;
                    default:
                        footerButton.setClickListener(v -> onFullModeFooterClick(orderManager, crewTypeManager, v));
                        break;
                }
                break;
            // Ordinals 0, 9 and 10 share the request handler. Any ordinal that is not listed
            // leaves the previously bound click listener in place. The set here must stay aligned
            // with the ordinals kept by switchToJaldaToMode and with the texts set in
            // updateFooterState for special transport mode.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // Cases are OrderEvent ordinals
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setClickListener(this::onCrewPriceClick);
                        break;
                    case 21:
                        footerButton.setClickListener(this::onNothingSelectedClick);
                        break;
                    case 0:
                    case 9:
                    case 10:
                    case 19:
                    case 20:
                        footerButton.setClickListener((view) -> onJaldaToRequestClick(jaldaToRepository, view));
                        break;
                    case 11:
                        footerButton.setClickListener(this::onJaldaToDoneClick);
                        break;
                    case 6:
                    case 17:
                        footerButton.setClickListener((view) -> onCarsBundleButtonClick(jaldaToRepository, orderManager, view));
                        break;
                    case 7:
                    case 16:
                        footerButton.setClickListener((view) -> onCreateJaldaToClick(jaldaToRepository, orderManager, view));
                        break;
                    case 8:
                    case 18:
                        footerButton.setClickListener((view) -> onSelectJaldaToClick(jaldaToRepository, view));
                        break;
                    case 12:
                        footerButton.setClickListener((view) -> onJaldaToNextClick(jaldaToRepository, view));
                        break;
                    default:
                        break;

                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the final step from the crew-type and route steps.
     */
    private void onOrderActionClick(View view) {
        if (listener != null) {
            listener.openFinalStep();
        }
    }

    /**
     * Confirms the comment in the fast and final modes.
     */
    private void onFastCommentClick(View view) {
        if (listener != null) {
            listener.confirmComment();
        }
    }

    /**
     * Cancels the editor from the entrance step.
     */
    private void onFastEntranceClick(View view) {
        if (listener != null) {
            listener.openEditorCancel();
        }
    }

    /**
     * Confirms the invoice amount.
     */
    private void onInvoiceClick(View view) {
        if (listener != null) {
            listener.confirmInvoiceAmount();
        }
    }

    /**
     * Touching the comment switches the keyboard to pan mode, and each change copies the whole
     * text into the order manager. updateCommentField's setText fires this watcher too, writing
     * the same text back.
     */
    private void setupCommentField() {
        commentEdit.setOnTouchListener((view, event) -> onCommentTouch(view, event));

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                OrderManager2.getInstance().setComment(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Caches heights once they are known. Zeros mean not measured yet, so this retries on every
     * layout refresh until the views have been laid out. Example: a parent of 800 px and buttons
     * of 120 px give 680 px.
     */
    private void measureButtonsHeights() {
        if (buttonsViewHeight == 0) {
            // Takes the larger of the laid-out and measured heights, so either one being available
            // is enough.
            buttonsViewHeight = Math.max(additionalButtons.getHeight(), additionalButtons.getMeasuredHeight());
        }
        if (withoutButtonsViewHeight == 0) {
            withoutButtonsViewHeight = AnimationUtils.getParentHeight(this) - buttonsViewHeight;
        }
    }

    /**
     * Address-editing confirmation in the fast and final modes; it also logs the invoice opening.
     */
    private void onCrewGroupClick(View view) {
        if (listener != null) {
            listener.confirmAddressEditing();
            Analytics.getInstance().logInvoiceOpened();
        }
    }

    /**
     * Opens every state stream and delivers each on the main thread. Errors are only logged, and a
     * stream that errors stops. Crew types, requirements, customization and both preference flags
     * trigger a full refresh. Client changes are subscribed on the io scheduler, disable crew
     * selection in doOnNext, and then go to onClientInfoUpdated.
     */
    private void subscribeToStateUpdates() {
        final Disposable subscriptionCrewTypes = CrewTypeManager.getInstance().observeCrewTypes()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewTypesLoaded, MenuTabsAndButtonView::logCrewGroupError);
        subscriptions.add(subscriptionCrewTypes);

        // The requirements stream delivers untyped values, so each value and error is cast here.
        final Disposable subscriptionRequirements = RequirementsManager.getInstance().getStorage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> onRequirementsLoaded((ListRequirements) value), error -> logRequirementsError((Throwable) error));
        subscriptions.add(subscriptionRequirements);


        final Disposable subscriptionCustomizations = FeatureConfig.getInstance().observeCustomization()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCustomizationLoaded, MenuTabsAndButtonView::logCustomizationError);
        subscriptions.add(subscriptionCustomizations);

        final Disposable subscriptionPreOrderFlag = AppPrefs.getInstance().observePreOrderFlag()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPreOrderFlagChanged, MenuTabsAndButtonView::logPaymentError);
        subscriptions.add(subscriptionPreOrderFlag);

        final Disposable subscriptionFastModeFlag = AppPrefs.getInstance().observeFastModeFlag()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFastModeFlagChanged, MenuTabsAndButtonView::logAddTechError);
        subscriptions.add(subscriptionFastModeFlag);

        final Disposable subscriptionClientInfo = ClientManager.getInstance().getClientChanges()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onClientInfoChangedCrew)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoUpdated, this::logCrewTypesError);
        subscriptions.add(subscriptionClientInfo);
    }

    /**
     * True when statistics or routing is off; in that case handlers reset the order state before
     * the crew step.
     */
    private boolean shouldShowPaymentPrompt() {
        return !AppConfig.getInstance().isStatisticsOn()
                || !AppConfig.getInstance().isRoutingEnabled();
    }

    /**
     * Submits the code, and logs the event even without a host.
     */
    private void onAfterCodeClick(View view) {
        if (listener != null) {
            listener.submitCodeInput();
        }
        sendCodeDoneEvent();
    }

    /**
     * Listeners built here target the step stored at that moment.
     */
    private void bindTabClickListeners() {
        selectPaymentOptionsTab.setOnClickListener(createPaymentTabClickListener());
        selectRequirementsTab.setOnClickListener(createRequirementsTabClickListener());
    }

    /**
     * Sets which tab views show for the mode and step, after making sure heights are measured.
     * Address editing hides all tabs in every regular mode. Fast mode and special transport
     * ordinals 0 and 1 also consume the one-shot animation flag to open an editor, and special
     * transport steps are laid out by ordinal.
     */
    private void updateLayoutForMode() {
        measureButtonsHeights();

        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                // Final and unspecified screens show only the pre-order time and the separators.
                if (displayingType != OrderEvent.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    paymentOptionsViewGroup.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    requirementsViewGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    footerButtonSeparator.setVisibility(View.VISIBLE);
                } else {
                    hideAllTabs(true);
                }
                break;
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != OrderEvent.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    updateTabsVisibility();
                    requirementsViewGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                } else {
                    hideAllTabs(false);
                }
                break;
            case APP_IN_FAST_MODE:
                if (displayingType != OrderEvent.EDITING_ALL_ADDRESS
                        && displayingType != OrderEvent.SELECTING_CREW_TYPE) {
                    updateTabsVisibility();
                    // In full order mode the request is consumed by opening the full-mode editor,
                    // except on the crew step.
                    if (OrderManager2.getInstance().isFullOrderMode()) {
                        if (useAnimation && displayingType != OrderEvent.SELECTING_CREW) {
                            useAnimation = false;
                            resetOrderDialogIfNeeded();
                        }
                    } else {
                        // A pending animation is consumed here, so the fast-mode editor opens
                        // once per request.
                        if (useAnimation) {
                            useAnimation = false;
                            startFastModeAnimation();
                        } else {
                            additionalButtons.setVisibility(View.GONE);
                        }
                    }
                    // The requirements group is shown only when requirements or a pre-order apply.
                    if (isRequirementsOrPreOrder()) {
                        requirementsViewGroup.setVisibility(VISIBLE);
                    } else {
                        requirementsViewGroup.setVisibility(INVISIBLE);
                    }
                    requirementsCountText.setVisibility(View.VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                } else {
                    hideAllTabs(false);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // Special transport never shows the pre-order time and removes it from layout.
                preOrderTimeText.setVisibility(View.GONE);
                // Cases are OrderEvent ordinals
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            startFastModeAnimation();
                        } else {
                            additionalButtons.setVisibility(View.GONE);
                        }

                        paymentOptionsViewGroup.setVisibility(View.GONE);
                        paymentTypeSubtitle.setVisibility(View.GONE);
                        requirementsViewGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsViewGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsViewGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        paymentOptionsViewGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsViewGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                    case 16:
                        paymentOptionsViewGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsViewGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                // Ordinals that did not consume the request above start the fast-mode editor here.
                if (useAnimation) {
                    useAnimation = false;
                    startFastModeAnimation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the bonus editor from the fast-mode bonus step and logs the event.
     */
    private void onBonusDoneClick(View view) {
        if (listener != null) {
            listener.openBonusEditor();
        }
        sendBonusDoneEvent();
    }

    /**
     * Writes into the title view paymentTypeText, not the subtitle. It does so only when card
     * payment is enabled and the step is not address, comment, phone or add-transport editing.
     */
    private void setCacheLessPaymentOptionSubtitle(String text) {
        if (PaymentManager.getInstance().isCardPaymentEnabled()) {
            if (displayingType != OrderEvent.EDITING_ALL_ADDRESS
                    && displayingType != OrderEvent.ADDING_COMMENT
                    && displayingType != OrderEvent.ADDING_PHONE
                    && displayingType != OrderEvent.ADDING_SPECIAL_TRANSPORT) {
                paymentTypeText.setVisibility(View.VISIBLE);
                paymentTypeText.setText(text);
            }
        }
    }

    /**
     * Forwarded to the host; without one it does nothing.
     */
    private void setCrewTypesSelectionEnabled(boolean enabled) {
        if (listener != null) {
            listener.setCrewTypesEnabled(enabled);
        }
    }

    /**
     * The only setter of the mode.
     */
    private void setCurrentAppMode(AppMode appMode) {
        this.currentAppMode = appMode;
    }

    /**
     * true scales both icon sides by 1.55 and uses the payment icon top margin; false restores the
     * normal size and the medium margin. Example: a 40 px icon_size becomes 62 px wide. Sizes are
     * truncated to whole pixels.
     */
    private void setImageLayout(boolean google) {
        ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) paymentOptionsIcon.getLayoutParams();
        iconLayoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * (google ? 1.55f : 1f));
        iconLayoutParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * (google ? 1.55f : 1f));
        if (google) {
            iconLayoutParams.topMargin = (int) (getResources().getDimension(R.dimen.payment_icon_top_margin));
        } else {
            iconLayoutParams.topMargin = (int) (getResources().getDimension(R.dimen.medium_margin));
        }
        paymentOptionsIcon.setLayoutParams(iconLayoutParams);
        paymentOptionsIcon.requestLayout();
        paymentOptionsIconBackground.requestLayout();
    }

    /**
     * The grey or accent tint is applied to the icon only for cash and cashless types, while other
     * types keep their own icon colors. The tab's click listener is rebuilt when enabled and
     * removed when disabled.
     */
    private void setPaymentOptionsTabEnabled(boolean enabled) {
        @ColorInt final int tintColor = getTabTintColor(enabled);
        String currentOption = PaymentManager.getInstance().getOptions().getCurrentPaymentType();
        switch (currentOption) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                BitmapUtils.setTint(paymentOptionsIcon, tintColor);
                break;
            default:
                break;
        }
        final View.OnClickListener listener = enabled ? createPaymentTabClickListener() : null;
        selectPaymentOptionsTab.setOnClickListener(listener);
    }

    /**
     * While no order is being created, the footer spinner is set to the opposite of value, and
     * true also rebinds the footer. Example: value false shows the spinner; value true stops it
     * and refreshes the text and handler.
     */
    public void setOrderInProgress(boolean value) {

        if (!OrderManager2.getInstance().isOrderCreating()) {
            footerButton.setInProgress(!value);
        }
        if (value) {
            bindFooterClickListener();
        }
    }

    /**
     * Tints the requirements icon for its state, and rebuilds or removes the tab's listener.
     */
    private void setRequirementsTabEnabled(boolean enabled) {
        @ColorInt final int tintColor = getTabTintColor(enabled);
        BitmapUtils.setTint(requirementsIcon, tintColor);
        final View.OnClickListener listener = enabled ? createRequirementsTabClickListener() : null;
        selectRequirementsTab.setOnClickListener(listener);
    }

    /**
     * Opens the fast-mode editor only outside full order mode and with a host.
     */
    private void startFastModeAnimation() {
        OrderManager2 orderManager2 = OrderManager2.getInstance();
        if (listener != null && !orderManager2.isFullOrderMode()) {
            listener.openFastModeEditor();
        }
    }

    /**
     * This writes into the repository on every refresh. Active special transport keeps the menu in
     * its mode; otherwise it is switched off and the regular mode is recomputed.
     */
    private void updateOrderAndMode() {
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        if (jaldaToRepository.isActive()) {
            jaldaToRepository.setActive(true);
            switchToJaldaToMode();
        } else {
            jaldaToRepository.setActive(false);
            updateAppMode();
        }
    }

    private void onAuctionTap(View view) {
        if (listener != null) {
            listener.openAuction();
        }
        sendAuctionPriceChangeEvent();
    }

    /**
     * The payment tab and subtitle show only in fast ordering; INVISIBLE keeps their space.
     */
    private void updateTabsVisibility() {
        if (isInFastOrderMode()) {
            paymentOptionsViewGroup.setVisibility(View.VISIBLE);
            paymentTypeSubtitle.setVisibility(View.VISIBLE);
        } else {
            paymentOptionsViewGroup.setVisibility(View.INVISIBLE);
            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Crew selection is enabled by a valid cached non-empty crew list or by a selected route with
     * points. Example: an expired crew cache with a selected route of two points still enables
     * selection.
     */
    private void updateCrewTypesEnabled(@Nullable ListCrewTypes value) {
        boolean crewTypesCacheValid = CacheableData.isCachedDataValid(value);
        boolean containsCrews = value != null
                && value.getCrewTypes() != null
                && !ArrayUtils.isEmptyList(value.getCrewTypes());
        boolean routePointsEnabled = RouteManager.getInstance().isRouteSelected()
                && !ArrayUtils.isEmptyList(RouteManager.getInstance().getRoutePoints());

        // Parsed as (valid cache and crews present) or route points, so a route alone is enough.
        boolean crewEnabled = crewTypesCacheValid && containsCrews
                || routePointsEnabled;
        setCrewTypesSelectionEnabled(crewEnabled);
    }

    /**
     * Special transport footer handler that opens the final step.
     */
    private void onCrewPriceClick(View view) {
        if (listener != null) {
            listener.openFinalStep();
        }
    }

    /**
     * Only the final full-mode screen and special transport's comment step show the comment field.
     * In special transport mode the other listed steps hide it, and all other steps leave it as it
     * was.
     */
    private void updateCommentVisibility() {
        switch (currentAppMode) {
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FAST_MODE:
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                commentEdit.setVisibility(GONE);
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != OrderEvent.EDITING_ALL_ADDRESS) {
                    updateCommentField();
                } else {
                    commentEdit.setVisibility(GONE);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case ADDING_SPECIAL_TRANSPORT:
                    case NOTHING_SELECTED:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_WORK_TYPE:
                        commentEdit.setVisibility(GONE);
                        break;
                    // The bundle's comment step writes into the order's comment.
                    case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                        updateCommentField();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Partner step: with a partner link, the details page opens. Without one, the footer is
     * rebound to the order handler, or unbound without geolocation, so the next tap creates the
     * order. The crew selection and partner-site events are logged in both cases.
     */
    private void onPartnerSiteClick(View view) {
        if (hasPartnerSiteLink()) {
            if (listener != null) {
                listener.openOrderDetailsPartner();
            }
        } else {
            if (!DefaultGeoPoint.getInstance().checkGeoAvailable(false)) {
                footerButton.setClickListener(null);
            } else {
                footerButton.setClickListener(getCreateOrderClickListener());
            }
        }

        final CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        final int selectedCrewTypeId = selectedCrewType != null ? selectedCrewType.getCrewTypeId() : 0;

        Analytics.getInstance().logCrewTypeSelected(selectedCrewTypeId);
        sendPartnerSiteOpened(selectedCrewTypeId);
    }

    /**
     * True without a host, so a missing host never blocks the footer.
     */
    private boolean checkPaymentReady() {
        if (listener != null) {
            return listener.isPaymentReady();
        }
        return true;
    }

    /**
     * Sets the subtitle for the current type and client; it is cleared first and hidden without
     * client info. Individuals see the card's truncated number, except for one card kind, and on
     * the final screen its visibility is left alone. For individuals, cashless types outside the
     * final screen and special transport write a family or individual label into the title.
     * Entities get the number or the entity label only outside the final screen and special
     * transport, and other client types keep the cleared subtitle.
     */
    private void updateCardSubtitle(String currentOption, ClientInfo clientInfo) {
        paymentTypeSubtitle.setText(null);
        boolean personalAccount = clientInfo != null;
        if (personalAccount) {
            CardForStorage currentBankCard = getUsedBankCard();
            switch (clientInfo.getClientType()) {
                case INDIVIDUAL:
                    switch (currentOption) {
                        case "card":
                            if (currentBankCard != null) {
                                if (isPaymentSubtitleFixed()) {
                                    if (currentBankCard.isSberPayCard()) {
                                        paymentTypeSubtitle.setText(null);
                                    } else {
                                        paymentTypeSubtitle.setText(currentBankCard.getTruncatedNumber());
                                    }
                                } else {
                                    if (currentBankCard.isSberPayCard()) {
                                        paymentTypeSubtitle.setText(null);
                                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                                    } else {
                                        paymentTypeSubtitle.setText(currentBankCard.getTruncatedNumber());
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                    }
                                }
                            }
                            break;
                        case "cashless":
                        case "cashless_n_cash":
                            // On the final screen, cashless types leave the subtitle cleared.
                            if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)) {
                                if (!JaldaToRepository.getInstance().isActive()
                                        && PaymentManager.getInstance().isCardPaymentEnabled()) {
                                    paymentTypeSubtitle.setVisibility(VISIBLE);
                                    // Example: a client with employees, or a family member, gets
                                    // the family label; everyone else gets the individual one.
                                    if (clientInfo.hasEmployees() || clientInfo.isFamilyAccountForSimpleUser()) {
                                        setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.nav_item_favorites_family_msg));
                                    } else {
                                        setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_individual));
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case ENTITY:
                    // Entities on the final screen or during special transport keep the cleared
                    // subtitle.
                    if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                            && !JaldaToRepository.getInstance().isActive()) {
                        switch (currentOption) {
                            case "card":
                                if (currentBankCard != null) {
                                    if (currentBankCard.isSberPayCard()) {
                                        paymentTypeSubtitle.setText(null);
                                    } else {
                                        paymentTypeSubtitle.setText(currentBankCard.getTruncatedNumber());
                                    }
                                }
                                break;
                            case "cashless":
                            case "cashless_n_cash":
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_entity));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            paymentTypeSubtitle.setVisibility(INVISIBLE);
        }
    }

    /**
     * Special transport comment step: checks authorization, then confirms the comment.
     */
    private void onJaldaToDoneClick(View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (listener != null) {
            listener.confirmComment();
        }
    }

    /**
     * Example: valid customization, bonus on and cashless off gives false.
     */
    private boolean isPaymentOptionsTabEnabled(@Nullable Customization customization, boolean bonusEnabled, boolean cashlessAllowed) {
        return CacheableData.isCachedDataValid(customization) && bonusEnabled && cashlessAllowed;
    }

    /**
     * Opens the special transport request step, logging the next-button event, only while the
     * repository is active.
     */
    private void onJaldaToRequestClick(@NonNull JaldaToRepository jaldaToRepository,
                                                View view) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (jaldaToRepository.isActive()) {
            sendNextButtonEvent();

            final OrderEvent newDisplayingType = OrderEvent.SELECTING_SPECIAL_TRANSPORT_REQUEST;
            setDisplayingType(newDisplayingType);

            if (listener != null) {
                listener.showDisplayingType(newDisplayingType);
            }
        }
    }

    /**
     * Shows the comment field when comments are allowed, otherwise hides it while keeping its
     * space, and loads the stored comment with the cursor at its end. getComment must return
     * non-null text here, since its length sets the selection.
     */
    private void updateCommentField() {
        final int visibility = OrderManager2.getInstance().isCommentAllowed() ? View.VISIBLE : View.INVISIBLE;
        commentEdit.setVisibility(visibility);
        commentEdit.setHint(R.string.finish_order_comment_hint);
        commentEdit.setText(OrderManager2.getInstance().getComment());
        commentEdit.setSelection(OrderManager2.getInstance().getComment().length());
    }

    /**
     * Enabled only when the crew, requirement and customization caches are all valid and there is
     * something for the tab: requirements, a pre-order or an allowed comment. Example: valid
     * caches, no requirements, not a pre-order and comments allowed gives true.
     */
    private boolean computeRequirementsTabEnabled(@Nullable ListRequirements requirements, @Nullable ListCrewTypes crewTypes, @Nullable Customization customization) {
        boolean crewTypesCacheValid = CacheableData.isCachedDataValid(crewTypes);
        boolean requirementsCacheValid = CacheableData.isCachedDataValid(requirements);
        boolean cutomizationsCacheValid = CacheableData.isCachedDataValid(customization);

        boolean canReact = crewTypesCacheValid && requirementsCacheValid && cutomizationsCacheValid;

        boolean hasRequirements = RequirementsManager.getInstance().hasRequirements();
        boolean isPreOrder = OrderManager2.getInstance().isPreOrder();
        boolean hasPreOrderTime = OrderManager2.getInstance().isPreOrder();
        boolean commentAllowed = OrderManager2.getInstance().isCommentAllowed();

        boolean isValidState = hasRequirements
                || isPreOrder
                || hasPreOrderTime
                || commentAllowed;

        return canReact && isValidState;
    }

    /**
     * Combined crews on the payment and requirements steps open the combined order.
     */
    private void onCrewCommitClick(View view) {
        listener.openCombinedOrder();
    }

    /**
     * Hides the auction control at once, without animation: the guideline goes to 0 and the footer
     * gets the normal start margin. The animation gate is left as it is.
     */
    public void hideAuctionControlLayout() {
        ConstraintLayout.LayoutParams guidelineLayoutParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        auctionControl.setVisibility(GONE);
        if (guidelineLayoutParams != null) {
            guidelineLayoutParams.guidePercent = 0;
        }
        buttonsGuideline.setLayoutParams(guidelineLayoutParams);
        ViewGroup.MarginLayoutParams footerLayoutParams = (ViewGroup.MarginLayoutParams) footerButton.getLayoutParams();
        footerLayoutParams.setMarginStart((int) getContext().getResources().getDimension(R.dimen.normal_margin));
        footerButton.setLayoutParams(footerLayoutParams);
        requestLayout();
    }

    /**
     * Blocks auction fade animations until restoreAnimationFlag or an end callback re-arms them.
     */
    public void resetAnimationFlag() {
        animationPending = false;
    }

    /**
     * Re-arms the auction fade gate.
     */
    public void restoreAnimationFlag() {
        animationPending = true;
    }

    /**
     * Instance version of canUseAuctionOrders: false without client info, when the client cannot
     * use auctions, or without a selected crew that can.
     */
    public boolean canShowAuctionControl() {

        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return false;
        }

        if (!clientInfo.canUseAuctionOrders()) {
            return false;
        }

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return crewType != null && crewType.canUseAuctionOrders();
    }

    /**
     * Switches the footer container and spacer together between the pre-screen color and the
     * normal background.
     */
    public void setBottomBackground(final boolean prescreenMode) {
        if (prescreenMode) {
            footerButtonContainer.setBackgroundResource(R.color.pre_screen_open_departure_color);
            spacer.setBackgroundResource(R.color.pre_screen_open_departure_color);
        } else {
            footerButtonContainer.setBackgroundResource(R.color.tabs_and_button_back_color);
            spacer.setBackgroundResource(R.color.tabs_and_button_back_color);
        }
    }

    /**
     * Logs the bonus-done analytics event with an empty bundle.
     */
    public void sendBonusDoneEvent() {
        Analytics.getInstance().logEvent("on_bonus_done",
                new Bundle());
    }

    /**
     * Logs the code-done analytics event with an empty bundle.
     */
    public void sendCodeDoneEvent() {
        Analytics.getInstance().logEvent("on_code_done",
                new Bundle());
    }

    /**
     * Lighter refresh for price changes. It is skipped during special transport and when there is
     * neither a departure nor a multi-address order; otherwise only the footer text and the
     * auction control are refreshed, leaving the click handlers as bound.
     */
    public void refreshAuctionState() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        if (jaldaToRepository.isActive()) {
            return;
        }

        OrderManager2 orderManager = OrderManager2.getInstance();
        if (orderManager.getDepartureAddress() == null && !orderManager.isMultiAddress()) {
            return;
        }

        if (isReadyToUpdate()) {
            updateFooterState();
        }

        if (auctionControl != null) {
            auctionControl.updateAllViews();
        }
    }

    public View getAdditionalGroup() {
        return additionalButtons;
    }

    public View getAuctionControlButton() {
        return auctionControl;
    }

    public View getBottomSeparator() {
        return footerButtonSeparator;
    }

    /**
     * 0 during special transport, otherwise the cached height, which is itself 0 until measured.
     */
    public int getButtonsViewHeight() {
        if (!JaldaToRepository.getInstance().isActive()) {
            return buttonsViewHeight;
        }
        return 0;
    }

    public View getGuideline() {
        return buttonsGuideline;
    }

    public View getOrderActionButton() {
        return footerButton;
    }

    /**
     * Adds the corner radius so the result covers the rounded top; 0 during special transport.
     */
    public int getWithoutButtonsViewHeight() {
        if (!JaldaToRepository.getInstance().isActive()) {
            return withoutButtonsViewHeight + (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
        }
        return 0;
    }

    /**
     * Must be called by the owner when the view is discarded; afterwards no stream refreshes the
     * view.
     */
    public void disposeSubscriptions() {
        if (!subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
    }

    /**
     * Resets the footer from the bonus tree for the current step; other steps are left unchanged.
     */
    public void updateBonusFooterText() {
        FooterButtonTexts.setFooterTextForState(footerButton, displayingType);
    }

    public void setAddTechButtonVisible(boolean visible) {
        addTechButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Only stores the step; views change on the next updateAllViews or bindFooterClickListener.
     */
    public void setDisplayingType(OrderEvent displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Direct enable switch; the next updateFooterState may override it.
     */
    public void setFooterButtonState(boolean enabled) {
        footerButton.setEnabled(enabled);
    }

    /**
     * Stored for later calls; nothing is refreshed here.
     */
    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * When a super group is selected and the parent crew carries group properties, the parent's
     * link alone decides. Otherwise the selected crew's link decides, and the result is false when
     * that crew has no group properties.
     */
    public boolean hasPartnerSiteLink() {
        if (OrderManager2.getInstance().isSuperGroupSelected()) {
            CrewType parentCrewType = CrewTypeManager.getInstance().getParentCrewType();
            if (parentCrewType != null && parentCrewType.getCrewGroupProperties() != null) {
                return !TextUtils.isEmpty(parentCrewType.getLinkToPartnerSite());
            }
        }
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.getCrewGroupProperties() != null) {
            return !TextUtils.isEmpty(crewType.getLinkToPartnerSite());
        }
        return false;
    }

    /**
     * Sets the footer text and enabled state, with checks in priority order. Missing authorization
     * shows an error. A departure outside the taxi company's area shows an error and disables the
     * footer except in the bonus, code and create-anyway cases. A host reporting payment not ready
     * disables it with the invoice label. Otherwise the old price is cleared and each mode picks a
     * label by step ordinal, with the stop condition sending both regular modes to the orders
     * label.
     */
    void updateFooterState() {
        boolean authorized = ConfigManager.getInstance().isAuthorized();
        if (!authorized) {
            // Authorization is checked first, so unauthorized users see only the auth prompt
            // whatever the step.
            footerButton.setErrorState(true);
            footerButton.setPriceText(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed,
                    FooterButtonView.LineMode.DOUBLE_LINE);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        // The radius is scaled by 1000 and truncated for the int parameter, so 2.5 becomes 2500.
        if (!TaxiCompanyCache.getInstance().checkAddress(OrderManager2.getInstance().getDepartureAddress(),
                CityRepository.getInstance().getCurrentCity(), DefaultGeoPoint.getInstance().getPosition(),
                (int) (DefaultGeoPoint.getInstance().getRadius() * 1000))) {
            footerButton.setErrorState(true);
            // Only a real crew with cash allowed, on the no-selection step, can be ordered anyway.
            boolean createAnyway = canCreateOrderAnyway(CrewTypeManager.getInstance().getSelectedCrewType()) && displayingType == OrderEvent.NOTHING_SELECTED;
            // Outside the area the button is disabled, except in the bonus and code steps and
            // when the order can be created anyway.
            footerButton.setEnabled(createAnyway || displayingType == OrderEvent.BONUS_SELECT || displayingType == OrderEvent.CODE_INPUT);
            if (createAnyway) {
                if (isOfferMode()) {
                    footerButton.setText(R.string.offer_dialog_negative);
                } else {
                    footerButton.setText(R.string.create_order_btn_text);
                }
            } else {
                footerButton.setPriceText(null, R.string.not_in_radius_of_taxi, FooterButtonView.LineMode.DOUBLE_LINE);
            }
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if (!checkPaymentReady()) {
            footerButton.setEnabled(false);
            footerButton.setText(R.string.request_invoice_btn_text);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        // The old price is cleared before the per-step text, so label-only branches never keep
        // one.
        footerButton.setWithoutDiscountPrice(null);
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        OrderManager2 orderManager = OrderManager2.getInstance();
        // Read once; on the auction step with an unready auction, both regular modes disable the
        // footer.
        boolean auctionReady = canProceedFromAuction();

        // Inner switches below use OrderEvent ordinals
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                // Same stop condition as in bindFooterClickListener and onFullModeFooterClick;
                // failing it shows the orders label below.
                if (orderManager.getStopsCount() < orderManager.getMaxStops() && (orderManager.isMultiAddress() || orderManager.getStopsCount() != 1)) {
                    footerButton.setEnabled(auctionReady);
                    // On the auction step the spinner is left as it was.
                    if (displayingType != OrderEvent.AUCTION) {
                        footerButton.setInProgress(false);
                    }
                    footerButton.setErrorState(false);
                    switch (displayingType.ordinal()) {
                        case 1:
                        case 27:
                            // In full order mode with no crew selected and a fixed price the
                            // button moves on; otherwise it asks to select the group.
                            if (orderManager.isFullOrderMode() && !OrderManager2.getInstance().isCrewSelected() && OrderManager2.getInstance().isPriceFixed()) {
                                footerButton.setText(R.string.button_next);
                            } else {
                                footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 2:
                        case 3:
                        case 4: {
                            // Without cashless payment and QR these steps show an error, unless an
                            // order can be made anyway.
                            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
                            if (!PaymentManager.getInstance().isCashlessAvailable(clientInfo)
                                    && !PaymentManager.getInstance().getOptions().useQR()) {
                                footerButton.setErrorState(true);
                                if (canCreateOrderAnyway(CrewTypeManager.getInstance().getSelectedCrewType()) && displayingType == OrderEvent.NOTHING_SELECTED) {
                                    if (isOfferMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else {
                                    footerButton.setPriceText(null, R.string.no_payments_available,
                                            FooterButtonView.LineMode.DOUBLE_LINE);
                                }
                                footerButton.setWithoutDiscountPrice(null);
                                return;
                            }
                            // Other payment states go through the middle-screen tree.
                            FooterButtonTexts.setFooterForNextStep(footerButton, displayingType, getContext());
                            break;
                        }
                        case 13:
                        case 14:
                        case 15:
                        case 21:
                        case 25:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        // The partner label is set only when a link exists; otherwise the previous
                        // text stays.
                        case 17:
                            if (hasPartnerSiteLink()) {
                                footerButton.setText(R.string.btm_to_site_txt);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 19:
                        case 20:
                            FooterButtonTexts.setFooterTextForState(footerButton, displayingType);
                            break;
                        case 0:
                            // Otherwise the middle-screen tree picks the text, and any old price
                            // it sets is cleared right after, so this step never shows one.
                            if (isNextButtonMode()) {
                                footerButton.setText(R.string.button_next);
                                break;
                            }
                            FooterButtonTexts.setFooterForNextStep(footerButton, displayingType, getContext());
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 16:
                            if (isOfferMode()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 23:
                            footerButton.setText(R.string.request_invoice_btn_text);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The stop condition failed, so the footer leads to the client's orders.
                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                footerButton.setEnabled(auctionReady);
                if (displayingType != OrderEvent.AUCTION) {
                    footerButton.setInProgress(false);
                }
                footerButton.setErrorState(false);
                // The fast and final screens check payment availability before the stop condition,
                // unlike the middle screen.
                ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
                if (!PaymentManager.getInstance().isCashlessAvailable(clientInfo)
                        && !PaymentManager.getInstance().getOptions().useQR()) {
                    footerButton.setErrorState(true);
                    footerButton.setPriceText(null, R.string.no_payments_available, FooterButtonView.LineMode.DOUBLE_LINE);
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }
                if (orderManager.getStopsCount() < orderManager.getMaxStops() && (orderManager.isMultiAddress() || orderManager.getStopsCount() != 1)) {
                    switch (displayingType.ordinal()) {
                        case 1:
                        case 22:
                        case 27:
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            FooterButtonTexts.setFooterTextForStateWithContext(footerButton, displayingType, getContext());
                            break;
                        case 13:
                        case 14:
                        case 15:
                        case 21:
                        case 25:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 17:
                            if (hasPartnerSiteLink()) {
                                footerButton.setText(R.string.btm_to_site_txt);
                            }
                            break;
                        case 19:
                        case 20:
                            FooterButtonTexts.setFooterTextForState(footerButton, displayingType);
                            break;
                        case 0:
                            // Without a destination, an offer crew shows the offer label on two
                            // short lines and other crews show the order label.
                            if (isNextButtonMode()) {
                                if (crewTypeManager.isOfferCrewType()) {
                                    footerButton.setTextWithMode(R.string.offer_dialog_negative_line_break,
                                            FooterButtonView.LineMode.SHORT_DOUBLE_LINE);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else if (crewTypeManager.isCombined()) {
                                footerButton.setText(R.string.combined_footer_button_text);
                            } else {
                                FooterButtonTexts.setFooterTextForStateWithContext(footerButton, displayingType, getContext());
                            }
                            break;
                        case 16:
                            if (isOfferMode()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 23:
                            footerButton.setText(R.string.request_invoice_btn_text);
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            }
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // Special transport always leaves the footer enabled and not spinning. Labels
                // follow the ordinal, and unlisted ordinals keep their previous text.
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setWithoutDiscountPrice(null);
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 21:
                    case 9:
                    case 10:
                    case 11:
                    case 19:
                    case 20:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 0:
                        footerButton.setText(R.string.button_next);
                        break;
                    case 6:
                    case 17: {
                        // An empty bundle without manual selection creates the order directly,
                        // matching onCarsBundleButtonClick; otherwise the label is "next".
                        CarsForOrderBundle currentBundle = JaldaToRepository.getInstance().getCurrentBundle();
                        if (currentBundle != null
                                && !currentBundle.isCanUseManualSelectMode()
                                && currentBundle.getTransportItems().isEmpty()) {
                            footerButton.setText(R.string.special_transport_create_order);
                        } else {
                            footerButton.setText(R.string.button_next);
                        }
                        break;
                    }
                    case 7:
                    case 16:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                    case 18:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        break;
                    default:
                        break;
                }
                break;
            case APP_IN_UNSPECIFIED_MODE:
                // Unspecified mode shows the find-crew label, enabled.
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the host screen. The click handlers send it navigation and editor requests,
     * and isAuctionReady, isFastOrderAvailable and isPaymentReady feed footer decisions.
     */
    public interface MenuListener {

        void confirmInvoiceAmount();

        void openOrderDetailsPartner();

        void openRouteEditor();

        void submitCodeInput();

        void openAuctionControl();

        void confirmComment();

        void clearJaldaTo();

        void openFinalStep();

        /**
         * Returning false while the auction step is shown disables the footer through
         * canProceedFromAuction.
         */
        boolean isAuctionReady();

        /**
         * Receives false at the start of each client change and the computed state on each tab
         * refresh.
         */
        void setCrewTypesEnabled(boolean crewTypesEnabled);

        void openAuction();

        /**
         * Gates the bundle handler: false makes the footer ignore taps in that step.
         */
        boolean isFastOrderAvailable();

        void openFastModeEditor();

        /**
         * Called after this view has already stored the new step.
         */
        void showDisplayingType(OrderEvent newType);

        void openEditorCancel();

        /**
         * Called at the end of every updateAllViews.
         */
        void refreshDisplay();

        void openCombinedOrder();

        void openCrewStep();

        void openCarsRequest();

        void prepareJaldaTo();

        void openFullModeEditor();

        void openBonusEditor();

        /**
         * Receives true only when both tabs are enabled.
         */
        void setPagerState(boolean enabled);

        void confirmAddressEditing();

        void confirmPhone();

        /**
         * Returning false disables the footer with the invoice label.
         */
        boolean isPaymentReady();

        void openMyOrders();
    }

    /** The picked crew type takes offers: the button offers a price instead of ordering. */
    private static boolean isOfferMode() {
        return CrewTypeManager.getInstance().isOfferCrewType();
    }

    /** The client set the price in the auction: that price stands instead of the estimate. */
    private static boolean isFixedPriceMode() {
        // Example: auction enabled with a cost of 0 gives false, so the estimate is used.
        return CrewTypeManager.getInstance().isAuctionEnabled() && PaymentManager.getInstance().getAuctionCost() > 0;
    }

    /** The client is a member of a family account, paid for by its owner. */
    private static boolean isFamilyMode() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isFamilyAccountForSimpleUser();
    }

    /** The client has people who order on its account. */
    private static boolean hasEmployees() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.hasEmployees();
    }

    /**
     * Checked together with hasEmployees when choosing the card title.
     */
    private static boolean isFamilyEnabled() {
        return PaymentManager.getInstance().isFamilyEnabled();
    }

    /** On the middle screen the button moves on while the order has no destination yet. */
    private static boolean isNextButtonMode() {
        // Also read on the fast and final screens, where true selects the order or offer label on
        // the no-selection step.
        return !OrderManager2.getInstance().hasArrivalAddress();
    }

    /** On the final screen the card's number stays shown under the payment type. */
    private boolean isPaymentSubtitleFixed() {
        // Read by updateCardSubtitle to leave the subtitle's visibility unchanged on the final
        // screen.
        return currentAppMode == AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
    }

    /**
     * The order may still be made although this step reports a problem (outside the taxi's area,
     * no cashless payment): a real crew type is picked and the client may pay cash.
     */
    private static boolean canCreateOrderAnyway(@Nullable CrewType crewType) {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        // Example: a FakeCrewType, a missing client or a client denied cash gives false.
        return crewType != null && !(crewType instanceof FakeCrewType) && client != null && !client.isCashDenied();
    }

    /** The order button's text under the price: an offer for offer crew types, else an order. */
    private static int getOrderButtonText() {
        // Passed together with getOrderButtonType to every price footer.
        return isOfferMode() ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
    }

    /** An offer shows its text beside the price; an order shows the price above its text. */
    private static FooterButtonView.LineMode getOrderButtonType() {
        return isOfferMode() ? FooterButtonView.LineMode.DOUBLE_WORD : FooterButtonView.LineMode.DOUBLE_LINE;
    }
}
