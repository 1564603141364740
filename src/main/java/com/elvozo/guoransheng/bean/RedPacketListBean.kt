/*
 * Response holding a status code, message and list of red packet records.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

//根据用户获取红包
data class RedPacketListBean(
    val code: Int,
    val `data`: List<Data>,
    val msg: String
) : Serializable {
    /**
     * Serializable too, because serializing the outer bean also serializes each list element; only
     * is_use can change.
     */
    data class Data(
        val id: Int,
        val user_id: Int,
        val create_time: Long,
        val price: Float,
        val goods_id: String,
        var is_use: Int,
        val remark: String
    ) : Serializable
}
