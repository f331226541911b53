/*
 * Declares the contract for a guide screen's controller. It binds a GuidesView and tracks a
 * GuideMode and an active flag. It reports a finished guide through a GuideStepListener, which
 * also supplies a FragmentManager. openGuideActivity takes an activity and a raw Class for the
 * screen to open.
 */
package com.zenrenix.taxophone.ui.guides;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import mvp.BasePresenterView;

public interface GuidesScreen extends BasePresenterView {

    public static interface GuideStepListener {
        FragmentManager getFragment();
        void onGuideFinished();
    }

    public static enum GuideMode {
        AUTO, MANUAL, UNKNOWN;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    void setView(GuidesView view);

    void bindView(Object view);

    void onPause();

    void setActive(boolean isActive);

    void dismiss();

    void skipGuide();

    void setGuideStepListener(GuideStepListener listener);

    GuideMode getGuideMode();

    void setGuideMode(GuideMode mode);

    void showIntro();

    void openGuideActivity(AppCompatActivity activity, Class guideScreenClass);
}
