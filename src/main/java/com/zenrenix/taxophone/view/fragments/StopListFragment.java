/*
 * Shows the stops of one Route, with a button to switch between the route's two directions.
 * newInstance sets the route and listener only as fields, not as arguments. onViewCreated binds
 * the views and scroll listener, builds the adapter, and initDirection fills the title, the first
 * and last stop, and the list for FORWARD. The direction button flips direction and refreshes the
 * names and list. Scroll state reaches the listener only while the fragment is resumed; onPause
 * reports both directions as scrollable.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.StopAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;

import text.ArrayUtils;

import java.util.Arrays;

public class StopListFragment extends BaseFragment {

    private TextView title;
    private RecyclerView stopsList;
    private ImageView firstStopIcon;
    private TextView firstStopName;
    private ImageView lastStopIcon;
    private TextView lastStopName;
    private ImageView directionButton;

    /**
     * FORWARD reads the route's direct-way stops and BACKWARD its back-way stops.
     */
    private Direction direction;
    private Route route;
    private StopAdapter stopsAdapter;
    private StopListListener listener;
    /**
     * Set in onResume and cleared in onPause; the scroll listener reports to the listener only
     * while it is true.
     */
    private boolean resumed;

    @Keep
    public StopListFragment() {
    }

    public enum Direction {
        FORWARD,
        BACKWARD
    }

    private void setupScrollListener() {
        stopsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null && resumed) {
                    // A list that cannot scroll at all is reported as able to scroll down.
                    listener.onLoadStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    public static StopListFragment newInstance(Route route, StopListListener listener) {
        StopListFragment fragment = new StopListFragment();
        fragment.route = route;
        fragment.listener = listener;
        return fragment;
    }

    private void animateDirectionButton() {
        // A half turn about the view's centre over 100 ms at a steady rate; no fill is set, so the
        // icon goes back to its first orientation when the animation ends.
        Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        directionButton.startAnimation(animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stops_list, container, false);
    }

    private void setupAdapter() {
        stopsAdapter = new StopAdapter(getContext());
        stopsAdapter.setOnItemClickListener(position -> onStopClicked(position));
        stopsList.setLayoutManager(new LinearLayoutManager(getContext()));
        stopsList.setAdapter(stopsAdapter);
    }

    private void bindViews(View view) {
        title = (view.findViewById(R.id.view_title));
        stopsList = (view.findViewById(R.id.recycler));
        firstStopIcon = (view.findViewById(R.id.first_stop_icon));
        firstStopName = (view.findViewById(R.id.first_stop_name));
        lastStopIcon = (view.findViewById(R.id.last_stop_icon));
        lastStopName = (view.findViewById(R.id.last_stop_name));
        directionButton = (view.findViewById(R.id.stops_change_dir));

        // The scroll listener is added here, before setupAdapter gives the list its adapter.
        setupScrollListener();
        applyOverScrollMode(stopsList);
    }

    private void onStopClicked(int position) {
        if (listener != null) {
            listener.onStopSelected(position);
        }
    }

    private void onDirectionClicked(View view) {
        animateDirectionButton();
        // Toggles between the two values; the names are updated before the list so both match the
        // new direction.
        direction = direction == Direction.FORWARD ? Direction.BACKWARD : Direction.FORWARD;
        updateStopNames();
        updateStops();
    }

    @Override
    public void onPause() {
        resumed = false;

        if (listener != null) {
            // Reports the list as able to scroll both ways while the page is not resumed.
            listener.onLoadStateChanged(true, true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        // Reports the current scroll state at once, without waiting for the user to scroll.
        notifyScrollState();
    }

    private void notifyScrollState() {
        boolean canScrollDown = stopsList.canScrollVertically(1);
        boolean canScrollUp = stopsList.canScrollVertically(-1);



        if (listener != null) {
            // Same rule as the scroll listener: a list that cannot scroll at all is reported as
            // able to scroll down. This is only called from onResume, after resumed is set.
            listener.onLoadStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupAdapter();
        initDirection();
    }

    private void updateStops() {
        if (route == null) {
            return;
        }
        // FORWARD falls back to the back-way stops when the direct way is empty. Example: direct
        // way empty, back way [A, B] shows A and B. BACKWARD with an empty back way leaves the
        // adapter's current stops as they are.
        if (direction == Direction.FORWARD) {
            if (!ArrayUtils.isEmptyArray(route.getDirectWayStops())) {
                stopsAdapter.setStops(Arrays.asList(route.getDirectWayStops()));
            } else if (!ArrayUtils.isEmptyArray(route.getBackWayStops())) {
                stopsAdapter.setStops(Arrays.asList(route.getBackWayStops()));
            }
        } else {
            if (!ArrayUtils.isEmptyArray(route.getBackWayStops())) {
                stopsAdapter.setStops(Arrays.asList(route.getBackWayStops()));
            }
        }
        // Called even when no branch set new stops, so the list is redrawn in every case.
        stopsAdapter.notifyDataSetChanged();
    }

    private void updateStopViews() {
        if (route != null) {
            // The end-stop row and the direction button are shown only when both ways have stops,
            // so the button is only offered when both directions can be shown.
            if (ArrayUtils.isEmptyArray(route.getDirectWayStops()) ||
                    ArrayUtils.isEmptyArray(route.getBackWayStops())) {
                firstStopIcon.setVisibility(View.GONE);
                firstStopName.setVisibility(View.GONE);
                lastStopIcon.setVisibility(View.GONE);
                lastStopName.setVisibility(View.GONE);

                directionButton.setVisibility(View.GONE);
            } else {
                firstStopIcon.setVisibility(View.VISIBLE);
                firstStopName.setVisibility(View.VISIBLE);
                lastStopIcon.setVisibility(View.VISIBLE);
                lastStopName.setVisibility(View.VISIBLE);

                directionButton.setVisibility(View.VISIBLE);

                firstStopIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_start_icon_flag));
                lastStopIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_end_icon_flag));
                directionButton.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_two_arrows));

                updateStopNames();

                // The click handler is set only in this branch, where the button is visible.
                directionButton.setOnClickListener(view -> onDirectionClicked(view));
            }
        }
    }

    private void updateTitle() {
        if (route != null) {
            // Leading and trailing whitespace in the route name is trimmed before display.
            title.setText(route.getName().trim());
        }
    }

    private void updateStopNames() {
        if (direction == Direction.FORWARD) {
            if (!ArrayUtils.isEmptyArray(route.getDirectWayStops())) {
                // First and last elements of the array; a one-stop way shows the same name in both
                // places.
                firstStopName.setText(route.getDirectWayStops()[0].getName());
                lastStopName.setText(route.getDirectWayStops()[route.getDirectWayStops().length - 1].getName());
            }
        } else {
            if (!ArrayUtils.isEmptyArray(route.getBackWayStops())) {
                firstStopName.setText(route.getBackWayStops()[0].getName());
                lastStopName.setText(route.getBackWayStops()[route.getBackWayStops().length - 1].getName());
            }
        }
    }

    private void initDirection() {
        // Each new view starts in FORWARD; the direction is not saved, so a recreated view does
        // not keep the user's choice.
        direction = Direction.FORWARD;
        updateTitle();
        updateStopViews();
        updateStops();
    }

    public Route getRoute() {
        return route;
    }

    public interface StopListListener {
        void setNeedToLoadRouteTransport(boolean needToLoadRouteTransport);

        void onStopSelected(int position);

        void onLoadStateChanged(boolean canScrollDown, boolean canScrollUp);
    }
}
