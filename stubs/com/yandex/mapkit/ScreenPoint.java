package com.yandex.mapkit;

public class ScreenPoint {
}
