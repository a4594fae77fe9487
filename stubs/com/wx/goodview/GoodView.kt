// Stand-in for GoodView (not served): a text such as "+1" that rises over the tapped view and fades.
package com.wx.goodview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

class GoodView(context: Context) : PopupWindow(context) {
    private val textView = TextView(context)

    init {
        textView.setTextColor(Color.RED)
        textView.textSize = 18f
        contentView = textView
        width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(null)
        isTouchable = false
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun show(view: View?) {
        if (view == null) return
        if (isShowing) dismiss()
        showAsDropDown(view, view.width / 2, -view.height)
        textView.animate().translationY(-80f).alpha(0f).setDuration(800).withEndAction {
            dismiss()
            textView.translationY = 0f
            textView.alpha = 1f
        }
    }
}
