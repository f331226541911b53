/*
 * Shows a status line that switches between messages and, while a switch is running, rewrites
 * itself once a second with a colored time suffix. The container's child 0 is the current message
 * and child 1 the next one. setNextMessage fills child 1, stores the bare text in its tag and
 * starts the animator. The animator's start callback begins the one-second cycle, and its finish
 * callback stops it. On each tick the cycle rebuilds the current view's text from its tag, or from
 * a default message, plus DateFormatter's suffix, all on the main thread.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewSwitchAnimator;

import app.ui.base.OverscrollDisabledLayout;

import time.DateFormatter;

import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import orders.OrderManager2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;

import org.reactivestreams.Publisher;

import io.reactivex.rxjava3.disposables.Disposable;

public class MessagesPager extends OverscrollDisabledLayout {
    private LinearLayout messagesContainer;

    /**
     * Non-null only while a cycle subscription exists; startCycle and stopCycle use this field as
     * their on/off flag.
     */
    private Disposable cycleDisposable;

    private ViewSwitchAnimator animator;

    @Keep
    public enum MessageType {
        LOOKING_FOR_NEAREST_DRIVERS, CHECKING_FOR_FREE_TIME, WAITING_FOR_ANSWER, SELECTING_DRIVERS, DRIVERS_LOOKING_ORDER;

        /**
         * 1 to 4 map to the constants below; any other value, including 0 and negative numbers,
         * gives LOOKING_FOR_NEAREST_DRIVERS.
         */
        public static MessageType fromInt(int item) {
            switch (item) {
                case 1:
                    return CHECKING_FOR_FREE_TIME;
                case 2:
                    return WAITING_FOR_ANSWER;
                case 3:
                    return SELECTING_DRIVERS;
                case 4:
                    return DRIVERS_LOOKING_ORDER;
            }

            return LOOKING_FOR_NEAREST_DRIVERS;
        }
    }

    public MessagesPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The tick value is ignored; each tick builds a fresh message at the moment it is emitted.
     */
    private Flowable<Spannable> deferredAutoSearch(long item) {
        return Flowable.defer(this::autoSearchMessageSource);
    }

    private Spannable buildSuffixedMessage(String message, String suffix) {
        // If either part is empty, the message comes back with no colored span and without the
        // suffix.
        if (message.isEmpty() || suffix.isEmpty()) {
            return new SpannableString(message);
        }

        String totalMsg = message + suffix;
        // For example, a 9-character message with a 6-character suffix gives 15 characters, and
        // the span covers indexes 9 to 15, so only the suffix is colored.
        Spannable result = new SpannableString(totalMsg);
        result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.order_history_text_color)),
                totalMsg.length() - suffix.length(),
                totalMsg.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_message_pager, this, true);
        animator = new ViewSwitchAnimator(new AccelerateInterpolator(), 100, 200, getAnimationListener());

        findViews();
    }

    private void findViews() {
        messagesContainer = findViewById(R.id.messages_container);
        setupContainerHeight();
    }

    private ViewSwitchAnimator.SwitchListener getAnimationListener() {
        return new ViewSwitchAnimator.SwitchListener() {

            @Override
            public void onSwitchStarted() {
                startCycle();
            }

            @Override
            public void onSwitchFinished() {
                stopCycle();
            }
        };
    }

    private Spannable getAutoSearchMessage() {
        String suffix = getTimeSuffix();
        String message = getCurrentMessage();

        return buildSuffixedMessage(message, suffix);
    }

    private String getCurrentMessage() {
        TextView currentMessage = getCurrentView();
        if (currentMessage != null) {
            String msg;
            // The tag holds the bare message set in setNextMessage. Reading it keeps the suffix
            // from being appended again to text that already carries one.
            if (currentMessage.getTag() != null) {
                msg = currentMessage.getTag().toString();
            } else {
                msg = currentMessage.getText().toString();
            }

            // An empty tag or text falls back to the default message. The default depends on
            // whether a crew suggestion is active in OrderManager2.
            if (!msg.isEmpty()) {
                return msg;
            }
        }

        return getDefaultMessage();
    }

    private TextView getCurrentView() {
        // Returns null when the container has no children; a non-TextView child here would throw
        // ClassCastException.
        return (TextView) messagesContainer.getChildAt(0);
    }

    private String getDefaultMessage() {
        if (OrderManager2.getInstance().isCrewSuggestionActive()) {
            return getResources().getString(R.string.suggested_crew_msg);
        } else {
            return getResources().getString(R.string.order_list_state_auto_search);
        }
    }

    private TextView getNextView() {
        return (TextView) messagesContainer.getChildAt(1);
    }

    private String getTimeSuffix() {
        return DateFormatter.getInstance().getTimeSuffix();
    }

    private Publisher<Spannable> autoSearchMessageSource() {
        return Flowable.fromCallable(this::getAutoSearchMessage);
    }

    private void setMessageText(Spannable msg) {
        TextView currentMessage = getCurrentView();
        if (currentMessage != null) {
            currentMessage.setText(msg, TextView.BufferType.SPANNABLE);
        }
    }

    private void animateToNextView() {
        animator.animate(getCurrentView(), messagesContainer);
    }

    // Rebuilds the current message once a second until the cycle is stopped
    private void startCycle() {
        // The null check keeps repeated switch starts from stacking extra subscriptions. An error
        // is logged and ends the stream, but the field stays set, so no new cycle starts until
        // stopCycle clears it.
        if (cycleDisposable == null) {
            cycleDisposable = Flowable
                    .interval(0L, 1L, TimeUnit.SECONDS)
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(this::deferredAutoSearch)
                    .subscribe(this::setMessageText, ErrorLogger.getInstance()::log);
        }
    }

    private void setupContainerHeight() {
        int singleHeight = (int) getContext().getResources().getDimension(R.dimen.animated_pager_view_height);
        // The container is made three message heights tall; a 40 px dimension, for example, gives
        // 120 px.
        AnimationUtils.setHeight(messagesContainer, singleHeight * 3);
    }

    @Override
    protected void onContentReady() {

    }

    public String getMessageText(MessageType type) {
        switch (type) {
            case CHECKING_FOR_FREE_TIME:
                return getContext().getString(R.string.checking_for_free_time);

            case SELECTING_DRIVERS:
                return getContext().getString(R.string.selecting_drivers);

            case WAITING_FOR_ANSWER:
                return getContext().getString(R.string.waiting_for_answer);

            case DRIVERS_LOOKING_ORDER:
                return getContext().getString(R.string.drivers_looking_order);

            case LOOKING_FOR_NEAREST_DRIVERS:
                return getContext().getString(R.string.looking_for_nearest_drivers);
        }

        return null;
    }

    /**
     * Changes only the bottom padding of every child and keeps the other sides. The dimension is
     * cut to whole pixels, and a relayout is requested only when there are children.
     */
    public void applyMicroPadding() {
        View child;
        int count = messagesContainer.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                child = messagesContainer.getChildAt(i);
                if (child != null) {
                    child.setPaddingRelative(
                            child.getPaddingStart(),
                            child.getPaddingTop(),
                            child.getPaddingEnd(),
                            (int) getContext().getResources().getDimension(R.dimen.micro_margin));
                }
            }

            requestLayout();
        }
    }

    /**
     * Same as applyMicroPadding, but uses the small margin for the bottom padding.
     */
    public void applySmallPadding() {
        View child;
        int count = messagesContainer.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                child = messagesContainer.getChildAt(i);
                if (child != null) {
                    child.setPaddingRelative(
                            child.getPaddingStart(),
                            child.getPaddingTop(),
                            child.getPaddingEnd(),
                            (int) getContext().getResources().getDimension(R.dimen.small_margin));
                }
            }

            requestLayout();
        }
    }

    public void setNextMessage(String message) {
        // Needs a second child in the container; with fewer than two, getNextView returns null and
        // setText throws.
        TextView msgTextView = getNextView();
        msgTextView.setText(message);
        msgTextView.setTag(message);
        animateToNextView();
    }

    /**
     * Disposes the subscription and clears the field, so a later startCycle can subscribe again; a
     * second call does nothing.
     */
    public void stopCycle() {
        if (cycleDisposable != null) {
            cycleDisposable.dispose();
            cycleDisposable = null;
        }
    }
}
