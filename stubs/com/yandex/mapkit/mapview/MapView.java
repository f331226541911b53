package com.yandex.mapkit.mapview;

public class MapView extends android.widget.FrameLayout {
}
