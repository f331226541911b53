/*
 * Shows a map pin with an address bubble: a point icon picked by point type, an optional minutes
 * badge for departure, address lines under a label, a pencil or request spinner, and a
 * crews-search spinner. The address comes from the order being created (through OrderManager2) or
 * from an UpdatedOrder work copy, depending on displayType; point type 4 borrows lastPointType for
 * both the address lookup and the label. refreshPoint recomputes minutesTag from the selected crew
 * type's estimated source time and then calls setPoint, which draws either the badge or a plain
 * point drawable. The second half moves pinRoot up and down (lift, drop, bounce) and fades the
 * whole view, tracking one pinAnimator and one bounceAnimator. Actions queued through
 * runAfterAnimation run once neither animator is running, and the fields lifted, fixed and
 * pinShown hold the state these animation methods share.
 */
package com.zenrenix.taxophone.view.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.jaldato.JaldaToRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

import text.ScreenUtils;

import time.DateFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.ErrorLogger;

import crewtypes.CrewTypeManager;

import config.AppConfig;

import orders.OrderManager2;

/**
 * Overrides the onContentReady hook of OverscrollDisabledLayout to reload the address and point
 * whenever it fires.
 */
public class PinView extends OverscrollDisabledLayout {
    /**
     * Full screen width; the bubble animates between pointRound's width and 70% of this value.
     */
    private final int pinSize = ScreenUtils.getScreenWidth();
    /**
     * Indexed directly by point type 0 to 4 in setPoint, so any other type there throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Drawable[] pointDrawables = new Drawable[5];
    private UpdatedOrder updatedOrder; // Рабочая копия редактируемого заказа

    /**
     * When false, hasDepartureWithCoordinates returns false, so setPoint never draws the minutes
     * badge; changed by setNeedToShowTimeInPin and setStandardMode.
     */
    private boolean needTimeInPin = true;
    /**
     * Only onContentReady checks this flag; setAddress itself writes the text regardless.
     */
    private boolean geocodeInProgress; // пока идёт геокодирование, адрес не перезаписывается
    private TextView addressTitle, addressSubtitle, addressSupTitle;
    private ImageView pointImage;
    private ImageView pointRound;
    private View clickableArea;
    private ImageView pencilIcon;
    private ProgressBar requestProgress;
    private ProgressBar crewsProgress;
    /**
     * Read from XML (default true) only by the two-argument constructor; with the one-argument
     * constructor it keeps Java's default false and no touch listener is installed.
     */
    private boolean interactable;
    private ConstraintLayout pinRoot;
    private View background;
    /**
     * Tracks the address bubble (hideAddress and showAddress), separate from pinShown, which
     * tracks the fade of the whole pin.
     */
    private boolean shown;
    /**
     * refreshPoint turns any value above 15 into -1, so a displayed value is always between 1 and
     * 15.
     */
    private int minutesTag = -1; // minutes to departure shown in the pin, -1 if not displayed.

    private int lastPointType = 0; // последний тип точки, отличный от 4 (запрещённой точки)
    /**
     * Current point type, 0 departure, 1 arrival, 2 stop, 3 favorite, 4 forbidden, as set by
     * setPoint.
     */
    private int pointType = 0;
    private DisplayType displayType = DisplayType.CREATE_ORDER;
    /**
     * Set by showCrewsProgress; while true, refreshPoint(false) keeps the crews spinner for a
     * departure point instead of redrawing the point.
     */
    private boolean crewsRequestPending;
    /**
     * When false, showPencilIfNeeded leaves the pencil hidden and its alpha at whatever
     * setShowPencil left it.
     */
    private boolean showPencil = true;

    /**
     * This constructor skips readAttributes, so interactable stays false, setOnClickListener drops
     * listeners and no touch listener is set.
     */
    public PinView(Context context) {
        super(context);

        initViews();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before inflation; readAttributes also installs the touch listener,
        // which needs no child views.
        readAttributes(context, attrs);

        initViews();
    }

