/*
 * Numbered name-and-content record, held by History as its famous field.
 */
package com.leo.model

class Famous {

    var id: Int = 0
    var name: String? = null
    var content: String? = null
}
