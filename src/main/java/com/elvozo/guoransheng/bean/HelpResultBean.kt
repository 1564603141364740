/*
 * Models a response of a code, a message and one Data record with content text, a numeric status
 * and an avatar string.
 */
package com.elvozo.guoransheng.bean

data class HelpResultBean(val code: Int, val data: Data, val msg: String) {
    data class Data(val content: String,
                    val status: Int,
                    val avatar:String)
}
