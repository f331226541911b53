/*
 * Shows one crew group on a pager page: its name, picture, cars, minimum or estimated price,
 * tariff description as plain text or HTML, and a banner for increased, reduced, prize or auction
 * tariffs. onViewCreated binds the views, then updateAllViews runs each update step once. Each
 * step reads the fragment's crewType together with shared singletons that hold order, payment,
 * config, city and company state. The description area's scroll state goes to a pager listener set
 * through setScrollListener, and only while the fragment is resumed. Instances are built with
 * newInstance so the group id survives re-creation.
 */
package com.zenrenix.taxophone.view.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import app.jaldato.JaldaToRepository;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;

import text.ScreenUtils;
import text.IntentLauncher;
import text.SpanUtils;

import payment.PaymentManager;

import city.CityRepository;

import config.ConfigManager;

import logging.ErrorLogger;

import company.cache.TaxiCompanyCache;

import crewtypes.CrewTypeManager;

import app.ui.base.CrewGroupPagerView;

import orders.OrderManager2;

/**
 * Every view field stays null until bindViews runs in onViewCreated, so none of the update methods
 * may run before that.
 */
public class CrewGroupDetailInfoFragment extends BaseFragment {

    private ConstraintLayout rootLayout;
    private TextView crewGroupName;
    private TextView currentPrice;
    private TextView minPrice;
    private TextView priceWithDiscount;
    private ImageView crewTypeImage;
    private TextView tariffCars;
    private TextView tariffDesc;
    private WebView tariffHtmlDesc;
    private TextView tariffIncMsg;
    private TextView tariffIncComment;
    private ImageView incImageView;
    private Group tariffIncGroup;
    private ImageButton infoImageView;
    private NestedScrollView tariffDescScroll;
    private View tariffIncSeparator;
    private ProgressBar pageLoadBar;
    private ProgressBar imageLoadWaitBar;
    private final boolean scrollEnabled = false;
    /**
     * Receives (scroll-down state, can-scroll-up) pairs from notifyScrollState and onPause. It may
     * be null, in which case nothing is reported.
     */
    private CrewGroupPagerView.CrewGroupPagerListener listener;

    /**
     * Set to true in onResume and to false in onPause. It gates the scroll callbacks so a paused
     * page stops reporting.
     */
    private boolean resumed;
    private CrewType crewType;
    /**
     * Held in a field so onPause can remove the same instance that onResume posted with a 250 ms
     * delay.
     */
    private final Runnable invalidateRunnable = this::invalidateViews;

    /**
     * The framework re-creates fragments through this no-arg constructor, so all state must come
     * back from the arguments bundle.
     */
    @Keep
    public CrewGroupDetailInfoFragment() {

    }

    /**
     * Wired to the info button only while updateInfoButton shows it.
     */
    private void onTariffInfoClick(View v) {
        TariffsActivity.start(getContext());
    }

    /**
     * Decides whether updateTariffDesc uses the WebView or the plain text view. A null crewType
     * gives false.
     */
    private boolean hasHtmlTariffInfo() {
        if (crewType != null) {
            return !TextUtils.isEmpty(crewType.getHtmlTariffInfo());
        }
        return false;
    }

    /**
     * Only NORMAL and SUPER_GROUP groups may be treated as prize trips in updatePrices and
     * updateTariffIncInfo.
     */
    private boolean isNormalOrSuperGroup(CrewType crewType) {
        if (crewType == null) return false;
        return crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                || crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
    }

    /**
     * This is the last condition for showing the info button. It is true when the company cache
     * returns a non-empty name for the current VtmInfo.
     */
    private boolean hasVtmInfoText() {
        VtmInfo vtmInfo = CityRepository.getInstance().getCurrentVtm();
        return !TextUtils.isEmpty(TaxiCompanyCache.getInstance().getCompanyName(vtmInfo));
    }

