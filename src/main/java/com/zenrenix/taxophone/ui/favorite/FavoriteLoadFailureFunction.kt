package com.zenrenix.taxophone.ui.favorite

internal class FavoriteLoadFailureFunction(private val receiver: FavoriteAddressesPresenter) {
    /**
     * Hands a failed favorite load to the presenter's handleLoadFavoritesError.
     */
    operator fun invoke(throwable: Throwable) = receiver.handleLoadFavoritesError(throwable)
}
