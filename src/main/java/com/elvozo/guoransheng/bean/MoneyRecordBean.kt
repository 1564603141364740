/*
 * Holds a response of a status code, a message and money record entries, all Serializable.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class MoneyRecordBean(
    val code: Int,
    val `data`: List<Data>,
    val msg: String
): Serializable{
    data class Data(
        val id: Int,
        val user_id: Int,
        val money: Double,
        val before: Double,
        val after: Double,
        val remarks: String,
        val create_time: String,
        val type: Int
    ): Serializable
}
