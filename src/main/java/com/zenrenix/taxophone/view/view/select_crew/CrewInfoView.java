/*
 * Shows one crew in a custom layout, drawn from a CrewInfo: car make, model and colour, plate
 * number or auction price, driver names and photos, car photo, rating, seat count, favourite mark,
 * distance and arrival time, and the background and padding. setAvailableCrew stores the crew and
 * calls onContentReady, which runs the update steps in a fixed order. setAuctionMode and
 * setSubscribeLoadEnd only take effect on that next pass, so call them before setAvailableCrew.
 * initPresenter must run first with a CompositeDisposable to create the image loader; until then
 * the name, rating, time and most photo work is skipped. Photo progress is reported by completing
 * two BehaviorSubjects, which getCrewInfoLoadSubject merges into one Completable and
 * resetLoadSubjects replaces, while the OrderManager2, AppConfig and JaldaToRepository singletons
 * decide what is shown.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.jaldato.JaldaToRepository;
import app.ui.adapters.CrewInfoAdapter;
import app.ui.base.OverscrollDisabledLayout;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.view.TaxophoneImageView;

import payment.PaymentManager;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Completable;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import text.DateUtils;
import text.DistanceUtils;
import text.ThemeUtils;

import config.AppConfig;

import orders.OrderManager2;

import java.util.Locale;

/**
 * Overrides the onContentReady hook of OverscrollDisabledLayout to redraw every crew field from
 * availableCrew.
 */
public class CrewInfoView extends OverscrollDisabledLayout {

    //region - Widgets
    private ViewGroup rootLayout;
    /**
     * Shows make and model joined by a space; set INVISIBLE, keeping its space, when both are
     * empty.
     */
    private TextView crewMarkView;
    /**
     * Set GONE when the crew has no colour, unlike the make view.
     */
    private TextView crewColorView;
    private TextView crewNumberView;
    /**
     * Shows the distance, plus the arrival time while no crew is assigned to the order.
     */
    private TextView crewEstimateView;
    private ImageView sittingPositionIcon;
    private TextView sittingPositionValueView;
    private ImageView availableCrewRatingStar;
    private TextView availableCrewRatingView;
    private ImageView crewFavoriteIcon;
    /**
     * TaxophoneImageView offers matchesImage, used below to skip reloading a photo that is already
     * shown.
     */
    private TaxophoneImageView driverPhotoView;
    private TaxophoneImageView carPhotoView;
    private ProgressBar driverPhotoProgressBar;
    private ProgressBar carPhotoProgressBar;
    private TextView driverName0View;
    private TextView driverName1View;
    private TextView driverName2View;
    /**
     * Disabled whenever updateBackground picks the background mode.
     */
    private View clickableArea;
    /**
     * Spacer shown only when driver info is hidden and auction mode is off.
     */
    private View crewInfoSpace;
    /**
     * Shows the driver's price in auction mode, where it takes the plate number's place.
     */
    private TextView auctionPriceView;

    //endregion
    //region - Variables
    private boolean auctionMode;
    /**
     * When null, onContentReady clears Glide's memory cache instead of drawing.
     */
    private CrewInfo availableCrew;
    /**
     * May stay null; photo taps are then ignored.
     */
    private OnCrewInfoListener listener;
    /**
     * Never emits items; it only completes, and the completion is all getCrewInfoLoadSubject waits
     * for. A BehaviorSubject that has completed replays that completion to later subscribers.
     */
    private BehaviorSubject driverPhotoSubject = BehaviorSubject.create();
    private BehaviorSubject carPhotoSubject = BehaviorSubject.create();
    /**
     * The holder given to initPresenter; the loader keeps its subscriptions in it and
     * unsubscribeLoad disposes it.
     */
    private CompositeDisposable loadSubscription;
    /**
     * Null until initPresenter; every call on it is guarded by a null check.
     */
    private CrewInfoAdapter.CrewImageLoader crewInfoImageLoader;
    /**
     * When false, the subjects are not handed to the loader and some completions are skipped;
     * defaults to true.
     */
    private boolean subscribeLoadEnd = true;
    //endregion

    //region - Listener
    public interface OnCrewInfoListener {