    /**
     * Re-attaches the image bottom to the top of tariff_cars, restoring the link that
     * relayoutWithoutImage clears. Each image load therefore starts from the with-image layout.
     */
    private void updateImageConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.crew_type_image, ConstraintSet.BOTTOM, R.id.tariff_cars, ConstraintSet.TOP, 0);
        constraintSet.applyTo(rootLayout);

        rootLayout.requestLayout();
    }

    private void notifyScrollState() {
        // The direction 1 checks downward scrolling and -1 checks upward scrolling.
        boolean canScrollDown = tariffDescScroll.canScrollVertically(1);
        boolean canScrollUp = tariffDescScroll.canScrollVertically(-1);

        // Content that does not scroll at all is reported as scrollable downwards
        boolean scrollDownState = true;
        // Example: at the bottom of a long description the result is down=false and up=true, so
        // (false, true) is sent. For text that fits, (true, false) is sent.
        if (canScrollDown || canScrollUp) {
            scrollDownState = canScrollDown;
        }

        if (listener != null) {
            listener.onScrollStateChanged(scrollDownState, canScrollUp);
        }
    }

    private void updateCars() {
        // && binds tighter than ||, so cars are shown for any non-JaldaTo group, and for JaldaTo
        // groups only while the repository is active. A JaldaTo group with an inactive repository
        // gets its text cleared.
        if (crewType != null && !crewType.isJaldaTo() ||
                crewType != null && JaldaToRepository.getInstance().isActive()) {
            tariffCars.setText(crewType.getCars());
        } else {
            tariffCars.setText(null);
        }
    }

    /**
     * Calls crewType.getImgPath() without a null check, so crewType must be non-null.
     * updateAllViews guarantees this.
     */
    private void loadCrewImage() {
        updateImageConstraints();
        imageLoadWaitBar.setVisibility(View.VISIBLE);
        // With no image path, the image and the spinner are hidden and tariff_cars moves up into
        // the image's place.
        if (crewType.getImgPath().isEmpty()) {
            crewTypeImage.setVisibility(View.GONE);
            imageLoadWaitBar.setVisibility(View.GONE);
            relayoutWithoutImage();
        } else {
            // Falls back to the application context when the fragment is detached, so Glide.with
            // always gets a non-null context.
            Context context = getContext();
            if (context == null) {
                context = TaxophoneApplication.instance();
            }

            // Decodes the image at half the screen width with a 4:3 ratio. For example, a 1080 px
            // screen gives 540 × 405.
            int targetW = ScreenUtils.getScreenWidth() / 2;
            int targetH = (int) (targetW * 0.75);

            Glide.with(context)
                    .load(crewType.getImgPath())
                    .override(targetW, targetH)
                    .listener(new RequestListener<Drawable>() {
                        // Hides the spinner and collapses the image space. Returning false lets
                        // Glide go on with its normal failure handling on the target.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            relayoutWithoutImage();
                            return false;
                        }

                        // Returning false lets Glide place the drawable into crewTypeImage itself.
                        // Here only the spinner is hidden, and any exception from that step is
                        // logged rather than thrown.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                imageLoadWaitBar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                ErrorLogger.getInstance().log(e);
                            }
                            return false;
                        }
                    })
                    .into(crewTypeImage);
        }
    }

    private void updateName() {
        if (crewType != null) {
            crewGroupName.setText(crewType.getName());
        }
    }

    /**
     * The first four branches hide minPrice and return before currentPrice is touched, so
     * currentPrice keeps whatever text it had before.
     */
    private void updatePrices() {
        if ((JaldaToRepository.getInstance().isActive() || crewType.isJaldaTo()) && isOrderComplete()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        } else if (crewType != null && crewType.isBusType()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        } else if (crewType != null && !crewType.needToShowEstimate()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        } else if (JaldaToRepository.getInstance().isActive() && isOrderComplete()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager2 orderManager = OrderManager2.getInstance();

        OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
        // No preliminary info, an incomplete order, or an order that needs no destination clears
        // the current price and skips all later formatting.
        if (preliminaryInfo == null || !isOrderComplete() || !orderManager.isDestinationNeeded()) {
            currentPrice.setText(null);
            return;
        }

        if (!ConfigManager.getInstance().isCostCalculationEnabled()) {
            currentPrice.setText(null);
            return;
        }

        // Fake crew types take their estimate-final flag from the order manager before the flag is
        // read for the prefix below.
        if (crewType instanceof FakeCrewType) {
            crewType.setEstimateIsFinal(orderManager.isEstimateFinal());
        }

        OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
        double costValue;
        // Auction crew types show the cost after adjustCost. Other types show the raw preliminary
        // cost.
        if (orderManager.isAuctionCrewType(crewType)) {
            costValue = orderManager.adjustCost(cost.getCost(), crewType);
        } else {
            costValue = cost.getCost();
        }

        // The "~" prefix marks an approximate price. It is added only when the estimate is not
        // final, the cost is not fixed, the group is not an auction crew in auction payment mode,
        // and the cost is positive. A cost of 0 never gets the prefix.
        String finalPrefix = (!crewType.isEstimateIsFinal() && !orderManager.isFixedCost(crewType) && !(orderManager.isAuctionCrewType(crewType) && paymentManager.isAuction()) && costValue > 0) ? "~" : "";

        // In amount format only currentPrice is written, and priceWithDiscount is left as it was.
        if (orderManager.useAmountFormat()) {
            currentPrice.setText(String.format("%1$s%2$s", finalPrefix, paymentManager.formatAmount(costValue)));
        } else {
            // A discounted price is shown only when it differs exactly from the base cost and
            // discounts are visible. Example: 400 reduced to 360 puts the 360 label in
            // currentPrice and the 400 label in priceWithDiscount, which is struck through. The
            // struck price is written only when the group shows estimates.
            double costWithDiscount = paymentManager.getFinalPriceForCrew(costValue, costValue);
            if (costWithDiscount != costValue && paymentManager.isDiscountVisible()) {
                String priceString = paymentManager.formatPriceLabel(costValue);
                if (crewType.needToShowEstimate()) {
                    priceWithDiscount.setText(String.format("%1$s%2$s", finalPrefix, priceString));
                } else {
                    priceWithDiscount.setText(null);
                }
                currentPrice.setText(String.format("%1$s%2$s", finalPrefix, paymentManager.formatPriceLabel(costWithDiscount)));
            } else {
                currentPrice.setText(String.format("%1$s%2$s", finalPrefix, paymentManager.formatPriceLabel(costValue)));
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.GONE);
            }
        }

        boolean isTariffIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isTariffDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        // A prize trip counts for colouring only when the tariff is neither increased nor reduced,
        // so a changed tariff takes precedence.
        boolean isPrizeTrip = preliminaryInfo.isPrize() && isNormalOrSuperGroup(crewType) && !isTariffIncreased && !isTariffDecreased;

        // The accent colour flags prize, increased and reduced prices. A fixed cost always keeps
        // the normal colour.
        if (getContext() != null && !orderManager.isFixedCost(crewType) && (isPrizeTrip || isTariffIncreased || isTariffDecreased)) {
            currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        }
    }

    /**
     * Calls crewType methods without null checks, so crewType must be non-null. It controls the
     * banner group, its separator and the comment line together.
     */
    private void updateTariffIncInfo() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();

        // Without preliminary info, all three banner parts are hidden.
        if (preliminaryInfo == null) {
            tariffIncGroup.setVisibility(View.GONE);
            tariffIncComment.setVisibility(View.GONE);
            tariffIncSeparator.setVisibility(View.GONE);
            return;
        }

        boolean isBusType = crewType.isBusType();
        boolean isDefaultTaxiType = crewType.isNormalType();
        // Only normal taxi types that are not buses ever show the banner.
        if (isBusType || !isDefaultTaxiType) {
            tariffIncGroup.setVisibility(View.GONE);
            tariffIncComment.setVisibility(View.GONE);
            tariffIncSeparator.setVisibility(View.GONE);
            return;
        }

        OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
        boolean isAuctionCrew = orderManager.isAuctionCrewType(crewType);
        boolean isPrizeTrip;
        // When hosted in SelectCrewActivity, the order manager's prize flag decides. Elsewhere the
        // preliminary info's flag does. Both require a NORMAL or SUPER_GROUP group.
        if (isNormalOrSuperGroup(crewType) && getContext() instanceof SelectCrewActivity) {
            isPrizeTrip = orderManager.isPrizeTrip();
        } else if (isNormalOrSuperGroup(crewType) && preliminaryInfo.isPrize()) {
            isPrizeTrip = true;
        } else {
            isPrizeTrip = false;
        }

        boolean isTariffIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isTariffDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

        // The banner appears for any one of four cases: increased, reduced, prize or auction.
        boolean isTariffInfoVisible = isTariffIncreased || isTariffDecreased || isPrizeTrip || isAuctionCrew;
        tariffIncGroup.setVisibility(isTariffInfoVisible ? View.VISIBLE : View.GONE);
        tariffIncSeparator.setVisibility(isTariffInfoVisible ? View.VISIBLE : View.GONE);

        String comment = cost.getTariffComment();
        // Auction takes precedence over every other case and always shows its fixed message and
        // comment.
        if (isAuctionCrew) {
            tariffIncMsg.setText(R.string.auction_tariff_msg);
            tariffIncComment.setText(R.string.crew_type_detail_auction_info);
            tariffIncComment.setVisibility(View.VISIBLE);
        } else {
            // When the preliminary info is a prize but this page does not count as a prize trip,
            // the increased or reduced title is used. Those two branches leave the comment view as
            // it was.
            if (preliminaryInfo.isPrize()) {
                if (isPrizeTrip) {
                    tariffIncMsg.setText(R.string.prize_trip_title);
                    tariffIncComment.setText(null);
                    tariffIncComment.setVisibility(View.GONE);
                } else if (isTariffIncreased) {
                    tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
                } else if (isTariffDecreased) {
                    tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
                } else if (!TextUtils.isEmpty(comment) && isTariffInfoVisible) {
                    tariffIncComment.setText(comment);
                    tariffIncComment.setVisibility(View.VISIBLE);
                } else {
                    tariffIncComment.setText(null);
                    tariffIncComment.setVisibility(View.GONE);
                }
            } else {
                // For non-prize info the comment and the title are set independently. If the
                // tariff is neither increased nor reduced, the title text is left unchanged.
                if (!TextUtils.isEmpty(comment) && isTariffInfoVisible) {
                    tariffIncComment.setText(comment);
                    tariffIncComment.setVisibility(View.VISIBLE);
                } else {
                    tariffIncComment.setText(null);
                    tariffIncComment.setVisibility(View.GONE);
                }

                if (isTariffIncreased) {
                    tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
                } else if (isTariffDecreased) {
                    tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
                }
            }
        }

        // The icon follows the same precedence as the message: auction, then prize, then
        // increased, then reduced. Otherwise the icon is cleared.
        if (orderManager.isAuctionCrewType(crewType)) {
            Drawable drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_auction);
            incImageView.setImageDrawable(drawable);
        } else if (isPrizeTrip) {
            Drawable drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_tariff_prize);
            incImageView.setImageDrawable(drawable);
        } else if (isTariffIncreased) {
            Drawable drawable = BitmapUtils.getDrawable(getContext(), R.drawable.icon_tariff_increased);
            incImageView.setImageDrawable(drawable);
        } else if (isTariffDecreased) {
            Drawable drawable = BitmapUtils.getDrawable(getContext(), R.drawable.icon_tariff_decreased);
            incImageView.setImageDrawable(drawable);
        } else {
            incImageView.setImageBitmap(null);
        }
    }

    private void updateMinPrice() {
        // These two early returns clear the text but leave the view's visibility as it was.
        if (crewType != null && (crewType.isJaldaTo() || crewType.isBusType())) {
            minPrice.setText(null);
            return;
        } else if (crewType != null && !crewType.needToShowEstimate()) {
            minPrice.setText(null);
            return;
        }

        OrderManager2 orderManager = OrderManager2.getInstance();
        // For an order that already exists, a positive and ready preliminary cost replaces the
        // minimum price, so the label is hidden.
        if (orderManager.getCreatedOrder() != null) {
            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
            if (preliminaryInfo != null && preliminaryInfo.getCostForCrewGroup(crewType).getCost() > 0 && orderManager.isPreliminaryCostReady()) {
                minPrice.setText(null);
                minPrice.setVisibility(View.GONE);
                return;
            }
        }

        // Relies on getUncreatedOrder returning an order, because its destination is read
        // directly.
        UncreatedOrder order = orderManager.getUncreatedOrder();
        AddressBeforeCreating destinationAddress = order.getDestinationAddress();

        // Once the order is complete and a destination is set, or JaldaTo is active, the price
        // belongs to currentPrice, so this label is hidden.
        if ((JaldaToRepository.getInstance().isActive() || destinationAddress != null) && isOrderComplete()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();

        int crewTypeId = CrewTypeManager.getInstance().getSelectedCrewTypeId();

        // The adjusted cost is used when this page's group is the selected one, has a special
        // cost, or is an auction crew in auction payment mode. Otherwise the raw value from
        // getMinCostOrEstimate is used.
        double costValue =
                orderManager.hasSelectedCrewType() && crewType.getCrewTypeId() == crewTypeId ||
                        orderManager.hasSpecialCost(crewType) ||
                        orderManager.isAuctionCrewType(crewType) && paymentManager.isAuction() ||
                        orderManager.isAuctionCrewType(crewType) && paymentManager.isAuction() ?
                        orderManager.adjustCost(getMinCostOrEstimate(), crewType) : getMinCostOrEstimate();

        boolean isCostVisible = OrderManager2.getInstance().isCostVisible();
        boolean isAuctionOrder = crewType.canUseAuctionOrders();

        OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
        double estimateCost = preliminaryInfo != null ? preliminaryInfo.getCostForCrewGroup(crewType).getCost() : 0;
        // Read up front because both the positive-cost branch and the zero-cost fallback may show
        // it.
        double minAuctionCost = paymentManager.getAuctionCost(crewType);

        // Amount format always writes the "from" label, even for a cost of 0, and does not change
        // visibility.
        if (orderManager.useAmountFormat()) {
            String minCost = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), PaymentManager.getInstance().formatAmount(costValue));
            minPrice.setText(minCost);
        } else if (costValue > 0) {
            if (orderManager.isFixedCost(crewType) || orderManager.hasSpecialCost(crewType)) {
                minPrice.setText(paymentManager.formatPriceLabel(costValue));
            } else if (paymentManager.isAuction(crewType) || paymentManager.isAuction(crewType)) {
                minPrice.setText(paymentManager.formatPriceLabel(minAuctionCost));
            } else {
                String fullCostFormat = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), paymentManager.formatPriceLabel(costValue));
                minPrice.setText(fullCostFormat);
            }

            minPrice.setVisibility(View.VISIBLE);
        } else if (isDestinationEstimated() && estimateCost > 0 || isCostVisible || isAuctionOrder && minAuctionCost > 0) {
            // Example: an auction group with a minimum auction cost of 150 and no usable
            // destination estimate shows "from 150". Once the destination is estimated at 320, it
            // shows "from 320".
            double shownCost = isAuctionOrder && minAuctionCost > 0 && !(isDestinationEstimated() && estimateCost > 0) ? minAuctionCost : estimateCost;
            String fullCostFormat = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), paymentManager.formatPriceLabel(shownCost));
            minPrice.setText(fullCostFormat);
            minPrice.setVisibility(View.VISIBLE);
        } else {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
        }
    }

    /**
     * HTML tariff info takes precedence. The plain text line is the group's min-cost-per-km
     * string, which is left unchanged when crewType is null.
     */
    private void updateTariffDesc() {
        if (hasHtmlTariffInfo()) {
            setupTariffWebView();
            tariffHtmlDesc.setVisibility(View.VISIBLE);
            tariffDesc.setVisibility(View.GONE);
        } else {
            tariffDesc.setVisibility(View.VISIBLE);
            tariffHtmlDesc.setVisibility(View.GONE);
            if (crewType != null) {
                tariffDesc.setText(crewType.getMinCostForKmFormat());
            }
        }
    }

    private void updateInfoButton() {

        // The button needs a group with either kind of tariff text plus a non-empty company name.
        // It stays hidden while JaldaTo is active, and its click listener is removed whenever it
        // is hidden.
        boolean isInfoButtonVisible = crewType != null && (!TextUtils.isEmpty(crewType.getMinCostForKmFormat()) || !TextUtils.isEmpty(crewType.getHtmlTariffInfo())) && hasVtmInfoText();
        if (isInfoButtonVisible && !JaldaToRepository.getInstance().isActive()) {
            infoImageView.setVisibility(View.VISIBLE);
            infoImageView.setOnClickListener(this::onTariffInfoClick);
        } else {
            infoImageView.setVisibility(View.GONE);
            infoImageView.setOnClickListener(null);
        }
    }

    /**
     * Runs 250 ms after onResume. It redraws the text views and the WebView, then measures and
     * reports the scroll state again.
     */
    private void invalidateViews() {
        crewGroupName.invalidate();
        currentPrice.invalidate();
        minPrice.invalidate();
        priceWithDiscount.invalidate();
        tariffCars.invalidate();
        tariffDesc.invalidate();
        tariffIncMsg.invalidate();
        tariffIncComment.invalidate();
        tariffHtmlDesc.invalidate();
        notifyScrollState();
    }

    /**
     * updatePrices runs after updateMinPrice and can hide minPrice again, so its hiding rules win
     * over the ones in updateMinPrice.
     */
    private void updateAllViews() {
        if (crewType != null) {
            updateName();
            loadCrewImage();
            updateMinPrice();
            updatePrices();
            updateCars();
            updateTariffDesc();
            updateInfoButton();
            updateTariffIncInfo();
        }
    }

    private void setupScrollListener() {
        // The cast selects NestedScrollView's own listener type rather than the View listener of
        // the same method name.
        tariffDescScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);
    }

    private boolean isOrderComplete() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        UncreatedOrder order = orderManager.getUncreatedOrder();

        // While an existing order is being edited with an actual cost, completeness depends only
        // on the preliminary cost being ready.
        if (orderManager.getCreatedOrder() != null && orderManager.isOrderEditMode() && orderManager.isActualCost()) {
            return orderManager.isPreliminaryCostReady();
        }

        AddressBeforeCreating departureAddress = orderManager.getDepartureAddress();
        AddressBeforeCreating destinationAddress = order.getDestinationAddress();
        boolean isDestinationNeeded = OrderManager2.getInstance().isDestinationNeeded();

        boolean isDepartureEmpty = departureAddress == null || departureAddress.isEmptyTitle();
        boolean isDestinationEmpty = isDestinationNeeded && (destinationAddress == null || destinationAddress.isEmptyTitle());
        boolean jaldaToActive = JaldaToRepository.getInstance().isActive();
        boolean bookingCrew = CrewTypeManager.getInstance().isPreOrderOnly();

        // Requires a ready preliminary cost, a titled departure, a titled destination when one is
        // needed, and no pre-order-only crew or order being created. It also requires JaldaTo to
        // be inactive, so with JaldaTo active only the edit path above can return true.
        return orderManager.isPreliminaryCostReady() && !jaldaToActive && !isDepartureEmpty && !isDestinationEmpty && !bookingCrew && !orderManager.isOrderCreating();
    }

    /**
     * Each early return covers a case with no usable destination estimate: cost calculation off,
     * cost not ready, no destination needed, or a partner or delivery group.
     */
    private boolean isDestinationEstimated() {
        if (!ConfigManager.getInstance().isCostCalculationEnabled()) {
            return false;
        }

        OrderManager2 orderManager = OrderManager2.getInstance();
        if (!orderManager.isPreliminaryCostReady()) return false;

        if (!orderManager.isDestinationNeeded()) return false;

        if (crewType.isPartnerType() || crewType.isDeliveryType()) return false;

        boolean isBookingCrew = orderManager.isOrderCreating();
        AddressBeforeCreating destinationAddress = orderManager.getUncreatedOrder().getDestinationAddress();
        // True only when a destination with a title exists and no order is currently being
        // created.
        boolean isDestinationEmpty = destinationAddress != null && !destinationAddress.isEmptyTitle() && !isBookingCrew;

        return isDestinationEmpty;
    }

    private void relayoutWithoutImage() {
        // The change is animated only when the page is visible. Otherwise the constraints are
        // applied at once.
        if (isVisible()) {
            TransitionManager.beginDelayedTransition(rootLayout);
        }

        // The Glide failure callback may arrive after the fragment is detached, so resources are
        // taken from the application context in that case.
        Context context = getContext();
        if (context == null) {
            context = TaxophoneApplication.instance();
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        // Clears the image's bottom link and pins tariff_cars under top_guideline with a medium
        // margin, so the text takes the image's space.
        constraintSet.clear(R.id.crew_type_image, ConstraintSet.BOTTOM);
        constraintSet.connect(R.id.tariff_cars, ConstraintSet.TOP, R.id.top_guideline, ConstraintSet.BOTTOM, (int) context.getResources().getDimension(R.dimen.medium_margin));
        constraintSet.applyTo(rootLayout);
        rootLayout.requestLayout();
    }

    /**
     * Replaces any earlier listener. Passing null stops all scroll reports.
     */
    public void setScrollListener(CrewGroupPagerView.CrewGroupPagerListener listener) {
        this.listener = listener;
    }

    /**
     * crewType is kept in the field and its id in the arguments bundle. A fragment re-created
     * through the no-arg constructor looks its group up by that id in onCreate; a group the city
     * no longer has leaves crewType null, and updateAllViews then leaves every view as inflated.
     */
    public static
    CrewGroupDetailInfoFragment newInstance(CrewType crewType) {

        CrewGroupDetailInfoFragment fragment = new CrewGroupDetailInfoFragment();
        Bundle args = new Bundle();
        // A null crewType stores a null id in the bundle.
        args.putSerializable("crew_type_id", crewType != null ? crewType.getCrewTypeId() : null);
        fragment.setArguments(args);
        // The field is set directly so the first onCreate needs no lookup. After re-creation, the
        // id in the arguments is used instead.
        fragment.crewType = crewType;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (crewType == null) {
            // requireArguments throws if the fragment was built without arguments rather than
            // through newInstance.
            crewType = CrewTypeManager.getInstance().getCrewType((Integer) requireArguments().getSerializable("crew_type_id"));
        }
    }

    /**
     * When costs are hidden, returns the group's minimum cost. Otherwise returns this group's
     * preliminary cost. Both are floored at 0, so a value of -1 becomes 0. A null crewType or null
     * preliminary info gives 0.
     */
    private double getMinCostOrEstimate() {
        if (crewType != null) {
            if (!OrderManager2.getInstance().isCostVisible()) {
                return Math.max(crewType.getMinCost(), 0.0);
            } else {
                OrderPreliminaryInfo preliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    return Math.max(preliminaryInfo.getCostForCrewGroup(crewType).getCost(), 0.0);
                }
            }
        }
        return 0.0;
    }

    /**
     * The inflated layout must contain every one of these ids. Strike-through, the scroll listener
     * and the overscroll mode are set here, before updateAllViews runs.
     */
    private void bindViews(@NonNull View v) {
        rootLayout = v.findViewById(R.id.root);
        crewGroupName = v.findViewById(R.id.crew_group_name);
        currentPrice = v.findViewById(R.id.current_price);
        priceWithDiscount = v.findViewById(R.id.price_with_discount);
        minPrice = v.findViewById(R.id.min_price);
        crewTypeImage = v.findViewById(R.id.crew_type_image);
        tariffCars = v.findViewById(R.id.tariff_cars);
        tariffDesc = v.findViewById(R.id.tariff_desc);
        tariffHtmlDesc = v.findViewById(R.id.tariff_html_desc);
        tariffIncMsg = v.findViewById(R.id.tariff_inc_msg);
        tariffIncComment = v.findViewById(R.id.tariff_inc_comment);
        incImageView = v.findViewById(R.id.inc_image_view);
        tariffIncGroup = v.findViewById(R.id.tariff_inc_group);
        infoImageView = v.findViewById(R.id.info_image_view);
        imageLoadWaitBar = v.findViewById(R.id.image_load_wait_bar);
        tariffDescScroll = v.findViewById(R.id.tariff_desc_scroll);
        tariffIncSeparator = v.findViewById(R.id.tariff_inc_separator);
        pageLoadBar = v.findViewById(R.id.page_load_bar);

        applyStrikeThrough();
        setupScrollListener();
        applyOverScrollMode(tariffDescScroll);
    }

    private void setupTariffWebView() {
        // Content comes from the group's HTML string with a null base URL, and caching is off. A
        // scale of 0 leaves the initial zoom to the WebView's default.
        tariffHtmlDesc.getSettings().setJavaScriptEnabled(true);
        tariffHtmlDesc.getSettings().setDomStorageEnabled(true);
        tariffHtmlDesc.getSettings().setBuiltInZoomControls(true);
        tariffHtmlDesc.getSettings().setDisplayZoomControls(false);
        tariffHtmlDesc.getSettings().setUseWideViewPort(true);
        tariffHtmlDesc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        tariffHtmlDesc.setInitialScale(0);
        tariffHtmlDesc.setWebChromeClient(new WebChromeClient());
        // Page loading is handled by the client from IntentLauncher, which is given pageLoadBar.
        tariffHtmlDesc.setWebViewClient(IntentLauncher.createWebViewClient(pageLoadBar, getContext()));
        tariffHtmlDesc.loadDataWithBaseURL(null, SpanUtils.prepareText(crewType != null ? crewType.getHtmlTariffInfo() : ""), "text/html", "utf-8", null);
        // Long clicks are consumed and haptic feedback is turned off, so holding on the page has
        // no effect.
        tariffHtmlDesc.setOnLongClickListener(v -> blockLongClick(v));
        tariffHtmlDesc.setLongClickable(false);
        tariffHtmlDesc.setHapticFeedbackEnabled(false);
    }

    private void applyStrikeThrough() {
        // The OR keeps the flags the view already has and only adds strike-through.
        priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Scroll events that arrive while the page is paused are dropped.
        if (resumed) {
            notifyScrollState();
        }
    }

    private static boolean blockLongClick(View v) {
        // Returning true consumes the long click, so no default long-press handling runs.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If inflation fails, the error is logged and null is returned, leaving the fragment
        // without a view.
        try {
            return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    @Override
    public void onPause() {
        // resumed is cleared first so late scroll callbacks are ignored. Then the pending
        // invalidate is cancelled, and the listener is reset to (true, true), meaning both
        // directions are scrollable.
        resumed = false;
        rootLayout.removeCallbacks(invalidateRunnable);
        if (listener != null) {
            listener.onScrollStateChanged(true, true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scroll state is reported at once, then again from invalidateRunnable after 250 ms.
        resumed = true;
        notifyScrollState();
        rootLayout.postDelayed(invalidateRunnable, 250);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must come before updating, because every update step writes to the bound view
        // fields.
        bindViews(view);
        updateAllViews();
    }

    /**
     * Returns null when the id from the arguments matched no group.
     */
    public CrewType getCrewType() {
        return crewType;
    }
}