    /**
     * Draws the minutes badge only when the pointType field is already 0; setPoint assigns that
     * field after calling this method, so the check sees the type already in place.
     */
    private void setTimePoint() {
        if (pointType == 0) {
            // The padding and scale type change happen only when switching away from the
            // plain-icon mode, not on every redraw; the badge itself is rebuilt each call.
            if (pointImage.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int pinPadding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
                pointImage.setPadding(pinPadding, pinPadding, pinPadding, pinPadding);
                pointImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            pointImage.setImageDrawable(createTimeDrawable());
        }
    }

    /**
     * Create a drawable with value of minutesTag.
     *
     * @return drawable with minutesTag.
     */
    private Drawable createTimeDrawable() {
        // Renders a freshly inflated, never-attached time layout into a bitmap via BitmapUtils and
        // wraps it for the ImageView.
        Bitmap minutesBitmap = BitmapUtils.createBitmapFromView(createTimeView(minutesTag));
        return new BitmapDrawable(getContext().getResources(), minutesBitmap);
    }

    /**
     * Create a View with value in it.
     *
     * @param minutes - Number of minutes.
     * @return View
     */
    private View createTimeView(int minutes) {
        // Inflated with a null parent, so the root element's XML layout params are not applied.
        View layout = ((LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.layout_pin_view_time, null);
        ((TextView) layout.findViewById(R.id.time_value)).setText(String.valueOf(minutes));
        ((TextView) layout.findViewById(R.id.time_unit)).setText(R.string.pin_view_minutes_abbr);

        return layout;
    }

    /**
     * Получает адрес у объекта от OrderManager2 для нового формируемого заказа в зависимости от
     * типа точки (отправление, назначение, остановка, адрес из избранных)
     */
    private AddressBeforeCreating getAddressForCreatingOrder() {
        AddressBeforeCreating addr = null;
        // For the forbidden type 4 the address of the last real point type is used.
        int typeToSave = pointType == 4 ? lastPointType : pointType;

        // With no order being created the method returns null, and onContentReady then leaves the
        // view unchanged.
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null) {
            if (typeToSave == 0) {
                // departure
                addr = uncreatedOrder.getDepartureAddress();
            } else if (typeToSave == 1) {
                // arrival
                addr = uncreatedOrder.getDestinationAddress();
            } else if (typeToSave == 2) {
                // stop
                int stopIndex = OrderManager2.getInstance().getSelectedStopIndex();
                // The stop comes from OrderManager2's selected stop index, not from this view.
                addr = uncreatedOrder.getDestinationAddressAtIndex(stopIndex);
            } else if (typeToSave == 3) {
                // favorite
                addr = SavedAddressesProvider.getInstance().getMapAddress();
            }
        }

        // Null for a missing order, a type outside 0 to 3, or whatever the order returns for that
        // slot.
        return addr;
    }

    /**
     * Получает адрес из нужного источника:
     * - из актуального заказа, если пин используется при создании заказа
     * - из редактируемого при редактировании заказа
     */
    private AddressBeforeCreating getCurrentAddress() {
        // UPDATE_ORDER reads from the work copy set by setUpdatedOrderWorkCopy, which has no
        // favorite case, so type 3 yields null there.
        return displayType == DisplayType.CREATE_ORDER ? getAddressForCreatingOrder() : getAddressForUpdatingOrder();
    }

    /**
     * Fills the stop label template with a 1-based stop number, for example selected index 2 gives
     * 3; with no order or no stops it uses 1.
     */
    private String getStopAddressLabel(){
        String templateStopNumber = getContext().getString(R.string.stop_address_label);
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return String.format(templateStopNumber, 1);
        }

        if (uncreatedOrder.getStopsAddress().isEmpty()) {
            return String.format(templateStopNumber, 1);
        }
        return String.format(templateStopNumber, OrderManager2.getInstance().getSelectedStopIndex() + 1);
    }

    /**
     * Create <code>View</code> (R.layout.layout_pin_view).
     */
    private void initViews() {
        // Attaches the pin layout to this view; findViews and setupUpLayer must follow it or their
        // lookups return null.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, true);
        loadPointDrawables();

        findViews();
        setupUpLayer();
    }

