// Stand-in for PhotoPicker's intent (not served): it opens the stand-in picker screen,
// PhotoPickerActivity, which answers with the picked paths in the extra "SELECTED_PHOTOS".
package me.iwf.photopicker.utils

import android.content.Context
import android.content.Intent
import me.iwf.photopicker.PhotoPickerActivity

class PhotoPickerIntent(context: Context) : Intent(context, PhotoPickerActivity::class.java) {
    fun setPhotoCount(photoCount: Int) {
        putExtra("MAX_COUNT", photoCount)
    }

    fun setShowCamera(showCamera: Boolean) {
        putExtra("SHOW_CAMERA", showCamera)
    }

    fun setShowGif(showGif: Boolean) {
        putExtra("SHOW_GIF", showGif)
    }
}
