package com.zenrenix.taxophone.provider.cached_parameters_repository.model;

/**
 * Server data that is also kept on the device, with where the copy in hand comes from. A copy read
 * back from storage is unchecked until the server confirmed it (CACHE_CHECKED) or sent it anew
 * (NETWORK_VALID); only those count as valid. The origin is not stored with the data.
 */
public abstract class CacheableData {

    public enum CacheDataType {
        /** Read from storage; the server has not confirmed it in this run. */
        CACHE_UNCHECKED,
        /** Read from storage and confirmed as current. */
        CACHE_CHECKED,
        /** Just loaded from the server. */
        NETWORK_VALID
    }

    private transient CacheDataType cacheType = CacheDataType.CACHE_UNCHECKED;

    public CacheDataType getCacheType() {
        return cacheType != null ? cacheType : CacheDataType.CACHE_UNCHECKED;
    }

    public void setCacheType(CacheDataType cacheType) {
        this.cacheType = cacheType;
    }

    /** The data is there and was confirmed or loaded in this run. */
    public static boolean isCachedDataValid(CacheableData data) {
        return data != null && data.getCacheType() != CacheDataType.CACHE_UNCHECKED;
    }
}
