/*
 * Drives the guide pager for GuidesActivity: it reads the guide list from the injected
 * GuidesProvider, hands the view a renderer that binds each step's title, description, step text
 * and image, and installs the close, next and last-page handlers. The activity calls setGuideMode,
 * setGuideStepListener and bindView before dismiss, which builds the pager. The close and next
 * handlers report the end back through the GuideStepListener, and user actions are logged through
 * the analytics provider. Images come from bundled assets when a local copy exists, otherwise from
 * the network with a local thumbnail, and the ProgressBar is hidden once Glide finishes either
 * way.
 */
package com.zenrenix.taxophone.ui.guides

import analytics.Analytics
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import guidesdata.GuidesProvider
import logging.ErrorLogger
import navigation.NavigationScreens
import text.ScreenUtils
import javax.inject.Inject

class GuidesPresenterImpl constructor(private val context: Context) : GuidesScreen {

    @Inject
    lateinit var guidesProvider: GuidesProvider

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var loggingProvider: ErrorLogger

    private var testMode = false

    /**
     * UNKNOWN until the activity sets it; skipGuide treats any mode other than AUTO as a manual
     * open.
     */
    private var guideMode = GuidesScreen.GuideMode.UNKNOWN

    override fun getGuideMode(): GuidesScreen.GuideMode = guideMode

    override fun setGuideMode(mode: GuidesScreen.GuideMode) {
        guideMode = mode
    }

    private lateinit var view: GuidesView

    /**
     * Null until setGuideStepListener; while it is null, dismiss installs only the last-page
     * handler.
     */
    private var callback: GuidesScreen.GuideStepListener? = null

    private var active = false

    private val imageWidth: Int = ScreenUtils.getScreenWidth()

    /**
     * 65% of the screen height, e.g. 2000 px gives 1300. Both sizes are computed once at
     * construction and passed to Glide's override for every image.
     */
    private val imageHeight: Int = (ScreenUtils.getScreenHeight() * 0.65f).toInt()

    private val loader: GuidesView.GuideItemRenderer

    init {
        injectDependencies()
        loader = createLoader()
    }

    override fun setView(view: GuidesView) {
        this.view = view
    }

    override fun setActive(active: Boolean) {
        this.active = active
    }

    override fun skipGuide() {
        if (guideMode == GuidesScreen.GuideMode.AUTO) {
            analyticsProvider.logEvent("on_guides_auto_open", Bundle())
        } else {
            analyticsProvider.logEvent("on_guides_manually_open", Bundle())
        }
    }

    /**
     * Casts the argument; a null or a value that is not a GuidesView makes the cast throw.
     */
    override fun bindView(view: Any?) {
        setView(view as GuidesView)
    }

    override fun setGuideStepListener(listener: GuidesScreen.GuideStepListener?) {
        callback = listener
    }

    /**
     * Needs bindView first, since view is lateinit. The next button only appears when the provider
     * holds at least one guide, and the guide count read here is fixed into the adapter.
     */
    override fun dismiss() {
        callback?.let {
            view.showStep(loader, it.getFragment(), guidesProvider.guides.size)
            view.setDismissButton(createDismissHandler())
            view.updateLoading(guidesProvider.guides.size > 0, createNextHandler())
        }
        // Installed even without a listener, so reaching the last page is logged either way.
        view.setNextButtonAction(createScrollEndHandler())
    }

    override fun onPause() {}

    override fun showIntro() {
        guidesProvider.refresh()
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().getPresenterComponent().inject(this)
    }

    override fun openGuideActivity(activity: AppCompatActivity, screenName: Class<*>) {
        analyticsProvider.logScreenView(activity, NavigationScreens.GUIDES, screenName, Bundle())
    }

    private fun createScrollEndHandler(): () -> Unit {
        return {
            analyticsProvider.logEvent("on_guides_scroll_to_end", Bundle())
        }
    }

