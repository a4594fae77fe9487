// Stand-in for XFrame's XViewHolder (not served): finds a row's views by id.
package com.youth.xframe.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

class XViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T = itemView.findViewById<View>(id) as T

    fun setText(id: Int, text: CharSequence?) = apply { getView<TextView>(id).text = text }

    fun setVisible(id: Int, visible: Boolean) = apply { getView<View>(id).visibility = if (visible) View.VISIBLE else View.GONE }

    fun setOnClickListener(id: Int, listener: View.OnClickListener) = apply { getView<View>(id).setOnClickListener(listener) }
}
