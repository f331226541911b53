package com.yandex.mapkit.map;

import android.graphics.PointF;

/** Stand-in for Yandex MapKit's IconStyle: which point of the icon stands on the map point. */
public class IconStyle {

    private PointF anchor = new PointF(0.5f, 0.5f);

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public PointF getAnchor() {
        return anchor;
    }
}
