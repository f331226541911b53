/*
 * Animates the presenter's top bar in only when it is gone, then sets the previous mode before
 * applying the mode.
 */
package com.zenrenix.taxophone.ui.favorite

import android.view.View
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations

internal class ShowTopBarAction(
    private val presenter: FavoriteAddressesPresenter,
) : Function0<Unit> {
    override fun invoke() {
        if (presenter.view.topBar.visibility == View.GONE) {
            ViewAnimations.showHeader(presenter.view.topBar) {}
        }
        // Runs whether or not the bar was hidden.
        presenter.setMode(presenter.previousMode)
        presenter.applyMode()
    }
}
