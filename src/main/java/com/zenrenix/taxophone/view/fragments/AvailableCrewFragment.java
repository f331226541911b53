/*
 * Shows one crew in a CrewInfoView. newInstance stores the crew and a caller-owned
 * CompositeDisposable directly in fields, so an instance built only by the empty constructor has
 * both null. Once the view exists, onViewCreated finds the CrewInfoView, hands it the disposable
 * and then pushes the crew into it.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class AvailableCrewFragment extends BaseFragment {

    private CrewInfo crew;
    private CrewInfoView crewInfoView;
    private CompositeDisposable listener;

    @Keep
    public AvailableCrewFragment() {
    }

    public static AvailableCrewFragment newInstance(CrewInfo crew,
                                                    CompositeDisposable listener) {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.crew = crew;
        fragment.listener = listener;
        return fragment;
    }

    private void bindViews(View view) {
        crewInfoView = view.findViewById(R.id.available_crew_info);
        crewInfoView.initPresenter(listener);
    }

    /**
     * Clears the shared CompositeDisposable, which disposes every subscription in it, including
     * ones the caller added; the container stays usable afterwards.
     */
    public void notifyCancel(){
        if (listener != null) {
            listener.clear();
        }
    }

    /**
     * Needs the view to be created first, because crewInfoView is assigned only in bindViews.
     */
    public void updateCrewInfo() {
        crewInfoView.setAvailableCrew(crew);
        crewInfoView.onContentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        updateCrewInfo();
    }
}
