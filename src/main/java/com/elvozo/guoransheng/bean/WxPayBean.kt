/*
 * Models a response envelope whose nested record carries seven string payment parameters.
 */
package com.elvozo.guoransheng.bean

data class WxPayBean(val code: Int,
                     val data: Data,
                     val msg: String) {
    class Data(
        val appid: String,
        val noncestr: String,
        val `package`: String,
        val partnerid: String,
        val prepayid: String,
        val sign: String,
        val timestamp: String
    )
}
