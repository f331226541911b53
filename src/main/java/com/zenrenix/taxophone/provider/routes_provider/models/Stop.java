package com.zenrenix.taxophone.provider.routes_provider.models;

public class Stop {
}
