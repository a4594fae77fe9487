// Stand-in for XFrame's XLoadingDialog (not served): one spinner dialog per screen.
package com.youth.xframe.widget

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Spinner dialog with a message; with() reuses one shared instance and builds a fresh one whenever
 * called with a different context.
 */
class XLoadingDialog private constructor(private val owner: Context) : Dialog(owner) {
    private val layout = LinearLayout(owner)
    private val message = TextView(owner)

    init {
        layout.setPadding(40, 40, 40, 40)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(ProgressBar(owner))
        layout.addView(message)
        setContentView(layout)
    }

    fun setMessage(text: String) = apply { message.text = text }

    fun setCanceled(cancelable: Boolean) = apply { setCancelable(cancelable) }

    fun setOrientation(orientation: Int) = apply { layout.orientation = orientation }

    fun setBackgroundColor(color: Int) = apply { window?.setBackgroundDrawable(ColorDrawable(color)) }

    fun setMessageColor(color: Int) = apply { message.setTextColor(color) }

    companion object {
        private var dialog: XLoadingDialog? = null

        fun with(context: Context): XLoadingDialog {
            if (dialog?.owner != context) {
                dialog = XLoadingDialog(context)
            }
            return dialog!!
        }
    }
}
