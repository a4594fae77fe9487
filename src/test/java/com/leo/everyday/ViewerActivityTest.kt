/*
 * Checks the picture viewer's download button against the test server. The picture named by the
 * pic extra is saved under joke on external storage and announced to the media scanner. When a
 * file blocks the folder, the user gets a failure toast, the dialog is closed and no scan is asked
 * for.
 */
package com.leo.everyday

import android.content.Intent
import android.os.Environment
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ViewerActivityTest : AppTest() {
    @Test
    fun downloadSavesPictureAndIndexesIt() {
        val activity = start(ViewerActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java).putExtra("pic", "funny.gif"))
        activity.findViewById<View>(R.id.btn_download).performClick()
        val file = File(Environment.getExternalStorageDirectory(), "joke/funny.gif")
        // The test waits for both existence and a nonzero length, since the file can appear before
        // its bytes are written.
        waitFor { file.exists() && file.length() > 0 }
        assertTrue(file.readBytes().contentEquals(File("stubs/server/img/funny.gif").readBytes()))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
                .any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE && it.data!!.path == file.path })
    }

    @Test
    fun failedSaveSaysSoAndIndexesNothing() {
        // a file stands where the folder should be
        File(Environment.getExternalStorageDirectory(), "joke").writeText("")
        val activity = start(ViewerActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java).putExtra("pic", "funny.gif"))
        activity.findViewById<View>(R.id.btn_download).performClick()
        waitFor { toast() == "下载失败!" }
        // The latest dialog the download showed must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.none { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }
}
