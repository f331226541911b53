/*
 * Declares the view side of a guide. It wires the dismiss and next buttons to no-argument
 * handlers, toggles loading, and shows the step at a position using a GuideItemRenderer. The
 * renderer supplies each step's text, title and description by step number, and loads a step image
 * into an ImageView alongside a ProgressBar.
 */
package com.zenrenix.taxophone.ui.guides;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface GuidesView {
    public interface GuideItemRenderer {
        String getStepText(int number);
        void loadImage(String url, ImageView target, ProgressBar progress, boolean showTapText);
        void bindTitle(int number, TextView view);
        void bindDescription(int number, TextView view);
    }

    void setDismissButton(Function0<Unit> handler);
    void setNextButtonAction(Function0<Unit> handler);

    void updateLoading(boolean isLoading, Function1<? super Integer, Unit> imageCallback);

    void next();

    void showStep(GuideItemRenderer config, FragmentManager fragment, int position);
}
