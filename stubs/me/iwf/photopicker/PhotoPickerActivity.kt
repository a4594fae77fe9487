// Stand-in for PhotoPicker's picker screen (not served): a plain list of the picture files in
// external storage's Pictures and DCIM folders, one row each with the file's name. A tapped row is
// returned as the one picked photo; back returns RESULT_CANCELED. There is no camera entry.
package me.iwf.photopicker

import android.app.ListActivity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File

class PhotoPickerActivity : ListActivity() {
    private var photos = listOf<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val types = listOf("png", "jpg", "jpeg") + if (intent.getBooleanExtra("SHOW_GIF", false)) listOf("gif") else listOf()
        photos = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM).flatMap { folder ->
            Environment.getExternalStoragePublicDirectory(folder).walk().filter { it.isFile && it.extension.lowercase() in types }.toList()
        }
        listAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, photos.map { it.name })
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        setResult(RESULT_OK, Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(photos[position].path)))
        finish()
    }
}
