/*
 * The geometry and style setters only store values here; MapKit redraws the circle when they
 * change.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

/** Stand-in for Yandex MapKit's CircleMapObject: a drawn circle. */
public class CircleMapObject extends MapObject {

    private Circle geometry;
    private int fillColor;
    private float strokeWidth;

    CircleMapObject(Circle geometry) {
        this.geometry = geometry;
    }

    public Circle getGeometry() {
        return geometry;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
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
