/*
 * Shows a paged list of jokes for one user. It either loads the jokes that user posted or the
 * jokes they commented on, depending on the "type" extra. initView picks the endpoint and wires
 * the refresh, load-more and click listeners. refresh and load-more both go through loadData,
 * which keeps the shared data list, offset and loading flag in step. Full pages get an ad
 * placeholder spliced in twice, and placeholders are left out of every count that drives paging.
 */
package com.leo.everyday

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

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

import kotlinx.android.synthetic.main.list.*

import org.json.JSONException
import org.json.JSONObject

/**
 * The loading flag is set on each request. It is cleared on success or HTTP failure, and while set
 * it keeps load-more from firing a second overlapping request.
 */
class JokeListActivity : BaseActivity() {

    private var type: Int = 0
    private var uid: Int = 0
    private var url: String? = null
    private var params: RequestParams? = null
    private var adapter: JokeAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var offset: Int = 0
    private var loading: Boolean = false
    private var adJoke: Joke? = Joke()
    private val data = ArrayList<Joke>()
    private val limit = 10

    override fun getLayoutId(): Int {
        return R.layout.list
    }

    override fun initView() {
        uid = intent.getIntExtra("uid", 0)
        // A missing extra defaults to 1 (the user's own jokes). Any other value selects the
        // commented-jokes endpoint.
        type = intent.getIntExtra("type", 1)
        if (type == 1) {
            supportActionBar!!.subtitle = intent.getStringExtra("nickname")
            url = MyApp.url + "joke/user"
        } else {
            supportActionBar!!.subtitle = intent.getStringExtra("nickname") + "评论过的"
            url = MyApp.url + "joke/getCommentedJoke"
        }
        // id -1 marks the placeholder entry used for ads
        adJoke!!.id = -1
        // Posting defers the first refresh until the view is queued for layout, so the initial
        // load starts once the screen is set up.
        swipeRefreshLayout.post {
            refresh()
        }
        swipeRefreshLayout.setOnRefreshListener {
            refresh()
        }
        recyclerView.setHasFixedSize(false)
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        adapter = JokeAdapter(this, recyclerView, data)
        recyclerView.adapter = adapter
        adapter!!.setOnLoadMoreListener(object : XRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                if (!loading) {
                    loadData()
                }
            }

            override fun onRetry() {}
        })
        adapter?.setOnItemClickListener({ view, position ->
            val intent = Intent(this@JokeListActivity, JokeActivity::class.java)
            intent.putExtra("id", data[position].id)
            startActivity(intent)
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }


    /**
     * Re-enables load-more, which an earlier short page may have turned off. Resetting offset to 0
     * makes onSuccess clear the old list before adding the new page.
     */
    private fun refresh() {
        adapter!!.isLoadMore(true)
        offset = 0
        loadData()

    }

    private fun loadData() {
        loading = true
        params = RequestParams()
        params!!.put("offset", offset)
        params!!.put("limit", limit)
        params!!.put("uid", uid)
        Http.get(url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    val json = JSONObject(String(responseBody))
                    val jokes = JSON.parseArray(json.getString("data"), Joke::class.java)
                    // Insert the ad placeholder into full pages
                    if (jokes.size > 8) {
                        jokes.add(3, adJoke)
                        jokes.add(9, adJoke)
                    }
                    // Only a first page replaces the list; later pages append.
                    if (offset == 0) {
                        data.clear()
                    }
                    data.addAll(jokes)
                    adapter!!.notifyDataSetChanged()
                    // Placeholders are excluded so a padded page is not mistaken for a longer one.
                    // For example, 10 real jokes equals limit, so paging continues, while 7 real
                    // jokes turns load-more off.
                    if (jokes.count { it.id != -1 } < limit) {
                        adapter?.isLoadMore(false)
                    }
                    loading = false
                } catch (e: JSONException) {
                    XToast.info("所有数据加载完成！")
                } finally {
                    swipeRefreshLayout.isRefreshing = false
                }
                // The next page starts after every joke now held; placeholders are not counted.
                offset = data.count { it.id != -1 }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XLog.e("error code " + error?.message)
                loading = false
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }
}
