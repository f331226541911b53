/*
 * Custom layout for the guide screen that inflates a pager, its dot indicator, a close button and
 * a next arrow, and exposes them through GuidesView. The presenter supplies the page renderer,
 * guide count and click handlers; this view only wires them to widgets and moves the pager.
 */
package com.zenrenix.taxophone.ui.guides

import adapters.GuidesPagerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.ui.base.OverscrollDisabledLayout
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils

class GuidesViewImpl(context: Context) : OverscrollDisabledLayout(context), GuidesView {

    lateinit var guidesDots: TabLayout

    lateinit var guidesPager: ViewPager

    lateinit var dismissView: TextView

    lateinit var nextImage: ImageView

    /**
     * Moves one page forward; the presenter calls this only when the current page is not the last.
     */
    override fun next() {
        guidesPager.currentItem = guidesPager.currentItem + 1
    }

    init {
        initViews()
    }

    /**
     * Adds a new page listener on each call rather than replacing one, so repeated calls would
     * fire the handler several times. It fires when the last page is selected, e.g. position 3 of
     * an adapter with 4 pages.
     */
    override fun setNextButtonAction(scrollHandler: () -> Unit) {
        guidesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(selectedPosition: Int) {
                val adapter = guidesPager.adapter
                if (adapter != null && selectedPosition == adapter.count - 1) {
                    scrollHandler()
                }
            }
        })
    }

    override fun onContentReady() {}

    /**
     * Inflating with attachToRoot true puts the layout inside this view; bindViews must come after
     * it, because the lookups find nothing before inflation.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_guides_view, this, true)
        bindViews()
        disableOverScroll(guidesPager)
    }

    private fun bindViews() {
        guidesDots = findViewById(R.id.guides_dots)
        guidesPager = findViewById(R.id.guides_pager)
        dismissView = findViewById(R.id.guides_close)
        nextImage = findViewById(R.id.guides_next)
    }

    override fun setDismissButton(clickHandler: () -> Unit) {
        // Sets the label, a tinted done icon on the right side and the click handler.
        dismissView.setText(R.string.email_informing_available_dialog_negative)

        val drawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_guides_done, R.color.guides_close_color)
        dismissView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
        dismissView.setOnClickListener { clickHandler.invoke() }
    }

    override fun showStep(loader: GuidesView.GuideItemRenderer, fragmentManager: FragmentManager, count: Int) {
        // The dots are linked with autoRefresh true, so they follow the adapter set on the next
        // line.
        guidesDots.setupWithViewPager(guidesPager, true)
        val adapter = GuidesPagerAdapter(loader, fragmentManager, count)
        guidesPager.adapter = adapter
    }

    /**
     * With no next guide the arrow is hidden and keeps any click handler it already had; otherwise
     * a click passes the page shown at click time.
     */
    override fun updateLoading(haveNext: Boolean, clickHandler: (Int) -> Unit) {
        if (haveNext) {
            nextImage.setOnClickListener { clickHandler.invoke(guidesPager.currentItem) }

            val drawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_back_to_history, R.color.white)
            nextImage.setImageDrawable(drawable)

            nextImage.visibility = View.VISIBLE
        } else {
            nextImage.visibility = View.GONE
        }
    }
}
