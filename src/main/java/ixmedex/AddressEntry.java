package ixmedex;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

public class AddressEntry {
    /**
     * Package-private, so only code in ixmedex reads or sets the index.
     */
    int index;
    public AddressBeforeCreating address;

    public AddressEntry(AddressBeforeCreating address, int index) {
        this.address = address;
        this.index = index;
    }
}
