/*
 * Shows a paged joke list for one category index, with pull-to-refresh, load-more, and ad
 * placeholder rows mixed into the data. onViewCreated wires the RecyclerView, JokeAdapter and
 * listeners, then posts the first refresh. refresh resets offset to 0 and re-enables load-more
 * before calling loadData, which requests "joke/list" with offset, limit and pos. On success a
 * page replaces the list when offset is 0 and is appended otherwise. The loading flag stops
 * load-more from starting a second request while one is in flight, but refresh does not check it.
 */
package com.leo.everyday

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.fastjson.JSON
import com.leo.adapter.JokeAdapter
import com.leo.model.Joke
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class JokeFragment : Fragment() {
    private var adapter: JokeAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Set true when a request starts and cleared in both callbacks.
     */
    private var loading: Boolean = false
    /**
     * Counts real jokes only; 0 makes the next successful response replace data instead of
     * appending.
     */
    private var offset = 0 // 偏移量
    private var params: RequestParams? = null

    /**
     * Sent to the server as "pos"; newFragment sets it before the fragment is shown.
     */
    private var position: Int = 0

    fun setPosition(position: Int) {
        this.position = position
    }

    companion object {
        fun newFragment(position: Int): JokeFragment {
            val frag = JokeFragment()
            frag.setPosition(position)
            return frag
        }
    }

    /**
     * The adapter holds this same list, so it is mutated in place and followed by
     * notifyDataSetChanged.
     */
    private val data = ArrayList<Joke>()
    /**
     * One shared instance fills every ad slot; onViewCreated gives it id -1, which is how the
     * other code tells it from real jokes.
     */
    private var adJoke: Joke? = Joke()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.joke_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adJoke!!.id = -1
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.setHasFixedSize(false)
        }
        linearLayoutManager = LinearLayoutManager(activity)
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        adapter = JokeAdapter(activity!!, getView()!!.findViewById(R.id.recyclerView), data)
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter!!.setOnLoadMoreListener(object : XRecyclerViewAdapter.OnLoadMoreListener {
            // Retry restarts from the first page rather than repeating the failed offset.
            override fun onRetry() {
                refresh()
            }

            override fun onLoadMore() {
                if (!loading) loadData()
            }
        })

        adapter?.setOnItemClickListener(object :
            XRecyclerViewAdapter.OnItemClickListener {
            // position indexes data directly, placeholders included.
            override fun onItemClick(view: View?, position: Int) {
                val intent = Intent(context, JokeActivity::class.java)
                intent.putExtra("id", data[position].id)
                startActivity(intent)
                activity?.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft)
            }
        })
        // Posting defers the first refresh until the view's message queue runs, after the view is
        // attached.
        getView()!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post(object : Runnable {
            override fun run() {
                refresh()
            }
        })
        getView()!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refresh()
        }
    }

    private fun refresh() {
        // Re-enabled because a previous short page may have switched load-more off.
        adapter!!.isLoadMore(true)
        offset = 0
        loadData()
    }

    /**
     * 加载笑话列表
     */
    private fun loadData() {
        loading = true
        // The first page after a refresh sends offset 0, limit MyApp.pageSize, and pos equal to
        // position.
        params = RequestParams()
        params!!.put("offset", offset)
        params!!.put("limit", MyApp.pageSize)
        params!!.put("pos", position)
        Http.get(
            MyApp.url + "joke/list",
            params,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                    try {
                        val resp = JSONObject(String(responseBody))

                        val jokes = JSON.parseArray<Joke>(resp.getString("data"), Joke::class.java)
                        // ad placeholders only where the page is long enough
                        if (jokes.size >= 3) jokes.add(3, adJoke)
                        // A page of 10 gets a placeholder at 3 and becomes 11 long, then a second
                        // one at 9. A page of 8 becomes 9 long after the first insert, so the
                        // second lands at its end. A page of 5 gets only one.
                        if (jokes.size >= 9) jokes.add(9, adJoke)
                        // offset is 0 only after refresh, so this branch replaces the old list.
                        if (offset == 0) {
                            data.clear()
                        }
                        data.addAll(jokes)
                        adapter!!.notifyDataSetChanged()
                        // Only the real items count, so a short page that gained placeholders
                        // still ends the list.
                        if (jokes.count { it.id != -1 } < MyApp.pageSize) {
                            adapter!!.isLoadMore(false)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } finally {
                        // Runs whether or not parsing succeeded; getView may be null if the view
                        // is gone before the response arrives.
                        getView()?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                        loading = false
                    }
                    // offset counts the jokes in data, not the ad placeholders, and becomes the next
                    // request's starting point.
                    offset = data.count { it.id != -1 }
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseBody: ByteArray?,
                    error: Throwable?
                ) {
                    XLog.e("error code $statusCode, msg : ${error?.message}")
                    XToast.error("加载出现问题,请重试")
                    // data and offset are left unchanged, so the next load-more asks for the same
                    // offset again.
                    getView()?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    loading = false
                }
            })

    }
}
