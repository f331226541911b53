package com.yandex.mapkit.map;

public class MapWindow {
}
