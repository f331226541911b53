package com.yandex.mapkit;

public class MapKitFactory {
}
