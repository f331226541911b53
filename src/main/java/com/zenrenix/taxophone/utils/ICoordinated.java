package com.zenrenix.taxophone.utils;

/** Something that has a place on the map. */
public interface ICoordinated {

    double getLatitude();

    double getLongitude();
}
