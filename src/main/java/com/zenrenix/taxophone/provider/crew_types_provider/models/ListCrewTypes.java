package com.zenrenix.taxophone.provider.crew_types_provider.models;

public class ListCrewTypes {
}
