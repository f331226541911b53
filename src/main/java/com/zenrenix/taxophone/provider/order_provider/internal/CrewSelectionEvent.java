package com.zenrenix.taxophone.provider.order_provider.internal;

public class CrewSelectionEvent {
}
