package com.zenrenix.taxophone.ui.favorite

import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress

internal class AddressSearchSuccessFunction(private val receiver: FavoriteAddressesPresenter) {
    /**
     * A null result reaches showSuggestedAddresses unchanged, not as empty.
     */
    operator fun invoke(list: ArrayList<SuggestedAddress>?) = receiver.showSuggestedAddresses(list)
}
