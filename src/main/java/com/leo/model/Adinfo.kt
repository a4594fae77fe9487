/*
 * Holds an app_id and banner_id pair, both null until set.
 */
package com.leo.model

class Adinfo {

    var app_id: String? = null
    var banner_id: String? = null

}
