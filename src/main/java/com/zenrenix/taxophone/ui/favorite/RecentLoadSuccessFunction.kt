package com.zenrenix.taxophone.ui.favorite

internal class RecentLoadSuccessFunction(private val receiver: FavoriteAddressesPresenter) {
    /**
     * A null list reaches onRecentLoadSuccess as is, not as empty.
     */
    operator fun invoke(list: List<Any>?) = receiver.onRecentLoadSuccess(list)
}
