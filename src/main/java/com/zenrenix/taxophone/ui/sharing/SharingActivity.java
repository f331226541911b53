/*
 * Hosts the sharing fragment under a white top bar and wires it to a SharingPresenter. start keeps
 * the close callback in a static field and launches the screen with the source's name. onCreate
 * reuses or adds the fragment, builds the presenter from the fragment's managers and attaches it
 * once the fragment's view exists. The callback runs from onDestroy only when the activity is
 * finishing.
 */
package com.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.sharing.SharingActivityInjector;
import app.sharing.SharingView;
import base.BaseActivity2;
import callbacks.Callback;
import topbar.BackgroundType;

/**
 * Offers the client to share their invitation code. Opened from where it says (Source); the
 * callback given is told when the screen closes.
 */
public class SharingActivity extends BaseActivity2 {

    /** Where the screen was opened from. */
    public enum Source {
        ORDER_FINISH
    }

    private static final String EXTRA_SOURCE = "source";
    private static final String FRAGMENT_TAG = "sharing";

    /** Told when the screen opened last closes. */
    @Nullable
    private static Callback closeCallback;

    public SharingScreen sharingPresenter;
    public SharingView sharingView;

    /**
     * With no context nothing is launched and the callback is not kept; a null source is sent as
     * ORDER_FINISH.
     */
    public static void start(Context context, Source source, @Nullable Callback onClosed) {
        if (context == null) {
            return;
        }
        closeCallback = onClosed;
        Intent intent = new Intent(context, SharingActivity.class);
        intent.putExtra(EXTRA_SOURCE, source != null ? source.name() : Source.ORDER_FINISH.name());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        TopBarView topBar = findViewById(R.id.standard_top_bar);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setBackButtonVisibility(true, false);
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setTitle(getString(R.string.sharing_screen_title));
        topBar.setShouldShowTitle(true);
        topBar.onContentReady();

        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused rather than added twice.
        SharingFragment fragment = (SharingFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new SharingFragment();
            // commitNow attaches the fragment before the next lines read its managers, which it
            // receives in onAttach.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, fragment, FRAGMENT_TAG)
                    .commitNow();
        }
        SharingFragment view = fragment;
        SharingActivityInjector.setSharingView(this, view);
        SharingActivityInjector.setSharingPresenter(this,
                new SharingPresenter(this, view.promoCodeManager, view.paymentManager));
        // The fragment's view may not exist yet in onCreate, so attachView waits for it.
        view.whenViewReady(() -> sharingPresenter.attachView(sharingView));
    }

    @Override
    protected void onDestroy() {
        sharingPresenter.detachView();
        super.onDestroy();
        // Not on a rotation: the callback is kept for the recreated activity, and it is cleared
        // before it runs, so it runs at most once.
        if (isFinishing()) {
            Callback callback = closeCallback;
            closeCallback = null;
            if (callback != null) {
                callback.invoke();
            }
        }
    }
}
