package com.leo.model

class Msg {
    /*
  "status": 错误码,
  "msg": 错误信息,
  "data": 返回数据
   */

    var status: Int? = null
    var msg: String? = null
    var data: String? = null


}
