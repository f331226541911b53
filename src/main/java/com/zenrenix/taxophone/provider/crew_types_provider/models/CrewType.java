package com.zenrenix.taxophone.provider.crew_types_provider.models;

public class CrewType {
    public enum CrewGroupProperties { NORMAL, SUPER_GROUP, PARTNER, FRAME_PARTNER, BUSES, DELIVERY }
}
