package com.yandex.mapkit.map;

public interface CameraListener {
}
