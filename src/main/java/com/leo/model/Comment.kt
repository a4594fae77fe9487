/*
 * Plain holder for one comment's fields together with its author's nickname and avatar, each
 * defaulting to 0 or null.
 */
package com.leo.model

class Comment {
    var id: Int = 0
    var jid: Int = 0
    var uid: Int = 0
    var content: String? = null
    var like: Int = 0
    var created: String? = null

    var nickname: String? = null
    var avatar: String? = null
}
