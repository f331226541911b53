/*
 * Runs the sign-in screen: an injected view tied to a presenter, where the view's display state
 * decides what back does. Start arguments come from the companion's startAuth, which also stores a
 * static close callback. Leaving the screen runs runFinishCallback, which may open the main screen
 * and fires that callback once. Results from other activities under four request codes feed
 * images, image URIs or an SMS message into the presenter. Lifecycle hooks notify the presenter of
 * resume, pause and destroy, and night-mode changes recreate the activity.
 */
package com.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import actions.Action
import base.BaseActivity2
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import components.AuthComponent
import javax.inject.Inject
import modules.AuthModule
import navigation.NavigationScreens
import prefs.AppPrefs
import ixmedex.ThemeHelper

class AuthActivity : BaseActivity2(), Action, AuthFragmentView.AuthListener {

    @Inject
    lateinit var presenter: AuthPresenter

    @Inject
    lateinit var view: AuthViewState

    lateinit var topBarView: TopBarView

    lateinit var container: ViewGroup

    var screenRoot: ConstraintLayout? = null

    /**
     * When true, leaving the screen skips launching MainActivity, so the user returns to whatever
     * screen lies beneath.
     */
    private var backToUserInfo = false

    /**
     * A missing key reads as false; with no extras at all, neither the field nor the submit flag
     * is changed.
     */
    private fun readStartArgs(bundle: Bundle?) {
        bundle?.let {
            backToUserInfo = it.getBoolean(BACK_TO_USER_INFO)
            val startMode = it.getBoolean(START_MODE)
            presenter.setSubmitEnabled(startMode)
        }
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById<ConstraintLayout>(R.id.screen_root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        initViews()
        injectDependencies()

        showContentView(container.getId(), view as View)

        presenter.attachView(view)
        presenter.setListener(this)
        presenter.start()
        presenter.setupTopBar(topBarView, this)
        // Read after presenter.start, so the submit flag from the intent is applied after start
        // has run.
        readStartArgs(getIntent().getExtras())
    }

    override fun onDestroy() {
        // Loading is cleared before the view is detached.
        presenter.setLoading(false)
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.hideKeyboard()
        presenter.onPhotoCaptured()
        openScreen()
    }

    override fun onPause() {
        presenter.onCameraDenied()
        super.onPause()
    }

    /**
     * Handles the Action callback, such as the top-bar back. Unlike onBackPressed, in INPUT_INFO a
     * confirmed email only clears the profile image. In the other states input is not cleared, and
     * loading is never set.
     */
    override fun call() {
        when (view.getDisplayState()) {
            AuthView.DisplayState.INPUT_INFO -> {
                if (presenter.isEmailConfirmed()) {
                    presenter.clearProfileImage()
                } else if (!presenter.isProfileUpdateAllowed()) {
                    presenter.showKeyboard()
                    presenter.clearInput()
                    runFinishCallback()
                    super.onBackPressed()
                }
            }

            // In the mail and code stages, back first cancels any active code input and otherwise
            // steps back inside the flow; the activity stays open.
            AuthView.DisplayState.CHECK_MAIL,
            AuthView.DisplayState.CHECK_CODE,
            AuthView.DisplayState.MAIL_CONFIRMED ->
                if (presenter.isCodeInputEnabled()) {
                    presenter.cancelCodeInput()
                } else {
                    presenter.goBack()
                }

            else -> {
                if (!presenter.isProfileUpdateAllowed()) {
                    presenter.showKeyboard()
                    runFinishCallback()
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onDismiss() {
        presenter.showDialog(this)
    }

    fun injectDependencies() {
        AuthComponent.builder()
            .authModule(AuthModule(this))
            .build()
            .inject(this)
    }

    private fun openScreen() {
        presenter.getScreenTracker().logScreenView(
            this,
            NavigationScreens.AUTH,
            AuthActivity::class.java,
            Bundle()
        )
    }

    override fun onMenuItemSelected(id: Int) {
        showMessage(screenRoot, id, false)
    }

    override fun onPhotoDeleted() {
        super.onPhotoDeleted()
    }

    /**
     * Only RESULT_OK results are handled; other result codes and unknown request codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                846 -> {
                    // The bitmap is read from the extras entry "data" and used only if it is
                    // actually a Bitmap.
                    val imageBitmap = data?.extras?.get("data")
                    if (imageBitmap is Bitmap) {
                        presenter.setProfileImage(imageBitmap)
                    }
                }

                // The image Uri is taken from data.data, else parsed from the intent's action
                // string, else taken from the presenter's stored profile image Uri; if none
                // exists, nothing is selected.
                847 -> {
                    if (data?.data != null) {
                        val imageUri = data.data!!
                        presenter.onImageSelected(imageUri)
                    } else if (data?.action != null) {
                        val imageUri = Uri.parse(data.action)
                        if (imageUri != null) {
                            presenter.onImageSelected(imageUri)
                        }
                    } else {
                        presenter.getProfileImageUri()?.let {
                            presenter.onImageSelected(it)
                        }
                    }
                }

                845 -> {
                    data?.data?.let {
                        presenter.setProfileImageUri(it)
                    }
                }

                848 -> {
                    // Reads the SMS text placed under the Play services SMS extra key; a missing
                    // or empty message is ignored.
                    val message = data?.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")
                    message?.let {
                        if (it.isNotEmpty()) {
                            presenter.showPhoneNumber(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * The screen closes only when the presenter allows it: in INPUT_INFO with an unconfirmed email
     * and no profile update allowed, or in states other than the mail and code ones when profile
     * update is not allowed. Otherwise back either does nothing or acts within the flow.
     */
    override fun onBackPressed() {
        when (view.getDisplayState()) {
            AuthView.DisplayState.INPUT_INFO -> {
                if (!presenter.isEmailConfirmed() && !presenter.isProfileUpdateAllowed()) {
                    presenter.setLoading(true)
                    presenter.showKeyboard()
                    presenter.clearInput()
                    runFinishCallback()
                    // runFinishCallback runs before super.onBackPressed, so MainActivity is
                    // launched and the callback fires before this activity finishes.
                    super.onBackPressed()
                }
            }

            AuthView.DisplayState.CHECK_MAIL,
            AuthView.DisplayState.CHECK_CODE,
            AuthView.DisplayState.MAIL_CONFIRMED ->
                if (presenter.isCodeInputEnabled()) {
                    presenter.cancelCodeInput()
                } else {
                    presenter.goBack()
                }

            else -> {
                if (!presenter.isProfileUpdateAllowed()) {
                    presenter.showKeyboard()
                    presenter.clearInput()
                    runFinishCallback()
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * The callback is cleared after it is called, so it fires at most once per startAuth, even if
     * back is pressed again.
     */
    private fun runFinishCallback() {
        if (!backToUserInfo) {
            MainActivity.launch2(this)
        }
        finishCallback?.onClosed()
        finishCallback = null
    }

    /**
     * Follows the same night-mode rules as the other screens; recreate runs after every
     * configuration change that reaches here, whichever branch matched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppPrefs.getInstance().setDarkThemeEnabled(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppPrefs.getInstance().setDarkThemeEnabled(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    companion object {

        private const val START_MODE = "start_mode"
        private const val BACK_TO_USER_INFO = "backToUserInfo"

        // Set when the screen is started; invoked once when the user leaves it.
        private var finishCallback: BaseActivity.CloseCallback? = null

        @JvmStatic
        fun start(context: Context?) {
            startAuth(context)
        }

        @JvmStatic
        fun startWithMode(context: Context?, startMode: Boolean) {
            startAuth(context, startMode)
        }

        /**
         * Stores the callback statically before launching, replacing any earlier one; start and
         * startWithMode pass null and so drop it. When omitted, startMode and backToUserInfo
         * default to false.
         */
        fun startAuth(
            context: Context?,
            startMode: Boolean = false,
            backToUserInfo: Boolean = false,
            finishCallback: BaseActivity.CloseCallback? = null,
        ) {
            AuthActivity.finishCallback = finishCallback
            val intent = Intent(context, AuthActivity::class.java).apply {
                putExtra(START_MODE, startMode)
                putExtra(BACK_TO_USER_INFO, backToUserInfo)
            }

            context?.startActivity(intent)
        }
    }
}
