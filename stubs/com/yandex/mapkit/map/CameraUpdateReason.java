package com.yandex.mapkit.map;

public enum CameraUpdateReason {
}
