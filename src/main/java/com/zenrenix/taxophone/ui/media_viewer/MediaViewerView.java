/*
 * Shows an image picker's states in one layout: a grid fed by an adapter the caller passes in, a
 * full-screen preview laid over it, a progress bar, and the empty and error texts. Callers drive
 * it through the ImageViewerView methods, and each method changes only the views it touches, so
 * what is visible depends on the order of calls; showError, for example, hides the progress but
 * leaves the grid as it was. The "done" action is the top bar's action image, so it can be shown
 * or hidden only after setTopBar.
 */
package com.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.ui.base.OverscrollDisabledLayout;
import imageviewer.ImageViewerView;
import media.MediaAdapter;

/**
 * The image picker's content: the grid of images, the full-screen preview over it, the loading,
 * empty and error states; the "done" action lives on the screen's top bar.
 */
public class MediaViewerView extends OverscrollDisabledLayout implements ImageViewerView {

    private final RecyclerView grid;
    private final ImageView preview;
    private final ProgressBar loading;
    private final TextView emptyView;
    private final TextView errorView;
    @Nullable
    private TopBarView topBar;

    public MediaViewerView(Context context) {
        super(context);
        inflate(context, R.layout.layout_media_viewer_view, this);
        grid = findViewById(R.id.media_grid);
        preview = findViewById(R.id.media_preview);
        loading = findViewById(R.id.media_loading);
        emptyView = findViewById(R.id.media_empty);
        errorView = findViewById(R.id.media_error);
    }

    /** The top bar whose action image is the "done" action. */
    public void setTopBar(@Nullable TopBarView topBar) {
        this.topBar = topBar;
    }

    @Override
    protected void onContentReady() {
        // The progress shows only while no adapter has been set and no error is visible. Once
        // showAdapter or showError has run, later content-ready passes keep it hidden.
        loading.setVisibility(grid.getAdapter() == null && errorView.getVisibility() != VISIBLE ? VISIBLE : GONE);
    }

    @Override
    public void showPreview(@Nullable Bitmap bitmap) {
        preview.setImageBitmap(bitmap);
        // A null bitmap clears the image and hides the preview, which is what makes isFullscreen
        // return false again.
        preview.setVisibility(bitmap != null ? VISIBLE : GONE);
    }

    @Override
    public void showError(String message) {
        loading.setVisibility(GONE);
        errorView.setText(message);
        errorView.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading() {
        loading.setVisibility(GONE);
    }

    @Override
    public void setEmptyState(boolean empty) {
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        grid.setVisibility(empty ? GONE : VISIBLE);
        // Only the empty case clears the error. Passing false brings the grid back but leaves any
        // error text visible.
        if (empty) {
            errorView.setVisibility(GONE);
        }
    }

    @Override
    public void showAdapter(MediaAdapter adapter, int columns) {
        errorView.setVisibility(GONE);
        // The column count is clamped to at least one because GridLayoutManager rejects a span
        // count below one; 0 or -3 both give a single column.
        grid.setLayoutManager(new GridLayoutManager(getContext(), Math.max(columns, 1)));
        grid.setAdapter(adapter);
    }

    @Override
    public void setActionButtonVisible(boolean visible) {
        // Without a top bar the call does nothing. Hiding uses INVISIBLE, so the action keeps its
        // space in the bar.
        if (topBar != null) {
            topBar.getActionImageView().setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public boolean isFullscreen() {
        return preview.getVisibility() == VISIBLE;
    }
}
