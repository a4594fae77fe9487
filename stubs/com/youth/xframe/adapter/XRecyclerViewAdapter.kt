// Stand-in for XFrame's XRecyclerViewAdapter (not served): header views above the data rows,
// item clicks, and load-more that asks for the next page when the last row is shown.
package com.youth.xframe.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class XRecyclerViewAdapter<T>(private val recyclerView: RecyclerView, private val dataLists: List<T>,
                                       private val layoutId: Int = 0) : RecyclerView.Adapter<XViewHolder>() {
    private val headers = ArrayList<View>()
    private var loadMore = false
    private var loadMoreAt = -1
    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var onItemClickListener: OnItemClickListener? = null

    interface OnLoadMoreListener {
        fun onLoadMore()

        fun onRetry()
    }

    fun interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    open fun getItemLayoutResId(data: T, position: Int): Int = layoutId

    abstract fun bindData(holder: XViewHolder, data: T, position: Int)

    fun addHeaderView(view: View) {
        headers.add(view)
        notifyDataSetChanged()
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        onLoadMoreListener = listener
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    /** Switches load-more on or off; on, the next showing of the last row asks for a page. */
    fun isLoadMore(enabled: Boolean) {
        loadMore = enabled
        loadMoreAt = -1
    }

    /**
     * Counts only headers and data. This stub adds no load-more footer row and never calls
     * onRetry, unlike XFrame's adapter, whose load-more shows a footer that offers retry.
     */
    override fun getItemCount() = headers.size + dataLists.size

    override fun getItemViewType(position: Int): Int {
        val index = position - headers.size
        return if (index < 0) -1 - position else getItemLayoutResId(dataLists[index], index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): XViewHolder {
        if (viewType < 0) return XViewHolder(headers[-1 - viewType])
        return XViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    override fun onBindViewHolder(holder: XViewHolder, position: Int) {
        val index = position - headers.size
        if (index < 0) return
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(it, index) }
        bindData(holder, dataLists[index], index)
        if (loadMore && index == dataLists.size - 1 && loadMoreAt != dataLists.size) {
            loadMoreAt = dataLists.size
            recyclerView.post { onLoadMoreListener?.onLoadMore() }
        }
    }
}
