package com.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import base.BaseActivity2;
import topbar.BackgroundType;

/**
 * Picks photos from the device's images for an order's feedback: a grid to choose from, a preview
 * of one image, and "done", which keeps the choice (in PhotoSelection) and closes the screen. The
 * path given opens that image's preview first; the callback given is told when the screen closes.
 */
public class MediaViewerActivity extends BaseActivity2 {

    private static final String EXTRA_PATH = "media_path";

    /** Told when the screen that was opened last closes. */
    @Nullable
    private static OrdersHistoryActivity.CloseCallback closeCallback;

    private TopBarView topBarView;
    private MediaViewerScreen presenter;
    private MediaViewerView view;

    public static void start(Context context, @Nullable OrdersHistoryActivity.CloseCallback callback, @Nullable String path) {
        if (context == null) {
            return;
        }
        closeCallback = callback;
        Intent intent = new Intent(context, MediaViewerActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        topBarView = findViewById(R.id.standard_top_bar);
        ViewGroup container = findViewById(R.id.content_container);

        presenter = new ImageViewerPresenter(this);
        view = new MediaViewerView(this);
        view.setTopBar(topBarView);
        showContentView(container.getId(), view);

        topBarView.setClickListener(v -> onBackPressed());
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setActionButton(BitmapUtils.getDrawable(this, R.drawable.ic_media_done), presenter.getTopBarConfig());
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setTitle(getString(R.string.image_viewer_title));
        topBarView.setShouldShowTitle(true);
        topBarView.onContentReady();
        view.setActionButtonVisible(false);

        presenter.setView(view);
        presenter.setMediaListener(new ViewerListener());
        String path = getIntent() != null ? getIntent().getStringExtra(EXTRA_PATH) : null;
        if (path != null && !path.isEmpty()) {
            presenter.loadMedia(path);
        }
        presenter.checkPermissionAndLoad();
    }

    /** A preview open closes first; then the screen closes without keeping a new choice. */
    @Override
    public void onBackPressed() {
        if (presenter.isFullscreen()) {
            presenter.closeViewer();
        } else {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    private void close() {
        presenter.stopPlayback();
        OrdersHistoryActivity.CloseCallback callback = closeCallback;
        closeCallback = null;
        finish();
        if (callback != null) {
            callback.onFinished();
        }
    }

    /** The picker's events: title, permission, choice kept, top bar look. */
    private class ViewerListener implements MediaViewerScreen.MediaViewerListener {

        @Override
        public void onSourceChanged(String value) {
            topBarView.setTitle(value);
            topBarView.onContentReady();
            view.setActionButtonVisible(presenter.isReady() && !presenter.isFullscreen());
        }

        /** The images may not be read yet: ask for the permission, then load them. */
        @Override
        public void onPlay() {
            presenter.setHostActivity(MediaViewerActivity.this);
        }

        /** The choice was kept: the screen closes. */
        @Override
        public void onPause() {
            close();
        }

        @Override
        public void onStateChanged(BackgroundType state) {
            topBarView.setBackgroundType(state == BackgroundType.CLEAR ? BackgroundType.ACCENT : state);
            topBarView.onContentReady();
        }
    }
}
