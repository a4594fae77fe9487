/*
 * Gives the app's screens shared behaviour on top of XActivity. onCreate caches the notification
 * service and builds a gesture detector backed by BackGestureListener, and touch events pass
 * through that detector before normal dispatch unless setNeedBackGesture(false) turns it off.
 * Subclasses call init once their layout is in place; it installs the toolbar as the action bar
 * with an up arrow. Resume and pause are reported to MobclickAgent, and finish and startActivity
 * each add a slide transition.
 */
package com.leo.everyday

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.TextView

import com.leo.utils.BackGestureListener
import com.umeng.analytics.MobclickAgent
import com.youth.xframe.base.XActivity

abstract class BaseActivity : XActivity() {
    protected var notificationManager: NotificationManager? = null

    internal var toolbar: Toolbar? = null

    protected var title: TextView? = null

    var mGestureDetector: GestureDetector? = null
    //是否需要开启手势滑动返回功能
    private var mNeedBackGesture = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        initGestureDetector()
    }

    protected fun init() {
        // Must run after the layout containing R.id.toolbar is inflated; before that findViewById
        // yields null and the cast throws.
        toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar?.setNavigationOnClickListener { supportFinishAfterTransition() }
        setSupportActionBar(toolbar)
        // Relies on setSupportActionBar above having installed the toolbar, otherwise
        // supportActionBar is null here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * 初始化手势滑动
     */
    private fun initGestureDetector() {
        if (null == mGestureDetector) {
            mGestureDetector = GestureDetector(applicationContext, BackGestureListener(this))
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val ret: Boolean
        if (mNeedBackGesture) {
            // Because of the short-circuit, an event the detector consumes never reaches
            // super.dispatchTouchEvent, so child views do not receive it.
            ret = mGestureDetector!!.onTouchEvent(ev) || super.dispatchTouchEvent(ev)
        } else {
            ret = super.dispatchTouchEvent(ev)
        }
        return ret
    }

    /**
     * 设置是否需要手势滑动（默认开启）
     */
    fun setNeedBackGesture(needBackGesture: Boolean) {
        mNeedBackGesture = needBackGesture
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Both ids go to onBackPressed, yet the superclass result is still returned for every
        // item.
        if (id == android.R.id.home || id == android.R.id.navigationBarBackground) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    protected fun notifyNewMessage() {

    }

    override fun finish() {
        super.finish()
        // Calling overridePendingTransition right after finish makes these animations apply to the
        // closing of this screen.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)

    }

    override fun startActivity(i: Intent) {
        super.startActivity(i)
        // Called right after the start so the right-to-left animations apply to the screen being
        // opened.
        overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft)
    }

    companion object {
        private val TAG = "BaseActivity"
    }
}
