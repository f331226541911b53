/*
 * As a Function0, passes as a () -> Unit callback that hides the view's keyboard.
 */
package com.zenrenix.taxophone.ui.favorite

internal class ViewRefreshAction(
    private val presenter: FavoriteAddressesPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.view.hideKeyboard()
    }
}
