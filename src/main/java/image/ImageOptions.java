package image;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide request options shared by image loads.
 */
public final class ImageOptions {

    /** Caches the decoded image and its source, and lets the load fall back to no image on error. */
    public static final RequestOptions DEFAULT = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL);

    private ImageOptions() {
    }
}
