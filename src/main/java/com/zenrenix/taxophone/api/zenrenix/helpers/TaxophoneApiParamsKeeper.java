package com.zenrenix.taxophone.api.zenrenix.helpers;

/**
 * The names of the taxi server's address endpoints (the last segment of their path,
 * {@code /api/<name>}), which the address interceptor sends to the address server when one is set.
 */
public final class TaxophoneApiParamsKeeper {
    private static final String ADDRESSES_IN_RADIUS = "getAddressesInRadius";
    private static final String ADDRESSES_LIKE = "getAddressesLike";

    private TaxophoneApiParamsKeeper() {
    }

    /** Addresses near a point. */
    public static String getAddressesInRadiusRequest() {
        return ADDRESSES_IN_RADIUS;
    }

    /** Addresses whose text matches what the user typed. */
    public static String getAddressesLikeRequest() {
        return ADDRESSES_LIKE;
    }
}
