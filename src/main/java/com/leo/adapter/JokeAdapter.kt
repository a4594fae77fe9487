/*
 * Binds a list of jokes, in which an entry with id -1 stands for a feed ad slot, into a
 * RecyclerView, and wires each row's buttons. Ad rows get an ad loaded into their container once
 * per position. Joke rows show the avatar, the text and an optional picture. Like, low and share
 * each call the server first and only change the local count and colour when that call succeeds.
 * Votes are written to a database table and to the in-memory MyApp.published map, which later
 * binds read to restore the voted state.
 */
package com.leo.adapter

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand
import com.bumptech.glide.Glide
import com.leo.everyday.JokeActivity
import com.leo.everyday.JokeListActivity
import com.leo.everyday.MyApp
import com.leo.everyday.R
import com.leo.everyday.ViewerActivity
import com.leo.model.Joke
import com.leo.utils.Http
import com.leo.utils.Misc
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.BinaryHttpResponseHandler
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory
import com.miui.zeus.mimo.sdk.listener.MimoAdListener
import com.wx.goodview.GoodView
import com.xiaomi.ad.common.pojo.AdType
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.adapter.XViewHolder
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XLoadingDialog
import com.youth.xframe.widget.XToast

import cz.msebera.android.httpclient.Header

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap

import me.panpf.sketch.SketchImageView

/**
 * Rows are Joke items; the same list passed to the base adapter is kept here so that click
 * handlers can change counts on the very objects the list shows.
 */
class JokeAdapter(context: Activity, recyclerView: RecyclerView, data: List<Joke>) : XRecyclerViewAdapter<Joke>(recyclerView, data) {
    private val data: List<Joke>
    /**
     * An Activity rather than a plain Context, because the comment click also calls
     * overridePendingTransition.
     */
    private val context: Activity
    /**
     * One floating "+1" popup shared by all rows; each successful like, low or share re-targets it
     * with show(v).
     */
    val goodView: GoodView

    // ad containers already filled, keyed by list position
    private val adViews = HashMap<Int, View>()

    init {
        this.context = context
        this.data = data
        goodView = GoodView(this.context)
    }

    override fun getItemLayoutResId(data: Joke, position: Int): Int {
        // an id of -1 marks an ad slot
        return if (data.id == -1) R.layout.list_ad else R.layout.list_item_joke
    }

