// Stand-in for TimelineView (not served): a vertical line through a marker; the first row has no
// line above the marker, the last none below.
package com.github.vipulasri.timelineview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class TimelineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint()
    private var marker: Drawable? = null
    private var lineAbove = true
    private var lineBelow = true

    fun initLine(viewType: Int) {
        lineAbove = viewType == NORMAL || viewType == END
        lineBelow = viewType == NORMAL || viewType == START
        invalidate()
    }

    /**
     * In this stub the color and a fixed 4-pixel width go to the line paint, and the marker is
     * drawn without a tint, unlike TimelineView, which tints the marker with the color.
     */
    fun setMarker(drawable: Drawable?, color: Int) {
        marker = drawable
        paint.color = color
        paint.strokeWidth = 4f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        val size = width / 2
        val top = height / 2 - size / 2
        if (lineAbove) canvas.drawLine(x, 0f, x, top.toFloat(), paint)
        if (lineBelow) canvas.drawLine(x, (top + size).toFloat(), x, height.toFloat(), paint)
        marker?.setBounds(width / 4, top, width / 4 + size, top + size)
        marker?.draw(canvas)
    }

    companion object {
        const val NORMAL = 0
        const val START = 1
        const val END = 2
        const val ONLYONE = 3

        fun getTimeLineViewType(position: Int, totalSize: Int): Int = when {
            totalSize == 1 -> ONLYONE
            position == 0 -> START
            position == totalSize - 1 -> END
            else -> NORMAL
        }
    }
}
