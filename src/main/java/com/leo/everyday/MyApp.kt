/*
 * Holds the app's process-wide state in companion fields that onCreate fills at start: the default
 * preferences with one shared editor, the user stored in them, the server address from resources,
 * a writable folder under external storage, and the vote map loaded from a local SQLite table.
 * Other code reads these fields directly, so they hold their real values only after onCreate has
 * run. The tests call onCreate again to reload published from the table. The XFrame, XHttp and
 * icon-set libraries are set up last.
 */
package com.leo.everyday

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.preference.PreferenceManager
import com.beardedhen.androidbootstrap.TypefaceProvider
import com.leo.utils.OKHttpEngine
import com.youth.xframe.XFrame
import com.youth.xframe.utils.http.XHttp
import java.io.File

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        c = this
        perferences = PreferenceManager.getDefaultSharedPreferences(this)
        pe = perferences!!.edit()
        // A missing key gives uid 0 and a null nickname and avatar; the tests set uid and nickname
        // directly through logIn.
        uid = perferences!!.getInt("uid", 0)
        nickname = perferences!!.getString("nickname", null)
        avatar = perferences!!.getString("avatar", null)
        url = getString(R.string.server)
        // The folder name is appended as is, so the result has a slash before img/ only if url
        // ends in one.
        imageUrl = url + "img/"
        path = Environment.getExternalStorageDirectory().path + "/everyday/"
        // mkdirs does nothing on a folder that already exists, so every start can call it.
        File(path).mkdirs()
        loadPublished()
        XFrame.init(this)
        XHttp.init(OKHttpEngine())
        TypefaceProvider.registerDefaultIconSets()
    }

    /** Creates the vote table if needed and loads the stored votes into published. */
    private fun loadPublished() {
        val file = getDatabasePath("everyday.db")
        // openOrCreateDatabase does not create missing parent folders, so the database folder is
        // made first.
        file.parentFile?.mkdirs()
        dbfile = file.path
        val db = SQLiteDatabase.openOrCreateDatabase(dbfile, null)
        // The table has no key on jid, so it can hold several rows for one joke.
        db.execSQL("create table if not exists published(jid integer, type integer);")
        // Clearing first makes a repeated onCreate replace the map instead of merging into it.
        published.clear()
        db.rawQuery("select jid, type from published;", null).use {
            // Column 0 is jid and column 1 is type, as in the select; for duplicate rows of one
            // jid, the row read last wins.
            while (it.moveToNext()) published[it.getInt(0)] = it.getInt(1)
        }
        db.close()
    }

    companion object {
        var c: Context? = null
        var perferences: SharedPreferences? = null
        var pe: SharedPreferences.Editor? = null
        /** The server's address, from the "server" setting; imageUrl serves pictures and avatars. */
        var url = ""
        var imageUrl = ""
        /** Folder for files the app writes, ending in "/". */
        var path = ""
        var uid = 0
        var nickname: String? = null
        var avatar: String? = null
        /**
         * Font Awesome icon codes, usable once registerDefaultIconSets has run in onCreate.
         */
        const val like = "fa-thumbs-o-up"
        const val low = "fa-thumbs-o-down"
        const val share = "fa-share-alt"
        const val comment = "fa-commenting-o"
        /** Votes given on this device: joke id to 1 for a like, 0 for a low. */
        val published = HashMap<Int, Int>()
        /**
         * Set by loadPublished to the database file's path.
         */
        var dbfile = ""
        const val adBannerId = "banner"
        const val adListId = "newsfeed"
        /**
         * Rows asked for per request; the tests expect pages of 10 comments.
         */
        const val pageSize = 10
    }
}
