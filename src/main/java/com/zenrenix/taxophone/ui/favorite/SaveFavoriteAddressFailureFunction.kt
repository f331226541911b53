package com.zenrenix.taxophone.ui.favorite

internal class SaveFavoriteAddressFailureFunction(private val receiver: FavoriteAddressesPresenter) {
    /**
     * Hands a failed save to the presenter's handleSaveError.
     */
    operator fun invoke(throwable: Throwable) = receiver.handleSaveError(throwable)
}
