/*
 * Shows a list of strings as text rows inflated from the platform's one-line list item layout.
 * Submitted lists are diffed by plain string equality, and a tap on a row hands that row's string
 * to every registered callback in the order they were added.
 */
package ru.alneria.sdk.directory

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** The search results, one line each; a tap tells the item callbacks. */
internal class SearchAndSuggestsAdapter :
    ListAdapter<String, SearchAndSuggestsAdapter.ItemHolder>(DIFF) {

    private val itemCallbacks = ArrayList<(String) -> Unit>()

    fun addAdapterItemCallback(callback: (String) -> Unit) {
        // Adding the same callback object again is ignored, so it runs once per tap.
        if (callback !in itemCallbacks) {
            itemCallbacks.add(callback)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        // The root of simple_list_item_1 is a TextView, so this cast holds.
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = getItem(position)
        holder.text.text = item
        // Each bind replaces the listener, so a recycled row reports the string bound to it last.
        holder.text.setOnClickListener { itemCallbacks.forEach { it(item) } }
    }

    class ItemHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        }
    }
}
