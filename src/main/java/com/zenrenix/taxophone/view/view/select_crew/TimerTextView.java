package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.b0_2;

import java.util.concurrent.TimeUnit;

import ek.a_2;

import logging.ErrorLogger;

import qg.f_2;

import tg.b_2;

public class TimerTextView extends b0_2 {

  private b_2 subscription;

  private long actualDuration;

  private long getCounter()  {
    // Decrements before returning, so with a duration of 5 the first call yields 4 and the field
    // keeps the decremented value.
    actualDuration--;
    return actualDuration;
  }

  private void setValue(long value) {
    // A negative value stops the timer, and cancel clears the subscription so a later start can
    // run again.
    if (value < 0) {
      this.cancel();
    } else {
      this.setText(String.valueOf(value));
    }
  }

  private void cancel() {
    if (this.subscription != null) {
      this.subscription.f();
      this.subscription = null;
    }
  }

  private a_2<Long> createCounterSource() {
    return f_2.P(this::getCounter);
  }

  private f_2<Long> createTicker(long interval) {
    return f_2.o(this::createCounterSource);
  }

  public TimerTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setActualDuration(long actualDuration) {
    this.actualDuration = actualDuration;
  }

  /**
   * Раз в секунду показывает оставшееся время; когда оно уходит в минус, таймер останавливается.
   * Если таймер уже запущен, возвращает null.
   */
  public b_2 start() {
    if (subscription == null) {
      subscription = f_2.S(0, 1000, TimeUnit.MILLISECONDS)
          .d0()
          .F(this::createTicker)
          .Y(sg.a_2.a())
          .n0(this::setValue, ErrorLogger.getInstance()::logException);

      return subscription;
    }
    return null;
  }
}
