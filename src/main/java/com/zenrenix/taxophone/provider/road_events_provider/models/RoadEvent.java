package com.zenrenix.taxophone.provider.road_events_provider.models;

public class RoadEvent {
}
