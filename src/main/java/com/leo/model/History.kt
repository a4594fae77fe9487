/*
 * Titled record linking previous and next records by id and title, with date, content and y/m/d.
 */
package com.leo.model

class History {

    var title: String? = null
    var id: Int = 0
    var pre_title: String? = null
    var pre_id: Int = 0
    var next_title: String? = null
    var next_id: Int = 0
    var date: String? = null
    var content: String? = null
    var famous: Famous? = null
    var y: Int = 0
    var m: Int = 0
    var d: Int = 0
}
