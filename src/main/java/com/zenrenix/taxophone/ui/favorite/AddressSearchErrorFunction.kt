package com.zenrenix.taxophone.ui.favorite

/**
 * Routes any address search error to the presenter's handleSuggestError.
 */
internal class AddressSearchErrorFunction(private val receiver: FavoriteAddressesPresenter) {
    operator fun invoke(throwable: Throwable) = receiver.handleSuggestError(throwable)
}
