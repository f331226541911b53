/*
 * Runs an image-picker screen. It asks for the media-read permission that fits the Android
 * version, loads image paths from the injected PhotoSelection on an IO thread, and hands a grid
 * adapter to ImageViewerView. A tap on a cell opens a full-screen bitmap preview through Glide,
 * and selection toggles report a count label and a top-bar background to the listener. Selections
 * are seeded from PhotoSelection and written back to it when the top-bar action runs. setView
 * should come before any permission or load callback, because view is lateinit and most paths use
 * it.
 */
package com.zenrenix.taxophone.ui.media_viewer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import recycler.BaseAdapter
import analytics.Analytics
import topbar.BackgroundType
import photos.PhotoSelection
import text.ScreenUtils
import imageviewer.ImageViewerView
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import logging.ErrorLogger
import media.MediaAdapter
import java.io.File
import javax.inject.Inject

class ImageViewerPresenter(private val context: Context) : MediaViewerScreen {

    @Inject
    lateinit var contentProvider: PhotoSelection

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var analyticsProvider: Analytics

    /**
     * Set only through setView; any callback that runs before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: ImageViewerView

    /**
     * Stays null until the first successful image load builds it in createAdapter.
     */
    var adapter: MediaAdapter? = null
        private set

    private var listener: MediaViewerScreen.MediaViewerListener? = null

    /**
     * Set by loadMedia. When it is non-empty, that path is previewed as soon as images load, and
     * isPlaying reports true.
     */
    private var searchQuery: String? = null

    private val disposables = CompositeDisposable()

    init {
        injectDependencies()
    }

    /**
     * Runs after each selection toggle. The count is formatted into the selection-count string,
     * but with nothing selected the title and a white bar replace it.
     */
    private fun refreshSelectionState() {
        val selectedCount = adapter!!.selectedItems.size.coerceAtLeast(0)
        val selectedText = context.getString(R.string.image_viewer_selection_count)

        listener?.onSourceChanged(String.format(selectedText, selectedCount))

        if (selectedCount <= 0) {
            showTitle()

            listener?.onStateChanged(BackgroundType.WHITE)
        } else {
            listener?.onStateChanged(BackgroundType.CLEAR)
        }
    }

    /**
     * Integer division. For example, 1048 px of available width with a 300 px start size gives 3
     * columns. If no width is known it falls back to 2.
     */
    private fun getColumnCount(): Int {
        val totalWidth = getAvailableWidth()

        // Если размер получен, рассчитываем на основе требуемого размера ячейки
        return if (totalWidth > 0) {
            totalWidth / context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
        } else 2
    }

    /**
     * The same width split evenly, so 1048 / 3 gives 349 px per cell. Without a width, each cell
     * uses the start size.
     */
    private fun getItemWidth(numColumns: Int): Int {
        val totalWidth = getAvailableWidth()

        // Если размер получен, рассчитываем на основе требуемого размера ячейки
        return if (totalWidth > 0) {
            (totalWidth / numColumns)
        } else context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
    }

    private fun getAvailableWidth(): Int {
        val octa = context.resources.getDimension(R.dimen.octa_1_margin).toInt()

        // The margin is taken off both sides of the screen.
        return ScreenUtils.getScreenWidth() - octa * 2
    }

    /**
     * Keeps only the part after the last slash and shortens names longer than 25 characters. For
     * example, "holiday_photo_from_the_beach.jpeg" (33 characters) becomes
     * "holiday_ph...beach.jpeg". Strings with no slash come back unchanged, whatever their length.
     */
    private fun formatFileName(fileName: String): String {
        var formattedFileName = fileName

        if (formattedFileName.isNotEmpty()) {
            val index = formattedFileName.lastIndexOf("/")

            if (index > -1) {
                formattedFileName = formattedFileName.substring(index + 1).trim()

                val maxLength = 25

                if (formattedFileName.length > maxLength) {
                    val firstPart = formattedFileName.substring(0, 10).trim()
                    val secondPart = formattedFileName.substring(formattedFileName.length - 10).trim()

                    formattedFileName = firstPart + "..." + secondPart
                }
            }
        }

        return formattedFileName
    }

