/*
 * Holds a response with a status code, a message and a list of member entries, all Serializable.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class MemberListBean(
    val code: Int,
    val `data`: List<Data>,
    val msg: String
): Serializable{
    data class Data(
        val id: Int,
        val title: String,
        val days: Int,
        val price: Float,
        var old_price: Float,
        val remark: String,
        val tips: String,
        val member_qua: Int
    ): Serializable
}
