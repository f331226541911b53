package com.yandex.mapkit;

/**
 * Stand-in for Yandex MapKit's Animation (the SDK is not on Maven Central): how a camera move is
 * animated, a type and a duration in seconds.
 */
public class Animation {

    public enum Type {
        SMOOTH,
        LINEAR
    }

    private final Type type;
    private final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }

    public Type getType() {
        return type;
    }

    public float getDuration() {
        return duration;
    }
}
