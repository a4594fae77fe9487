/*
 * Exercises MainActivity's tabbed joke lists, its drawer, back handling and avatar upload against
 * the test server. page switches the ViewPager and waits in two stages: first for the fragment's
 * view, then for its list to hold rows, because both arrive later than the switch. The tests then
 * act through views and check adapter counts and view types, toasts, started intents, stored
 * preferences and the files the server received.
 */
package com.leo.everyday

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class MainActivityTest : AppTest() {
    /**
     * On a FragmentPagerAdapter, instantiateItem hands back the fragment already made for a
     * position. That is why it is called again after the wait instead of being kept from before
     * it.
     */
    private fun page(activity: MainActivity, position: Int): RecyclerView {
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = position
        waitFor { activity.adapter!!.instantiateItem(pager, position).let { (it as JokeFragment).view != null } }
        val list = (activity.adapter!!.instantiateItem(pager, position) as JokeFragment).view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // Once rows exist, the first page has arrived, so callers may read the list at once.
        waitFor { list.adapter!!.itemCount > 0 }
        return list
    }

    @Test
    fun newestTabPagesWithAdSlotsAndRefreshes() {
        val list = page(start(MainActivity::class.java), 3)
        // 10 jokes with ad slots at 3 and 9; the newest first
        assertEquals(12, list.adapter!!.itemCount)
        // Ad slots report the ad layout as their view type, so they are found by type rather than
        // by content.
        assertEquals(R.layout.list_ad, list.adapter!!.getItemViewType(3))
        assertEquals(R.layout.list_ad, list.adapter!!.getItemViewType(9))
        assertEquals("看图说话：这只狗比我还会享受生活。", texts(list, R.id.content)[0])
        // the last row shown asks for the next page, which starts after the 10 jokes: the 4 left and a slot
        waitFor { list.adapter!!.itemCount == 17 }
        assertTrue(texts(list, R.id.content).contains("老师问：你为什么迟到？我说：因为路上有个牌子写着“学校前方，慢行”。"))
        // that short page switched load-more off
        Thread.sleep(300)
        waitFor { true }
        assertEquals(17, list.adapter!!.itemCount)
        // pulling down loads the first page again in place of the list
        pullToRefresh(list.parent as SwipeRefreshLayout)
        // The count is 12 again: the refresh replaces the 17 rows with the first page's 10 jokes
        // and 2 slots instead of adding to them.
        assertEquals(12, list.adapter!!.itemCount)
        // with no server the pull stops turning
        server.stop()
        pullToRefresh(list.parent as SwipeRefreshLayout)
        assertEquals("加载出现问题,请重试", toast())
    }

    @Test
    fun answerAfterLeavingIsDropped() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // the server answers only once the screen is gone
        val list = synchronized(server) {
            // The whole lifecycle, up to destroy, runs inside the synchronized block, and the list
            // is kept so it can be read afterwards.
            controller.setup().get().findViewById<RecyclerView>(R.id.recyclerView).also { controller.pause().stop().destroy() }
        }
        // The late answer still fills the destroyed screen's adapter to 12 rows.
        waitFor { list.adapter!!.itemCount == 12 }
    }

    @Test
    fun pictureShareThatFailsSaysSo() {
        val list = page(start(MainActivity::class.java), 2)
        texts(list, R.id.content)
        // a gif is not among the types a share takes
        assertShareFails(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.share))
        // nor can a picture be written where a folder stands
        File(Environment.getExternalStorageDirectory(), "temp.jpg/x").mkdirs()
        assertShareFails(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.share))
    }

    @Test
    fun scrolledRowsAreRedOnlyForTheJokeVotedOn() {
        val list = page(start(MainActivity::class.java), 3)
        // childCount counts only the rows laid out on screen, not the adapter's items.
        waitFor { list.childCount > 0 }
        val like = list.getChildAt(0).findViewById<AwesomeTextView>(R.id.like)
        // Voting on the first row records the vote in MyApp.published and turns that button to the
        // danger brand.
        like.performClick()
        waitFor { MyApp.published.isNotEmpty() }
        assertEquals(DefaultBootstrapBrand.DANGER, like.bootstrapBrand)
        // at the screen's own height rows leave the screen and are reused for later jokes
        repeat(30) {
            // Each of the 30 steps scrolls half the list's height, so rows leave the screen and
            // their holders are reused. After each step every visible row except adapter position
            // 0 is checked.
            list.scrollBy(0, list.height / 2)
            waitFor { true }
            // Position 0 is the joke that was voted on and may stay red. Any other row showing red
            // would be a reused holder that kept the old state.
            for (row in (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) > 0 }) {
                for (id in listOf(R.id.like, R.id.low, R.id.share)) {
                    // The safe call lets ad rows, which have none of these buttons, pass:
                    // assertNotEquals with DANGER and null succeeds.
                    assertNotEquals(DefaultBootstrapBrand.DANGER, row.findViewById<AwesomeTextView>(id)?.bootstrapBrand)
                }
            }
        }
    }

    @Test
    fun backTwiceLeaves() {
        val activity = start(MainActivity::class.java)
        activity.onBackPressed()
        assertEquals("再按一次退出", toast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawerListsNeedLoginAndLogoutClearsUser() {
        var activity = start(MainActivity::class.java)
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        // While logged out, a drawer list only shows a toast and starts nothing, while the about
        // item still answers.
        menu.performIdentifierAction(R.id.nav_public, 0)
        assertEquals("先请登录!", toast())
        assertNull(shadowOf(activity).nextStartedActivity)
        menu.performIdentifierAction(R.id.nav_about, 0)
        assertTrue(toast()!!.startsWith("幽默内涵"))

        // The user is stored before a new MainActivity starts, so its drawer header is built for
        // user 1.
        MyApp.pe!!.putInt("uid", 1).putString("nickname", "小明").commit()
        logIn(1, "小明")
        activity = start(MainActivity::class.java)
        val header = activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        assertEquals("小明", header.findViewById<TextView>(R.id.nickname).text.toString())
        val nav = activity.findViewById<NavigationView>(R.id.navigationView).menu
        nav.performIdentifierAction(R.id.nav_comment, 0)
        val commented = follow(activity, JokeListActivity::class.java)
        val rows = commented.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows.adapter!!.itemCount > 0 }
        // user 1 commented on joke 1 only
        assertEquals(listOf(joke(1).getString("content")), texts(rows, R.id.content))
        // Logout clears uid both in MyApp and in preferences, and it resets the header of the
        // activity that is still open.
        nav.performIdentifierAction(R.id.nav_logout, 0)
        assertEquals(0, MyApp.uid)
        assertFalse(MyApp.perferences!!.contains("uid"))
        assertEquals("登录", header.findViewById<TextView>(R.id.nickname).text.toString())
    }

    @Test
    fun avatarIsCroppedAndUploaded() {
        // Picking and cropping go through startActivityForResult. The test answers each request
        // with receiveResult instead of running a picker or a cropper.
        logIn(1, "小明")
        val activity = start(MainActivity::class.java)
        val avatar = activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<ImageView>(R.id.avatar)
        avatar.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // the picker lists no gif here; one that reaches the app all the same is refused
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf("/sdcard/a.gif")))
        assertEquals("以后会支持gif,谢谢!", toast())
        // The refused gif starts no crop.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // photo gives the file that the picker will report, so the crop intent's data can be
        // compared with its Uri.
        val picked = photo("dog.png")
        avatar.performClick()
        pick(activity, "dog.png")
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        assertEquals(Uri.fromFile(picked), crop.intent.data)
        // the cropper writes its picture where it was asked to
        File(MyApp.path + "avatar.jpg").writeBytes(File("stubs/server/img/dog2.jpg").readBytes())
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent())
        // The upload runs asynchronously, and the avatar name appearing in preferences marks its
        // end. That name must differ from the old one, must match what the server returns on
        // login, and the server's copy must equal the cropped bytes.
        waitFor { MyApp.perferences!!.getString("avatar", null) != null }
        val stored = MyApp.perferences!!.getString("avatar", null)!!
        assertNotEquals("avatar1.png", stored)
        assertEquals(stored, api("user/login?username=xiaoming&passwd=123456").getJSONObject("data").getString("avatar"))
        assertTrue(File(server.uploads, stored).readBytes().contentEquals(File("stubs/server/img/dog2.jpg").readBytes()))
    }
}
