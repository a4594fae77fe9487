/*
 * Account record with id, username, passwd, nickname, email, gender, created and avatar.
 */
package com.leo.model

class User {

    var id: Int = 0
    var username: String? = null
    var passwd: String? = null
    var nickname: String? = null
    var email: String? = null
    var gender: Int = 0
    var created: String? = null
    var avatar: String? = null

}
