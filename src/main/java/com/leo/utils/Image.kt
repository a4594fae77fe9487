package com.leo.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.leo.everyday.MyApp
import java.io.File
import java.io.FileOutputStream

object Image {
    private const val MAX_SIDE = 1280

    /**
     * Writes a JPEG copy of the picture at path, scaled down by powers of two until its longer side
     * is at most MAX_SIDE, and returns the copy's path.
     */
    fun save(path: String): String {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var sample = 1
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        val bitmap = BitmapFactory.decodeFile(path, options)
        val file = File(MyApp.path + "upload_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return file.path
    }
}
