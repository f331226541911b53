package com.yandex.runtime.image;

public class ImageProvider {
}
