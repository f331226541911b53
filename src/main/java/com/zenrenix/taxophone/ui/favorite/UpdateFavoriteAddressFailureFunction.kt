package com.zenrenix.taxophone.ui.favorite

internal class UpdateFavoriteAddressFailureFunction(private val receiver: FavoriteAddressesPresenter) {
    /**
     * Sends an update failure to the presenter's handleUpdateError.
     */
    operator fun invoke(throwable: Throwable) = receiver.handleUpdateError(throwable)
}
