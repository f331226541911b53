package com.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A bank card as the app handles it: one being bound ({@link CardForGate}) or one saved at the
 * gateway ({@link CardForStorage}).
 */
public interface CommonCard {
    String getNumber();
}
