/*
 * Hides the keyboard of the presenter's view each time it runs.
 */
package com.zenrenix.taxophone.ui.favorite

internal class ViewRefreshActionA(
    private val presenter: FavoriteAddressesPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.view.hideKeyboard()
    }
}
