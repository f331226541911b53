package com.zenrenix.taxophone.provider.client_info_provider.models;

import features.OrderFeatureFlags;

/**
 * The client assumed while nobody is signed in: an individual with no account of its own, who may
 * order by auction where the taxi company has auctions.
 */
public class FakeClientInfo extends ClientInfo {
    @Override
    public boolean canUseAuctionOrders() {
        return OrderFeatureFlags.isAuctionEnabled();
    }
}