    private fun createProgressListener(bar: ProgressBar): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            /**
             * Both callbacks return false, so Glide still sets the image or error on the target;
             * the listener only hides the bar.
             */
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                bar.visibility = View.GONE
                return false
            }

            /**
             * Any exception while hiding the bar goes to the error logger instead of propagating.
             */
            override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                try {
                    bar.visibility = View.GONE
                } catch (ex: Exception) {
                    loggingProvider.log(ex)
                }
                return false
            }
        }
    }

    /**
     * Like createProgressListener, but leaves the bar alone when showProgress is false, because
     * loadImage has already hidden it in that case.
     */
    private fun createConditionalProgressListener(showProgress: Boolean, bar: ProgressBar): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                if (showProgress) {
                    bar.visibility = View.GONE
                }
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                try {
                    if (showProgress) {
                        bar.visibility = View.GONE
                    }
                } catch (ex: Exception) {
                    loggingProvider.log(ex)
                }
                return false
            }
        }
    }

    private fun createLoader(): GuidesView.GuideItemRenderer {
        return object : GuidesView.GuideItemRenderer {
            override fun bindTitle(position: Int, stepTitle: TextView) {
                val step = guidesProvider.getGuide(position)
                stepTitle.text = step?.title
            }

            override fun bindDescription(position: Int, stepDescription: TextView) {
                val step = guidesProvider.getGuide(position)
                stepDescription.text = step?.description
            }

            override fun getStepText(position: Int): String? {
                val step = guidesProvider.getGuide(position)
                return step?.stepText
            }

            /**
             * Picks a source after showing the bar: the bundled asset at the URL's local path when
             * it exists, otherwise the URL itself.
             */
            override fun loadImage(imageUrl: String, imageView: ImageView, progress: ProgressBar, showProgress: Boolean) {
                var imageUrl = imageUrl
                if (testMode && imageUrl.isNotEmpty()) {
                    imageUrl = imageUrl.replace("media.stage-host.example", "media-stage.example")
                }
                // The bar is shown before every load, and hidden again for a bundled image loaded
                // without progress; the listeners below hide it on success or failure.
                progress.visibility = View.VISIBLE
                if (guidesProvider.existsInAssets(guidesProvider.getLocalPath(imageUrl), context.assets)) {
                    if (!showProgress) {
                        progress.visibility = View.GONE
                    }
                    // The asset is already local, so neither disk nor memory cache is used; the
                    // image is scaled to imageWidth by imageHeight over a black placeholder.
                    Glide.with(context).load(Uri.parse(guidesProvider.toUri(guidesProvider.getLocalPath(imageUrl)))).listener(createConditionalProgressListener(showProgress, progress)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.black))).skipMemoryCache(true).override(imageWidth, imageHeight).into(imageView)
                } else {
                    // The full image is disk-cached with ALL, while a thumbnail loads uncached
                    // from the local path that resolveUri derives from the file name. Both
                    // requests carry a progress listener, so whichever finishes first hides the
                    // bar.
                    Glide.with(context).load(imageUrl).thumbnail(Glide.with(context).load(resolveUri(imageUrl)).diskCacheStrategy(DiskCacheStrategy.NONE).listener(createProgressListener(progress))).diskCacheStrategy(DiskCacheStrategy.ALL).listener(createProgressListener(progress)).placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.black))).skipMemoryCache(true).override(imageWidth, imageHeight).into(imageView)
                }
            }
        }
    }

    /**
     * Maps a URL to a local file URI: file name, then local path, then URI string, parsed into a
     * Uri.
     */
    private fun resolveUri(s: String): Uri {
        val fileName = GuidesProvider.getInstance().getFileName(s)
        val imagePath: String = GuidesProvider.getInstance().toUri(GuidesProvider.getInstance().getLocalPath(fileName))
        return Uri.parse(imagePath)
    }

    /**
     * Calls the listener first, so the activity's finish is requested before the close event is
     * logged; the log call still runs afterwards.
     */
    private fun createDismissHandler(): () -> Unit {
        return {
            callback?.onGuideFinished()
            analyticsProvider.logEvent("on_guides_closed", Bundle())
        }
    }

    /**
     * Advances while the position is below the last index and finishes on the last. With 3 guides,
     * presses on positions 0 and 1 move forward and a press on position 2 ends the guide. The
     * guide count is read at press time.
     */
    private fun createNextHandler(): (Int) -> Unit {
        return { currentPosition ->
            if (currentPosition < guidesProvider.guides.size - 1) {
                view.next()
            } else {
                callback?.onGuideFinished()
            }
        }
    }
}
