/*
 * Counts a number down once per second and shows it as text. setActualDuration sets the starting
 * value, and start subscribes to a one-second interval. Each tick runs getCounter, which
 * decrements the value and emits it, and setValue shows it on the main thread or stops at the
 * first negative. For example, duration 3 shows 2 at once, then 1 and 0, and disposes on -1.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Flowable;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class TimerTextView extends AppCompatTextView {

  private Disposable subscription;

  private long actualDuration;

  private long getCounter()  {
    // Decrements before returning, so the first tick already shows duration minus one. The
    // decrement runs on the interval's scheduler, before observeOn moves the value to the main
    // thread.
    actualDuration--;
    return actualDuration;
  }

  private void setValue(long value) {
    if (value < 0) {
      this.cancel();
    } else {
      this.setText(String.valueOf(value));
    }
  }

  private void cancel() {
    // Nulling the subscription lets start run again, but actualDuration is then negative, so set a
    // new duration first.
    if (this.subscription != null) {
      this.subscription.dispose();
      this.subscription = null;
    }
  }

  private Publisher<Long> createCounterSource() {
    return Flowable.fromCallable(this::getCounter);
  }

  private Flowable<Long> createTicker(long interval) {
    return Flowable.defer(this::createCounterSource);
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
  public Disposable start() {
    if (subscription == null) {
      subscription = Flowable.interval(0, 1000, TimeUnit.MILLISECONDS)
          .onBackpressureLatest()
          .flatMap(this::createTicker)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(this::setValue, ErrorLogger.getInstance()::log);

      return subscription;
    }
    return null;
  }
}
