package com.zenrenix.taxophone.ui.favorite

internal class AddressSearchErrorFunctionB(private val receiver: FavoriteAddressesPresenter) {
    /**
     * Routes any address search error to the presenter's handleSuggestError.
     */
    operator fun invoke(throwable: Throwable) = receiver.handleSuggestError(throwable)
}
