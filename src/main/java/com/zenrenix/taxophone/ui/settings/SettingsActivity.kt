/*
 * Builds the settings screen into the shared layout's content container and hands it to a
 * SettingsPresenter; attachView must come before setupTopBar and start, which both use the view.
 * The activity passes itself as the back Action, so that action and the system back both go
 * through onBackPressed.
 */
package com.zenrenix.taxophone.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import actions.Action
import app.settings.view.SettingsView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The settings screen: a SettingsView driven by a SettingsPresenter. Back closes the light/dark
 * mode picker first, then the screen.
 */
class SettingsActivity : AppCompatActivity(), Action {

    private lateinit var presenter: SettingsPresenter
    private lateinit var settingsView: SettingsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        val topBarView: TopBarView = findViewById(R.id.standard_top_bar)
        val container: ViewGroup = findViewById(R.id.content_container)

        settingsView = SettingsView(this)
        container.addView(settingsView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        presenter = SettingsPresenter(this)
        presenter.attachView(settingsView)
        presenter.setupTopBar(topBarView, this)
        presenter.start()
    }

    /**
     * Clearing the presenter's disposables here stops server replies from reaching the view after
     * the screen is gone.
     */
    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // While the light/dark picker is open, back only hides it; a second back closes the
        // screen.
        if (settingsView.lightModeSelectView.visibility == View.VISIBLE) {
            settingsView.hideLightMode()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
