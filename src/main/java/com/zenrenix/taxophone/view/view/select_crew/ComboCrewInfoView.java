package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * The followed order's crew: the crew card (CrewInfoView) of the crew assigned to the order, and
 * under it a line with the order's state ("arrives in 5 min", "the car is waiting" ...).
 */
public class ComboCrewInfoView extends OverscrollDisabledLayout {

    /** Two arguments: a prefix (empty when less than a minute is left) and the time. */
    private static final String STATE_TIME_FORMAT = "%s %s";

    private CrewInfoView crewInfoView;
    private TextView stateView;

    @Nullable
    private CreatedOrder order;

    public ComboCrewInfoView(@NonNull Context context) {
        super(context);
        init();
    }

    public ComboCrewInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combo_crew_info_view, this, true);
        crewInfoView = findViewById(R.id.combo_crew_info);
        stateView = findViewById(R.id.combo_crew_state);
    }

    /** The holder the crew card's photo loads are kept in. */
    public void setDisposables(CompositeDisposable holder) {
        crewInfoView.initPresenter(holder);
    }

    /** The order whose crew and state are shown; the crew card is redrawn at once. */
    public void setContent(@Nullable CreatedOrder order) {
        this.order = order;
        crewInfoView.setAvailableCrew(order != null ? order.getAssignedCrew() : null);
    }

    @Override
    public void onContentReady() {
        crewInfoView.onContentReady();
        String state = order != null
                ? crewInfoView.getStatusMessage(order.getState(), order, STATE_TIME_FORMAT) : null;
        stateView.setText(state);
        stateView.setVisibility(TextUtils.isEmpty(state) ? GONE : VISIBLE);
    }

    /** The height of the crew card and the state line as laid out now. */
    public int getInnerHeight() {
        return AnimationUtils.measureHeight(crewInfoView) + AnimationUtils.measureHeight(stateView);
    }

    public View getStateView() {
        return stateView;
    }

    /** Whether the shown crew has a driver or car photo. */
    public boolean hasPhotos() {
        CrewInfo crew = crewInfoView.getAvailableCrew();
        return crew != null && (!TextUtils.isEmpty(crew.getDriverPhoto()) || !TextUtils.isEmpty(crew.getCarPhoto()));
    }

    /** Forgets the order; the photo loads start afresh for the next crew. */
    public void reset() {
        order = null;
        crewInfoView.resetLoadSubjects();
        stateView.setText(null);
        stateView.setVisibility(GONE);
    }

    /** The view goes away: no more clicks are reported. */
    public void release() {
        crewInfoView.setListener(null);
        order = null;
    }

    public void setImagesClickHandler(@Nullable CrewInfoView.OnCrewInfoListener listener) {
        crewInfoView.setListener(listener);
    }
}
