package com.yandex.mapkit;

public class Animation {
}
