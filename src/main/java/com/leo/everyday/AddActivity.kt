/*
 * Screen for posting a new entry made of text, an optional image, or both. Picking an image
 * through the photo picker sets uploadFilePath: a GIF keeps its picked path, and any other image
 * is replaced by the path Image.save returns. Saving shows a loading dialog and posts content and
 * uid to joke/save, adding type 1 and the file when an image is set. On success it deletes the
 * saved copy, shows a toast and closes. On failure it only shows a toast and dismisses the dialog,
 * so the user can try again.
 */
package com.leo.everyday

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.TextUtils
import android.widget.EditText
import com.beardedhen.androidbootstrap.BootstrapButton
import com.leo.utils.Http
import com.leo.utils.Image
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.widget.XLoadingDialog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import java.io.File
import java.io.FileNotFoundException
import me.iwf.photopicker.utils.PhotoPickerIntent
import me.panpf.sketch.SketchImageView
import org.json.JSONObject

/**
 * 添加功能
 */
class AddActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_add

    /**
     * Null until an image is picked.
     */
    private var uploadFilePath: String? = null


    override fun initView() {
        findViewById<BootstrapButton>(R.id.btn_save).setOnClickListener { save() }
        findViewById<SketchImageView>(R.id.image).setOnClickListener { selectImg() }
        showTips()
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }

    private fun save() {
        // Stops only when both the text and the image are missing; text alone or an image alone is
        // enough to post.
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.content).text.toString()) && TextUtils.isEmpty(uploadFilePath)) {
            XToast.info("请添加内容或图片!")
            return
        }
        // The dialog cannot be cancelled, so it stays up until one of the response callbacks
        // cancels it.
        XLoadingDialog.with(this).setMessage(getText(R.string.saving).toString()).setCanceled(false).show()
        addJoke()
    }

    private fun addJoke() {
        val url = MyApp.url + "joke/save"
        val params = RequestParams()
        params.put("content", findViewById<EditText>(R.id.content).text.toString())
        params.put("uid", MyApp.uid)
        // type is sent only together with a file, so a text-only post carries no type field.
        if (!TextUtils.isEmpty(uploadFilePath)) {
            val file = File(uploadFilePath)
            // If the file is gone, put throws FileNotFoundException and the trace is printed; the
            // request is still sent with whatever was already put.
            try {
                params.put("type", 1)
                params.put("file", file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }

        Http.post(url, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: JSONObject?) {
                // Only the copy that Image.save made under MyApp.path is removed; a picked GIF
                // is the user's own file.
                if (!TextUtils.isEmpty(uploadFilePath) && uploadFilePath!!.startsWith(MyApp.path)) {
                    val file = File(uploadFilePath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                XToast.success("发表成功!")
                XLoadingDialog.with(this@AddActivity).cancel()
                // The activity closes only on success; the failure branch keeps the screen and the
                // entered text.
                finish()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, error: Throwable, json: JSONObject?) {
                XToast.error("发表失败, 请稍后重试!")
                XLoadingDialog.with(this@AddActivity).cancel()
            }

        }
        )
    }

    private fun selectImg() {
        val photoPickerIntent = PhotoPickerIntent(this)
        // Allows one photo, a camera shot and GIFs.
        photoPickerIntent.setPhotoCount(1)
        photoPickerIntent.setShowCamera(true)
        photoPickerIntent.setShowGif(true)
        startActivityForResult(photoPickerIntent, REQUEST_CODE)
    }

    private fun showTips() {
        // The tip shows while "not_know" is true, which is also the default, until
        // TipsDismissListener writes false.
        val notKnow = MyApp.perferences!!.getBoolean("not_know", true)
        if (notKnow) {
            Snackbar.make(toolbar!!, "点击保存下的空白框即可添加图片", Snackbar.LENGTH_LONG)
                    .setAction("知道了", TipsDismissListener).show()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            if (data != null) {
                val photos = data.getStringArrayListExtra("SELECTED_PHOTOS")
                // Only the first path is used, matching the photo count of one set in selectImg.
                val imagePath = photos!![0]
                // The extension is the text after the last dot, so "x/a.gif" gives "gif"; the
                // check is case-sensitive, so "A.GIF" takes the Image.save branch.
                val ext = imagePath.substring(imagePath.lastIndexOf(".") + 1)
                if (ext == "gif") {
                    // Turns on GIF decoding and the GIF flag icon so the animation plays in the
                    // preview; the original file is uploaded as it is.
                    findViewById<SketchImageView>(R.id.image).options.isDecodeGifImage = true
                    findViewById<SketchImageView>(R.id.image).setShowGifFlagEnabled(R.drawable.ic_gif)
                    findViewById<SketchImageView>(R.id.image).displayImage(imagePath)
                    uploadFilePath = imagePath
                } else {
                    uploadFilePath = Image.save(imagePath)
                    findViewById<SketchImageView>(R.id.image).displayImage(uploadFilePath!!)
                }
            }
        }
    }

    companion object {
        /**
         * The value 100 links the result from selectImg to the check in onActivityResult.
         */
        private val REQUEST_CODE = 100
    }
}
