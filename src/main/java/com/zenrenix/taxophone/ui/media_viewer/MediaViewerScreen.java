/*
 * Declares the contract for an image viewer's controller. It takes a host activity, an
 * ImageViewerView and a MediaViewerListener, loads media from a string source, and reports
 * fullscreen, playing and ready state. It also supplies a top-bar action listener. The listener
 * hears source changes, play, pause and background-type changes.
 */
package com.zenrenix.taxophone.ui.media_viewer;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import topbar.BackgroundType;

import imageviewer.ImageViewerView;
import mvp.BasePresenterView;

import presenter.ScreenPresenter;

public interface MediaViewerScreen extends BasePresenterView {

    void setMediaListener(MediaViewerListener listener);
    void setHostActivity(AppCompatActivity activity);

    void setView(ImageViewerView view);

    /** Loads the images when they may be read; else asks the listener (onPlay) to get the permission. */
    void checkPermissionAndLoad();

    void onDestroy();

    void loadMedia(String value);
    void reloadMedia();

    void stopPlayback();
    void closeViewer();

    boolean isFullscreen();
    boolean isPlaying();
    boolean isReady();

    ScreenPresenter getPresenter();

    TopBarView.TopBarActionListener getTopBarConfig();

    public interface MediaViewerListener {
        void onSourceChanged(String value);
        void onPlay();
        void onPause();
        void onStateChanged(BackgroundType state);
    }
}
