/*
 * Hosts the main screen: a four-tab pager of JokeFragment pages under a tab strip, two floating
 * buttons, and a navigation drawer whose header shows the login state held in MyApp's companion
 * fields. initView wires every widget once, and the drawer items and header clicks branch on
 * whether uid is above zero, sending signed-out users to LoginActivity. Changing the avatar takes
 * three steps: the photo picker returns a path, a crop intent writes a 200x200 image to path +
 * "avatar.jpg", and modifyAvatar uploads that file and stores the name the server returns. A
 * receiver registered in onResume refreshes the header when a "logined" broadcast arrives.
 */
package com.leo.everyday

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.leo.everyday.MyApp.Companion.avatar
import com.leo.everyday.MyApp.Companion.imageUrl
import com.leo.everyday.MyApp.Companion.nickname
import com.leo.everyday.MyApp.Companion.path
import com.leo.everyday.MyApp.Companion.pe
import com.leo.everyday.MyApp.Companion.uid
import com.leo.everyday.MyApp.Companion.url
import com.leo.utils.Http
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast

import cz.msebera.android.httpclient.Header

import java.io.File
import java.io.FileNotFoundException

import kotlinx.android.synthetic.main.activity_main.*

import me.iwf.photopicker.utils.PhotoPickerIntent

import org.json.JSONObject

class MainActivity : BaseActivity() {
    /**
     * Request codes that onActivityResult uses to tell the picker result from the crop result, so
     * the two values must differ.
     */
    private val REQUEST_CODE = 100
    private val REQUEST_CROP_CODE = 200
    /**
     * Tab titles. Its size sets the pager's page count, and each index is passed to
     * JokeFragment.newFragment, so adding a title adds a page.
     */
    val mTitles = arrayOf("随机", "热门", "图片", "最新")

