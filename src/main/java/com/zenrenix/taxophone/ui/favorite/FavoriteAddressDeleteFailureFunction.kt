package com.zenrenix.taxophone.ui.favorite

internal class FavoriteAddressDeleteFailureFunction(private val receiver: FavoriteAddressesPresenter) {
    /**
     * Hands a failed delete to the presenter's handleRemoveError.
     */
    operator fun invoke(throwable: Throwable) = receiver.handleRemoveError(throwable)
}