    /**
     * Decodes the file at screen size with a full disk cache, and shows the error drawable on
     * failure. The target is a CustomTarget rather than a view, so the bitmap is pushed to
     * view.showPreview by hand. Exceptions thrown there are logged rather than propagated.
     */
    private fun loadPreviewImage(filePath: String) {
        val height = ScreenUtils.getScreenHeight()
        val width = ScreenUtils.getScreenWidth()

        Glide.with(context)
            .asBitmap()
            .load(Uri.fromFile(File(filePath)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_photo_load_error)
            .apply(RequestOptions().override(width, height))
            .into(object : CustomTarget<Bitmap>() {

                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    try {
                        view.showPreview(resource)

                    } catch (exception: Exception) {
                        loggingProvider.log(exception)
                    }
                }
            })
    }

    /**
     * Sets the cell width before the items so cells are sized from the start. If PhotoSelection
     * already holds a selection, it is copied in. The action button and clear bar then appear only
     * when no searchQuery preview is open.
     */
    private fun createAdapter(items: ArrayList<String>): MediaAdapter {
        adapter = MediaAdapter(context).also {
            it.setItemWidth(getItemWidth(getColumnCount()))
            it.setItems(items)
            it.setItemClickListener(createPhotoClickListener())
            it.setSelectionEnabled(true)
            it.setSelectionListener(createSelectionListener())
        }

        if (!contentProvider.getSelectedImages().isNullOrEmpty()) {
            adapter!!.selectedItems.clear()
            adapter!!.selectedItems.addAll(contentProvider.getSelectedImages())
            adapter!!.setSelectionEnabled(true)

            view.setActionButtonVisible(searchQuery.isNullOrEmpty())

            if (searchQuery.isNullOrEmpty()) {
                listener?.onStateChanged(BackgroundType.CLEAR)
            } else {
                listener?.onStateChanged(BackgroundType.WHITE)
            }
        }

        return adapter!!
    }

    private fun createSelectionListener(): MediaAdapter.SelectionListener {
        return object : MediaAdapter.SelectionListener {

            /**
             * Payload false asks for a partial rebind of that one cell. After that, the label is
             * refreshed and the action button is shown only while at least one item is selected.
             */
            override fun onSelectionChanged(position: Int) {
                adapter!!.toggleSelection(position)
                adapter!!.notifyItemChanged(position, false)

                refreshSelectionState()
                view.setActionButtonVisible(isReady())
            }
        }
    }

    private fun createPhotoClickListener(): BaseAdapter.ItemClickListener {
        return BaseAdapter.ItemClickListener { position ->
            if (adapter == null) return@ItemClickListener

            // Out-of-range positions and empty paths are ignored. Opening a preview hides the
            // action button and shows the shortened file name as the source.
            if (position < adapter!!.items.size) {
                val filePath = adapter!!.items[position]

                if (!filePath.isNullOrEmpty()) {
                    loadPreviewImage(filePath)

                    view.setActionButtonVisible(false)
                    listener?.onSourceChanged(formatFileName(filePath))
                }
            }
        }
    }

    /**
     * Each call adds a new subscription to the shared container, so onDestroy cancels it. Results
     * arrive on the main thread, where the view is touched.
     */
    private fun loadImages() = disposables.add(contentProvider.observeImages()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(::onImagesLoadSuccess, ::onImagesLoadFailure))

