package com.zenrenix.taxophone.ui.favorite

internal class FavoriteLoadSuccessFunction(private val receiver: FavoriteAddressesPresenter) {
    /**
     * A null list reaches onFavoriteLoadSuccess as is, not as empty.
     */
    operator fun invoke(list: List<Any>?) = receiver.onFavoriteLoadSuccess(list)
}
