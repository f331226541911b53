package com.zenrenix.taxophone.ui.favorite

/**
 * Hands a failed recent load to the presenter's handleHistoryError.
 */
internal class RecentLoadFailureFunction(private val receiver: FavoriteAddressesPresenter) {
    operator fun invoke(throwable: Throwable) = receiver.handleHistoryError(throwable)
}
