/*
 * Shows a horizontal row of answer choices, each with a tinted icon and a title taken from either
 * a string resource or a plain string. Assigning items recomputes one shared spacing value from
 * the screen width, and each view holder applies it as a right margin during bind. The context is
 * injected from the application component in init, and computeSpacing and bind both dereference it
 * with !!. Selection lives on each ChoiceItem and only decides which color is used when the row is
 * bound.
 */
package com.zenrenix.taxophone.ui.orders_history.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import recycler.BaseAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.BitmapUtils
import javax.inject.Inject
import text.ScreenUtils

class FinishOrderChoiceAdapter : BaseAdapter<FinishOrderChoiceAdapter.ChoiceViewHolder>() {

    /**
     * Each constructor fills exactly one title source: a resource id, or titleStr with title set
     * to NO_RES, which bind tests first.
     */
    @Keep
    class ChoiceItem {
        var selected = false
        val icon: Int
        val title: Int
        val titleStr: String?

        constructor(icon: Int, title: Int) {
            this.icon = icon
            this.title = title
            titleStr = null
        }

        constructor(icon: Int, titleStr: String?) {
            this.icon = icon
            title = NO_RES
            this.titleStr = titleStr
        }

        companion object {
            const val NO_RES = -1
        }
    }

    @Inject
    @JvmField
    var context: Context? = null
    /**
     * Read on every bind, so changing it only affects rows bound afterwards.
     */
    var spacingEnabled = false
    /**
     * Stays 0 until a list of four or eight items is set; a list of any other size keeps whatever
     * value was computed before.
     */
    private var spacing: Int = 0

    var items: List<ChoiceItem>? = null
        set(value) {
            field = value
            computeSpacing()
        }

    // Four items are spread evenly across the screen width, eight use the default margin
    private fun computeSpacing() {
        val leftSpacing = context!!.resources.getDimension(R.dimen.small_margin).toInt()
        val screenWidth = ScreenUtils.getScreenWidth() - 2 * leftSpacing
        val widthItem = context!!.resources.getDimension(R.dimen.answer_item_width).toInt()
        val defaultSpacing = context!!.resources.getDimension(R.dimen.normal_margin).toInt()
        if (items?.size == 4) {
            // Three gaps separate four items; for example, a 1000 px usable width and 200 px items
            // give (1000 - 800) / 3 = 66 px after integer division.
            spacing = (screenWidth - widthItem * 4) / 3
        } else if (items?.size == 8) {
            spacing = defaultSpacing
        }
    }

    inner class ChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val root: LinearLayout = itemView.findViewById(R.id.root)
        private val title: TextView = itemView.findViewById(R.id.choice)
        private val icon: ImageView = itemView.findViewById(R.id.icon)

        @ColorRes
        private fun resolveColor(item: ChoiceItem): Int {
            return if (item.selected)
                R.color.accent
            else
                R.color.finish_order_choice_icon_color
        }

        private fun resetRightMargin(view: View?) {
            if (view == null)
                return
            (view.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = 0
            // Assigning the params back to the view makes it request a new layout, so the changed
            // margin is shown.
            view.layoutParams = view.layoutParams
        }

        private fun applyRightMargin(view: View?) {
            if (view == null)
                return

            // A zero or negative spacing, such as when four items are wider than the screen,
            // leaves the current margin as it is.
            if (spacing > 0) {
                (view.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = spacing
                view.layoutParams = view.layoutParams
            }
        }

        fun bind(item: ChoiceItem, position: Int) {
            if (item.title != ChoiceItem.NO_RES) {
                title.setText(item.title)
            } else if (item.titleStr != null) {
                // A literal backslash-n sequence in the title becomes a real line break
                if (item.titleStr.contains("\\n")) {
                    val separator = System.getProperty("line.separator")
                    if (separator != null) {
                        title.text = item.titleStr.replace("\\n", separator)
                    }
                } else {
                    title.text = item.titleStr
                }
            }
            // Text and icon share one color resource, so a selected item shows both in the accent
            // color.
            title.setTextColor(ContextCompat.getColor(context!!, resolveColor(item)))
            val drawable = BitmapUtils.getTintedDrawable(context, item.icon, resolveColor(item))
            icon.setImageDrawable(drawable)

            setupItemView(root, position)
            // Every item except the last gets the spacing as its right margin when spacing is
            // enabled. The last item is always reset to 0 so the row has no trailing gap. The
            // reset matters because recycled holders may still carry a margin from an earlier
            // position.
            if (items != null)
                if (position < items!!.size - 1)
                    if (spacingEnabled)
                        applyRightMargin(root)
                    else
                        resetRightMargin(root)
                else
                    resetRightMargin(root)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_choice, parent, false)
        return ChoiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
        if (items != null)
            holder.bind(items!![position], position)
    }

    override fun getItemCount(): Int {
        if (items != null)
            return items!!.size
        return 0
    }

    init {
        // Runs at construction, so the context is already injected before any caller can assign
        // items and trigger computeSpacing.
        injectDependencies()
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance()
            .getAppComponent()
            .getPresenterComponent()
            .inject(this)
    }

    companion object
}