        /**
         * Fired when the driver photo view is tapped.
         */
        void onDriverPhotoClick();

        /**
         * Fired when the car photo view is tapped.
         */
        void onCarPhotoClick();
    }
    //endregion

    public CrewInfoView(Context context) {
        super(context);
        // Inflates the layout, binds the views and sets click listeners, so every view field is
        // set before any other method runs.
        init();
    }

    /**
     * Constructor used when the view is inflated from XML with attributes.
     */
    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //region - Adapter
    public void initPresenter(CompositeDisposable holder) {
        // Only the first call has an effect; later holders are ignored, so the loader and
        // loadSubscription always share the first holder.
        if (crewInfoImageLoader == null) {
            this.loadSubscription = holder;
            // The loader gets the same holder, so disposing it also ends the loader's
            // subscriptions.
            crewInfoImageLoader = new CrewInfoAdapter.CrewImageLoader(holder, getContext());
        }
    }
    //endregion

    //region - Initialization
    private void init() {
        // Attaches the inflated layout as children of this view; this must happen before
        // bindViews, since findViewById searches those children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);

        bindViews();
        // Runs after bindViews because it needs the photo views to be non-null.
        setClickListeners();
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        crewMarkView = findViewById(R.id.crew_mark);
        crewColorView = findViewById(R.id.crew_color);
        crewNumberView = findViewById(R.id.crew_number);
        crewEstimateView = findViewById(R.id.crew_estimate);
        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValueView = findViewById(R.id.sitting_position_value);
        availableCrewRatingStar = findViewById(R.id.available_crew_rating_star);
        availableCrewRatingView = findViewById(R.id.available_crew_rating);
        crewFavoriteIcon = findViewById(R.id.crew_favorite);
        carPhotoView = findViewById(R.id.crew_info_image);
        driverPhotoView = findViewById(R.id.driver_photo);
        driverPhotoProgressBar = findViewById(R.id.driver_photo_load_wait_bar);
        driverName0View = findViewById(R.id.driver_name_0);
        driverName1View = findViewById(R.id.driver_name_1);
        driverName2View = findViewById(R.id.driver_name_2);
        carPhotoProgressBar = findViewById(R.id.crew_info_wait_bar);
        clickableArea = findViewById(R.id.clickable_area);
        crewInfoSpace = findViewById(R.id.crew_info_space);
        auctionPriceView = findViewById(R.id.auction_price);
    }
    //endregion

    //region - Utils
    private boolean isCrewAssigned() {
        // A crew counts as assigned when OrderManager2 has a selected crew, or else when the
        // created order has one; with no order the answer is false.
        if (OrderManager2.getInstance().getSelectedCrew() != null) {
            return true;
        } else {
            CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
            if (currentOrder == null) {
                return false;
            }
            return (currentOrder.getAssignedCrew() != null);
        }
    }

