/*
 * Post record with uid, content, optional pic path, like/low/share/comment counts, status,
 * timestamps, nickname, avatar, liked/lowed flags and a comments list.
 */
package com.leo.model

class Joke {
    var id: Int = 0
    var uid: Int = 0
    var content: String? = null
    var pic: String? = null
    var type: Int = 0
    var like: Int = 0
    var low: Int = 0
    var share: Int = 0
    var comment: Int = 0
    var status: Int = 0
    var updated: String? = null
    var created: String? = null

    var nickname: String? = null
    var avatar: String? = null


    var liked: Boolean = false
    var lowed: Boolean = false

    var comments: List<Comment>? = null
}
