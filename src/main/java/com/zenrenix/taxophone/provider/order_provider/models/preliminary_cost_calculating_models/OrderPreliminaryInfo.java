package com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

public class OrderPreliminaryInfo {
    public static class Cost {}
    public enum TariffKind { REDUCED, INCREASED }
}
