package com.yandex.mapkit.geometry;

public class Point {
}
