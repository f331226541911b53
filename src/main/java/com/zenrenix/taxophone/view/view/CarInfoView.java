/*
 * Card that shows one crew's car: a photo or crew-type icon, colour, title, plate number, rating,
 * seat count, favourite heart and a distance or arrival estimate. Callers set displayType,
 * selectedCrew and jaldaTo through setters, then onContentReady picks the image path and posts the
 * text updates. Photos come from the CrewImageLoader or, in jaldaTo mode, from
 * AppConfig.loadCarPhoto, which runs on the io scheduler and delivers on the main thread. Every
 * subscription goes into one CompositeDisposable that clearDisposables ends. OrderManager2 state
 * decides whether the arrival time and distance appear.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;

import text.DistanceUtils;
import text.ScreenUtils;

import java.util.List;
import java.util.Locale;

import app.ui.adapters.CrewInfoAdapter;

import crewtypes.CrewTypeManager;

import config.AppConfig;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.ui.base.OverscrollDisabledLayout;

import orders.OrderManager2;

public class CarInfoView extends OverscrollDisabledLayout {
    /**
     * Shared with the CrewImageLoader created in bindViews, so disposing it also cancels the
     * loader's work. After dispose, a CompositeDisposable disposes anything added to it at once.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Null until setDisplayType is called; with null, no distance or seat count is shown and
     * onMeasure leaves the width alone.
     */
    private DisplayType displayType;
    private CrewInfo selectedCrew;
    /**
     * When true, onContentReady uses refreshJaldaTo and updateCrewRating hides the rating, seat
     * and favourite views.
     */
    private boolean jaldaTo;

    private CrewInfoAdapter.CrewImageLoader imageLoader;
    private ProgressBar waitBar;
    private ImageView crewImage;
    private TextView estimateView;
    private TextView carColorView;
    private TextView titleView;
    private TextView numberView;
    private ImageView sittingPositionIcon;
    private TextView sittingPositionValue;
    private ImageView ratingStar;
    private TextView ratingView;
    private ImageView favoriteHeart;

    public enum DisplayType {
        HISTORY,
        STATE,
        SELECT
    }

    /**
     * The setListener method accepts one of these but does not store it.
     */
    public interface CarInfoListener {
    }

    public CarInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Matches the crew's group id against the crew type ids from CrewTypeManager. Example: group 3
     * uses the placeholder of the type whose id is 3. A group id of 0, an empty list or no match
     * falls back to the generic placeholder.
     */
    private Drawable resolvePlaceholder(CrewInfo crewInfo) {
        if (crewInfo != null) {
            int groupId = crewInfo.getCrewGroupId();

            if (groupId != 0) {
                List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypes(false);
                if (crewTypes != null && !crewTypes.isEmpty()) {
                    for (CrewType type : crewTypes) {
                        if (type != null && (type.getCrewTypeId().intValue() == groupId)) {
                            return CrewInfo.getImagePlaceholder(type);
                        }
                    }
                }
            }
        }

        return CrewInfo.getImagePlaceholder();
    }

    private void inflateLayout() {
        // The photo flag is read once, at construction; changing it later does not swap the
        // layout. Any id that the chosen layout lacks leaves its field null for later calls.
        if (AppConfig.getInstance().isCarPhotoEnabled()) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info, this, true);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info_2, this, true);
        }
        bindViews();
    }

    private void bindViews() {
        waitBar = findViewById(R.id.crew_info_wait_bar);
        crewImage = findViewById(R.id.crew_info_image);
        estimateView = findViewById(R.id.crew_estimate);

        carColorView = findViewById(R.id.available_crew_color);
        titleView = findViewById(R.id.available_crew_title);
        numberView = findViewById(R.id.available_crew_number);

        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);

        ratingStar = findViewById(R.id.available_crew_rating_star);
        ratingView = findViewById(R.id.available_crew_rating);
        favoriteHeart = findViewById(R.id.available_crew_favorite_heart);

        // Must be created after inflation because it receives the shared disposable and the view's
        // context.
        imageLoader = new CrewInfoAdapter.CrewImageLoader(disposable, getContext());
    }

    /**
     * True when OrderManager2 has a selected crew, or else when the created order exists and has
     * an assigned crew.
     */
    private boolean hasAssignedCrew() {
        CrewInfo bindingCrew = OrderManager2.getInstance().getSelectedCrew();
        if (bindingCrew != null) {
            return true;
        } else {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order == null) return false;

            return (order.getAssignedCrew() != null);
        }
    }

    /**
     * Result handler of loadCarPhoto. It decides from selectedCrew's photo and checks the
     * received crewInfo only for the "No photo" marker, case-sensitively, whereas refreshCrewView
     * ignores case.
     */
    private void loadCarPhoto(CrewInfo crewInfo) {
        if (AppConfig.getInstance().isCarPhotoEnabled()) {
            String carPhoto = selectedCrew.getCarPhoto();
            // When selectedCrew still has no photo of its own, the loader fetches it and manages
            // waitBar itself.
            if (TextUtils.isEmpty(carPhoto)) {
                imageLoader.loadCrewPhoto(
                        selectedCrew,
                        crewImage,
                        waitBar,
                        null,
                        null
                );
            } else {
                if (crewInfo.getCarPhoto() != null && crewInfo.getCarPhoto().equals("No photo")) {
                    waitBar.setVisibility(GONE);
                    setCrewGroupIcon(selectedCrew);
                    if (crewImage.getVisibility() != VISIBLE) {
                        crewImage.setVisibility(VISIBLE);
                    }
                } else {
                    waitBar.setVisibility(GONE);
                    imageLoader.loadCarPhotoBase64(carPhoto, crewImage, selectedCrew);
                }
            }
        } else {
            // With car photos turned off, only the crew-type icon is shown.
            setCrewGroupIcon(selectedCrew);
            if (crewImage.getVisibility() != VISIBLE) {
                crewImage.setVisibility(VISIBLE);
            }
        }
    }

    private static void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Text first, then rating with seats and favourite, then distance.
     */
    private void updateViews() {
        updateCarInfoText();
        updateCrewRating();
        updateDistance();
    }

    /**
     * With photos enabled, "No photo" in any case shows the type icon, another non-empty value is
     * decoded as Base64, and an empty value starts a fetch with waitBar visible. With photos
     * disabled, the crew type's map marker is rotated 90 degrees, using icon id 1 when the type is
     * unknown. A null crew hides the image entirely.
     */
    private void refreshCrewView() {
        if (selectedCrew != null) {
            if (AppConfig.getInstance().isCarPhotoEnabled()) {
                if ((selectedCrew.getCarPhoto() != null && !selectedCrew.getCarPhoto().isEmpty())) {
                    if (selectedCrew.getCarPhoto().equalsIgnoreCase("No photo")) {
                        waitBar.setVisibility(GONE);
                        imageLoader.setCrewTypeIcon(crewImage, selectedCrew.getCrewGroupId());
                        crewImage.setVisibility(VISIBLE);
                    } else {
                        waitBar.setVisibility(GONE);
                        imageLoader.loadCarPhotoBase64(selectedCrew.getCarPhoto(), crewImage, selectedCrew);
                    }
                } else {
                    waitBar.setVisibility(VISIBLE);
                    imageLoader.loadCrewPhoto(selectedCrew, crewImage, waitBar, null, null);
                }
            } else {
                waitBar.setVisibility(GONE);
                CrewType groupCrew = CrewTypeManager.getInstance().getCrewType(selectedCrew.getCrewGroupId());

                Bitmap bitmap = BitmapUtils.rotate(CrewType.getMarkerImage(groupCrew != null ? groupCrew.getCrewMapIconId(): 1), 90.0F);
                crewImage.setImageBitmap(bitmap);
                crewImage.setVisibility(VISIBLE);
            }
        } else {
            waitBar.setVisibility(GONE);
            crewImage.setImageDrawable(null);
            crewImage.setVisibility(GONE);
        }
    }

    /**
     * An empty photo triggers an asynchronous AppConfig load whose result goes to loadCarPhoto. A
     * non-empty photo is handled like refreshCrewView, except that "No photo" is matched
     * case-sensitively. A null crew clears the image but leaves its visibility unchanged.
     */
    private void refreshJaldaTo() {
        if (selectedCrew != null) {
            if (TextUtils.isEmpty(selectedCrew.getCarPhoto())) {
                waitBar.setVisibility(VISIBLE);
                Disposable photoDisposable = AppConfig.getInstance().loadCarPhoto(selectedCrew)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::loadCarPhoto, error -> {
                            // Without the photo the group's icon is shown, as for "No photo".
                            logError(error);
                            waitBar.setVisibility(GONE);
                            setCrewGroupIcon(selectedCrew);
                            crewImage.setVisibility(VISIBLE);
                        });
                // Adding the subscription lets clearDisposables stop a pending photo load.
                disposable.add(photoDisposable);
            } else {
                if (selectedCrew.getCarPhoto() != null && selectedCrew.getCarPhoto().equals("No photo")) {
                    waitBar.setVisibility(GONE);
                    setCrewGroupIcon(selectedCrew);
                    if (crewImage.getVisibility() != VISIBLE) {
                        crewImage.setVisibility(VISIBLE);
                    }
                } else {
                    waitBar.setVisibility(GONE);
                    imageLoader.loadCarPhotoBase64(selectedCrew.getCarPhoto(), crewImage, selectedCrew);
                }
            }
        } else {
            waitBar.setVisibility(GONE);
            crewImage.setImageDrawable(null);
        }
    }

    /**
     * Requires STATE or SELECT mode, a non-empty distance string and the distance not being hidden
     * by OrderManager2.
     */
    private boolean shouldShowDistance(String distance) {
        return (displayType == DisplayType.STATE || displayType == DisplayType.SELECT)
                && !TextUtils.isEmpty(distance)
                && !OrderManager2.getInstance().isDistanceHidden();
    }

    private void updateFavorite() {
        if (selectedCrew != null) {
            favoriteHeart.setImageDrawable(BitmapUtils.getTintedDrawable(
                    getContext(),
                    R.drawable.icon_favorite,
                    R.color.accent
                    )
            );
            // The heart shows only when the favourite feature is on and this crew is marked
            // favourite.
            favoriteHeart.setVisibility((AppConfig.getInstance().isFavouriteEnabled() && selectedCrew.isFavorite()) ? VISIBLE : GONE);
        }
    }

    private void updateCrewRating() {
        // INVISIBLE rather than GONE keeps the space of the hidden views, so the card keeps its
        // size in jaldaTo mode.
        if (selectedCrew != null && !jaldaTo) {
            imageLoader.bindRatingStar(selectedCrew, ratingStar);
            imageLoader.bindRating(selectedCrew, ratingView);

            updatePassengerPlaces();
            updateFavorite();
        }  else {
            ratingStar.setVisibility(INVISIBLE);
            ratingView.setVisibility(INVISIBLE);
            sittingPositionValue.setVisibility(INVISIBLE);
            sittingPositionIcon.setVisibility(INVISIBLE);
            favoriteHeart.setVisibility(INVISIBLE);
        }
    }

    private void updatePassengerPlaces() {
        // Seats appear only in SELECT mode with a positive count. Example: 4 places gives "x 4".
        // Locale.US keeps the digits ASCII.
        if (selectedCrew != null && (displayType == DisplayType.SELECT && selectedCrew.getPassengersPlaces() > 0)) {
            sittingPositionIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", selectedCrew.getPassengersPlaces()));
            sittingPositionIcon.setVisibility(VISIBLE);
            sittingPositionValue.setVisibility(VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(GONE);
        }
    }

    private void updateCarInfoText() {
        if (selectedCrew != null) {
            carColorView.setText(selectedCrew.getCarColor());
            titleView.setText(selectedCrew.getTitleWithoutColor());
            // A missing or empty plate is hidden with INVISIBLE, so the row keeps its height.
            if (selectedCrew.getCarNumber() == null || selectedCrew.getCarNumber().isEmpty()) {
                numberView.setText(null);
                numberView.setVisibility(INVISIBLE);
            } else {
                numberView.setText(selectedCrew.getCarNumber());
                numberView.setVisibility(VISIBLE);
            }
        } else {
            numberView.setText(null);
            numberView.setVisibility(INVISIBLE);
            carColorView.setText(null);
            titleView.setText(null);
        }
    }

    private void updateDistance() {
        if (selectedCrew != null) {
            // With a null crew this method leaves estimateView untouched.
            String distance = DistanceUtils.metersToKm(selectedCrew.getDistance());

            if (shouldShowDistance(distance) && displayType != DisplayType.HISTORY) {

                String formattedDistance = DistanceUtils.formatDistanceWithUnit(DistanceUtils.parseAndFormat(distance));
                String time = imageLoader.getArrivalTime(selectedCrew);
                // With an assigned crew outside SELECT mode, only the distance is shown. Otherwise
                // the loader's arrival time is appended, as in "<distance> <time>".
                if ((hasAssignedCrew()) && displayType != DisplayType.SELECT) {
                    estimateView.setText(formattedDistance);
                } else {
                    estimateView.setText(String.format("%1$s %2$s", formattedDistance, time));
                }
                estimateView.setVisibility(VISIBLE);
            } else {
                estimateView.setText(null);
                estimateView.setVisibility(INVISIBLE);
            }
        }
    }

    private void setCrewGroupIcon(CrewInfo crewInfo) {
        if (crewImage != null) {
            // CENTER scaling draws the placeholder at its own size instead of stretching it.
            crewImage.setScaleType(ImageView.ScaleType.CENTER);
            crewImage.setImageDrawable(resolvePlaceholder(crewInfo));
        }
    }

    // === Public Methods ===

    @Override
    public void onContentReady() {
        // The setters do not redraw anything; callers change state and then call onContentReady.
        if (jaldaTo) {
            refreshJaldaTo();
        } else {
            refreshCrewView();
        }

        // new Handler() binds to the calling thread's Looper, so updateViews runs after the
        // current message instead of inside this call.
        new Handler().post(this::updateViews);
    }

    public CompositeDisposable getDisposable() {
        return disposable;
    }

    /**
     * Disposal is final: later photo loads added to the same CompositeDisposable are disposed
     * immediately, so the view should not be reused afterwards.
     */
    public void clearDisposables() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In SELECT mode the card is 66.6% of the screen width. Example: 1080 px gives (int)
        // 719.28, which is 719. getLayoutParams must be non-null, so the view has to be attached
        // to a parent first.
        if (displayType == DisplayType.SELECT) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.666);
            setLayoutParams(layoutParams);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(CarInfoListener listener) {
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public void setJaldaTo(boolean jaldaTo) {
        this.jaldaTo = jaldaTo;
    }
}
