package com.zenrenix.taxophone.provider.saved_addresses_provider;

public class SavedAddressesProvider {
    public static SavedAddressesProvider getInstance() { return null; }
}