    /**
     * Set drawables for points in <code>pointDrawables</code> array.
     * <ul>
     *     <li><code>pointDrawables[0]</code> - departure point drawable</li>
     *     <li><code>pointDrawables[1]</code> - arrival point drawable</li>
     *     <li><code>pointDrawables[2]</code> - stop point drawable</li>
     *     <li><code>pointDrawables[3]</code> - favorite point drawable</li>
     *     <li><code>pointDrawables[4]</code> - forbidden point drawable</li>
     * </ul>
     */
    private void loadPointDrawables() {
        pointDrawables[0] = BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure_for_pin);
        pointDrawables[1] = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival_for_pin);
        pointDrawables[2] = BitmapUtils.getDrawable(getContext(), R.drawable.ic_stop);
        pointDrawables[3] = BitmapUtils.getDrawable(getContext(), R.drawable.icon_favorites);
        pointDrawables[4] = BitmapUtils.getDrawable(getContext(), R.drawable.ic_forbidden);
    }

    /**
     * Just put all <code>PinView</code> UI components to <code>View</code> instance fields.
     */
    private void findViews() {
        pointRound = findViewById(R.id.pre_screen_position_pin_point_round);
        pinRoot = findViewById(R.id.pre_screen_position_pin_root);
        pointImage = findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = findViewById(R.id.pre_screen_position_pin_address_title);
        addressSupTitle = findViewById(R.id.pre_screen_position_pin_address_sup_title);
        addressSubtitle = findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = findViewById(R.id.clickable_area);
        pencilIcon = findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = findViewById(R.id.pre_screen_crews_request_in_progress);
        background = findViewById(R.id.pre_screen_position_pin_background);
    }

    /**
     * Reading view attributes
     * <ul>
     *     <li><code>interactable</code></li>
     * </ul>
     *
     * @param context current context
     * @param attrs   view attributes (from <code>attrs.xml</code>)
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PinView);

        // Defaults to true when the attribute is absent from the XML.
        interactable = typedArray.getBoolean(R.styleable.PinView_interactable, true);

        // The TypedArray must be recycled after reading and not used afterwards.
        typedArray.recycle();

        // The listener is installed here, so only views built from XML get it.
        setupTouchListener();
    }

    /**
     * Hide the request progress and show the pencil icon if it is enabled.
     */
    private void showPencilIfNeeded() {
        // Restores the alpha that setShowPencil zeroes, but only while the pencil is enabled.
        if (pencilIcon.getAlpha() != 1f && showPencil) {
            pencilIcon.setAlpha(1f);
        }
        // The request spinner is hidden even when the pencil stays hidden.
        requestProgress.setVisibility(INVISIBLE);

        if (showPencil) {
            pencilIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Runs posted after setAddress because getLineCount is 0 until the TextView has a layout; one
     * line gets small text and smallest_margin below, two lines micro text and
     * really_smallest_margin, and other counts leave sizes unchanged.
     */
    private void adjustTextSizes() {
        int lines = addressSubtitle.getLineCount();

        if (lines == 1) {
            int textSize = (int) getResources().getDimension(R.dimen.small_text_size);
            addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // The sup title follows the subtitle's size so the two stay matched.
            addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            int botPadding = (int) getResources().getDimension(R.dimen.smallest_margin);
            addressSubtitle.setPadding(0, 0, 0, botPadding);
        } else if (lines == 2) {
            int textSize = (int) getResources().getDimension(R.dimen.micro_text_size);
            addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            int botPadding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
            addressSubtitle.setPadding(0, 0, 0, botPadding);
        }
    }

    /**
     * Block all touches (from user) if <code>PinView</code> is not interactable.
     */
    private boolean isTouchBlocked(View v, MotionEvent event) {
        // Returning true consumes touches that reach this layout's own listener; returning false
        // lets them through.
        return !interactable;
    }

    /**
     * True only when time badges are allowed and the order being created has a departure address
     * with coordinates.
     */
    private boolean hasDepartureWithCoordinates() {
        if (!needTimeInPin) {
            return false;
        }
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order == null) {
            return false;
        }
        AddressBeforeCreating departure = order.getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    /**
     * Build <code>ImageView</code> with <code>pre_screen_position_pin_up_layer</code> drawable.
     * Called in the <code>initViews()</code> method.
     */
    private void setupUpLayer() {
        ImageView upLayer = findViewById(R.id.pre_screen_position_pin_up_layer);
        // The overlay drawable is set in code from BitmapUtils rather than taken from the layout.
        upLayer.setImageDrawable(BitmapUtils.getDrawable(getContext(),
                R.drawable.pre_screen_position_pin_up_layer));
    }

    /**
     * Setup touch listener to prevent touch events when <code>interactable == false</code>.
     */
    private void setupTouchListener() {
        // Routes every touch on this layout to isTouchBlocked, which is re-evaluated per event, so
        // setInteractable takes effect at once.
        setOnTouchListener(this::isTouchBlocked);
    }

    /**
     * Add small offset (<code>small_margin</code>) at the bottom of subtitle and
     * <code>smallest_margin</code> above the sup title.
     * Called in the <code>updateAddressTitle()</code> method.
     */
    private void adjustSubtitleSpacing() {
        // Called from the default branch of updateAddressTitle, when the sup title is hidden.
        addressSubtitle.setPadding(addressSubtitle.getPaddingStart(), addressSubtitle.getPaddingTop(), addressSubtitle.getPaddingLeft(), (int) getResources().getDimension(R.dimen.small_margin));

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) addressSupTitle.
                getLayoutParams();
        // Layout params can be null before the view has a parent; then only the padding changes.
        if (lp != null) {
            lp.topMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
            addressSupTitle.setLayoutParams(lp);
            addressSupTitle.requestLayout();
        }
    }

    /**
     * Depending on the <code>strokeType</code> sets stroke width of <code>pointRound</code> image
     * view. <code>strokeType</code> values:
     * <ul>
     *     <li><code>2</code> - Large stroke width</li>
     *     <li>any other value - Default stroke width</li>
     * </ul>
     *
     * @param strokeType type of stroke (default or large width)
     */
    public void setStrokeWidth(int strokeType) {
        // Requires pointRound's drawable to be a GradientDrawable, otherwise the cast throws; the
        // stroke color is always the accent color.
        int newStrokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);

        if (strokeType == 2)
            newStrokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);

        GradientDrawable shape = (GradientDrawable) pointRound.getDrawable();
        if (shape != null)
            shape.setStroke(newStrokeWidth, ContextCompat.getColor(getContext(), R.color.accent));
    }

    @Override
    public void onContentReady() {
        AddressBeforeCreating currentAddress = getCurrentAddress();
        if (currentAddress != null) {
            // While geocoding runs the address text is kept, but point, pencil and label are still
            // refreshed.
            if (!geocodeInProgress) setAddress(currentAddress);
            refreshPoint(false);
            scheduleShowPencil();
            updateAddressTitle();
        }
    }

    /**
     * Returns 1 when no crew type, preliminary info or parseable time exists, 16 when no estimate
     * is given (so refreshPoint shows the plain icon), else whole minutes from now to the
     * estimate.
     */
    public int computeMinutesToDeparture() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type == null) {
            return 1;
        }
        OrderPreliminaryInfo preliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return 1;
        }
        String sourceTime = preliminaryInfo.getCostForCrewGroup(type)
                .getEstimatedSourceTime();

        if (sourceTime == null || sourceTime.isEmpty()) {
            return 16; // more than 15 min
        }
        try {
            // Parses a compact year-to-second timestamp in the US locale, then DateFormatter
            // converts it to local time before comparing with now.
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date date = format.parse(sourceTime);
            date = DateFormatter.getInstance().toLocalTime(date);
            Date departureTime = new Date();
            // Example: an estimate 640 seconds ahead gives 640 / 60 = 10 minutes; integer division
            // drops the 40 seconds, and a past time gives a negative value that refreshPoint
            // raises to 1.
            int seconds = (int) (date.getTime() - departureTime.getTime()) / 1000;
            return seconds / 60;
        } catch (ParseException e) {
            ErrorLogger.getInstance().log(e);
            return 1;
        }
    }

    /**
     * Clearing the flag first lets refreshPoint(false) redraw the departure point instead of
     * keeping the crews spinner.
     */
    public void resetCrewsRequest() {
        crewsRequestPending = false;
        refreshPoint(false);
    }

    /**
     * Hide this view with <code>animation</code> or without (depending on the value of the
     * <code>animation</code> parameter).
     *
     * @param animation <code>true</code> if need to hide this view with animation; otherwise - without
     */
    public void hideAddress(boolean animation) {
        hideAddressWithListener(animation, null);
    }

    /**
     * Texts and shown are cleared at once; without animation the bubble collapses to the point
     * width and the listener runs synchronously, with animation AnimationUtils shrinks it from 70%
     * of screen width to the point width.
     */
    public void hideAddressWithListener(boolean animation, AnimationEndListener listener) {
        shown = false;

        addressSupTitle.setText(null);
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        if (!animation) {
            addressTitle.setVisibility(GONE);
            addressSubtitle.setVisibility(GONE);
            requestProgress.setVisibility(GONE);
            pencilIcon.setVisibility(GONE);

            // Background width is set to the point width before hiding, matching the collapsed
            // state.
            background.getLayoutParams().width = pointRound.getWidth();
            background.setVisibility(GONE);

            ViewGroup.LayoutParams layoutParams = pinRoot.getLayoutParams();
            // pointRound has width 0 before its first layout, so pin_min_size is used instead.
            if (pointRound.getWidth() == 0) {
                layoutParams.width = (int) getResources().getDimension(R.dimen.pin_min_size);
            } else {
                layoutParams.width = pointRound.getWidth();
            }
            pinRoot.setLayoutParams(layoutParams);
            pinRoot.requestLayout();

            if (listener != null)
                listener.onAnimationEnd();
        } else {
            AnimationUtils.animateHideAddress(
                    background,
                    addressTitle,
                    addressSubtitle,
                    requestProgress,
                    pencilIcon,
                    pinRoot,
                    (int) (pinSize * 0.7f),
                    pointRound.getWidth(),
                    listener != null ? listener::onAnimationEnd : null
            );
        }
    }

    /**
     * Mirrors the animated branch of hideAddressWithListener, growing from the point width to 70%
     * of screen width.
     */
    public void showAddress(final AnimationEndListener listener) {
        shown = true;

        addressTitle.setVisibility(VISIBLE);
        addressSubtitle.setVisibility(VISIBLE);
        background.setVisibility(VISIBLE);

        AnimationUtils.animateShowAddress(
                background,
                addressTitle,
                addressSubtitle,
                pinRoot,
                pointRound.getWidth(),
                (int) (pinSize * 0.7f),
                listener != null ? listener::onAnimationEnd : null
        );
    }

    /**
     * Reads from the work copy for types 0 to 2 only; favorite or no work copy yields null, and a
     * selected arrival index of -1 means no stop.
     */
    public AddressBeforeCreating getAddressForUpdatingOrder() {
        AddressBeforeCreating res = null;
        if (updatedOrder != null) {
            int typeToSave = pointType == 4 ? lastPointType : pointType;

            if (typeToSave == 0) {
                // departure
                res = updatedOrder.getDepartureAddress();
            } else if (typeToSave == 1) {
                // arrival
                res = updatedOrder.getDestinationAddress();
            } else if (typeToSave == 2) {
                // stop
                int selectedStopIndex = updatedOrder.getSelectedArrivalIndex();
                if (selectedStopIndex != -1) {
                    res = updatedOrder.getDestinationAddressAtIndex(selectedStopIndex);
                }
            }
        }
        return res;
    }

    /**
     * Returns the boxed value, -1 when no badge is shown.
     */
    public Integer getMinutesTag() {
        return minutesTag;
    }

    /**
     * Hides both decorative layers; nothing in this class sets them visible again.
     */
    public void hideLayers() {
        View upLayer = findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayer.setVisibility(GONE);

        View downLayer = findViewById(R.id.pre_screen_position_pin_down_layer);
        downLayer.setVisibility(GONE);
    }

    /**
     * The no-argument Handler posts to the calling thread's looper; each call queues another
     * delayed showPencilIfNeeded and none is cancelled.
     */
    public void scheduleShowPencil() {
        // следует показывать карандаш после установки адреса
        final Handler handler = new Handler();
        handler.postDelayed(this::showPencilIfNeeded, 250);
    }

    public boolean isHidden() {
        return !shown;
    }

    public boolean isAddressShown() {
        return shown;
    }

    /**
     * The title changes only when the new title is non-empty, so an empty title keeps the old
     * text; a by-location address shows the coordinates-only string instead of its title.
     */
    public void setAddress(AddressBeforeCreating address) {
        if (address != null) {
            if (!TextUtils.isEmpty(address.getTitle())) {
                addressTitle.setText(address.getTitle());

                if (address.isByLocationAddress()) {
                    addressTitle.setText(getResources().getString(R.string.address_view_only_coordinates));
                } else {
                    addressTitle.setText(address.getTitle());
                }
            }

            if (!TextUtils.isEmpty(address.getSubtitle())) {
                addressSubtitle.setText(address.getSubtitle());
            } else {
                // An empty subtitle clears the old one, unlike the title.
                addressSubtitle.setText(null);
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }
        // Posted so line count is measured after the new text is laid out.
        addressSubtitle.post(this::adjustTextSizes);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Set by callers around geocoding; onContentReady reads it.
     */
    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    /**
     * Affects touch blocking at once, but not a click listener already dropped by
     * setOnClickListener.
     */
    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setNeedToShowTimeInPin(boolean needToShowTimeInPin) {
        this.needTimeInPin = needToShowTimeInPin;
    }

    /**
     * Forwards the listener to the inner clickable area, and only when interactable at call time;
     * otherwise it is discarded.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (interactable) {
            clickableArea.setOnClickListener(l);
        }
    }

    /**
     * The badge is drawn only for departure when coordinates exist and minutesTag is set;
     * otherwise the static drawable is shown centered with small_margin padding.
     */
    public void setPoint(int pointType) {
        if ((pointType == 0) && hasDepartureWithCoordinates() && (minutesTag != -1)) {
            setTimePoint();
        } else {
            // scaleImage set padding
            if (pointImage.getScaleType() != ImageView.ScaleType.CENTER) {
                pointImage.setScaleType(ImageView.ScaleType.CENTER);
                int pinPadding = (int) getContext().getResources().getDimension
                        (R.dimen.small_margin);
                pointImage.setPadding(pinPadding, pinPadding, pinPadding, pinPadding);
            }

            pointImage.setImageDrawable(pointDrawables[pointType]);
        }
        // Forbidden type 4 never overwrites lastPointType, so labels and addresses keep pointing
        // at the last real type.
        if (pointType != 4) lastPointType = pointType;
        this.pointType = pointType;
    }

    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        // Zero alpha hides the pencil until showPencilIfNeeded restores it, which it does only
        // when showPencil is true.
        pencilIcon.setAlpha(0.0f);
    }

    public void setUpdatedOrderWorkCopy(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * All five conditions must hold: departure point, time available, crews request enabled, not
     * suppressed and the JaldaToRepository not active.
     */
    public void showCrewsProgress() {
        if (pointType == 0 && OrderManager2.getInstance().isTimeInPinAvailable() && AppConfig.getInstance().isCrewsRequestEnabled()
                && !OrderManager2.getInstance().isCrewsProgressSuppressed() && !JaldaToRepository.getInstance().isActive()) {
            // The point is hidden by alpha, not visibility, and refreshPoint restores alpha 1.
            pointImage.setAlpha(0.0f);
            crewsProgress.setVisibility(View.VISIBLE);
            minutesTag = -1;
            // Keeps the spinner up until resetCrewsRequest, refreshPoint(true) or a non-departure
            // point.
            crewsRequestPending = true;
        }
    }

    public void updateAddressTitle() {
        // Type 4 uses lastPointType so a forbidden point keeps the label of the point being
        // placed.
        switch (pointType == 4 ? lastPointType : pointType) {
            case 0:
                // Departure is labelled as a delivery address in delivery mode.
                if (CrewTypeManager.getInstance().isDeliveryMode()) {
                    addressSupTitle.setText(R.string.delivery_addr_label);
                } else {
                    addressSupTitle.setText(R.string.departure_address_label);
                }
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 1:
                addressSupTitle.setText(R.string.arrival_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 2:
                addressSupTitle.setText(getStopAddressLabel());
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 3:
                addressSupTitle.setText(R.string.favorite_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            default:
                adjustSubtitleSpacing();
                addressSupTitle.setText(null);
                addressSupTitle.setVisibility(GONE);
                break;
        }
    }

    /**
     * Resets alpha in case an animation left it below 1; the pencil is hidden so the spinner
     * replaces it.
     */
    public void showRequestProgress() {
        if (requestProgress.getAlpha() != 1f) {
            requestProgress.setAlpha(1f);
        }

        requestProgress.setVisibility(VISIBLE);
        pencilIcon.setVisibility(INVISIBLE);
    }

    /**
     * Skipped only while a crews request is pending for departure without force; otherwise it
     * restores the point, recomputes minutesTag and redraws via setPoint.
     */
    public void refreshPoint(boolean force) {
        if (!crewsRequestPending || force || pointType != 0) {
            pointImage.setAlpha(1.0f);
            crewsProgress.setVisibility(View.GONE);

            crewsRequestPending = false;

            if (OrderManager2.getInstance().isTimeInPinAvailable() && !JaldaToRepository.getInstance().isActive()) {
                UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
                if (order == null) {
                    minutesTag = -1;
                    setPoint(pointType);
                    return;
                }

                AddressBeforeCreating departure = order.getDepartureAddress();
                if ((departure != null) && departure.withCoordinates()) {
                    int minutesToDeparture = computeMinutesToDeparture();
                    // Examples: 0 or negative becomes 1, 7 stays 7, and the 16 sentinel exceeds 15
                    // below and becomes -1, giving the plain icon.
                    minutesTag = Math.max(minutesToDeparture, 1);
                    if (((float) minutesTag) > 15.0f) { // Если минуты больше 15, пиктограмма обычная
                        minutesTag = -1;
                    }
                    setPoint(pointType);
                } else {
                    minutesTag = -1;
                    setPoint(pointType);
                }
            } else {
                minutesTag = -1;
                setPoint(pointType);
            }
        }
    }

    // ---- The pin itself: it rises while the map moves under it, drops when the map stops, bounces
    // while a search runs, and can be hidden and shown again. ----

    private static final long PIN_ANIMATION_MS = 150L;
    /**
     * Each half of the bounce cycle lasts this long, reversing forever.
     */
    private static final long BOUNCE_MS = 400L;

    /**
     * The target position, set before any animation starts, so isLifted reports where the pin is
     * heading rather than its current translation.
     */
    private boolean lifted;
    /** A fixed pin never rises. */
    private boolean fixed;
    /**
     * Whether the pin should be visible; hidePin sets it false before the fade begins.
     */
    private boolean pinShown = true;
    /**
     * At most one pin animator runs; runPinAnimator cancels the previous one first.
     */
    private Animator pinAnimator;
    private ObjectAnimator bounceAnimator;
    /**
     * Actions waiting for the pin animations to finish, drained by runAfterAnimationActions.
     */
    private final List<Runnable> afterAnimation = new ArrayList<>();

    /**
     * Pixel height of a lift; raising uses negative translationY on pinRoot.
     */
    private float getLiftHeight() {
        return getResources().getDimension(R.dimen.pin_lift_height);
    }

    public boolean isLifted() {
        return lifted;
    }

    /** Puts the pin up or down at once, without animation. */
    public void setLifted(boolean lifted) {
        // A fixed pin is forced down; any running pin animator is cancelled, so its listener is
        // never told.
        this.lifted = lifted && !fixed;
        cancelPinAnimator();
        pinRoot.setTranslationY(this.lifted ? -getLiftHeight() : 0f);
    }

    /**
     * Fixing a lifted pin drops it at once without animation.
     */
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
        if (fixed && lifted) {
            setLifted(false);
        }
    }

    public void lift(boolean animate) {
        liftPinThen(animate, null);
    }

    /** Raises the pin and then tells the listener (at once when the pin is fixed). */
    public void liftPinThen(boolean animate, AnimationEndListener listener) {
        // A fixed pin calls the listener synchronously and leaves lifted unchanged.
        if (fixed) {
            notifyEnd(listener);
            return;
        }
        lifted = true;
        // The bounce is stopped first so it does not keep writing translationY.
        stopBouncing();
        // Starts from the current translation, so an interrupted drop continues from where it
        // stopped.
        runPinAnimator(ObjectAnimator.ofFloat(pinRoot, View.TRANSLATION_Y, pinRoot.getTranslationY(), -getLiftHeight()),
                animate, listener);
    }

    /** Lowers the pin onto the map and then tells the listener. */
    public void drop(AnimationEndListener listener) {
        // Always animated and ignores fixed.
        lifted = false;
        stopBouncing();
        runPinAnimator(ObjectAnimator.ofFloat(pinRoot, View.TRANSLATION_Y, pinRoot.getTranslationY(), 0f),
                true, listener);
    }

    /** True while the pin rises, drops, fades or bounces. */
    public boolean isAnimating() {
        // Covers both the single pin animator and the bounce animator.
        return (pinAnimator != null && pinAnimator.isRunning())
                || (bounceAnimator != null && bounceAnimator.isRunning());
    }

    /** Runs the action once the running pin animation ends, or now when none runs. */
    public void runAfterAnimation(Runnable action) {
        // Queued actions keep their order and run after the next animator that ends uncancelled
        // finds nothing else running, or after stopAnimation or stopSearchAnimation.
        if (isAnimating()) {
            afterAnimation.add(action);
        } else {
            action.run();
        }
    }

    /** Stops every pin animation where it is; the pin settles at its lifted or resting height. */
    public void stopAnimation() {
        // Both animators are cancelled before the translation and alpha snap to their target
        // values, then the queue is drained.
        stopBouncing();
        cancelPinAnimator();
        pinRoot.setTranslationY(lifted ? -getLiftHeight() : 0f);
        setAlpha(pinShown ? 1f : 0f);
        runAfterAnimationActions();
    }

    /** The pin bounces while crews are being searched for; stopSearchAnimation ends it. */
    public void startBouncing() {
        // Does nothing while a bounce already runs.
        if (bounceAnimator != null && bounceAnimator.isRunning()) {
            return;
        }
        float base = lifted ? -getLiftHeight() : 0f;
        // Oscillates between the rest height and half a lift above it; with a 20 px lift and a
        // lifted pin it moves between -20 and -30.
        bounceAnimator = ObjectAnimator.ofFloat(pinRoot, View.TRANSLATION_Y, base, base - getLiftHeight() / 2f);
        bounceAnimator.setDuration(BOUNCE_MS);
        bounceAnimator.setRepeatMode(ValueAnimator.REVERSE);
        bounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bounceAnimator.start();
    }

    /**
     * Snaps to the rest or lifted height; the queue waits if a pin animator still runs, since its
     * end drains it.
     */
    public void stopSearchAnimation() {
        stopBouncing();
        pinRoot.setTranslationY(lifted ? -getLiftHeight() : 0f);
        if (!isAnimating()) {
            runAfterAnimationActions();
        }
    }

    /** Resting on the map, shown and still. */
    public boolean isInDefaultState() {
        // False while lifted, hidden or any animator runs.
        return !lifted && pinShown && !isAnimating();
    }

    /** Brings the pin back to rest (shown, down, still) and then tells the listener. */
    public void animateToDefault(boolean animate, AnimationEndListener listener) {
        // Combines the drop with a fade-in when hidden; setVisibility comes first so the fade is
        // seen.
        stopBouncing();
        lifted = false;
        Animator animator = ObjectAnimator.ofFloat(pinRoot, View.TRANSLATION_Y, pinRoot.getTranslationY(), 0f);
        if (!pinShown) {
            pinShown = true;
            setVisibility(VISIBLE);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animator, ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 1f));
            animator = set;
        }
        runPinAnimator(animator, animate, listener);
    }

    public boolean isPinShown() {
        return pinShown;
    }

    /**
     * Only fades in; it neither stops bouncing nor changes the lift.
     */
    public void showPin(boolean animate, AnimationEndListener listener) {
        pinShown = true;
        setVisibility(VISIBLE);
        runPinAnimator(ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 1f), animate, listener);
    }

    /** Fades the pin out and then tells the listener. */
    public void hidePin(AnimationEndListener listener) {
        // pinShown becomes false before the fade, so a showPin during the fade keeps the view
        // visible.
        pinShown = false;
        stopBouncing();
        runPinAnimator(ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 0f), true, () -> {
            // Checked again at the end because showPin may have run meanwhile.
            if (!pinShown) {
                setVisibility(INVISIBLE);
            }
            notifyEnd(listener);
        });
    }

    /** Back to rest: down, still, no progress, no badge, no pending crews request. */
    public void reset() {
        // Order: stop animations and drain the queue, snap down, swap spinner for pencil, hide the
        // badge, then clear the pending crews request and redraw the point.
        stopAnimation();
        setLifted(false);
        setProgressVisible(false);
        View badge = findViewById(R.id.pre_screen_position_pin_badge);
        if (badge != null) {
            badge.setVisibility(GONE);
        }
        resetCrewsRequest();
    }

    /** The address request spinner in the bubble; hiding it brings the pencil back. */
    public void setProgressVisible(boolean visible) {
        // Hiding the spinner shows the pencil only when showPencil is true.
        if (visible) {
            showRequestProgress();
        } else {
            showPencilIfNeeded();
        }
    }

    /** The line under the pin that tells the user to move the map. */
    public void setHintVisible(boolean visible) {
        // The hint view is optional in the layout; a missing one is ignored.
        View hint = findViewById(R.id.pre_screen_position_pin_hint);
        if (hint != null) {
            hint.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Outside the standard mode (route transport) there is no crew to wait for, so the pin shows no
     * minutes.
     */
    public void setStandardMode(boolean standard) {
        // Redraws the point at once so the badge appears or disappears.
        needTimeInPin = standard;
        refreshPoint(false);
    }

    /**
     * setPoint(1) also stores 1 as lastPointType, so a later forbidden point shows the arrival
     * label.
     */
    public void showArrivalMode() {
        setPoint(1);
        updateAddressTitle();
    }

    /** A guest cannot edit the address from the pin: the pencil goes away. */
    public void setGuestMode(boolean guest) {
        // Leaving guest mode shows the pencil only after the 250 ms delay.
        showPencil = !guest;
        if (guest) {
            pencilIcon.setVisibility(GONE);
        } else {
            scheduleShowPencil();
        }
    }

    /** Marks the pin: special transport can be ordered here. */
    public void showSpecialBadge() {
        // Optional badge view; a missing one is ignored.
        View badge = findViewById(R.id.pre_screen_position_pin_badge);
        if (badge != null) {
            badge.setVisibility(VISIBLE);
        }
    }

    /**
     * Cancels the previous pin animator first; its listener sees the cancel and skips
     * notification, so only the newest listener is told.
     */
    private void runPinAnimator(Animator animator, boolean animate, AnimationEndListener listener) {
        cancelPinAnimator();
        if (!animate) {
            // Zero duration still goes through the listener, so callers are notified the same way
            // with or without animation.
            animator.setDuration(0L);
        } else {
            animator.setDuration(PIN_ANIMATION_MS);
        }
        pinAnimator = animator;
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The identity check keeps an old animator's end from clearing a newer one.
                if (pinAnimator == animation) {
                    pinAnimator = null;
                }
                // Cancelled animators skip both the listener and the queue, since Animator calls
                // onAnimationEnd after onAnimationCancel.
                if (!cancelled) {
                    notifyEnd(listener);
                    // The listener may start another animation; then the queue waits for that one.
                    if (!isAnimating()) {
                        runAfterAnimationActions();
                    }
                }
            }
        });
        animator.start();
    }

    private void cancelPinAnimator() {
        // The field is cleared before cancel so the cancel callback and isAnimating already see no
        // animator.
        Animator running = pinAnimator;
        pinAnimator = null;
        if (running != null) {
            running.cancel();
        }
    }

    private void stopBouncing() {
        // Cleared before cancel so isAnimating reports false during the cancel callbacks.
        ObjectAnimator bounce = bounceAnimator;
        bounceAnimator = null;
        if (bounce != null) {
            bounce.cancel();
        }
    }

    private void runAfterAnimationActions() {
        // Copied before running so actions queued by these actions wait for the next drain instead
        // of running in this loop.
        List<Runnable> actions = new ArrayList<>(afterAnimation);
        afterAnimation.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    private static void notifyEnd(AnimationEndListener listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    /**
     * Picks the address source in getCurrentAddress: the order being created or the work copy.
     */
    public enum DisplayType {
        CREATE_ORDER,
        UPDATE_ORDER
    }

    /**
     * Called once an animation ends uncancelled, or synchronously where no animation runs.
     */
    public interface AnimationEndListener {
        void onAnimationEnd();
    }
}
