/*
 * Shows a status, refreshed once per second, for a crew waiting at the pickup point. A ticker
 * rebuilds the status from the order held by OrderManager2 and binds it to two text views on the
 * main thread. While the free waiting period runs, the subtext counts down the time left;
 * afterwards it counts up the paid waiting time, adding the per-minute price when one is set.
 * startUpdating and stopUpdating share one Disposable, the only mutable state.
 */
package app.waiting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import payment.PaymentManager;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;

import text.SpanUtils;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import orders.OrderManager;
import orders.OrderManager2;

/**
 * Class for controlling the text of the current status of crew waiting.
 */
public class CrewWaitingStatusPresenter {

    /**
     * Holds the latest ticker subscription; startUpdating overwrites it, so only the most recent
     * subscription can be disposed here.
     */
    private Disposable disposable;

    public void stopUpdating() {
        // Disposing and then nulling the field means a second call does nothing.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    public void startUpdating(TextView statusTextView, TextView statusSubtextView) {
        // Without a main status view nothing starts; the subtext view is not checked and is used
        // on every tick.
        if (statusTextView == null) {
            return;
        }

        // Status building runs off the main thread and binding is moved onto it; an error goes to
        // ErrorLogger and ends the subscription.
        disposable = createTicker()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> showStatus(statusTextView, statusSubtextView, s), ErrorLogger.getInstance()::log);
    }

    private void showStatus(TextView statusTextView, TextView statusSubtextView, WaitingStatus status) {
        bindStatus(status, statusTextView, statusSubtextView);
    }

    private Flowable<WaitingStatus> createTicker() {
        // Emits 0, 1, 2 and so on, starting at once, so the first status appears without a
        // one-second delay; the tick value is unused because each status is computed from the
        // clock.
        return Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                .map(this::createStatus);
    }

    private WaitingStatus createStatus(Long elapsedSeconds) {
        final Context context = TaxophoneApplication.getApplication();

        CreatedOrder activeOrder = OrderManager2.getInstance().getCreatedOrder();
        // Only the crew_at_place state with a known waiting start gets a timed status; every other
        // case falls through to the plain arrived text in favorite_heart_color.
        if (activeOrder != null && activeOrder.getState() != null && activeOrder.getState().equals("crew_at_place")) { // Crew is waiting
            int freeWaitingTime = activeOrder.getFreeWaitingTime();
            double waitingMinuteCost = activeOrder.getWaitingMinuteCost();
            Date waitingStartTimeInDateFormat = activeOrder.getWaitingStartTimeInDateFormat();
            if (waitingStartTimeInDateFormat != null) {
                // With neither free minutes nor a minute cost there is nothing to time, so only
                // the arrived text shows and the subtext line hides.
                if (freeWaitingTime == 0 && waitingMinuteCost == 0) {
                    // simple arrived notification
                    return new WaitingStatus(context.getString(R.string.available_crews_status_crew_arrived_to_departure_address), null, R.color.order_history_text_color);
                }
                return buildWaitingStatus(freeWaitingTime, waitingMinuteCost, waitingStartTimeInDateFormat);
            }
        }

        return new WaitingStatus(context.getString(R.string.available_crews_status_crew_arrived_to_departure_address), null, R.color.favorite_heart_color);
    }

    private WaitingStatus buildWaitingStatus(int freeWaitingTime, double paidWaitingCost, Date waitingStartTime) {
        Context context = TaxophoneApplication.getApplication();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(waitingStartTime);
        // The free period ends freeWaitingTime minutes after the waiting start; a start of
        // 10:00:00 with 5 free minutes ends at 10:05:00.
        calendar.add(Calendar.MINUTE, freeWaitingTime);

        Date endDate = calendar.getTime();
        Date currentDate = new Date();
        if (currentDate.before(endDate)) {
            // The remaining time is split into whole minutes and seconds, with milliseconds
            // truncated: at 10:03:20 with an end of 10:05:00, 100 seconds give minutes 1 and
            // seconds 40.
            final long totalSeconds = (endDate.getTime() - currentDate.getTime()) / 1000;
            final int minutes = (int) (totalSeconds / 60);
            final int seconds = (int) (totalSeconds - minutes * 60L);

            String freeWaitingMsg = String.format(
                    context.getString(R.string.free_waiting_msg),
                    String.format("%1$s:%2$s", SpanUtils.formatTimePart(minutes), SpanUtils.formatTimePart(seconds)));

            return new WaitingStatus(
                    context.getString(R.string.available_crews_status_crew_arrived_to_departure_address),
                    freeWaitingMsg,
                    R.color.order_history_text_color);
        }

        String paidWaitingMsg;
        // paid waiting
        final long totalSeconds = endDate.getTime() / 1000;
        final long diff = currentDate.getTime() / 1000 - totalSeconds;
        final int minutes = (int) (diff / 60);
        final int seconds = (int) (diff - minutes * 60L);
        String waitingTime = String.format("%1$s:%2$s", SpanUtils.formatTimePart(minutes), SpanUtils.formatTimePart(seconds));

        // A zero minute cost still shows the paid waiting time, but uses the message without a
        // price.
        if (paidWaitingCost == 0) {
            paidWaitingMsg = String.format(
                    context.getString(R.string.paid_waiting_without_cost_msg),
                    waitingTime);

            return new WaitingStatus(
                    context.getString(R.string.available_crews_status_crew_arrived_to_departure_address),
                    paidWaitingMsg,
                    R.color.favorite_heart_color);
        }

        // The price shown is the per-minute rate formatted with PaymentManager's price format, not
        // a total for the time waited.
        String priceFormat = PaymentManager.getInstance().getPriceFormat();
        String paidWaitingCostText = String.format(priceFormat, paidWaitingCost);
        paidWaitingMsg = String.format(
                context.getString(R.string.paid_waiting_msg),
                waitingTime,
                paidWaitingCostText);

        return new WaitingStatus(
                context.getString(R.string.available_crews_status_crew_arrived_to_departure_address),
                paidWaitingMsg,
                R.color.favorite_heart_color);
    }

    private void bindStatus(WaitingStatus status, TextView statusTextView, TextView statusSubtextView) {
        statusTextView.setText(status.text);

        statusSubtextView.setText(status.subtext);
        // A null or empty subtext hides the second line; the colour is applied only to the
        // subtext, and the main line keeps its own colour.
        statusSubtextView.setVisibility(status.subtext != null && !status.subtext.isEmpty() ? View.VISIBLE : View.GONE);
        int color = ContextCompat.getColor(TaxophoneApplication.getApplication(), status.colorRes);
        statusSubtextView.setTextColor(color);
    }

    /**
     * Immutable result of one tick: the main text, an optional subtext, and a colour resource id
     * that bindStatus resolves.
     */
    private static class WaitingStatus {
        final String text;
        final String subtext;
        final int colorRes;

        public WaitingStatus(String text, String subtext, int colorRes) {
            this.text = text;
            this.subtext = subtext;
            this.colorRes = colorRes;
        }
    }
}
