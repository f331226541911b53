/*
 * Abstract frame layout that swaps a single child into a container view, found by id, with a
 * fade-in. It calls the subclass's onContentReady when attached to a window after a layout pass.
 * Each container helper looks the container up with findViewById on every call and does nothing
 * once getContext() returns null. The needToUseAnimation flag is only stored and exposed here for
 * subclasses.
 */
package app.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

public abstract class AnimatedContentLayout extends KeyboardAwareFrameLayout {

    private boolean needToUseAnimation;

    public AnimatedContentLayout(@NonNull Context context) {
        super(context);
    }

    public AnimatedContentLayout(@NonNull Context context,
                                 @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract void onContentReady();

    /**
     * True only when child is a direct child of the container: indexOfChild returns -1 otherwise,
     * so nested descendants count as absent.
     */
    protected boolean isChildInContainer(@IdRes int container, View child) {
        if (getContext() != null) {
            ViewGroup viewContainer = findViewById(container);
            return viewContainer.indexOfChild(child) != -1;
        }

        return false;
    }

    protected boolean isViewLaidOut() {
        return ViewCompat.isLaidOut(this);
    }

    /**
     * Whether onContentReady may push stored state into the child views: they are looked up in
     * the constructor, so this holds as long as the layout still has its context. Subclasses that
     * must wait for more (a window, a layout pass) narrow it.
     */
    protected boolean isReadyToUpdate() {
        return getContext() != null;
    }

    protected boolean isNeedToUseAnimation() {
        return needToUseAnimation;
    }

    public void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.needToUseAnimation = needToUseAnimation;
    }

    protected void clearContainer(@IdRes int container) {
        if (getContext() != null) {
            ViewGroup viewContainer = findViewById(container);
            if (viewContainer != null) {
                viewContainer.removeAllViews();
            }
        }
    }

    protected void setContainerView(@IdRes int container, View containerView) {
        if (getContext() != null) {
            ViewGroup viewContainer = findViewById(container);
            if (viewContainer != null) {
                showAnimatedView(viewContainer, containerView);
            }
        }
    }

    /**
     * Detaching child from its previous parent comes first because addView rejects a view that
     * already has a parent. The container is then emptied so it holds only this child. Alpha is
     * set to 0 before adding so the view never draws at full opacity ahead of the animator, which
     * runs from 0 to 1 with 250 as its duration. A null child leaves the container untouched.
     */
    private void showAnimatedView(ViewGroup container, View child) {
        if (child != null) {
            ViewParent oldParent = child.getParent();
            if (oldParent instanceof ViewGroup oldContainer) {
                oldContainer.removeView(child);
            }
            container.removeAllViews();
            //Старт анимации прозрачности:
            child.setAlpha(0);
            //Ставим новый вид:
            container.addView(child);
            AnimationUtils.createAnimator(child, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250)
                    .start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onContentReady runs here only if a layout pass has already happened. On an attach before
        // any layout, this hook skips it.
        if (isViewLaidOut()) {
            onContentReady();
        }
    }
}
