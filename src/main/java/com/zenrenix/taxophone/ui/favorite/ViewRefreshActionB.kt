/*
 * Reads presenter.view at call time, then asks it to hide the keyboard.
 */
package com.zenrenix.taxophone.ui.favorite

internal class ViewRefreshActionB(
    private val presenter: FavoriteAddressesPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.view.hideKeyboard()
    }
}
