/*
 * Fill colour and stroke width are only stored here; MapKit draws the polygon with them.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polygon;

/** Stand-in for Yandex MapKit's PolygonMapObject: a filled area. */
public class PolygonMapObject extends MapObject {

    private final Polygon geometry;
    private int fillColor;
    private float strokeWidth;

    PolygonMapObject(Polygon geometry) {
        this.geometry = geometry;
    }

    public Polygon getGeometry() {
        return geometry;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
