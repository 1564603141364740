/*
 * Holds a server reply: a status code, a message and a list of records, each with ids, integer
 * flags, time strings, user avatar and nickname, and three goods picture strings.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class ZiGeRecordBean(
    val code: Int,
    val `data`: List<Data>,
    val msg: String
) : Serializable {
    /**
     * The nested Data must also be Serializable, since serializing the outer bean also writes
     * every list element.
     */
    data class Data(
        val id: Int,
        val user_id: Int,
        val is_use: Int,
        val add_relation: Int,
        val use_relation: Int,
        val type: Int,
        val expire_time: String,
        val create_time: String,
        val avatar: String,
        val nickname: String,
        val tb_goods_pic: String,
        val pdd_goods_pic: String,
        val jd_goods_pic: String,
    ) : Serializable
}
