/*
 * Shows a status line above a pager of crew info pages, one per order, with a tab indicator.
 * Setting orders feeds the pager adapter and shows or hides the pager. refreshPager rebuilds the
 * adapter's fragments and reattaches the adapter, indicator and page listener. A page selection
 * reports that order's id to the listener. The adapter exists only when the context is an
 * AppCompatActivity, and both the orders setter and refreshPager need it.
 */
package com.zenrenix.taxophone.ui.renvino.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import androidx.viewpager.widget.ViewPager
import app.ui.adapters.CrewInfoPagerAdapter
import app.ui.base.OverscrollDisabledLayout
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import com.zenrenix.taxophone.view.view.CustomViewPager
import com.zenrenix.taxophone.view.fragments.CrewInfoFragment

class BundleCrewInfoView @JvmOverloads constructor(
	context: Context,
) : OverscrollDisabledLayout(context) {

	lateinit var statusTextView: TextView
	lateinit var ordersPager: CustomViewPager
	lateinit var ordersIndicator: TabLayout

	private lateinit var pagerAdapter: CrewInfoPagerAdapter
	private lateinit var pageChangeListener: ViewPager.OnPageChangeListener
	var listener: OrderSelectionListener? = null

	/**
	 * Pushes the list into the adapter before changing visibility, then notifies it; null and
	 * empty lists both hide the pager.
	 */
	var orders: List<JaldaToOrder>? = null
		set(value) {
			field = value
			pagerAdapter.setOrders(value)
			if (value.isNullOrEmpty()) {
				hideOrdersPager()
			} else {
				AnimationUtils.show(ordersPager)
				ordersPager.requestLayout()
			}
			pagerAdapter.notifyDataSetChanged()
		}

	/**
	 * Runs at construction, so the lateinit views are bound before any setter can use them.
	 */
	init {
		initView()
	}

	private fun hideOrdersPager() {
		AnimationUtils.hide(ordersPager)
	}

	/**
	 * inflate attaches the layout to this view so bindViews can find the children, and the pager
	 * must be bound before overscroll is disabled on it.
	 */
	private fun initView() {
		LayoutInflater.from(context).inflate(R.layout.layout_bundle_crew_info_view, this, true)
		bindViews()
		disableOverScroll(ordersPager)
		initPagerAndListener()
	}

	/**
	 * Animates the next layout change of root_view only while this view is shown.
	 */
	private fun animateLayoutChange() {
		if (isShown) {
			TransitionManager.beginDelayedTransition(findViewById<ViewGroup>(R.id.root_view), AutoTransition())
		}
	}

	/**
	 * The adapter uses the activity's fragment manager. The listener is created here but only
	 * attached to the pager in refreshPager.
	 */
	private fun initPagerAndListener() {
		val ctx = context
		if (ctx is AppCompatActivity) {
			pagerAdapter = CrewInfoPagerAdapter(ctx.supportFragmentManager)
		}
		pageChangeListener = object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(
				position: Int,
				positionOffset: Float,
				positionOffsetPixels: Int
			) {
			}

			// Skips positions past the end of the list, for example position 3 with two orders;
			// orders must be non-null when a listener is set.
			override fun onPageSelected(position: Int) {
				listener?.let {
					if (position < orders!!.size) {
						val order = orders!![position]
						it.onOrderSelected(order.id)
					}
				}
			}

			override fun onPageScrollStateChanged(state: Int) {

			}
		}
	}

	private fun bindViews() {
		statusTextView = findViewById(R.id.status)
		ordersPager = findViewById(R.id.pager)
		ordersIndicator = findViewById(R.id.indicator)
	}

	/**
	 * Refreshes each adapter fragment that is a CrewInfoFragment and skips any others.
	 */
	override fun onContentReady() {
		for (fragment in pagerAdapter.fragments) {
			(fragment as? CrewInfoFragment)?.refresh()
		}
	}

	/**
	 * Does nothing while orders is null. The listener is removed before it is added, so repeated
	 * refreshes keep one registration.
	 */
	fun refreshPager() {
		orders?.let {
			pagerAdapter.clearFragments()
			pagerAdapter.setOrders(it)
			ordersIndicator.setupWithViewPager(ordersPager, true)
			ordersPager.removeOnPageChangeListener(pageChangeListener)
			ordersPager.adapter = pagerAdapter
			ordersPager.addOnPageChangeListener(pageChangeListener)
			pagerAdapter.notifyDataSetChanged()
		}
	}

	fun setStatusText(text: String?) {
		animateLayoutChange()
		statusTextView.text = text
	}

	/**
	 * The visibility change is posted to the indicator's queue; hiding uses INVISIBLE, which keeps
	 * its space in the layout.
	 */
	fun setIndicatorVisible(shown: Boolean) {
		animateLayoutChange()
		ordersIndicator.post {
			ordersIndicator.visibility = if (shown) View.VISIBLE else View.INVISIBLE
		}
	}

	/**
	 * Fixes the status text at exactly one or two lines.
	 */
	fun setSingleLine(isSingleLine: Boolean) {
		if (isSingleLine) {
			statusTextView.setLines(1)
			statusTextView.setMaxLines(1)
			statusTextView.setSingleLine(true)
		} else {
			statusTextView.setLines(2)
			statusTextView.setMaxLines(2)
			statusTextView.setSingleLine(false)
		}
	}

	interface OrderSelectionListener {
		fun onOrderSelected(orderId: Long)
	}
}
