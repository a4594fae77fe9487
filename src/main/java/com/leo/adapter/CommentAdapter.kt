/*
 * Binds each Comment to a list row: the avatar image, the content, the nickname and a like button
 * labelled with a FontAwesome icon and the like count. Tapping like sends a GET to the commentDing
 * endpoint with the comment's id. On success it plays a "+1" animation over the button, raises the
 * comment's own like count, switches the button to the danger brand and stops further clicks. A
 * failed request leaves the row as it was.
 */
package com.leo.adapter

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.BootstrapText
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand
import com.bumptech.glide.Glide
import com.leo.everyday.MyApp
import com.leo.everyday.R
import com.leo.model.Comment
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.wx.goodview.GoodView
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.adapter.XViewHolder
import cz.msebera.android.httpclient.Header

/**
 * Comment adapter
 */

class CommentAdapter(private val context: Activity, recyclerView: RecyclerView, private val data: List<Comment>) : XRecyclerViewAdapter<Comment>(recyclerView, data, R.layout.list_item_comment) {
    private lateinit var db: SQLiteDatabase
    /**
     * A single GoodView, built from the activity context, is shared by all rows; each successful
     * like shows it over whichever view was clicked.
     */
    internal var goodView = GoodView(context)

    override fun bindData(holder: XViewHolder, comment: Comment, position: Int) {
        // A null avatar falls back to the bundled user mipmap; otherwise the stored path is
        // appended to MyApp.imageUrl.
        if (comment.avatar != null) {
            Glide.with(context).load(MyApp.imageUrl + comment.avatar).crossFade().into(holder.getView(R.id.avatar) as ImageView)
        } else {
            Glide.with(context).load(R.mipmap.user).crossFade().into(holder.getView(R.id.avatar) as ImageView)
        }
        holder.setText(R.id.content, comment.content).setVisible(R.id.content, true)
        val view = holder.getView(R.id.like) as AwesomeTextView
        view.bootstrapText = getBtt(MyApp.like, comment.like)
        holder.setText(R.id.nickname, comment.nickname)
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                val url = MyApp.url + "joke/commentDing?id=" + comment.id
                Http.get(url, null, object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                        goodView.setText("+1")
                        goodView.show(clickedView)
                        // The pre-increment writes into the Comment object itself, so a later
                        // rebind of this item shows the new count; for example, 5 becomes 6 and
                        // the label reads the icon followed by " 6".
                        view.bootstrapText = getBtt(MyApp.like, ++comment.like)
                        view.bootstrapBrand = DefaultBootstrapBrand.DANGER
                        view.isClickable = false
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?,
                                           responseBody: ByteArray?, error: Throwable?) {
                    }
                })
            }
        })
    }


    /**
     * Builds the label as the icon followed by a space and the number, so a count of 12 renders as
     * the icon then " 12".
     */
    internal fun getBtt(icon: String, num: Int): BootstrapText {
        return BootstrapText.Builder(context)
                .addFontAwesomeIcon(icon)
                .addText(" " + num.toString())
                .build()
    }
}
