package androidx.car.app;

import android.view.Surface;

import androidx.annotation.Nullable;

/**
 * Stand-in for androidx.car.app (the Android Auto library, not served to this build): the surface
 * a car screen gives the app to draw on, with its size in pixels and density.
 */
public final class SurfaceContainer {
    @Nullable
    private final Surface surface;
    private final int width;
    private final int height;
    private final int dpi;

    public SurfaceContainer(@Nullable Surface surface, int width, int height, int dpi) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    @Nullable
    public Surface getSurface() {
        return surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDpi() {
        return dpi;
    }
}