    override fun initData(savedInstanceState: Bundle?) {
        setNeedBackGesture(false)
        init()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home button opens the drawer from the start edge instead of navigating
            // up.
            android.R.id.home -> {
                (findViewById(R.id.drawerLayout) as DrawerLayout).openDrawer(Gravity.START)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupDrawerContent(navigationView: NavigationView) {
        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                (findViewById(R.id.drawerLayout) as DrawerLayout).closeDrawers()
                disposeMenuAction(menuItem)
                return true
            }

        })
    }

    /**
     * Returns true without inflating anything, so the toolbar shows no option items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * 处理菜单项点击事件
     */
    private fun disposeMenuAction(item: MenuItem) {
        // Both the posts entry and the comments entry open JokeListActivity with uid and nickname;
        // the comments entry adds type 2, which is the only extra separating them. Users with uid
        // zero or below get only a toast.
        when (item.itemId) {
            R.id.nav_public -> {
                if (uid > 0) {
                    val intent = Intent(applicationContext, JokeListActivity::class.java)
                    intent.putExtra("uid", uid)
                    intent.putExtra("nickname", nickname)
                    startActivity(intent)
                } else {
                    XToast.info("先请登录!")
                }


            }
            R.id.nav_comment -> {
                if (uid > 0) {
                    val intent = Intent(applicationContext, JokeListActivity::class.java)
                    intent.putExtra("uid", uid)
                    intent.putExtra("type", 2)
                    intent.putExtra("nickname", nickname)
                    startActivity(intent)
                } else {
                    XToast.info("先请登录!")
                }
            }

            R.id.nav_logout -> {
                // Logout clears the stored preferences, resets the in-memory user fields and
                // restores the header to the same signed-out look that initView sets, with the
                // name opening LoginActivity.
                pe?.clear()!!.commit()
                uid = 0
                nickname = null
                avatar = null
                tvNickName?.text = "登录"
                tvNickName?.setOnClickListener({
                    startActivity(Intent(this, LoginActivity::class.java))
                })
                Glide.with(this).load(R.mipmap.user).crossFade().into(ivAvatar)
                XToast.info("退出成功!")

            }

            R.id.nav_about -> {
                XToast.info("幽默内涵,支持的话偶尔帮忙点下广告!")
            }
        }
    }

    override fun initView() {
        adapter = MyPagerAdapter(supportFragmentManager)
        viewPager!!.adapter = adapter
        tablayout!!.setViewPager(viewPager, mTitles)
        // Keeps one page on each side of the visible page created.
        viewPager!!.offscreenPageLimit = 1
        add!!.setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_commenting_o).color(Color.WHITE))
        // Adding a post needs a uid above zero; otherwise the button opens LoginActivity.
        add.setOnClickListener {
            if (uid > 0){
                startActivity(Intent(this, AddActivity::class.java))
            }else{
                startActivity(Intent(this, LoginActivity::class.java))
            }

        }

        history!!.setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_calendar).color(Color.WHITE))
        history.setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        val navigationView = findViewById(R.id.navigationView) as NavigationView
        setupDrawerContent(navigationView)
        // Links the toolbar's drawer icon to the drawer; the overrides only call super, and
        // syncState matches the icon to the drawer's current state.
        val toggle = object : ActionBarDrawerToggle(
                this, findViewById(R.id.drawerLayout) as DrawerLayout, toolbar,
                R.string.search_menu_title, R.string.abc_action_bar_home_description
        ) {
            override fun onDrawerClosed(drawerView: View) {
                //侧边栏关闭时执行的代码

                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }

            override fun onDrawerStateChanged(newState: Int) {
                super.onDrawerStateChanged(newState)
            }
        }
        toggle.syncState()
        (findViewById(R.id.drawerLayout) as DrawerLayout).setDrawerListener(toggle)
        // Both header views come from the first header view and are kept in fields, so logout, the
        // receiver and the upload callback can update them later.
        tvNickName = (findViewById(R.id.navigationView) as NavigationView)
                .getHeaderView(0)
                .findViewById(R.id.nickname) as TextView
        ivAvatar = (findViewById(R.id.navigationView) as NavigationView)
                .getHeaderView(0)
                .findViewById(R.id.avatar) as ImageView
        // Signed in shows the nickname and loads imageUrl + avatar. Signed out shows the login
        // text and makes the name open LoginActivity, a listener that stays until the receiver
        // clears it.
        if (uid > 0) {
            tvNickName?.text = nickname
            Glide.with(this).load(imageUrl + avatar).crossFade().into(ivAvatar)
        } else {
            tvNickName?.text = getText(R.string.login)
            tvNickName?.setOnClickListener({
                startActivity(Intent(this, LoginActivity::class.java))
            })
        }
        // The picker is limited to one photo and offers the camera; signed-out users get a toast
        // and are sent to login.
        ivAvatar?.setOnClickListener({
            if (uid > 0) {
                val photoPickerIntent = PhotoPickerIntent(this)
                photoPickerIntent.setPhotoCount(1)
                photoPickerIntent.setShowCamera(true)
                startActivityForResult(photoPickerIntent, REQUEST_CODE)
            } else {
                XToast.info("请先登录!")
                startActivity(Intent(this, LoginActivity::class.java))
            }
        })


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is ignored, so a cancelled pick or crop leaves the
        // current avatar as it is.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE -> {
                    if (data != null) {
                        val photos = data.getStringArrayListExtra("SELECTED_PHOTOS")
                        // Only the first path is read, matching the picker's count of one.
                        val originPath = photos!![0]
                        // The extension is the text after the last dot, so "/sd/pic.gif" gives
                        // "gif", which only shows a toast and starts no crop.
                        val type = originPath.substring(originPath.lastIndexOf(".") + 1)
                        if (type == "gif") {
                            XToast.info("以后会支持gif,谢谢!")
                        } else {
                            val intent = Intent()
                            // Asks for a 1:1 crop scaled to 200x200, with no bitmap in the result;
                            // the image is written to path + "avatar.jpg", the same file the crop
                            // branch uploads.
                            intent.action = "com.android.camera.action.CROP"
                            intent.setDataAndType(Uri.fromFile(File(originPath)), "image/*")
                            intent.putExtra("crop", true)
                            intent.putExtra("scale", true)
                            intent.putExtra("aspectX", 1)
                            intent.putExtra("aspectY", 1)
                            intent.putExtra("outputX", 200)
                            intent.putExtra("outputY", 200)
                            intent.putExtra("noFaceDetection", true)
                            intent.putExtra("return-data", false)
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(path + "avatar.jpg")))
                            startActivityForResult(intent, REQUEST_CROP_CODE)
                        }

                    }
                }

                REQUEST_CROP_CODE -> {
                    // The crop result's data is not read; the upload uses the fixed file the crop
                    // intent was told to write.
                    modifyAvatar(path + "avatar.jpg")
                }
            }
        }
    }

    /**
     * Posts uid and the image file to url + "user/avatar". If the file is missing, the exception
     * is printed and the request is still sent without a file part.
     */
    private fun modifyAvatar(picPath: String?) {
        val params = RequestParams()
        params.put("id", uid)
        val file = File(picPath)
        try {
            params.put("file", file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        Http.post(url + "user/avatar", params, object : JsonHttpResponseHandler() {
            // The response's "data" string is the new avatar name. It is saved to preferences and
            // to avatar, then the header reloads imageUrl + avatar.
            override fun onSuccess(statusCode: Int, headers: Array<out Header?>?, response: JSONObject?) {
                XLog.i(response!!.toString())
                pe?.putString("avatar", response.getString("data"))
                pe?.commit()
                avatar = response.getString("data")
                Glide.with(this@MainActivity).load(imageUrl + avatar).crossFade().into(ivAvatar)
                XToast.info("头像修改成功!")
            }

            // On failure the error is only logged and shown in a toast; the stored avatar is left
            // unchanged.
            override fun onFailure(statusCode: Int, headers: Array<out Header?>?, responseString: String?, throwable: Throwable) {
                XLog.e(throwable.message)
                XLog.e(responseString);
                XToast.error("头像修改失败, 请稍后再试!");
            }


        })
    }

    inner class MyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return mTitles.size
        }

        /**
         * Overridden as empty, so the base adapter does nothing when a page leaves the offscreen
         * range.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {}

        override fun getItem(position: Int): Fragment {
            // Each page is a new JokeFragment built for its tab index.
            return JokeFragment.newFragment(position)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTitles[position]
        }
    }

    private var ivAvatar: ImageView? = null
    private var tvNickName: TextView? = null
    /**
     * Kept so that onResume reuses one instance and onDestroy can unregister it.
     */
    private var receiver: MyReceiver? = null

    inner class MyReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // On "logined", the header reads nickname and avatar from MyApp at that moment, drops
            // the login click handler and reloads the image.
            if (action == "logined") {
                tvNickName?.text = nickname
                tvNickName?.setOnClickListener(null)
                Glide.with(this@MainActivity).load(imageUrl + avatar).crossFade().into(ivAvatar)
            }
        }
    }

    override fun onDestroy() {

        super.onDestroy()
        // Unregisters only if a receiver was created, then clears the field.
        if (receiver != null) {
            unregisterReceiver(receiver)
            receiver = null
        }

    }

    override fun onResume() {
        super.onResume()
        // 注册广播
        val filter = IntentFilter("logined")
        // Created once; later resumes register the same instance again with a new filter.
        if (receiver == null) {
            receiver = MyReceiver()
        }
        this.registerReceiver(receiver, filter)
    }


    /**
     * Back presses count as a double press if they fall within 2000 ms. For example, a press at
     * 10000 shows the toast and records 10000; a press at 11500 (1500 apart) finishes the
     * activity, but a press at 12500 (2500 apart) shows the toast again and resets the time.
     * touchTime starts at 0, so the first press always shows the toast.
     */
    private val waitTime: Long = 2000
    private var touchTime: Long = 0
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        if ((currentTime - touchTime) >= waitTime) {
            XToast.info("再按一次退出")
            touchTime = currentTime
        } else {
            finish()
        }
    }

    /**
     * Set in initView before the pager is used, and read by the pager and tab strip.
     */
    var adapter: MyPagerAdapter? = null
}
