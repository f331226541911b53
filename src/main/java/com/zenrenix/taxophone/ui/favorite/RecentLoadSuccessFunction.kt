package com.zenrenix.taxophone.ui.favorite

import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress

internal class RecentLoadSuccessFunction(private val receiver: FavoriteAddressesPresenter) {
    /**
     * A null list reaches applyHistory as is, not as empty.
     */
    operator fun invoke(list: List<HistoryAddress>?) = receiver.applyHistory(list)
}
