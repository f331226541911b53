package com.zenrenix.taxophone.ui.favorite

internal class AddressSearchSuccessFunctionB(private val receiver: FavoriteAddressesPresenter) {
    /**
     * A null result reaches onAddressSearchSuccess unchanged, not as empty.
     */
    operator fun invoke(list: ArrayList<Any>?) = receiver.onAddressSearchSuccess(list)
}
