/*
 * A compound row view that inflates its own layout into itself and binds its child views during
 * construction. Its title text, icon and click handling are applied only when the base layout
 * calls onContentReady, so until then the clickable area does nothing. A tap is passed on to the
 * optional ClickListener after a short delay.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import text.ThemeUtils
import app.ui.base.OverscrollDisabledLayout

class OrdersHistoryTransporterLinkView : OverscrollDisabledLayout {

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var clickableView: View
    var listener: ClickListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_transporter_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.transporter_title)
        iconImageView = findViewById(R.id.transporter_icon)
        clickableView = findViewById(R.id.transporter_clickable)
    }

    private fun setupClickListener() {
        clickableView.setOnClickListener {
            // The listener call is posted to run 100 ms later, and `listener` is read only when it
            // runs, so a listener that is swapped or cleared in that window is the one that
            // applies.
            postDelayed({ listener?.onClick() }, 100)
        }
    }

    private fun updateIcon() {
        iconImageView.setImageDrawable(
            BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more)
        )
        // In right-to-left layouts the icon is turned half a turn so it points the other way;
        // nothing in this view resets the rotation afterwards.
        if (ThemeUtils.isRtl()) iconImageView.rotation = 180f
    }

    private fun updateTitle() {
        titleTextView.setText(R.string.transporter_view_header)
    }

    override fun onContentReady() {
        updateTitle()
        updateIcon()
        setupClickListener()
    }

    interface ClickListener {
        fun onClick()
    }
}