    /**
     * Uses READ_MEDIA_IMAGES on API 33+ and READ_EXTERNAL_STORAGE below that. Every emitted result
     * passes through onPermissionDenied, which acts only on refusals. lastElement reduces the
     * stream to its final result.
     */
    private fun requestImagePermission(hostActivity: AppCompatActivity): Maybe<Permission> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(hostActivity).requestEach(Manifest.permission.READ_MEDIA_IMAGES)
                .doOnNext {
                    if (it.name == Manifest.permission.READ_MEDIA_IMAGES) {
                        onPermissionDenied(it)
                    }
                }
                .lastElement()
        } else {
            RxPermissions(hostActivity).requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                .doOnNext {
                    if (it.name == Manifest.permission.READ_EXTERNAL_STORAGE) {
                        onPermissionDenied(it)
                    }
                }
                .lastElement()
        }
    }

    private fun showTitle() = listener?.onSourceChanged(context.getString(R.string.image_viewer_title))

    // Возвращает true, если разрешение ещё не выдано
    private fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Hands the adapter's selection to PhotoSelection (null if no adapter exists yet), then tells
     * the listener to pause.
     */
    private fun applySelection() {
        contentProvider.setSelectedImages(adapter?.selectedItems)
        listener?.onPause()
    }

    private fun onImagesLoadFailure(throwable: Throwable) {
        loggingProvider.log(throwable)

        view.showError(context.resources.getString(R.string.image_viewer_images_load_error_msg))
    }

    private fun onImagesLoadSuccess(images: ArrayList<String>) {
        view.hideLoading()
        view.setEmptyState(images.isEmpty())

        // The preview from loadMedia opens before the grid is attached.
        if (!searchQuery.isNullOrEmpty()) {
            loadPreviewImage(searchQuery!!)

            view.setActionButtonVisible(false)
            listener?.onSourceChanged(formatFileName(searchQuery!!))
        }

        view.showAdapter(createAdapter(images), getColumnCount())
    }

    private fun onPermissionProcessFailure(throwable: Throwable) {
        loggingProvider.log(throwable)

        view.showError(context.resources.getString(R.string.image_viewer_permission_error_msg))
    }

    /**
     * Loads images only when the granted permission is the one this API level uses.
     */
    private fun onPermissionProcessSuccess(permission: Permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (permission.name == Manifest.permission.READ_EXTERNAL_STORAGE && permission.granted) {
                loadImages()
            }
        } else {
            if (permission.name == Manifest.permission.READ_MEDIA_IMAGES && permission.granted) {
                loadImages()
            }
        }
    }

    /**
     * Granted results pass through silently. For refusals, the rationale flag picks between the
     * two error messages.
     */
    private fun onPermissionDenied(permission: Permission) {
        if (!permission.granted) {
            if (permission.shouldShowRequestPermissionRationale) {
                view.showError(context.getString(R.string.image_viewer_permission_forbidden_msg))
            } else {
                view.showError(context.getString(R.string.image_viewer_permission_rejected_msg))
            }
        }
    }

    override fun setHostActivity(activity: AppCompatActivity) {
        // Both the request and its result run on the main thread, because RxPermissions works
        // through the host activity.
        requestImagePermission(activity)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onPermissionProcessSuccess, ::onPermissionProcessFailure)
            .also { disposables.add(it) }
    }

    /**
     * Passing null clears the preview. The action button comes back only if something is selected,
     * and the title replaces the file name.
     */
    override fun closeViewer() {
        view.showPreview(null)
        view.setActionButtonVisible(!adapter?.selectedItems.isNullOrEmpty())

        listener?.onSourceChanged(context.getString(R.string.image_viewer_title))
    }

    override fun isPlaying() = !searchQuery.isNullOrEmpty()

    /**
     * True once the adapter exists and has at least one selected item.
     */
    override fun isReady() = (adapter?.selectedItems?.size ?: 0) > 0

    override fun isFullscreen() = view.isFullscreen()

    /**
     * hasStoragePermission is true when access is missing. In that case the listener's onPlay is
     * called; otherwise images load right away.
     */
    override fun checkPermissionAndLoad() {
        if (hasStoragePermission()) {
            listener?.onPlay()
        } else {
            loadImages()
        }
    }

    override fun loadMedia(source: String) {
        searchQuery = source
    }

    /**
     * Clears the selection in both the adapter and the collection returned by PhotoSelection. It
     * then restores the title and the white bar, and hides the action button.
     */
    override fun reloadMedia() {
        adapter.run {
            this?.setSelectionEnabled(true)
            this?.selectedItems?.clear()

            this?.notifyDataSetChanged()
        }

        view.setActionButtonVisible(false)

        contentProvider.getSelectedImages().clear()

        showTitle()

        listener?.onStateChanged(BackgroundType.WHITE)
    }

    override fun stopPlayback() {

    }

    override fun onDestroy() {
        // clear cancels pending subscriptions but leaves the container usable. clearMemory drops
        // Glide's in-memory bitmap cache.
        disposables.clear()

        Glide.get(context).clearMemory()
    }

    override fun setView(view: ImageViewerView) {
        this.view = view
    }

    override fun setMediaListener(listener: MediaViewerScreen.MediaViewerListener) {
        this.listener = listener
    }

    /**
     * Returns the injected analytics provider.
     */
    override fun getPresenter() = analyticsProvider

    /**
     * Builds a new listener on each call. Its action commits the current selection through
     * applySelection.
     */
    override fun getTopBarConfig(): TopBarView.TopBarActionListener? {
        return TopBarView.TopBarActionListener { applySelection() }
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().getPresenterComponent().inject(this)
    }
}
