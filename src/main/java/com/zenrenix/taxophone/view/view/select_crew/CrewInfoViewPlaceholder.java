/*
 * Inflates a placeholder copy of the crew info layout and tints its views with the placeholder
 * colour through AnimationUtils, to stand in while crew data is not yet there. The make, plate and
 * estimate views are always tinted. The photo and driver name views are tinted only when AppConfig
 * enables at least one of driver photo, car photo or driver name; otherwise they go GONE.
 * onContentReady does nothing, so the look is fixed at construction.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.base.OverscrollDisabledLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import config.AppConfig;

/**
 * Has only the constructor that takes a Context and an AttributeSet, as used by XML inflation.
 */
public class CrewInfoViewPlaceholder extends OverscrollDisabledLayout {

    //region - Widgets
    private TextView crewMarkView;
    private TextView crewNumberView;
    private TextView crewEstimateView;
    private ImageView driverPhotoView;
    private ImageView carPhotoView;
    private TextView driverName0View;
    private TextView driverName1View;
    private TextView driverName2View;
    //endregion

    public CrewInfoViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //region - Utils
    private boolean shouldShowPlaceholders() {
        // True when any one of the three config flags is on. Unlike CrewInfoView, this uses the
        // driver name flag from config rather than a crew's actual name.
        boolean isDriverPhotoEnabled = AppConfig
                .getInstance()
                .isDriverPhotoEnabled();

        boolean isCarPhotoEnabled = AppConfig
                .getInstance()
                .isCarPhotoEnabled();

        boolean isDriverNameEnabled = AppConfig
                .getInstance()
                .isDriverNameEnabled();

        return isDriverPhotoEnabled
                || isCarPhotoEnabled
                || isDriverNameEnabled;
    }
    //endregion

    //region - Initialization
    private void init() {
        // Attaching the layout as children must come before bindViews, which looks the views up
        // there.
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_selected_crew_info_view_placeholder,
                this,
                true
        );

        bindViews();
        applyPlaceholderColors();
    }

    private void bindViews() {
        crewMarkView = findViewById(R.id.crew_mark);
        crewNumberView = findViewById(R.id.crew_number);
        crewEstimateView = findViewById(R.id.crew_estimate);
        carPhotoView = findViewById(R.id.crew_info_image);
        driverPhotoView = findViewById(R.id.driver_photo);
        driverName0View = findViewById(R.id.driver_name_0);
        driverName1View = findViewById(R.id.driver_name_1);
        driverName2View = findViewById(R.id.driver_name_2);
    }

    private void applyPlaceholderColors() {
        // Both photo views are either tinted together or hidden together.
        if (shouldShowPlaceholders()) {
            AnimationUtils.setPlaceholderColor(
                    getContext(),
                    AnimationUtils.wrapForPlaceholder(driverPhotoView),
                    R.color.placeholder_color
            );

            AnimationUtils.setPlaceholderColor(
                    getContext(),
                    AnimationUtils.wrapForPlaceholder(carPhotoView),
                    R.color.placeholder_color
            );
        } else {
            driverPhotoView.setVisibility(GONE);
            carPhotoView.setVisibility(GONE);
        }

        // These three views are tinted in every case, since a crew always has a make, plate and
        // estimate area.
        AnimationUtils.setPlaceholderColor(
                getContext(),
                AnimationUtils.wrapForPlaceholder(crewMarkView),
                R.color.placeholder_color
        );

        AnimationUtils.setPlaceholderColor(
                getContext(),
                AnimationUtils.wrapForPlaceholder(crewNumberView),
                R.color.placeholder_color
        );

        AnimationUtils.setPlaceholderColor(
                getContext(),
                AnimationUtils.wrapForPlaceholder(crewEstimateView),
                R.color.placeholder_color
        );

        // Re-reads the config, so the name views follow the same rule as the photos.
        if (shouldShowPlaceholders()) {
            AnimationUtils.setPlaceholderColor(
                    getContext(),
                    AnimationUtils.wrapForPlaceholder(driverName0View),
                    R.color.placeholder_color
            );

            AnimationUtils.setPlaceholderColor(
                    getContext(),
                    AnimationUtils.wrapForPlaceholder(driverName1View),
                    R.color.placeholder_color
            );

            AnimationUtils.setPlaceholderColor(
                    getContext(),
                    AnimationUtils.wrapForPlaceholder(driverName2View),
                    R.color.placeholder_color
            );
        } else {
            driverName0View.setVisibility(GONE);
            driverName1View.setVisibility(GONE);
            driverName2View.setVisibility(GONE);
        }
    }
    //endregion

    @Override
    protected void onContentReady() {

    }
}
