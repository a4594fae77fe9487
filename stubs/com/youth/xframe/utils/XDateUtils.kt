// Stand-in for XFrame's XDateUtils (not served): formats and parses dates.
package com.youth.xframe.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object XDateUtils {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss"

    fun format(date: Date, pattern: String = PATTERN): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    fun string2Date(date: String, pattern: String = PATTERN): Date = SimpleDateFormat(pattern, Locale.getDefault()).parse(date)!!
}
