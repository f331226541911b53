package com.zenrenix.taxophone.provider.order_provider.models.auction;

public class AuctionRequestParam {
}
