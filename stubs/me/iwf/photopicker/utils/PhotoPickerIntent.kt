// Stand-in for PhotoPicker's intent (not served). The picker screen itself is not rebuilt: whoever
// runs the app answers this intent with the picked paths in the extra "SELECTED_PHOTOS".
package me.iwf.photopicker.utils

import android.content.Context
import android.content.Intent

class PhotoPickerIntent(context: Context) : Intent("me.iwf.photopicker.PICK") {
    init {
        setPackage(context.packageName)
    }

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
