/*
 * Response holding a status code, message and flash-sale time slots whose time, status and date
 * are all strings.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

//秒杀时间-状态
data class SecKillTimeBean(
    val code: Int,
    val `data`: List<Data>,
    val msg: String
) : Serializable {
    data class Data(
        val time: String,
        val status: String,
        val activity_date_time: String
    ) : Serializable
}
