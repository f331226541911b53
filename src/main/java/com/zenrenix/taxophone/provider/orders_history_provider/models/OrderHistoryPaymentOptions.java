/*
 * Holds one finished order's payment split and trip figures, and works out a payment-type key
 * once, in the constructor, from which sums are positive and which pay system succeeded. Getters
 * return the stored values. Trip time and distance also have text forms for display, built with
 * app string resources and DistanceUtils. After construction, only selectedCardId can change,
 * through a package-private setter.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import text.DistanceUtils;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

@Keep
public class OrderHistoryPaymentOptions implements Serializable {

    private final double totalSum;
    private final double cashSum;
    private final double cashlessSum;
    private final double bonusSum;
    private final double cardSum;

    private final long tripTime;
    private final double tripDistance;

    private String paymentType;
    private String selectedCardId;
    private final boolean useBonus;

    public OrderHistoryPaymentOptions(double totalSum, double cashSum, double cashlessSum, double bonusSum, double cardSum, long tripTime, double tripDistance, OrdersHistoryItem.PaySystem successPaySystemName, boolean useBonus) {
        this.totalSum = totalSum;
        this.cashSum = cashSum;
        this.cashlessSum = cashlessSum;
        this.bonusSum = bonusSum;
        this.cardSum = cardSum;
        this.tripTime = tripTime;
        this.tripDistance = tripDistance;
        detectPaymentType(successPaySystemName);
        this.useBonus = useBonus;
    }

    /**
     * Order matters: a positive card sum wins over everything, so card 100 with cash 50 gives
     * "card", or "qr" when the pay system was QR. The mixed key needs both cash and cashless above
     * zero with no card sum. When every sum is zero or negative, the result falls through to
     * "cash".
     */
    private void detectPaymentType(OrdersHistoryItem.PaySystem successPaySystemName) {
        if (cardSum > 0) {
            if (successPaySystemName == OrdersHistoryItem.PaySystem.QR) {
                paymentType = "qr";
            } else {
                paymentType = "card";
            }
        } else if (cashSum > 0 && cashlessSum > 0) {
            paymentType = "cashless_n_cash";
        } else if (cashlessSum > 0) {
            paymentType = "cashless";
        } else {
            paymentType = "cash";
        }
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    void setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public String getTripDistanceText() {
        return DistanceUtils.formatDistanceWithUnit(DistanceUtils.formatNumber(tripDistance));
    }

    public long getTripTime() {
        return tripTime;
    }

    /**
     * tripTime is read as seconds, and minutes are what is left after whole hours. For example,
     * 3725 s gives 1 h and 62 - 60 = 2 min, so the hours-and-minutes string is used. 125 s gives 0
     * h and 2 min, so only minutes are shown and the leftover seconds are dropped.
     */
    public String getTripTimeText() {
        long hours = TimeUnit.SECONDS.toHours(tripTime);
        long minutes = TimeUnit.SECONDS.toMinutes(tripTime) - TimeUnit.SECONDS.toHours(tripTime) * 60;

        if (hours == 0) {
            return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, minutes);
        } else {
            return TaxophoneApplication.instance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }
    }

    public boolean isUseBonus() {
        return useBonus;
    }
}
