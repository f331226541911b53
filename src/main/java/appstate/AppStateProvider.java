/*
 * Counts started activities and publishes the result through a BehaviorSubject that starts at
 * false. The lazily created singleton registers itself for lifecycle callbacks on the first
 * getInstance call, so it only counts activities started after that call. Each start emits true,
 * and only the stop that brings the count back to zero emits false.
 */
package appstate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenrenix.taxophone.TaxophoneApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Whether the app is in the foreground: true while at least one of its activities is started.
 */
public class AppStateProvider implements Application.ActivityLifecycleCallbacks {

    private static AppStateProvider instance;

    private final BehaviorSubject<Boolean> state = BehaviorSubject.createDefault(false);
    private int started;

    public static synchronized AppStateProvider getInstance() {
        if (instance == null) {
            instance = new AppStateProvider();
            TaxophoneApplication.getInstance().registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /** Emits the current state, then every change. */
    public Observable<Boolean> observeState() {
        // distinctUntilChanged drops the repeated true that each further start pushes: with two
        // activities started, subscribers see true only once.
        return state.distinctUntilChanged();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        state.onNext(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero, so stopping an activity that was started before registration cannot
        // drive the count negative or keep it from reaching zero later.
        started = Math.max(0, started - 1);
        if (started == 0) {
            state.onNext(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
