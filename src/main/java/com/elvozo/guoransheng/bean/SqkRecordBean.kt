/*
 * Response holding a status code, message and list of money records.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class SqkRecordBean(
    val code: Int,
    val `data`: List<Data>,
    val msg: String
) : Serializable {
    /**
     * Each record keeps its amount and its before and after values as Double, but create_time as a
     * String.
     */
    data class Data(
        val id: Int,
        val user_id: Int,
        val money: Double,
        val before: Double,
        val after: Double,
        val remarks: String,
        val create_time: String,
        val type: Int
    ) : Serializable
}