    private boolean isNotPriorOrder() {
        // With no created order the order counts as not prior, so distance can still be shown.
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder == null) {
            return true;
        }
        return !currentOrder.isPrior();
    }

    private boolean isDistanceVisible(String distance) {
        // Distance shows only when the string is non-empty and not "0.0", the order is not prior,
        // cash is not denied for the client, and the context is not one of the history screens.
        // For example, a crew 0 m away yields "0.0" and is hidden.
        return !TextUtils.isEmpty(distance)
                && !distance.equals("0.0")
                && this.isNotPriorOrder()
                && !OrderManager2.getInstance().isCashDeniedForClient()
                &&
                !(getContext() instanceof BundlesHistoryActivity
                        || getContext() instanceof OrdersHistoryActivity
                        || getContext() instanceof OrdersHistoryActivity
                );
    }

    /**
     * Driver info is hidden only when driver photos and car photos are both disabled in config and
     * the crew has no driver name; a null crew counts as having no name.
     */
    private boolean isDriverInfoHidden() {
        boolean isDriverPhotoEnabled = AppConfig
                .getInstance()
                .isDriverPhotoEnabled();

        boolean isCarPhotoEnabled = AppConfig
                .getInstance()
                .isCarPhotoEnabled();

        boolean isDriverNameSet = availableCrew != null
                && !TextUtils.isEmpty(availableCrew.getDriverName());

        return !isDriverPhotoEnabled
                && !isCarPhotoEnabled
                && !isDriverNameSet;
    }

    private String formatDriverCost(double driverCost) {
        // Uses the price pattern from PaymentManager with the default locale, because no Locale is
        // passed.
        return String.format(PaymentManager.getInstance().getPriceFormat(), driverCost);
    }
    //endregion

    //region - Load Image callback
    private void loadCarImage(String url) {
        // Passed to the loader as the car photo callback; it hands the URL to the car photo view.
        carPhotoView.setImage(url);
    }

    private void showCarImage(String url) {
        carPhotoView.setImage(url);
    }

    private void showDriverImage(String url) {
        // Driver photo callback for bindDriverPhoto; it hands the URL to the driver photo view.
        driverPhotoView.setImage(url);
    }
    //endregion

    //region - Observers
    private void showCarMark(String carMark) {
        // Posted from updateCarMarkAndColor, so it runs on a later pass of the UI loop and also
        // makes the view visible again.
        if (crewMarkView != null) {
            crewMarkView.setText(carMark);
            crewMarkView.setVisibility(VISIBLE);
        }
    }

    private void showCarColor(String carColor) {
        if (crewColorView != null) {
            crewColorView.setText(carColor);
            crewColorView.setVisibility(VISIBLE);
        }
    }

    private void showCarNumber() {
        // Posted, so it reads availableCrew when it runs and shows the plate of the crew current
        // at that time.
        if (crewNumberView != null && availableCrew != null)
            crewNumberView.setText(availableCrew.getCarNumber());
    }

    private void clearCarNumber() {
        if (crewNumberView != null) {
            crewNumberView.setText(null);
        }
    }
    //endregion

    //region - Content update
    private void updateBackground() {
        // Since && binds tighter than ||, the last pair is one term: a crew plus a created order.
        // Any history or bundle status screen also turns on background mode.
        boolean useBackground = getContext() instanceof BundlesStatusActivity
                || getContext() instanceof BundlesHistoryActivity
                || getContext() instanceof OrdersHistoryActivity
                || (availableCrew != null) && (OrderManager2.getInstance().getCreatedOrder() != null);

        // In background mode the clickable area is disabled.
        clickableArea.setEnabled(!useBackground);

        int paddingSize = (int) getResources().getDimension(R.dimen.crew_image_margin);
        // History screen: a white background, or the pre-screen colour in auction mode, with a
        // micro top margin as top padding.
        if (getContext() instanceof OrdersHistoryActivity) {
            if (auctionMode) {
                rootLayout.setBackgroundColor(
                        ContextCompat.getColor(
                                getContext(), ThemeUtils.isPreScreenTheme()
                                        ? R.color.pre_screen_open_departure_color
                                        : R.color.white
                        )
                );
            } else {
                rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            int microMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            rootLayout.setPadding(paddingSize, microMargin, paddingSize, paddingSize);

        } else if (auctionMode) {
            rootLayout.setBackgroundColor(
                    ContextCompat.getColor(
                            getContext(), ThemeUtils.isPreScreenTheme()
                                    ? R.color.pre_screen_open_departure_color
                                    : R.color.white
                    )
            );
        } else {
            // Default mode: a drawable background with equal padding on all sides.
            rootLayout.setBackgroundResource(R.drawable.crew_info_background);
            rootLayout.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        }
    }

    private void updateCarMarkAndColor() {
        if (availableCrew != null) {
            // Null parts become "", so make "Kia" with no model gives "Kia " and both null gives "
            // ".
            String carMarkAndModel = String.format(
                    "%1$s %2$s",
                    availableCrew.getCarMark() != null ? availableCrew.getCarMark() : "",
                    availableCrew.getCarModel() != null ? availableCrew.getCarModel() : ""
            );
            // The trimmed check treats the " " case as empty, but the untrimmed string is what
            // gets shown and compared.
            if (!TextUtils.isEmpty(carMarkAndModel.trim())) {
                // Skips the post when the view already shows this text, so repeated redraws queue
                // nothing.
                if (crewMarkView != null && !crewMarkView.getText().toString().equals(carMarkAndModel)) {
                    crewMarkView.post(() -> showCarMark(carMarkAndModel));
                }
            } else {
                if (crewMarkView != null) {
                    crewMarkView.setText(null);
                    // INVISIBLE keeps the make view's space in the row, while the colour view
                    // below goes GONE.
                    crewMarkView.setVisibility(INVISIBLE);
                }
            }

            String carColor = availableCrew.getCarColor() != null ? availableCrew.getCarColor() : "";
            if (!TextUtils.isEmpty(carColor)) {
                if (crewColorView != null && !crewColorView.getText().toString().equals(carColor)) {
                    crewColorView.post(() -> showCarColor(carColor));
                }
            } else {
                if (crewColorView != null) {
                    crewColorView.setText(null);
                    crewColorView.setVisibility(GONE);
                }
            }
        }
    }

    private void updateDriverCostOrNumber() {
        // Any Throwable is logged and swallowed, which can leave the number and price views partly
        // updated.
        try {
            if (availableCrew != null) {
                // Auction mode hides and clears the plate and shows the driver cost; a null cost
                // is shown as 0.0 through the price format.
                if (auctionMode) {
                    if (crewNumberView != null) {
                        crewNumberView.setVisibility(View.INVISIBLE);
                        crewNumberView.setText(null);
                    }

                    double cost = availableCrew.getDriverCost() != null
                            ? availableCrew.getDriverCost()
                            : 0.0;

                    if (auctionPriceView != null) {
                        auctionPriceView.setVisibility(View.VISIBLE);
                        auctionPriceView.setText(formatDriverCost(cost));
                    }
                    // Returning here skips the plate logic below.
                    return;
                }

                // In normal mode the plate is shown and the price text cleared; the price view's
                // visibility is not changed here.
                if (crewNumberView != null) {
                    crewNumberView.setVisibility(View.VISIBLE);
                }
                if (auctionPriceView != null) {
                    auctionPriceView.setText(null);
                }

                // Either branch is posted, so the plate text changes after this pass, along with
                // the posted make and colour updates.
                if (crewNumberView != null && !TextUtils.isEmpty(availableCrew.getCarNumber())) {
                    crewNumberView.post(this::showCarNumber);
                } else if (crewNumberView != null) {
                    crewNumberView.post(this::clearCarNumber);
                }
            }
        } catch (Throwable throwable) {
            ErrorLogger.getInstance().log(throwable);
        }
    }

    private void updateDriverNames() {
        // When driver info is hidden, all three name views go GONE; otherwise the loader fills
        // them, and nothing happens without a loader.
        if (!isDriverInfoHidden()) {
            if (availableCrew != null) {
                if (crewInfoImageLoader != null) {
                    crewInfoImageLoader.showDriverNames(
                            availableCrew,
                            driverName0View,
                            driverName1View,
                            driverName2View
                    );
                }
            }
        } else {
            driverName0View.setVisibility(GONE);
            driverName1View.setVisibility(GONE);
            driverName2View.setVisibility(GONE);
        }
    }

    private void updateFavoriteIcon() {
        if (availableCrew != null) {
            // The icon is tinted with the accent colour on each call, whether or not it ends up
            // visible.
            crewFavoriteIcon.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                            getContext(),
                            R.drawable.icon_favorite,
                            R.color.accent
                    )
            );
            // Shown only when favourites are enabled in config and this crew is a favourite.
            boolean isFavorite = AppConfig.getInstance().isFavouriteEnabled()
                    && availableCrew.isFavorite();
            crewFavoriteIcon.setVisibility(isFavorite ? VISIBLE : GONE);
        }
    }

    private void updateRatingBlock() {
        // The rating block is drawn only while JaldaToRepository is inactive; otherwise rating,
        // seat count and favourite are hidden and the estimate moves left.
        if (availableCrew != null && !JaldaToRepository.getInstance().isActive()) {
            if (crewInfoImageLoader != null) {
                crewInfoImageLoader.showRating(availableCrew, availableCrewRatingStar);
                crewInfoImageLoader.showRatingText(availableCrew, availableCrewRatingView);

                // Relies on the seat icon's visibility, set by the updatePassengersPlaces call
                // that onContentReady makes just before this. A hidden seat icon leaves no gap, so
                // the star's left margin is zeroed.
                if (sittingPositionIcon.getVisibility() != View.VISIBLE) {
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) availableCrewRatingStar.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    availableCrewRatingStar.setLayoutParams(layoutParams);
                }
            }
            // Seat count and favourite are refreshed only in this branch.
            updatePassengersPlaces();
            updateFavoriteIcon();
        } else {
            availableCrewRatingStar.setVisibility(GONE);
            availableCrewRatingView.setVisibility(GONE);
            sittingPositionValueView.setVisibility(GONE);
            crewFavoriteIcon.setVisibility(GONE);

            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) crewEstimateView.getLayoutParams();
            // With the rating and seat views gone, the estimate's left margin is zeroed so it
            // starts at the edge.
            layoutParams.leftMargin = 0;
            crewEstimateView.setLayoutParams(layoutParams);
            crewEstimateView.requestLayout();
        }
    }

    private void setClickListeners() {
        // Method references read this.listener at tap time, so setListener may be called after
        // construction.
        driverPhotoView.setOnClickListener(this::onDriverPhotoClick);
        carPhotoView.setOnClickListener(this::onCarPhotoClick);
    }

    private void updatePassengersPlaces() {
        // A seat count of zero or less hides both seat views and clears the text.
        if (availableCrew != null && availableCrew.getPassengersPlaces() > 0) {
            sittingPositionIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_sitting_pos));
            // Locale.US keeps ASCII digits; 3 seats gives "x 3".
            sittingPositionValueView.setText(String.format(Locale.US, "x %1$d", availableCrew.getPassengersPlaces()));
            sittingPositionIcon.setVisibility(VISIBLE);
            sittingPositionValueView.setVisibility(VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValueView.setText(null);
            sittingPositionValueView.setVisibility(GONE);
        }
    }

    private void updateEstimate() {
        if (availableCrew != null) {
            // Distance is turned into a km string first, and that string is what isDistanceVisible
            // tests.
            String distance = DistanceUtils.metersToKm(availableCrew.getDistance());
            if (isDistanceVisible(distance)) {
                String readableDistance = DistanceUtils.formatDistanceWithUnit(
                        DistanceUtils.parseAndFormat(distance)
                );

                // With no loader the time part is empty.
                String readableTime = crewInfoImageLoader != null
                        ? crewInfoImageLoader.formatArrivalTime(availableCrew)
                        : "";
                // Before a crew is assigned the text is "distance time", for example "1.2 km"
                // followed by the loader's time string; once one is assigned, only the distance is
                // shown.
                if (!isCrewAssigned()) {
                    crewEstimateView.setText(String.format("%1$s %2$s", readableDistance, readableTime));
                } else {
                    crewEstimateView.setText(readableDistance);
                }
                crewEstimateView.setVisibility(VISIBLE);
            } else {
                // Hidden distance also clears the text, so no stale value remains.
                crewEstimateView.setText(null);
                crewEstimateView.setVisibility(GONE);
            }
        }
    }

    private void updateAuctionPadding() {
        // Runs last in onContentReady, so in auction mode this padding, zero on top and a nano
        // margin elsewhere, replaces any padding set by updateBackground.
        if (this.auctionMode) {
            int paddingSize = (int) getResources().getDimension(R.dimen.nano_margin);
            rootLayout.setPadding(paddingSize, 0, paddingSize, paddingSize);
        }
    }

    private void setSpaceVisible(boolean isVisible) {
        crewInfoSpace.setVisibility(isVisible ? VISIBLE : GONE);
    }

    private void updateConstraints() {
        // The cast assumes the layout's root view is a ConstraintLayout.
        ConstraintLayout parentLayout = (ConstraintLayout) rootLayout;

        ConstraintSet constraintSet = new ConstraintSet();

        // Cloning copies the current constraints, so only the make view's end anchor changes.
        constraintSet.clone(parentLayout);

        // In auction mode the make view ends at the price view; otherwise it ends at the plate
        // number.
        if (auctionMode) {
            constraintSet.connect(
                    R.id.crew_mark,
                    ConstraintSet.END,
                    R.id.auction_price,
                    ConstraintSet.START
            );
        } else {
            constraintSet.connect(
                    R.id.crew_mark,
                    ConstraintSet.END,
                    R.id.crew_number,
                    ConstraintSet.START
            );
        }

        constraintSet.applyTo(parentLayout);
    }
    //endregion

    //region - Outside methods
    public void resetLoadSubjects() {
        // Fresh subjects let a new load be awaited; a Completable obtained earlier still watches
        // the old ones.
        driverPhotoSubject = BehaviorSubject.create();
        carPhotoSubject = BehaviorSubject.create();
    }

    @Override
    public void onContentReady() {
        // Order matters: constraints come before text, seat icon visibility before the rating
        // block that reads it, and auction padding last so it overrides the background padding.
        if (availableCrew != null) {
            updateConstraints();
            updateCarMarkAndColor();
            updateDriverCostOrNumber();
            updateDriverNames();
            updateDriverPhoto();
            updateCarPhoto();
            updateBackground();
            updatePassengersPlaces();
            updateRatingBlock();
            updateEstimate();
            // The spacer fills the area when no driver photo, car photo or name is shown, except
            // in auction mode.
            setSpaceVisible(isDriverInfoHidden() && !auctionMode);
            updateAuctionPadding();
        } else {
            // With no crew the views keep their old content; only Glide's memory cache is cleared.
            Glide.get(TaxophoneApplication.instance()).clearMemory();
        }
    }

    public CrewInfo getAvailableCrew() {
        return availableCrew;
    }

    /**
     * Возвращает текст состояния заказа для указанного статуса экипажа
     */
    public String getStatusMessage(String status, CreatedOrder order, String timeFormat) {
        // Stays 0 when the order is null, which leads to the on-the-way message below.
        int durationMinutes = 0;
        if (status != null) {
            String noPrefix = "";
            // A null status returns null, and so does any status not listed below.
            switch (status) {
                case "moving_to_source_address":
                    return getContext().getString(R.string.on_order_status_moving_to_source_address);
                case "crew_assigned":
                    if (order != null) {
                        // timeFormat takes two strings: a prefix, left empty when less than a
                        // minute is left, and the minutes text.
                        return String.format(
                                timeFormat,
                                !order.isTimeLeftBeforeArrivalLessThenMinute()
                                        ? getContext().getString(R.string.available_crews_status_elapsed_time)
                                        : noPrefix,
                                getContext().getString(R.string.time_minutes_abbr, order.getTimeLeftBeforeArrival())
                        );
                    }
                    // With a null order this falls through to the arrived message at the end.
                    break;
                // Shares the arrived message at the end of the method.
                case "crew_at_place":
                    break;
                case "in_queue":
                    if (order != null) {
                        // Only a route-calculated queue time is shown as minutes; otherwise, and
                        // also with a null order, the arrive-now text is returned.
                        if (order.isSourceTimeCalculatedByRoute()) {
                            return String.format(
                                    timeFormat,
                                    !order.isTimeLeftBeforeArrivalLessThenMinute()
                                            ? getContext().getString(R.string.available_crews_status_elapsed_time)
                                            : noPrefix,
                                    getContext().getString(R.string.time_minutes_abbr, order.getTimeLeftBeforeArrivalInQueue())
                            );
                        }
                        return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                    }
                    return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                case "new":
                    // While a crew is being chosen: a prior order shows its accepted time, an
                    // order with an assigned crew shows checking availability, and anything else
                    // shows auto search. Outside selection, the suggestion message wins when a
                    // suggestion is active.
                    if (OrderManager2.getInstance().isSelectingCrew()) {
                        if (order != null && order.isPrior()) {
                            return getContext().getString(
                                    R.string.pre_order_accepted_message,
                                    DateUtils.formatOrderTime(order, true)
                            );
                        }
                        if (order != null && order.getAssignedCrew() != null) {
                            return getContext().getString(R.string.available_crews_status_checking_availability);
                        }
                        return getResources().getString(R.string.order_list_state_auto_search);
                    }
                    if (OrderManager2.getInstance().isCrewSuggestionActive()) {
                        return getResources().getString(R.string.suggested_crew_msg);
                    }
                    return getResources().getString(R.string.order_list_state_auto_search);
                case "client_inside":
                    if (order != null) {
                        durationMinutes = order.getDurationMinutes();
                    }
                    // For example, 12 minutes is formatted into the duration message; 0 or less
                    // gives the on-the-way text.
                    if (durationMinutes > 0) {
                        return String.format(
                                getContext().getResources().getString(R.string.duration_minutes_msg_format),
                                durationMinutes
                        );
                    }
                    return getContext().getString(R.string.available_crews_status_on_the_way);
                // Both statuses share the checking availability message.
                case "waiting_confirm":
                case "driver_refused":
                    return getContext().getString(R.string.available_crews_status_checking_availability);
                default:
                    return null;
            }
            // Reached only from the break cases: crew_at_place, or crew_assigned with a null
            // order.
            return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
        }
        return null;
    }
    //endregion

    private void updateCarPhoto() {
        if (availableCrew != null) {
            // With car photos enabled the view is made visible first, then filled by one of three
            // paths, chosen by the photo string.
            if (AppConfig.getInstance().isCarPhotoEnabled()) {
                carPhotoView.setVisibility(View.VISIBLE);
                // With no photo string the progress bar shows while the loader binds one; the
                // subject is passed only if subscribeLoadEnd is set, and not at all while
                // JaldaToRepository is active.
                if (availableCrew.getCarPhoto() == null || availableCrew.getCarPhoto().isEmpty()) {
                    carPhotoProgressBar.setVisibility(View.VISIBLE);

                    if (crewInfoImageLoader != null) {
                        if (JaldaToRepository.getInstance().isActive()) {
                            crewInfoImageLoader.bindCarPhoto(
                                    availableCrew,
                                    carPhotoView,
                                    carPhotoProgressBar,
                                    this::loadCarImage
                            );
                        } else {
                            crewInfoImageLoader.bindCarPhotoWithCompletion(
                                    availableCrew,
                                    carPhotoView,
                                    carPhotoProgressBar,
                                    subscribeLoadEnd ? carPhotoSubject : null,
                                    this::showCarImage
                            );
                        }
                    }
                } else if (availableCrew.getCarPhoto().equalsIgnoreCase("No photo")) {
                    carPhotoProgressBar.setVisibility(View.GONE);
                    if (crewInfoImageLoader != null) {
                        crewInfoImageLoader.setCrewTypeIcon(
                                carPhotoView, availableCrew.getCrewGroupId()
                        );
                        carPhotoView.setVisibility(View.VISIBLE);
                        carPhotoSubject.onComplete();
                    }
                } else {
                    carPhotoProgressBar.setVisibility(View.GONE);

                    if (crewInfoImageLoader != null) {
                        // Any other string goes to loadCarPhotoBase64, but only when the view does
                        // not already show it.
                        if (!carPhotoView.matchesImage(availableCrew.getCarPhoto())) {
                            crewInfoImageLoader.loadCarPhotoBase64(
                                    availableCrew.getCarPhoto(),
                                    carPhotoView,
                                    availableCrew
                            );
                        }
                    }
                    // Completes only when subscribeLoadEnd is set.
                    if (subscribeLoadEnd) {
                        carPhotoSubject.onComplete();
                    }
                }
            } else {
                if (crewInfoImageLoader != null) {
                    // With car photos disabled the view goes GONE if all driver info is hidden, or
                    // else INVISIBLE to keep its space. The subject completes only when a loader
                    // exists.
                    if (isDriverInfoHidden()) {
                        carPhotoView.setVisibility(View.GONE);
                        carPhotoView.setImageDrawable(null);
                    } else {
                        carPhotoView.setImageDrawable(null);
                        carPhotoView.setVisibility(INVISIBLE);
                    }
                    carPhotoSubject.onComplete();
                }
            }
        } else {
            // With no crew the progress bar is hidden and the image cleared.
            carPhotoProgressBar.setVisibility(View.GONE);
            carPhotoView.setImageDrawable(null);
        }
    }

    private void updateDriverPhoto() {
        if (availableCrew != null) {
            // With driver photos enabled, an empty photo string asks the loader to bind one; a
            // non-empty one is loaded directly unless the view already shows it.
            if (AppConfig.getInstance().isDriverPhotoEnabled()) {
                driverPhotoView.setVisibility(VISIBLE);

                String driverPhoto = availableCrew.getDriverPhoto();
                if (TextUtils.isEmpty(driverPhoto)) {
                    if (crewInfoImageLoader != null) {
                        crewInfoImageLoader.bindDriverPhoto(
                                driverPhotoView,
                                availableCrew,
                                driverPhotoProgressBar,
                                subscribeLoadEnd ? driverPhotoSubject : null,
                                this::showDriverImage
                        );
                    }
                    // Completes right after the bind call, whether or not a loader exists or
                    // subscribeLoadEnd is set.
                    driverPhotoSubject.onComplete();
                } else {
                    if (crewInfoImageLoader != null) {
                        if (!driverPhotoView.matchesImage(driverPhoto)) {
                            crewInfoImageLoader.loadDriverPhotoBase64(
                                    driverPhotoView,
                                    driverPhoto,
                                    driverPhotoProgressBar,
                                    availableCrew
                            );

                            if (subscribeLoadEnd) {
                                driverPhotoSubject.onComplete();
                            }
                        }
                    }
                    // Completes on every path of this branch; a BehaviorSubject ignores onComplete
                    // once it has terminated, so the earlier call is harmless.
                    driverPhotoSubject.onComplete();
                }
            } else {
                // With driver photos disabled, a crew with no name hides the view; one with a name
                // gets a tinted placeholder icon.
                if (TextUtils.isEmpty(availableCrew.getDriverName())) {
                    driverPhotoView.setImageDrawable(null);
                    driverPhotoView.setVisibility(GONE);
                } else {
                    driverPhotoView.setImageDrawable(BitmapUtils.tintDrawable(CrewInfo.getDriverPhotoPlaceholder(getContext()),
                            R.color.auth_view_user_profile_icon_color));
                    driverPhotoView.setVisibility(VISIBLE);
                }
                driverPhotoSubject.onComplete();
            }
        }
    }

    private void onDriverPhotoClick(View view) {
        // Copies the field into a local first, so a null listener means the tap does nothing.
        OnCrewInfoListener listener = this.listener;
        if (listener != null) {
            listener.onDriverPhotoClick();
        }
    }

    private void onCarPhotoClick(View view) {
        OnCrewInfoListener listener = this.listener;
        if (listener != null) {
            listener.onCarPhotoClick();
        }
    }

    //region - Asynchronous methods
    public Completable getCrewInfoLoadSubject() {
        // Completes once both subjects have completed; the subject references are taken at call
        // time, so call this after resetLoadSubjects and before the crew is set.
        return Completable.mergeArray(
                driverPhotoSubject.ignoreElements(),
                carPhotoSubject.ignoreElements()
        );
    }

    /**
     * Освобождает холдер загрузчика, если он ещё не освобождён
     */
    public void unsubscribeLoad() {
        // Disposes the shared holder, which also ends the loader's subscriptions kept in it; once
        // disposed, a CompositeDisposable also disposes anything added later.
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
        }
    }

    /**
     * Проверяет, скрыты ли имена водителя, фото водителя и фото машины
     */
    public boolean isPlaceholderState() {
        // Reads current visibilities, so the result reflects the last onContentReady pass. It can
        // be true only when both photo flags are off, the crew has no driver name and a loader
        // exists.
        return driverName0View.getVisibility() == GONE
                && driverName1View.getVisibility() == GONE
                && driverName2View.getVisibility() == GONE
                && driverPhotoView.getVisibility() == GONE
                && carPhotoView.getVisibility() == GONE;
    }
    //endregion

    //region - Setters
    public void setAuctionMode(boolean auctionMode) {
        // Has no visible effect until the next onContentReady, so set it before setAvailableCrew.
        this.auctionMode = auctionMode;
    }

    public void setAvailableCrew(CrewInfo availableCrew) {
        this.availableCrew = availableCrew;
        // Redraws at once, so mode and subscribeLoadEnd must already be set; passing null only
        // clears Glide's memory cache.
        this.onContentReady();
    }

    public void setListener(OnCrewInfoListener listener) {
        this.listener = listener;
    }

    public void setSubscribeLoadEnd(boolean subscribeLoadEnd) {
        // Read only by the photo updates during onContentReady.
        this.subscribeLoadEnd = subscribeLoadEnd;
    }
    //endregion
}
