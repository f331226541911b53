/*
 * Wraps a pre-order delay in minutes for selection in a list, with equality and hashing on the
 * minute value only. It formats the delay as a localized label, naming it specially when it equals
 * the nearest allowed pre-order time, and checks it against that time.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.content.Context;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import orders.OrderManager2;

/**
 * Pre- order time wrapper class.
 */
@Keep
public class PreOrderTemplate {

  private final int time; // Time in minutes
  /**
   * UI selection flag, left out of equals and hashCode.
   */
  private boolean selected;

  @SuppressWarnings("WeakerAccess")
  public PreOrderTemplate(int time) {
    this.time = time;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PreOrderTemplate that = (PreOrderTemplate) o;
    return getTime() == that.getTime();

  }

  public int getTime() {
    return time;
  }

  public String getTimeString() {
    Context application = TaxophoneApplication.getApplication();
    int nearestTime = OrderManager2.getInstance().getNearestPreOrderTime();

    // The nearest-time label takes precedence over any numeric format, so a delay equal to that
    // time never shows days or hours.
    if (time == nearestTime) {
      return application.getString(R.string.pre_order_time_template_nearest);
    }

    String template;
    // Comparisons are strict, so exactly 1440 minutes falls to the hours branch as 24 hours 0
    // minutes, and exactly 60 to the minutes branch; 1500 splits into day 1, hours (1500-1440)/60
    // = 1, minutes 0.
    if (time > MINUTES_IN_DAY) {
      template = application.getString(R.string.time_day_hours_minutes_abbr);
      int day = time / MINUTES_IN_DAY;
      int hours = (time - day * MINUTES_IN_DAY) / MINUTES_IN_HOUR;
      int minutes = time - day * MINUTES_IN_DAY - hours * MINUTES_IN_HOUR;
      // Removes any comma, dot, colon, semicolon or hyphen from the formatted label, as every
      // branch does.
      return String.format(template, day, hours, minutes).replaceAll("[,.:;-]", "");
    } else if (time > MINUTES_IN_HOUR) {
      template = application.getString(R.string.time_hours_minutes_abbr);
      // For 90 minutes: hours 90/60 = 1, minutes 90 - 60 = 30.
      int hours = time / MINUTES_IN_HOUR;
      int minutes = time - hours * MINUTES_IN_HOUR;
      return String.format(template, hours, minutes).replaceAll("[,.:;-]", "");
    } else {
      template = application.getString(R.string.time_minutes_abbr);
      return String.format(template, time).replaceAll("[,.:;-]", "");
    }
  }

  @Override
  public int hashCode() {
    return time;
  }

  /**
   * Returns true if the time is not earlier than the nearest pre-order time.
   */
  public boolean isCorrect() {
    // Reads the nearest time anew on each call, so the result can change while the template itself
    // does not.
    return time >= OrderManager2.getInstance().getNearestPreOrderTime();
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public String toString() {
    return "PreOrderTemplate{" +
        "time=" + time +
        ", selected=" + selected +
        '}';
  }

  // ========================================================================================
  //                                 Constants
  private static final int MINUTES_IN_HOUR = 60;
  private static final int MINUTES_IN_DAY = 24 * MINUTES_IN_HOUR;

  //                              END #Constants#
  // ========================================================================================
}
