/*
 * Shows one image in a zoomable view and lets the user save it to external storage. The image's
 * relative path comes from the "pic" intent extra and is appended to MyApp.imageUrl, both for
 * display and for download. initView stores that path in the pic field and sets up the view.
 * initData wires the download button to download. download shows a loading dialog, fetches the
 * same URL, writes the bytes into a "joke" folder named after the path's last segment, and then
 * asks the media scanner to index the file.
 */
package com.leo.everyday

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.LinearLayout
import com.beardedhen.androidbootstrap.BootstrapButton
import com.leo.utils.Http
import com.loopj.android.http.BinaryHttpResponseHandler
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XLoadingDialog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import java.io.File
import java.io.FileOutputStream
import me.panpf.sketch.SketchImageView

class ViewerActivity : BaseActivity() {
    internal var image: SketchImageView? = null
    private var pic: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_viewer
    }

    override fun initView() {

        setNeedBackGesture(false)
        pic = intent.getStringExtra("pic")
        image = findViewById(R.id.image)
        image!!.isShowDownloadProgressEnabled = true
        image!!.options.isDecodeGifImage = true
        image!!.setShowGifFlagEnabled(R.drawable.ic_gif)
        image!!.displayImage(MyApp.imageUrl + pic)
        image!!.setZoomEnabled(true)

        // These calls go through getZoomer(), after zoom is enabled; each !! throws if it returns
        // null. They turn on read mode, fit with FIT_XY and rotate the image by 90 degrees.
        image!!.getZoomer()!!.setReadMode(true)
        image!!.getZoomer()!!.setScaleType(ImageView.ScaleType.FIT_XY)
        image!!.getZoomer()!!.rotateTo(90)
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
        val download = findViewById<BootstrapButton>(R.id.btn_download)
        download.setOnClickListener { download() }
    }

    fun download()
    {
        // The dialog cannot be cancelled by the user. It is dismissed after the write, whether or
        // not it succeeded, or in onFailure.
        XLoadingDialog.with(this)
                .setCanceled(false)
                .setOrientation(LinearLayout.HORIZONTAL)
                .setBackgroundColor(Color.parseColor("#aa000000"))
                .setMessageColor(Color.WHITE)
                .setMessage("正在下载...")
                .show()


        // Only these content types are accepted; the handler reports any other type through
        // onFailure.
        Http.download(MyApp.imageUrl + pic, object : BinaryHttpResponseHandler(arrayOf("image/png", "image/jpeg", "image/gif", "application/octet-stream")) {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, binaryData: ByteArray) {

                val sd = Environment.getExternalStorageDirectory()
                val dir = File(sd, "joke")
                // mkdir creates only the last level, and its result is unchecked, so a failure
                // shows up when the file is created and is handled by the catch below.
                if (!dir.exists())
                {
                    dir.mkdir()
                }

                // The file name is the last non-empty segment: "upload/2017/a.gif" gives "a.gif",
                // and "a/b/" gives "b" because the trailing empty piece is dropped.
                val array = pic!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val fileName = array[array.size - 1]


                val file = File(dir, fileName)
                try {
                    // A file with the same name is replaced, not kept alongside.
                    if (file.exists()) {
                        file.delete()
                    }
                    file.createNewFile()

                    // use closes the stream even when write throws.
                    FileOutputStream(file).use {
                        it.write(binaryData)
                        it.flush()
                    }
                    XLoadingDialog.with(this@ViewerActivity).dismiss()
                    XToast.info("文件已经下载到图库！\n路径:"+file.absoluteFile)
                } catch (e: Exception) {
                    e.printStackTrace()
                    XLoadingDialog.with(this@ViewerActivity).dismiss()
                    XToast.error("下载失败!")
                    // Returning here skips the media-scan broadcast for a file that was not
                    // written.
                    return
                }

                // This broadcast asks the media scanner to index the new file so gallery apps can
                // find it.
                val localIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                localIntent.data = Uri.fromFile(file)
                sendBroadcast(localIntent)

            }

            // Network or content-type failures only log the message and close the dialog; no toast
            // is shown.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, binaryData: ByteArray?, error: Throwable?) {
                XLog.e(error?.message)
                XLoadingDialog.with(this@ViewerActivity).dismiss()
            }

        })
    }

}
