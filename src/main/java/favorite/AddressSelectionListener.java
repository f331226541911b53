/*
 * Callback that receives a selected address as an AddressBeforeCreating.
 */
package favorite;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

public interface AddressSelectionListener {
    void onAddressSelected(AddressBeforeCreating address);
}
