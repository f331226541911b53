package com.zenrenix.taxophone.provider.road_events_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

/** Turns the server's road event objects into {@link RoadEvent}s. */
public final class VelvaDexConverter {

    private static final Gson GSON = new Gson();

    private VelvaDexConverter() {
    }

    /** The events read from the JSON objects; objects that can't be read are left out. */
    public static List b(List source) {
        List<RoadEvent> events = new ArrayList<>();
        if (source == null) {
            return events;
        }
        for (Object item : source) {
            if (item instanceof RoadEvent) {
                events.add((RoadEvent) item);
            } else if (item instanceof JsonObject) {
                try {
                    events.add(GSON.fromJson((JsonObject) item, RoadEvent.class));
                } catch (JsonParseException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }
        return events;
    }
}
