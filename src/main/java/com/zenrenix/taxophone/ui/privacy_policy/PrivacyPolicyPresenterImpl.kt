/*
 * Turns the cached company HTML text into the policy screen content. The mode set by the activity
 * decides the title, whether back is allowed and whether an accept action is offered. Dependencies
 * are filled from the application component during construction, but the view arrives later
 * through attachView. Because of that, setupTopBar and showContent need attachView to have run
 * first, or the lateinit view throws.
 */
package com.zenrenix.taxophone.ui.privacy_policy

import analytics.Analytics
import android.content.Context
import android.os.Bundle
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import config.ConfigManager
import company.cache.TaxiCompanyCache
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import navigation.NavigationScreens
import javax.inject.Inject
import privacy_policy.PrivacyPolicyState
import privacy_policy.PrivacyPolicyView
import actions.Action
import callbacks.Callback

/**
 * Presenter для работы с PrivacyPolicyView
 */
class PrivacyPolicyPresenterImpl(
        private val context: Context
) : PrivacyPolicyPresenter {

    @Inject
    lateinit var htmlProvider: TaxiCompanyCache

    @Inject
    lateinit var authProvider: ConfigManager

    @Inject
    lateinit var analyticsProvider: Analytics

    override var listener: PrivacyPolicyPresenter.Listener? = null
    private lateinit var view: PrivacyPolicyView
    /**
     * Starts as UNKNOWN. Until it is set, showContent shows nothing, the title is empty and back
     * is allowed.
     */
    override var mode: PrivacyPolicyState = PrivacyPolicyState.UNKNOWN

    init {
        attachInjected()
    }

    override fun attachView(vew: Any) {
        // The untyped argument is cast, so anything that is not a PrivacyPolicyView throws
        // ClassCastException.
        bindView(vew as PrivacyPolicyView)
    }

    override fun setupTopBar(topBarView: TopBarView, activityContainer: Action?) {
        view.showTopBar(topBarView, activityContainer, getTitle(), canGoBack())
    }

    override fun showContent() {
        when {
            mode === PrivacyPolicyState.CURRENT -> {
                view.showText(buildPolicyText())
            }
            mode === PrivacyPolicyState.UPDATED -> {
                view.showTextWithAction(buildPolicyText(), createAcceptAction())
            }
        }
    }

    override fun trackScreen(activity: AppCompatActivity, clazz: Class<*>) {
        analyticsProvider.logScreenView(
                activity,
                NavigationScreens.PRIVACY_POLICY,
                clazz,
                Bundle()
        )
    }

    override fun start() {}

    override fun detachView() {}

    override fun canGoBack(): Boolean {
        // Only UPDATED blocks back; CURRENT and UNKNOWN both allow it.
        return mode !== PrivacyPolicyState.UPDATED
    }

    private fun buildPolicyText(): Spanned {
        // The text comes from the TaxiCompanyCache singleton. A null value is replaced by an empty
        // string, so an empty policy is rendered instead of failing, and legacy mode keeps block
        // tags on their own lines.
        val text = TaxiCompanyCache.getInstance().defaultText ?: ""
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    private fun createAcceptAction(): Callback {
        // On accept, the acceptance is recorded through the config manager first, then the
        // listener is told. With no listener set, only the acceptance is stored.
        return Callback {
            authProvider.acceptPrivacyPolicy()
            listener?.onPolicyAccepted()
        }
    }

    fun bindView(view: PrivacyPolicyView) {
        this.view = view
    }

    private fun getTitle(): String = when (mode) {
        PrivacyPolicyState.CURRENT -> context.getString(R.string.activity_privacy_policy_title)
        PrivacyPolicyState.UPDATED -> context.getString(R.string.privacy_policy_changes)
        else -> ""
    }

    fun attachInjected() {
        // Fills the three @Inject fields from the application's presenter component. This runs
        // from init, so they are ready before any other method is called.
        TaxophoneApplication.getInstance().getAppComponent().getPresenterComponent()
                .inject(this)
    }
}
