package com.zenrenix.taxophone.utils;

/** Something that has a place on the map. */
public interface ICoordinated {

    double getLatitude();

    double getLongitude();

    /** False when the place has no position yet (both coordinates 0). */
    boolean withCoordinates();
}
