package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

public class OrderForStateResponse {
    public enum Ownership { NORMAL, FAMILY_OWNER, FAMILY_MEMBER }
}
