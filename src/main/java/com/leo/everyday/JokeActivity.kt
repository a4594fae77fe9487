/*
 * Shows one joke, fetched by the id in the launching intent, with a paged comment list underneath.
 * initView attaches the comment adapter and calls loadData, which parses the joke and calls
 * setView to build the header. loadData then fills the first comments, and later pages come from
 * loadCommentData using the shared offset and limit. save posts a comment, then resets offset to 0
 * so the list reloads from the start. Like and low votes are sent to the server and stored with
 * updatePublished in SQLite and MyApp.published, which setView reads to lock the vote buttons when
 * the joke is reopened; share sends text or a downloaded image, then reports it with sharePost.
 */
package com.leo.everyday

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Environment
import android.net.Uri
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand
import com.bumptech.glide.Glide
import com.leo.adapter.CommentAdapter
import com.leo.model.Comment
import com.leo.model.Joke
import com.leo.utils.Http
import com.leo.utils.Misc
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.BinaryHttpResponseHandler
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory
import com.miui.zeus.mimo.sdk.ad.IAdWorker
import com.miui.zeus.mimo.sdk.listener.MimoAdListener
import com.wx.goodview.GoodView
import com.xiaomi.ad.common.pojo.AdType
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XLoadingDialog
import com.youth.xframe.widget.XToast

import cz.msebera.android.httpclient.Header

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_joke.*

import me.panpf.sketch.SketchImageView

import org.json.JSONException
import org.json.JSONObject

class JokeActivity : BaseActivity() {
    /**
     * Null until loadData succeeds; nearly every method dereferences it with !!, so they must only
     * run after the joke has been parsed.
     */
    var joke: Joke? = null
    var goodView: GoodView? = null
    private var headerView: View? = null
    private var headerViewInit: Boolean = false
    private var item_title_layout: RelativeLayout? = null
    private var image: SketchImageView? = null
    private var nickname: TextView? = null
    private var created: TextView? = null
    private var content: TextView? = null
    private var ad_view: LinearLayout? = null
    private var like: AwesomeTextView? = null
    private var low: AwesomeTextView? = null
    private var share: AwesomeTextView? = null
    private var comment: AwesomeTextView? = null
    private var avatar: ImageView? = null
    private var itemMore: ImageButton? = null
    /**
     * The same list instance is handed to CommentAdapter, so it is changed in place and then
     * notifyDataSetChanged is called rather than being replaced.
     */
    private val data = ArrayList<Comment>()
    /**
     * Page size sent to the server; a page with fewer items than this ends paging.
     */
    private val limit = 10
    /**
     * Count of comments already shown, sent as the next page's offset; 0 makes loadCommentData
     * replace the list instead of appending.
     */
    private var offset: Int = 0
    private var linearLayoutManager: LinearLayoutManager? = null
    private var adapter: CommentAdapter? = null
    private var more = true
    /**
     * Cleared after each successful page load.
     */
    private var loading: Boolean = false
    /**
     * Falls back to 0 when the intent carries no "id" extra.
     */
    private var jokeId: Int = 0
    private var position: Int = 0
    private var db: SQLiteDatabase? = null
    /**
     * Rebuilt on every loadCommentData call, so each request carries the current offset.
     */
    private var params: RequestParams? = null
    /**
     * Created in setView and recycled in onDestroy.
     */
    var mBannerAd: IAdWorker? = null

    override fun getLayoutId(): Int = R.layout.activity_joke

    override fun initView() {
        goodView = GoodView(this)
        jokeId = intent.getIntExtra("id", 0)
        recyclerView.setHasFixedSize(false)
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager

        headerView = layoutInflater.inflate(R.layout.head_view, recyclerView, false)
        // The adapter must exist before loadData runs, because the response handler uses
        // adapter!!.
        adapter = CommentAdapter(this, recyclerView, data)
        adapter?.apply {
            // 加载更多
            setOnLoadMoreListener(object : XRecyclerViewAdapter.OnLoadMoreListener {
                override fun onLoadMore() {
                    // 发送加载网络请求数据
                    loadCommentData()
                }

                override fun onRetry() {

                }
            })

        }
        recyclerView.adapter = adapter
        loadData()

        save.setOnClickListener { save() }

    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }

