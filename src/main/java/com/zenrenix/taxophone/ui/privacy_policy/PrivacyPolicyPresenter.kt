package com.zenrenix.taxophone.ui.privacy_policy

import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import actions.Action
import privacy_policy.PrivacyPolicyState

/**
 * The privacy policy screen's presenter: shows the current policy, or the updated one that must be
 * accepted before the screen can be left.
 */
interface PrivacyPolicyPresenter {

    var listener: Listener?

    var mode: PrivacyPolicyState

    fun attachView(vew: Any)

    fun setupTopBar(topBarView: TopBarView, activityContainer: Action?)

    fun showContent()

    fun trackScreen(activity: AppCompatActivity, clazz: Class<*>)

    fun start()

    fun detachView()

    fun canGoBack(): Boolean

    /** Told when the user accepted the updated policy. */
    interface Listener {
        fun onPolicyAccepted()
    }
}
