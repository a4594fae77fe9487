/*
 * Shows one history or knowledge entry fetched from the server by id, with its title, HTML body, a
 * quote, and links to the previous and next entries. initView sets the subtitle and starts a
 * banner ad, and initData reads the id and type extras and calls loadData. The success callback of
 * loadData fills every view and wires the click handlers, so until it runs the views keep their
 * layout defaults. The previous and next links relaunch this same activity with a neighbour id.
 * The share menu item sends whatever the title and content views hold when it is tapped.
 */
package com.leo.everyday

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.BootstrapText
import com.leo.model.History
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory
import com.miui.zeus.mimo.sdk.ad.IAdWorker
import com.miui.zeus.mimo.sdk.listener.MimoAdListener
import com.xiaomi.ad.common.pojo.AdType
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class HistoryDetailActivity : BaseActivity() {
    /**
     * Created in initView and recycled in onDestroy, which checks for null in case initView never
     * ran.
     */
    var mBannerAd: IAdWorker? = null
    private val TAG = "DetailActivity"

    /**
     * Key into urlType that picks the endpoint path segment; the initializer is always replaced in
     * initData, where a missing extra gives 2.
     */
    private var view_type: Int = 1

    /**
     * 1 selects the knowledge endpoint and 2 the history endpoint.
     */
    private val urlType = mapOf(1 to "knowledge", 2 to "history")

    override fun initView() {
        init()
        supportActionBar?.subtitle = "历史上的今天"
        // Every listener callback is empty, so ad loading, failure or clicks never change this
        // screen's state.
        mBannerAd = AdWorkerFactory.getAdWorker(this, findViewById<LinearLayout>(R.id.ad_view), object : MimoAdListener {
            override fun onAdFailed(message: String?) {
            }

            override fun onAdDismissed() {
            }

            override fun onAdPresent() {
            }

            override fun onAdClick() {
            }

            override fun onAdLoaded() {
            }

        }, AdType.AD_BANNER)
        // The banner id comes from MyApp; the ad is shown in the ad_view container passed above.
        mBannerAd!!.loadAndShow(MyApp.adBannerId)
    }

    override fun initData(savedInstanceState: Bundle?) {
        // A missing id extra becomes 0, which is still sent to the server.
        val id = intent.getIntExtra("id", 0)
        view_type = intent.getIntExtra("type", 2)
        loadData(id)
    }

    private fun loadData(id: Int) {
        // With type 2 and id 15 the request goes to MyApp.url + "history/get?id=15".
        Http.get(
            MyApp.url + urlType[view_type]+"/get?id=" + id,
            null,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                    try {
                        // The body must be a JSON object whose "data" entry holds the History; a
                        // missing entry throws JSONException, caught below.
                        val resp = JSONObject(String(responseBody))
                        val history =
                                JSON.parseObject(resp.getString("data"), History::class.java)

                        findViewById<TextView>(R.id.art_title).text = history.title
                        // Content is rendered as HTML, so markup from the server becomes styled
                        // text.
                        findViewById<TextView>(R.id.content).text = Html.fromHtml(history.content)
                        // famous is read with safe calls because the History may carry no quote.
                        findViewById<AwesomeTextView>(R.id.adage).bootstrapText =
                                BootstrapText.Builder(this@HistoryDetailActivity)
                                        .addFontAwesomeIcon("fa-commenting")
                                        .addText(" " + history.famous?.content + " -- " + history.famous?.name)
                                        .build()
                        // Tapping the quote copies the same "content -- name" text that is
                        // displayed.
                        findViewById<AwesomeTextView>(R.id.adage).setOnClickListener {
                            val clipboard: ClipboardManager =
                                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clipData =
                                    ClipData.newPlainText("text", history.famous?.content + " -- " + history.famous?.name)
                            clipboard.setPrimaryClip(clipData)
                            XToast.info("格言内容已经复制成功!")
                        }

                        // Neighbour titles label the previous and next links; their ids are used
                        // only in the click handlers below.
                        findViewById<TextView>(R.id.tv_pre).apply {
                            text = history.pre_title
                        }

                        findViewById<TextView>(R.id.tv_next).apply {
                            text = history.next_title
                        }
                        // The id and this screen's type are passed, so the new screen asks the
                        // same endpoint.
                        // finish() replaces this screen instead of stacking a new one, so back
                        // leaves the whole chain at once.
                        findViewById<TextView>(R.id.tv_pre).setOnClickListener {
                            startActivity(
                                Intent(
                                    this@HistoryDetailActivity,
                                    HistoryDetailActivity::class.java
                                ).apply {
                                    this.putExtra("id", history.pre_id)
                                    this.putExtra("type", view_type)
                                })
                            finish()
                        }
                        findViewById<TextView>(R.id.tv_next).setOnClickListener {
                            startActivity(
                                Intent(
                                    this@HistoryDetailActivity,
                                    HistoryDetailActivity::class.java
                                ).apply {
                                    this.putExtra("id", history.next_id)
                                    this.putExtra("type", view_type)
                                })
                            finish()
                        }


                    } catch (e: JSONException) {
                        // A malformed response is only printed, so no toast appears and the views
                        // stay unfilled.
                        e.printStackTrace()
                    }

                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseBody: ByteArray?,
                    error: Throwable?
                ) {
                    // Failure only logs and toasts; nothing retries, so the user must reopen the
                    // screen.
                    XLog.e("error code $statusCode, msg : ${error?.message}")
                    XToast.error("加载出现问题,请重试")
                }
            })
    }


    /**
     * The share icon is drawn in code as a white 20dp glyph and replaces the icon of the share
     * item from R.menu.history.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val shareIcon = IconicsDrawable(this).icon(FontAwesome.Icon.faw_share_alt)
            .color(Color.WHITE).actionBar().sizeDp(20)
        menuInflater.inflate(R.menu.history, menu)
        menu.findItem(R.id.share).setIcon(shareIcon)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Shares the title, a newline, then the content as plain text through a system chooser.
        if (item.itemId == R.id.share) {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    findViewById<TextView>(R.id.art_title).text.toString() + '\n' + findViewById<TextView>(R.id.content).text.toString()
                )
            }
            val shareIntent = Intent.createChooser(sendIntent, "分享")
            startActivity(shareIntent)

        }
        // The share branch also falls through to the superclass, whose return value is used for
        // every item.
        return super.onOptionsItemSelected(item)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_history_detail
    }

    override fun onDestroy() {
        // super.onDestroy runs before the ad is recycled, and any exception from either is
        // silently swallowed.
        try {
            super.onDestroy()
            if (mBannerAd != null) {
                mBannerAd!!.recycle() // 销毁广告
            }

        } catch (e: Exception) {
        }
    }
}