    /**
     * Posts only for a logged-in user (uid above 0) with non-empty text; anyone else is sent to
     * LoginActivity.
     */
    private fun save() {
        if (MyApp.uid > 0) {
            if (TextUtils.isEmpty(tv_comment.getText().toString())) {
                XToast.error("请输入评论内容!")
                return
            }
            val params = RequestParams()
            params.put("jid", joke!!.id)
            params.put("uid", MyApp.uid)
            params.put("content", tv_comment.getText().toString())
            Http.post(MyApp.url + "joke/comment", params,
                    object : JsonHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                            try {
                                tv_comment.setText(null)
                                // Setting offset to 0 makes the reload take the refresh branch,
                                // which replaces the list and raises the shown comment count by
                                // one.
                                more = true
                                offset = 0
                                loadCommentData()
                                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                // Hides the soft keyboard after posting.
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                                XToast.success("评论成功!")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {
                            XLog.e(responseString)
                        }
                    }
            )

        } else {
            XToast.info("请先登录！")
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * The joke payload carries its first comments. With 10 comments and limit 10, load-more is
     * enabled and offset becomes 10; with 4, load-more stays off and offset becomes 4.
     */
    private fun loadData() {
        Http.get(MyApp.url + "joke/get?id=" + jokeId, null, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    val json = JSONObject(String(responseBody))
                    joke = JSON.parseObject(json.getString("data"), Joke::class.java)
                    setView()
                    data.clear()
                    data.addAll(joke!!.comments!!)
                    adapter!!.notifyDataSetChanged()
                    // Only a full first page suggests more may exist on the server.
                    if (data.size >= limit) adapter?.isLoadMore(true)
                    offset = data.size
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XLog.e("error code " + statusCode, error?.message)
            }
        })

    }

