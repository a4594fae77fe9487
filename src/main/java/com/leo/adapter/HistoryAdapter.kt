/*
 * Shows a list of History entries as a vertical timeline. Each row's view type comes from
 * TimelineView, based on its position and the item count, and each holder draws its connecting
 * line once from that type. Binding sets the marker, date and title. Tapping a row opens
 * HistoryDetailActivity with the entry's id and a type of 2, using a right-to-left slide.
 */
package com.leo.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.github.vipulasri.timelineview.TimelineView
import com.leo.everyday.HistoryDetailActivity
import com.leo.everyday.R
import com.leo.model.History

/**
 * History timeline adapter
 */
class HistoryAdapter(val ctx: Context, val datas: ArrayList<History>) : RecyclerView.Adapter<HistoryAdapter.TimeLineViewHolder>() {
    private var data: ArrayList<History> = arrayListOf()
    override fun getItemViewType(position: Int): Int {
        // The type depends on itemCount, so adding or removing entries can change the type of rows
        // at either end of the list.
        return TimelineView.getTimeLineViewType(position, itemCount)
    }


    init {
        // Keeps a reference to the caller's list rather than a copy, so the caller's later changes
        // show up once the adapter is notified.
        data = datas
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_timeline, parent, false)
        return TimeLineViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        holder.bindData(data[position], ctx)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class TimeLineViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        init {
            // Runs once per holder, because a holder is only ever reused for its own view type;
            // the !! throws if the layout lacks time_marker.
            itemView.findViewById<TimelineView>(R.id.time_marker)!!.initLine(viewType)
        }

        fun bindData(history: History, ctx: Context) {
            itemView.findViewById<TimelineView>(R.id.time_marker).setMarker(ContextCompat.getDrawable(ctx,
                    R.drawable.ic_marker), ContextCompat.getColor(ctx, R.color.colorPrimary))
            val mDateView = itemView.findViewById<AppCompatTextView>(R.id.date)
            mDateView.text = history.date
            val mTextView = itemView.findViewById<AppCompatTextView>(R.id.title)
            mTextView.text = history.title
            // The listener is replaced on every bind, so it always captures the History currently
            // shown in this recycled row.
            itemView.findViewById<LinearLayout>(R.id.item).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(ctx, HistoryDetailActivity::class.java)
                    intent.putExtra("id", history.id)
                    intent.putExtra("type",2);
                    // The next line casts ctx to Activity, so this adapter needs an Activity
                    // context or the tap throws ClassCastException.
                    ctx.startActivity(intent)
                    (ctx as Activity).overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft)
                }
            })
        }

    }


}
