/*
 * A row of chips. init inflates custom_chips_view into this layout and keeps its root_view, and
 * onContentReady rebuilds that row from list with one TextView per Chip, styled by checked and
 * reporting clicks to the listener by index. Setting list alone doesn't redraw, so onContentReady
 * must run after it.
 */
package com.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenrenix.taxophone.R
import app.ui.base.OverscrollDisabledLayout

class CustomChips(context: Context, attrs: AttributeSet?) : OverscrollDisabledLayout(context, attrs) {
    lateinit var rootView: LinearLayout

    var list: List<Chip>? = null

    private var listener: OnChipSelectedListener? = null

    init {
        initLayout()
    }

    /**
     * Inflated with no parent, so the item's XML layout params are dropped and addView applies the
     * row's defaults instead.
     */
    private fun createChipView(): View {
        return (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.custom_chips_item_view,
            null
        )
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.custom_chips_view, this, true)
        rootView = findViewById(R.id.root_view)
    }

    public override fun onContentReady() {
        // Clearing first keeps repeated calls from stacking duplicate chips, and an item that
        // doesn't inflate to a TextView is skipped.
        rootView.removeAllViews()
        list?.forEach { chip ->
            val childView = createChipView() as? TextView?
            (childView)?.apply {
                text = chip.name
                tag = chip.index
                setBackgroundResource(
                    if (chip.checked) {
                        R.drawable.chip_selected_background
                    } else {
                        R.drawable.chip_unselected_background
                    }
                )
                setTextColor(ContextCompat.getColor(this@CustomChips.context, R.color.accent_button_text_color))
                setOnClickListener {
                    // The listener is read at click time, so one set after the row is built still
                    // receives clicks.
                    listener?.onChipSelected(chip.index)
                }
                this@CustomChips.rootView.addView(this)
            }
        }
    }

    /**
     * Returns the index of the first checked chip, or 0 when list is null, empty or has none
     * checked.
     */
    fun getSelectedChip(): Int {
        list?.forEach { chip ->
            if (chip.checked) return chip.index
        }
        return 0
    }

    fun setListener(listener: OnChipSelectedListener) {
        this.listener = listener
    }

    interface OnChipSelectedListener {
        fun onChipSelected(orderContent: Int)
    }

    data class Chip(
        val name: String,
        val index: Int,
        val checked: Boolean
    )

    companion object
}