    /**
     * Ad rows end early, so none of the joke binding below runs for them. Listeners are attached
     * on every bind and capture this row's Joke, so a recycled holder always acts on the joke it
     * currently shows.
     */
    override fun bindData(holder: XViewHolder, data: Joke, position: Int) {
        if (data.id == -1) {
            // Guards against loading a new ad each time the same position is rebound while
            // scrolling.
            if (adViews[position] == null) {
                try {
                    val container = holder.getView(R.id.container) as FrameLayout
                    AdWorkerFactory.getAdWorker(context, container, object : MimoAdListener {
                        override fun onAdPresent() {
                            XLog.e("onAdPresent $position")
                        }

                        override fun onAdClick() {
                            XLog.e("onAdClick $position")
                        }

                        override fun onAdDismissed() {
                            XLog.e("onAdDismissed $position")
                        }

                        override fun onAdFailed(message: String) {
                            XLog.e("onAdFailed $message")
                        }

                        override fun onAdLoaded() {
                            XLog.e("onAdLoaded $position")
                        }
                    }, AdType.AD_STANDARD_NEWSFEED).loadAndShow(MyApp.adListId)
                    // This is recorded only after loadAndShow returns without throwing, so a
                    // position whose setup threw is tried again on its next bind.
                    adViews[position] = container
                } catch (ex: Exception) {
                    XLog.e(ex.message)
                }
            }
            return
        }

        // A null avatar falls back to the bundled user icon. Otherwise the server-relative path is
        // joined to the image base URL.
        if (data.avatar != null) {
            Glide.with(context).load(MyApp.imageUrl + data.avatar).crossFade().into(holder.getView<ImageView>(R.id.avatar))
        } else {
            Glide.with(context).load(R.mipmap.user).crossFade().into(holder.getView<ImageView>(R.id.avatar))
        }
        // A text-only joke hides the image view. A joke with a picture hides the text only when
        // its content is empty.
        if (TextUtils.isEmpty(data.pic)) {
            holder.setText(R.id.content, data.content).setVisible(R.id.content, true).setVisible(R.id.image, false)
        } else {
            if (TextUtils.isEmpty(data.content)) {
                holder.setVisible(R.id.content, false)
            } else {
                holder.setText(R.id.content, data.content).setVisible(R.id.content, true)
            }

            holder.setVisible(R.id.image, true)
            val img = holder.getView<SketchImageView>(R.id.image)
            img.setShowDownloadProgressEnabled(true)
            img.setClickPlayGifEnabled(R.drawable.ic_video_play)
            // TextUtils.isEmpty is true for null, so in this branch pic is non-null and the !!
            // cannot throw.
            img.displayImage(MyApp.imageUrl + data.pic!!)
            img.setOnClickListener {
                val i = Intent(this@JokeAdapter.context, ViewerActivity::class.java)
                // The viewer gets the relative picture path, not the full URL built above.
                i.putExtra("pic", data.pic)
                this@JokeAdapter.context.startActivity(i)
            }
        }

        holder.setText(R.id.nickname, data.nickname)
        holder.setText(R.id.created, data.created)

        val like = holder.getView<AwesomeTextView>(R.id.like)
        val low = holder.getView<AwesomeTextView>(R.id.low)
        val share = holder.getView<AwesomeTextView>(R.id.share)
        val comment = holder.getView<AwesomeTextView>(R.id.comment)

        // Each button label is built from a shared MyApp prefix value plus this joke's current
        // count.
        like.bootstrapText = Misc.getBtt(MyApp.like, data.like)
        low.bootstrapText = Misc.getBtt(MyApp.low, data.low)
        share.bootstrapText = Misc.getBtt(MyApp.share, data.share)
        comment.bootstrapText = Misc.getBtt(MyApp.comment, data.comment)

        // The count and the button state change only in onSuccess. The empty onFailure leaves the
        // row exactly as it was, so the user can tap again.
        like.setOnClickListener { v ->
            Http.get(MyApp.url + "joke/like?id=" + data.id, null, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                    goodView.setText("+1")
                    goodView.show(v)
                    // The local count is bumped by one rather than fetched again, e.g. 4 becomes 5
                    // and the label is rebuilt at once.
                    data.like = data.like + 1
                    like.bootstrapText = Misc.getBtt(MyApp.like, data.like)
                    like.setBootstrapBrand(DefaultBootstrapBrand.DANGER)
                    data.liked = true
                    // Both vote buttons are disabled, so a joke takes one vote, up or down, never
                    // both.
                    like.isClickable = false
                    low.isClickable = false

                    // Type 1 marks a like and type 0 a low. The published check at the end of
                    // bindData reads these values back.
                    updatePublished(data.id, 1)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                }
            })
        }

        // Mirrors the like handler but counts a low and stores type 0.
        low.setOnClickListener { v ->
            Http.get("${MyApp.url}joke/low?id=${data.id}", null, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    goodView.setText("+1")
                    goodView.show(v)
                    data.low = data.low + 1
                    low.bootstrapText = Misc.getBtt(MyApp.low, data.low)
                    low.setBootstrapBrand(DefaultBootstrapBrand.DANGER)
                    data.lowed = true
                    like.isClickable = false
                    low.isClickable = false

                    updatePublished(data.id, 0)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                }
            })
        }

        // The server's share counter is hit before anything is shown. If that request fails, no
        // chooser opens and the count is unchanged.
        share.setOnClickListener { v ->
            Http.get("${MyApp.url}joke/share?id=${data.id}", null, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    // Text jokes are shared as plain text straight away. Picture jokes first need
                    // the image as a local file, because EXTRA_STREAM takes a Uri.
                    if (TextUtils.isEmpty(data.pic)) {
                        intent.putExtra(Intent.EXTRA_TEXT, data.content)
                        intent.type = "text/plain"
                        context.startActivity(Intent.createChooser(intent, "http://jokes.example"))

                        goodView.setText("+1")
                        goodView.show(v)
                        data.share = data.share + 1
                        share.bootstrapText = Misc.getBtt(MyApp.share, data.share)
                        share.setBootstrapBrand(DefaultBootstrapBrand.DANGER)
                    } else {
                        XLoadingDialog.with(context).setMessage("正在准备分享...").show()
                        // Only these content types are accepted. A response of any other type goes
                        // to onFailure, which closes the dialog and shows the error toast.
                        Http.download(MyApp.imageUrl + data.pic!!, object : BinaryHttpResponseHandler(arrayOf("image/png", "image/jpeg", "application/octet-stream")) {
                            override fun onSuccess(statusCode: Int, headers: Array<Header>, binaryData: ByteArray) {
                                val sdCardDir = Environment.getExternalStorageDirectory()
                                // Every picture share writes to the same temp.jpg in external
                                // storage, so each share replaces the previous file.
                                val sdFile = File(sdCardDir.path + "/temp.jpg")
                                try {
                                    // The old file is deleted and a new one created, so no bytes
                                    // from an earlier, longer image remain after the write.
                                    if (sdFile.exists()) sdFile.delete()
                                    sdFile.createNewFile()
                                    FileOutputStream(sdFile).use {
                                        it.write(binaryData)
                                        it.flush()
                                    }
                                    val u = Uri.fromFile(sdFile)
                                    intent.putExtra(Intent.EXTRA_STREAM, u)
                                    intent.type = "image/jpeg"
                                    context.startActivity(Intent.createChooser(intent, "http://jokes.example"))
                                    // The loading dialog closes only after the chooser has been
                                    // started, and the share count rises only once the file is
                                    // written.
                                    XLoadingDialog.with(context).dismiss()

                                    goodView.setText("+1")
                                    goodView.show(v)
                                    data.share = data.share + 1
                                    share.bootstrapText = Misc.getBtt(MyApp.share, data.share)
                                    share.setBootstrapBrand(DefaultBootstrapBrand.DANGER)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    XLoadingDialog.with(context).dismiss()
                                    XToast.error("分享失败, 请稍后重试!")
                                }

                            }

                            override fun onFailure(statusCode: Int, headers: Array<Header>?, binaryData: ByteArray?, error: Throwable?) {
                                XLoadingDialog.with(context).dismiss()
                                XToast.error("分享失败, 请稍后重试!")
                            }
                        })
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                }
            })
        }

        // Tapping the header opens the list of jokes by this joke's author, passing uid and
        // nickname.
        holder.setOnClickListener(R.id.item_title_layout, View.OnClickListener {
            v ->
            val i = Intent(this@JokeAdapter.context, JokeListActivity::class.java)
            i.putExtra("uid", data.uid)
            i.putExtra("nickname", data.nickname)
            this@JokeAdapter.context.startActivity(i)
        })

        // Copies the joke text. An empty or null content shows a warning instead, which is what
        // makes the !! below hold.
        holder.setOnClickListener(R.id.itemMore) {
            v ->
            if (TextUtils.isEmpty(data.content)) {
                XToast.warning("没有可复制的内容")
            } else {
                Misc.copy(data.content!!)
                XToast.success("复制成功!")
            }
        }

        comment.setOnClickListener {
            v ->
            val i = Intent(this@JokeAdapter.context, JokeActivity::class.java)
            i.putExtra("id", data.id)
            i.putExtra("comment", true)
            this@JokeAdapter.context.startActivity(i)
            this@JokeAdapter.context.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft)
        }

        // A recycled row may still be red from another joke's vote or share.
        like.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY)
        low.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY)
        share.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY)
        // Restores the voted state from the in-memory map. A stored 1 marks the like button red
        // and any other stored value marks the low button red. For example, an entry of 7 to 1
        // turns joke 7's like button red and disables both buttons.
        if (MyApp.published.containsKey(data.id)) {
            val type = MyApp.published[data.id]
            if (type != null && type == 1) {
                data.liked = true
                like.setBootstrapBrand(DefaultBootstrapBrand.DANGER)
            } else {
                data.lowed = true
                low.setBootstrapBrand(DefaultBootstrapBrand.DANGER)
            }
            like.isClickable = false
            low.isClickable = false
        }
    }

    /**
     * Persists a vote as a row in the published table, then mirrors it into MyApp.published. The
     * database is opened and closed on each call.
     */
    private fun updatePublished(id: Int, type: Int) {
        val db = SQLiteDatabase.openOrCreateDatabase(MyApp.dbfile, null)
        db.execSQL("insert into published(jid,type) values(?,?);", arrayOf<Any>(id, type))
        db.close()
        // The map is updated after the insert, so rows bound later in this session see the vote
        // without reading the database again.
        MyApp.published[id] = type
    }
}
