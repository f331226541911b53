/*
 * Stroke colour, width and turn radius are only stored here; MapKit draws the line with them.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

/** Stand-in for Yandex MapKit's PolylineMapObject: a drawn line with its colour and width. */
public class PolylineMapObject extends MapObject {

    private final Polyline geometry;
    private int strokeColor;
    private float strokeWidth;
    private float turnRadius;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getTurnRadius() {
        return turnRadius;
    }

    public void setTurnRadius(float turnRadius) {
        this.turnRadius = turnRadius;
    }
}
