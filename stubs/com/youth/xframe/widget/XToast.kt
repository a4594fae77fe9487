// Stand-in for XFrame's XToast (not served): plain toasts.
package com.youth.xframe.widget

import android.widget.Toast
import com.youth.xframe.XFrame

object XToast {
    fun info(msg: String) = show(msg)

    fun error(msg: String) = show(msg)

    fun success(msg: String) = show(msg)

    fun warning(msg: String) = show(msg)

    private fun show(msg: String) = Toast.makeText(XFrame.getContext(), msg, Toast.LENGTH_SHORT).show()
}
