/*
 * Shows history records for a selected month and day in a list. initView seeds m and d from
 * today's date, then wires the date-picker, previous-day and next-day buttons and pull-to-refresh.
 * Every one of these paths sets offset to 0, clears the shared data list and calls loadData.
 * loadData asynchronously requests history/list with offset, a limit of 99, m and d, appends the
 * parsed History items to that same list and notifies the adapter. The year is not sent, so only
 * month and day select the records.
 */
package com.leo.everyday

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.format.DateUtils
import android.view.View

import com.alibaba.fastjson.JSON
import com.leo.adapter.HistoryAdapter
import com.leo.model.History
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.youth.xframe.utils.XDateUtils
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast

import cz.msebera.android.httpclient.Header

import java.util.Date

import kotlinx.android.synthetic.main.activity_history.*

import org.json.JSONException
import org.json.JSONObject

class HistoryActivity : BaseActivity() {
    private var adapter: HistoryAdapter? = null
    /**
     * Paging start sent to the server; every load path in this class resets it to 0, so each
     * request asks for the first page.
     */
    private var offset = 0
    /**
     * m is 1-based (1 to 12) because it is sent as-is and shown in the subtitle.
     */
    private var y:Int = 0
    private var m:Int = 0
    private var d:Int = 0
    private var loading = false
    /**
     * This list instance is handed to HistoryAdapter, so it is cleared and appended in place
     * rather than replaced.
     */
    private var data: ArrayList<History>? = ArrayList<History>()

    override fun getLayoutId(): Int {
        return R.layout.activity_history
    }

    override fun initData(savedInstanceState: Bundle?) {

    }

    override fun initView() {
        init()
        // Captured and reassigned by the click listeners below; it is the reference point for the
        // previous-day and next-day steps.
        var date = Date()
        y = XDateUtils.format(date, "yyyy").toInt()
        m = XDateUtils.format(date, "MM").toInt()
        d = XDateUtils.format(date, "dd").toInt()
        supportActionBar?.setSubtitle("历史上的今天")
        search.setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_search).color(Color.WHITE))
        search.setOnClickListener(View.OnClickListener {
            var mDatePicker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { datePicker, year, month, dayOfMonth ->
                m = month +1
                d = dayOfMonth
                // Zero padding makes m = 3 and d = 7 become 03 and 07, so the string matches the
                // yyyy-MM-dd pattern.
                val mm = if( m < 10 )"0"+m else m.toString()
                val dd = if( d < 10 )"0"+d else d.toString()
                date = XDateUtils.string2Date("$year-$mm-$dd","yyyy-MM-dd")
                offset = 0
                data?.clear()
                loadData()
                supportActionBar?.setSubtitle("历史上的今天 $m-$d")
                fab.toggle()
            }, y, m - 1, d)
            mDatePicker.show()
        })
        search.setTitle("search")
        pre.setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_long_arrow_left).color(Color.WHITE))
        pre.setOnClickListener(View.OnClickListener {
            // Reading m and d back from the shifted date handles month rollover, so March 1 minus
            // one day gives February 28 or 29.
            date = XDateUtils.string2Date(XDateUtils.format(Date(date.time - DateUtils.DAY_IN_MILLIS)))
            m = XDateUtils.format(date, "MM").toInt()
            d = XDateUtils.format(date, "dd").toInt()
            offset = 0
            data?.clear()
            loadData()
            supportActionBar?.setSubtitle("历史上的今天 $m-$d")
        })
        next.setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_long_arrow_right).color(Color.WHITE))
        next.setOnClickListener(View.OnClickListener {
            // Same read-back as the previous-day handler, so December 31 plus one day gives
            // January 1.
            date = XDateUtils.string2Date(XDateUtils.format(Date(date.time + DateUtils.DAY_IN_MILLIS)))
            m = XDateUtils.format(date, "MM").toInt()
            d = XDateUtils.format(date, "dd").toInt()
            offset = 0
            data?.clear()
            loadData()
            supportActionBar?.setSubtitle("历史上的今天 $m-$d")
        })
        // The adapter keeps this same list, so later clear and addAll calls show up once
        // notifyDataSetChanged runs.
        adapter = HistoryAdapter(this, data!!)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        swipeRefreshLayout.setOnRefreshListener(
                SwipeRefreshLayout.OnRefreshListener {refresh()}
        )
        // First load, for today's month and day.
        refresh()
    }

    private fun refresh(){
        offset = 0
        data?.clear()
        loadData()
    }

    fun loadData() {
        val params = RequestParams()
        params.put("offset",offset)
        params.put("limit",99)
        params.put("m",m)
        params.put("d",d)
        // The request runs asynchronously; both callbacks stop the swipe-refresh spinner when they
        // finish.
        Http.get(MyApp.url + "history/list",params,object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    XLog.i(String(responseBody))
                    val json = JSONObject(String(responseBody))
                    // Expects a JSON object whose data field is a JSON array string, which
                    // fastjson turns into History objects.
                    val list = JSON.parseArray(json.getString("data"), History::class.java)
                    // Appends rather than replaces, so callers clear data first to avoid mixing
                    // days.
                    data?.addAll(list)
                    adapter!!.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    loading = false
                }
                // Reached whether or not parsing succeeded, so the spinner always stops after a
                // response.
                swipeRefreshLayout?.isRefreshing = false
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XLog.e("error code " + statusCode + ", msg : " + error?.message)
                XToast.error("加载出现问题,请重试")
                swipeRefreshLayout?.isRefreshing = false
            }
        })

    }

}
