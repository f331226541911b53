package com.zenrenix.taxophone.provider.crews_provider.models;

public class KeyPoint {
}
