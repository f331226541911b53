/*
 * A custom on/off switch built from track, thumb and touch views, whose checked and enabled flags
 * are combined into one four-value State. Touches on the touch view go to onTouch. A tap toggles
 * the switch through an animation, while a drag is forwarded to TaxophoneSwitchAnimator, which
 * reports the outcome through a DragFinishListener. After a state change, onContentReady repaints
 * the track color and places the thumb, and changes made by the user are reported to the
 * CheckedChangeListener. Programmatic setChecked and setEnabled only repaint and do not notify the
 * listener.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.TaxophoneSwitchAnimator;

import app.ui.base.OverscrollDisabledLayout;

public class TaxophoneSwitchView extends OverscrollDisabledLayout
{
    @Keep
    public interface CheckedChangeListener
    {
        void onCheckedChanged(boolean checked);
    }

    /**
     * Each value pairs a checked flag with an enabled flag, so isChecked and isEnabled are both
     * derived from it and cannot disagree.
     */
    @Keep
    private enum State
    {
        CHECKED_ENABLED,
        CHECKED_DISABLED,
        UNCHECKED_ENABLED,
        UNCHECKED_DISABLED;
    }

    private View trackView;

    private View thumbView;

    private View touchView;

    private State state = State.UNCHECKED_ENABLED;

    /**
     * A copy of the last ACTION_DOWN, held until the first move replays it to the animator or the
     * gesture ends.
     */
    @Nullable
    private MotionEvent downEvent;

    @Nullable
    private CheckedChangeListener checkedChangeListener;

    /**
     * Cleared while a tap animation or drag is in progress and restored when either finishes, so a
     * second tap cannot start another toggle mid-animation.
     */
    private boolean canToggle = true;

    private boolean dragging = false;

    private TaxophoneSwitchAnimator animator;

    public TaxophoneSwitchView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    private void setupTouchListener()
    {
        touchView.setOnTouchListener((view, motionEvent) ->
        {
            return TaxophoneSwitchView.this.onTouch(view, motionEvent);
        });
    }

    private void dispatchCheckedChanged(boolean isChecked)
    {

        if (checkedChangeListener != null)
        {
            checkedChangeListener.onCheckedChanged(isChecked);
        }
    }

    private void initViews()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_taxophone_switch_view, this, true);

        findViews();

        // Must be built before onContentReady, because that method calls the animator to place the
        // thumb. The thumb dimension is truncated to whole pixels.
        animator = new TaxophoneSwitchAnimator(trackView,
                thumbView,
                (int)(getContext()
                        .getResources()
                        .getDimension(R.dimen.taxophone_switch_thumb_thumb)));

        onContentReady();
        setupTouchListener();
    }

    private void findViews()
    {
        trackView = findViewById(R.id.track);
        thumbView = findViewById(R.id.thumb);
        touchView = findViewById(R.id.touchable);
    }

    /**
     * A fresh listener is made for each forwarded event. Finishing a drag sets an enabled state,
     * re-enables tapping, repaints and notifies; onStartDrag only blocks taps.
     */
    private DragFinishListener getDragFinishListener()
    {
        return new DragFinishListener()
        {
            @Override
            public void onFinishToChecked()
            {
                state = State.CHECKED_ENABLED;
                canToggle = true;
                onContentReady();
                dispatchCheckedChanged(true);
            }

            @Override
            public void onFinishToUnchecked()
            {
                state = State.UNCHECKED_ENABLED;
                canToggle = true;
                onContentReady();
                dispatchCheckedChanged(false);
            }

            @Override
            public void onStartDrag()
            {
                canToggle = false;
            }
        };
    }

    /**
     * Runs as the end callback of the tap animation. Unlike the drag path, the listener is
     * notified before canToggle is restored.
     */
    private void applyUnchecked()
    {
        state = State.UNCHECKED_ENABLED;
        onContentReady();
        dispatchCheckedChanged(false);
        canToggle = true;
    }

    private void applyChecked()
    {
        state = State.CHECKED_ENABLED;
        onContentReady();
        dispatchCheckedChanged(true);
        canToggle = true;
    }

    private boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // obtain makes a copy because the framework may recycle the original event after
                // dispatch.
                downEvent = MotionEvent.obtain(event);
                break;

            case MotionEvent.ACTION_MOVE:
                dragging = true;
                // The stored down event is replayed first so the drag starts from the touch origin
                if (downEvent != null)
                {
                    animator.handleTouch(downEvent, getDragFinishListener());
                    downEvent = null;
                }
                animator.handleTouch(event, getDragFinishListener());
                break;

            // CANCEL shares this branch for cleanup but never toggles, because the toggle test
            // also requires ACTION_UP.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap without dragging toggles the switch with an animation
                if (canToggle && !dragging && isEnabled()
                        && event.getAction() == MotionEvent.ACTION_UP)
                {

                    canToggle = false;
                    // For example, tapping an unchecked, enabled switch animates to checked;
                    // applyChecked then sets CHECKED_ENABLED and reports true.
                    if (isChecked())
                        animator.animateToUnchecked(this::applyUnchecked);
                    else
                        animator.animateToChecked(this::applyChecked);
                }
                // A drag forwards the final event so the animator receives the end of the gesture.
                // Both gesture fields are reset in either case.
                if (dragging)
                    animator.handleTouch(event, getDragFinishListener());
                downEvent = null;
                dragging = false;
                break;
        }

        // Always consumes the event, so the touch view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * The background must be a GradientDrawable; a null background is skipped.
     */
    private void setTrackColor(View view, @ColorInt int color)
    {
        GradientDrawable shape = (GradientDrawable)view.getBackground();
        if (shape != null)
            shape.setColor(color);
    }

    @Override
    public void onContentReady()
    {

        // Each case resets both backgrounds and then tints the newly set track drawable.
        // Checked-disabled uses the accent color lightened by 0.2, and unchecked-disabled uses a
        // separate disabled shadow color. The thumb is placed by showChecked or showUnchecked with
        // no end callback.
        switch (state)
        {
            case CHECKED_ENABLED:
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                setTrackColor(trackView, ContextCompat.getColor(getContext(), R.color.accent));
                animator.showChecked(null);
                break;

            case CHECKED_DISABLED:
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                @ColorInt int colorLight = ContextCompat.getColor(getContext(), R.color.accent);
                @ColorInt int buttonColor = BitmapUtils.lighten(colorLight, 0.2f);
                setTrackColor(trackView, buttonColor);
                animator.showChecked(null);
                break;

            case UNCHECKED_DISABLED:
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                setTrackColor(trackView,
                        ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color_disabled));
                animator.showUnchecked(null);
                break;

            case UNCHECKED_ENABLED:
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                setTrackColor(trackView,
                        ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color));
                animator.showUnchecked(null);
                break;
        }
    }

    public boolean isChecked()
    {
        return state == State.CHECKED_ENABLED || state == State.CHECKED_DISABLED;
    }

    @Override
    public boolean isEnabled()
    {
        return state == State.CHECKED_ENABLED || state == State.UNCHECKED_ENABLED;
    }

    /**
     * Keeps the enabled half of the state and flips only the checked half. A call that matches the
     * current state still repaints, and no listener is notified.
     */
    public void setChecked(boolean checked)
    {
        if (checked)
        {
            if (state == State.UNCHECKED_ENABLED) state = State.CHECKED_ENABLED;
            else if (state == State.UNCHECKED_DISABLED) state = State.CHECKED_DISABLED;
        }
        else
        {
            if (state == State.CHECKED_ENABLED) state = State.UNCHECKED_ENABLED;
            else if (state == State.CHECKED_DISABLED) state = State.UNCHECKED_DISABLED;
        }

        onContentReady();
    }

    /**
     * Clickability is mapped onto the enabled half of the state, so a non-clickable switch also
     * paints as disabled.
     */
    @Override
    public void setClickable(boolean clickable)
    {
        setEnabled(clickable);
    }

    /**
     * Does not call super, so the View's own enabled flag is untouched; isEnabled is overridden to
     * read the state instead.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            if (state == State.CHECKED_DISABLED) state = State.CHECKED_ENABLED;
            else if (state == State.UNCHECKED_DISABLED) state = State.UNCHECKED_ENABLED;
        }
        else
        {
            if (state == State.CHECKED_ENABLED) state = State.CHECKED_DISABLED;
            else if (state == State.UNCHECKED_ENABLED) state = State.UNCHECKED_DISABLED;
        }
        onContentReady();
    }

    public void setOnCheckedChangeListener(CheckedChangeListener checkedChangeListener)
    {
        this.checkedChangeListener = checkedChangeListener;
    }

    @Keep
    public interface DragFinishListener
    {
        void onFinishToChecked();

        void onFinishToUnchecked();

        void onStartDrag();
    }
}
