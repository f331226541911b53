package imageviewer;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import media.MediaAdapter;

/** The image picker's view: the grid of the device's images, a full-screen preview, states. */
public interface ImageViewerView {

    /** Shows the picture full screen; null closes the preview. */
    void showPreview(@Nullable Bitmap bitmap);

    void showError(String message);

    void hideLoading();

    void setEmptyState(boolean empty);

    void showAdapter(MediaAdapter adapter, int columns);

    /** The "done" action of the top bar. */
    void setActionButtonVisible(boolean visible);

    /** True while a preview is shown. */
    boolean isFullscreen();
}
