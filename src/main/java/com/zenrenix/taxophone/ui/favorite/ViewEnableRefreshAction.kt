/*
 * Re-enables saving on the presenter's view, then hides its keyboard.
 */
package com.zenrenix.taxophone.ui.favorite

internal class ViewEnableRefreshAction(
    private val presenter: FavoriteAddressesPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.view.apply {
            setSaveEnabled(true)
            hideKeyboard()
        }
    }
}
