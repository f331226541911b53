package com.yandex.runtime.image;

import android.graphics.Bitmap;

/** Stand-in for Yandex MapKit's ImageProvider: the picture of a placemark. */
public class ImageProvider {

    private final Bitmap image;
    private final String id;

    private ImageProvider(Bitmap image, String id) {
        this.image = image;
        this.id = id;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, String.valueOf(System.identityHashCode(bitmap)));
    }

    /**
     * cacheable is ignored here; MapKit uses it to decide whether to cache the image under id.
     */
    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        return new ImageProvider(bitmap, id);
    }

    public Bitmap getImage() {
        return image;
    }

    public String getId() {
        return id;
    }
}
