package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's MapObjectCollection: a layer of map objects, drawn above the layers
 * with a smaller z-index. Objects are kept in a list; nothing is rendered.
 */
public class MapObjectCollection extends MapObject {

    private final List<MapObject> objects = new ArrayList<>();
    private float zIndex;

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection());
    }

    /** A placemark with no position or icon yet. */
    public PlacemarkMapObject addPlacemark() {
        return add(new PlacemarkMapObject(new Point(0, 0), null));
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider icon) {
        return add(new PlacemarkMapObject(point, icon));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public PolygonMapObject addPolygon(Polygon polygon) {
        return add(new PolygonMapObject(polygon));
    }

    public CircleMapObject addCircle(Circle circle) {
        return add(new CircleMapObject(circle));
    }

    private <T extends MapObject> T add(T object) {
        objects.add(object);
        return object;
    }

    public void remove(MapObject object) {
        if (objects.remove(object)) {
            object.invalidate();
        }
    }

    public void clear() {
        for (MapObject object : objects) {
            object.invalidate();
        }
        objects.clear();
    }

    public int size() {
        return objects.size();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
