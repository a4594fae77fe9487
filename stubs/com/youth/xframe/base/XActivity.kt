// Stand-in for XFrame's XActivity (not served): sets the layout, then initData, then initView.
package com.youth.xframe.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

abstract class XActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData(savedInstanceState)
        initView()
    }

    abstract fun getLayoutId(): Int

    abstract fun initData(savedInstanceState: Bundle?)

    abstract fun initView()
}
