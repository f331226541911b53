package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.OverscrollDisabledLayout;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * A page of the main menu pager (payment, requirements, pre-order time). The pager tells the page
 * when it becomes the shown one; a page reports itself scrollable while one of its lists can still
 * scroll, so a drag on the menu scrolls the list instead of moving the menu.
 */
public abstract class MenuPage extends OverscrollDisabledLayout {

    private final List<View> scrollableViews = new ArrayList<>();

    /** Loading of the taxi company (VTM) info the page shows, if the page loads it. */
    @Nullable
    protected Disposable vtmSubscription;

    public MenuPage(@NonNull Context context) {
        super(context);
    }

    public MenuPage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the page is the one the pager shows. */
    public abstract void setActive(boolean active);

    /** Builds the page's content again from the current order and settings. */
    public abstract void rebuild();

    /** Stops loading the taxi company info. */
    public void cancelVtmSubscription() {
        if (vtmSubscription != null && !vtmSubscription.isDisposed()) {
            vtmSubscription.dispose();
        }
        vtmSubscription = null;
    }

    /** The page is laid out and attached: its content is built. */
    @Override
    public void onContentReady() {
        rebuild();
    }

    /** Drops what the page is loading and builds it again. */
    public void refreshPage() {
        cancelVtmSubscription();
        rebuild();
    }

    /** A list of the page that can scroll; it gets no overscroll glow. */
    protected void registerScrollableView(View view) {
        if (view != null && !scrollableViews.contains(view)) {
            disableOverScroll(view);
            scrollableViews.add(view);
        }
    }

    protected void unregisterScrollableView(View view) {
        scrollableViews.remove(view);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        for (View view : scrollableViews) {
            if (view.isShown() && view.canScrollVertically(direction)) {
                return true;
            }
        }
        return super.canScrollVertically(direction);
    }
}