    /**
     * The joke id goes in the URL and offset and limit go as query parameters; the reply's "data"
     * field is parsed as a Comment array.
     */
    private fun loadCommentData() {

        params = RequestParams()
        params!!.put("offset", offset)
        params!!.put("limit", limit)

        Http.get(MyApp.url + "joke/getComments?jid=" + joke!!.id, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    XLog.i(String(responseBody))
                    val json = JSONObject(String(responseBody))
                    val list = JSON.parseArray(json.getString("data"), Comment::class.java)
                    // Only save resets offset to 0, so this branch always follows a newly posted
                    // comment, which is why the comment counter is incremented here.
                    if (offset == 0) {//刷新
                        data.clear()
                        data.addAll(list)
                        comment!!.bootstrapText = Misc.getBtt(MyApp.comment, ++joke!!.comment)
                        if (data.size >= limit) adapter?.isLoadMore(true)
                    } else {
                        data.addAll(list)
                    }
                    adapter!!.notifyDataSetChanged()
                    // For example, with offset 10 and 3 returned, data holds 13 and offset becomes
                    // 13; since 3 is below limit, load-more is then switched off.
                    offset = data.size
                    if (list.size < limit) {
                        adapter?.isLoadMore(false)
                    }
                    loading = false
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XLog.e("error code " + statusCode, error?.message)
            }
        })

    }

    /**
     * Binds a freshly inflated header view to joke and adds it to the adapter; called once joke is
     * parsed.
     */
    fun setView() {
        headerView = layoutInflater.inflate(R.layout.head_view, recyclerView, false)
        headerView?.let { adapter?.addHeaderView(it) }
        headerView?.apply {
            item_title_layout = findViewById(R.id.item_title_layout)
            nickname = findViewById(R.id.nickname)
            created = findViewById(R.id.created)
            avatar = findViewById(R.id.avatar)
            like = findViewById(R.id.like)
            low = findViewById(R.id.low)
            share = findViewById(R.id.share)
            comment = findViewById(R.id.comment)
            itemMore = findViewById(R.id.itemMore)
            content = findViewById(R.id.content)
            ad_view = findViewById(R.id.ad_view)
            image = findViewById(R.id.image)
        }

        // Each counter label is built by Misc.getBtt from a MyApp value and the joke's current
        // count.
        nickname!!.text = joke!!.nickname
        created!!.text = joke!!.created
        like!!.bootstrapText = Misc.getBtt(MyApp.like, joke!!.like)
        low!!.bootstrapText = Misc.getBtt(MyApp.low, joke!!.low)
        share!!.bootstrapText = Misc.getBtt(MyApp.share, joke!!.share)
        comment!!.bootstrapText = Misc.getBtt(MyApp.comment, joke!!.comment)
        // The avatar is loaded only when the joke has one; otherwise the layout's default image
        // stays.
        if (joke!!.avatar != null)
            Glide.with(this).load(MyApp.imageUrl + joke!!.avatar!!).crossFade().into(avatar)
        // Copies the joke text to the clipboard, refusing when it is empty.
        itemMore!!.setOnClickListener {
            if (TextUtils.isEmpty(joke!!.content)) {
                XToast.error("没有可复制的内容!")
                return@setOnClickListener
            }
            Misc.copy(joke!!.content.toString())
            XToast.info("复制成功!")
        }
        // On success this shows a +1 animation over the button, bumps and highlights the like
        // count, and disables both vote buttons. It then records type 1 so the lock holds on later
        // visits. A failed request changes nothing.
        like!!.setOnClickListener {
            Http.get(MyApp.url + "joke/like?id=" + joke!!.id, null, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                    goodView?.setText("+1")
                    goodView?.show(it)
                    like!!.bootstrapText = Misc.getBtt(MyApp.like, ++joke!!.like)
                    like!!.bootstrapBrand = DefaultBootstrapBrand.DANGER
                    like!!.isClickable = false
                    low!!.isClickable = false
                    updatePublished(joke!!.id, 1)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                }
            })

        }
        // Mirrors the like handler but records type 0.
        low!!.setOnClickListener {

            Http.get(MyApp.url + "joke/low?id=" + joke!!.id, null, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    goodView?.setText("+1")
                    goodView?.show(it)
                    low!!.bootstrapText = Misc.getBtt(MyApp.low, ++joke!!.low)
                    low!!.bootstrapBrand = DefaultBootstrapBrand.DANGER
                    like!!.isClickable = false
                    low!!.isClickable = false
                    updatePublished(joke!!.id, 0)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                }
            })
        }

        // A recorded vote for this joke highlights the matching button and disables both, so a
        // joke can be voted on once per stored entry.
        if (MyApp.published.containsKey(joke!!.id)) {
            // 1 为点赞，其他为踩
            if (1 == MyApp.published[joke!!.id]) {
                joke!!.liked = true
                like!!.bootstrapBrand = DefaultBootstrapBrand.DANGER
            } else {
                joke!!.lowed = true
                low!!.bootstrapBrand = DefaultBootstrapBrand.DANGER
            }
            like!!.isClickable = false
            low!!.isClickable = false
        }

        share!!.setOnClickListener { share() }

        // Without a picture only the text is shown. With one, the text is hidden when empty and
        // the image loads from MyApp.imageUrl plus the picture path.
        if (TextUtils.isEmpty(joke!!.pic)) {
            content!!.text = joke!!.content
            image!!.visibility = View.GONE
        } else {
            if (TextUtils.isEmpty(joke!!.content))
                content!!.visibility = View.GONE
            else
                content!!.text = joke!!.content
            image?.setShowDownloadProgressEnabled(true)

            // Shows the play drawable and plays a GIF on tap instead of auto-playing.
            image?.setClickPlayGifEnabled(R.drawable.ic_video_play)

            image?.displayImage(MyApp.imageUrl + joke?.pic!!)

            image?.setOnClickListener {
                val intent = Intent(this@JokeActivity, ViewerActivity::class.java)
                intent.putExtra("pic", joke?.pic)
                startActivity(intent)
            }
        }
        // Tapping the image opens ViewerActivity with the picture path.
        image!!.setOnClickListener {
            val intent = Intent(this@JokeActivity, ViewerActivity::class.java)
            intent.putExtra("pic", joke!!.pic)
            startActivity(intent)
        }
        // Tapping the author row opens JokeListActivity filtered by the author's uid and nickname.
        item_title_layout!!.setOnClickListener {
            val intent = Intent(this@JokeActivity, JokeListActivity::class.java)
            intent.putExtra("uid", joke!!.uid)
            intent.putExtra("nickname", joke!!.nickname)
            startActivity(intent)
        }

        // The banner renders into ad_view. Any exception here is caught and logged, so ad problems
        // do not stop the rest of the header from being set up.
        try {
            mBannerAd = AdWorkerFactory.getAdWorker(this, ad_view,
                    object : MimoAdListener {
                        override fun onAdFailed(message: String?) {
                            XLog.e("加载广告失败 : $message")
                        }

                        override fun onAdDismissed() {
                            XLog.i("加载广告...onAdDismissed")
                        }

                        override fun onAdPresent() {
                            XLog.i("加载广告...onAdPresent")
                        }

                        override fun onAdClick() {
                            XLog.i("加载广告...onAdClick")
                        }

                        override fun onAdLoaded() {
                            XLog.i("加载广告...onAdLoaded")
                        }

                    }, AdType.AD_BANNER)

            mBannerAd!!.loadAndShow(MyApp.adBannerId)
        } catch (e: Exception) {
            e.printStackTrace()
            XLog.e(e.message)
        }

    }

    /**
     * Opens the database for each call and closes it again. MyApp.published mirrors the
     * published table, mapping jid to type.
     */
    fun updatePublished(id: Int, type: Int) {
        db = SQLiteDatabase.openOrCreateDatabase(MyApp.dbfile, null)
        // Uses bound parameters for jid and type rather than string concatenation.
        db!!.execSQL("insert into published(jid,type) values(?,?);", arrayOf(id, type))
        db!!.close()
        // The in-memory map is updated only after the insert returns, so a throwing execSQL leaves
        // it unchanged.
        MyApp.published[id] = type
    }

    /**
     * Text jokes are shared at once. Image jokes are downloaded first, written to temp.jpg on
     * external storage and attached as a file URI, with a loading dialog shown while waiting.
     */
    private fun share() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        if (TextUtils.isEmpty(joke!!.pic)) {
            intent.putExtra(Intent.EXTRA_TEXT, joke!!.content)

            intent.type = "text/plain"

            val i = Intent.createChooser(intent, "http://jokes.example")
            startActivity(i)
            // The share is reported as soon as the chooser opens, whether or not a target is
            // picked.
            sharePost()
        } else {
            XLoadingDialog.with(this).setMessage("正在准备分享...").show()
            Http.download(MyApp.imageUrl + joke!!.pic!!,
                    object : BinaryHttpResponseHandler(arrayOf("image/png", "image/jpeg", "application/octet-stream")) {

                        override fun onSuccess(statusCode: Int, headers: Array<Header>, binaryData: ByteArray) {
                            val file = File(Environment.getExternalStorageDirectory().path + "/temp.jpg")
                            try {
                                // Any temp.jpg from an earlier share is removed so the new image
                                // is written to a fresh file.
                                if (file.exists()) {
                                    file.delete()
                                }
                                file.createNewFile()

                                FileOutputStream(file).use {
                                    it.write(binaryData)
                                    it.flush()
                                }

                                val uri = Uri.fromFile(file)
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                intent.type = "image/jpeg"
                                startActivity(Intent.createChooser(intent, "http://jokes.example"))
                                // The dialog is dismissed on every outcome, including IO errors
                                // and download failures.
                                XLoadingDialog.with(this@JokeActivity).dismiss()
                                sharePost()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                XLoadingDialog.with(this@JokeActivity).dismiss()
                                XToast.error("分享失败, 请稍后重试!")
                            }

                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, binaryData: ByteArray?, error: Throwable?) {
                            XLoadingDialog.with(this@JokeActivity).dismiss()
                            XToast.error("分享失败, 请稍后重试!")
                        }
                    })
        }
    }

    /**
     * Tells the server about the share and, on success, animates +1 over the share button, bumps
     * its count and highlights it; a failure leaves the count unchanged.
     */
    fun sharePost() {

        Http.get(MyApp.url + "joke/share?id=" + joke!!.id, null, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {

                goodView?.setText("+1")
                goodView?.show(share)
                share!!.bootstrapText = Misc.getBtt(MyApp.share, ++joke!!.share)
                share!!.bootstrapBrand = DefaultBootstrapBrand.DANGER
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

            }
        })

    }

    /**
     * Recycles the banner after the base teardown; any exception from either call is swallowed.
     */
    override fun onDestroy() {
        try {
            super.onDestroy()
            mBannerAd?.recycle()
        } catch (e: Exception) {
        }
    }
}
