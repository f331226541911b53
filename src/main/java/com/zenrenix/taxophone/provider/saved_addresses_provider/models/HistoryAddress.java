package com.zenrenix.taxophone.provider.saved_addresses_provider.models;

public class HistoryAddress {
    public static class SortComparator {}
}
