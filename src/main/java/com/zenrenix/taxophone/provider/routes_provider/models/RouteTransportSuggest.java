package com.zenrenix.taxophone.provider.routes_provider.models;

/**
 * A route-transport line offered for the client's trip, and which way along it the client goes
 * (forward: the line's direct way; otherwise its way back).
 */
public class RouteTransportSuggest {

    private final Route route;
    private final boolean forward;

    public RouteTransportSuggest(Route route, boolean forward) {
        this.route = route;
        this.forward = forward;
    }

    public Route getRoute() {
        return route;
    }

    public boolean isForward() {
        return forward;
    }
}
