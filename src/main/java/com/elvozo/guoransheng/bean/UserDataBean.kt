/*
 * Wraps three balance figures in a Data record alongside a response code and message.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class UserDataBean(
    val code: Int,
    val data: Data,
    val msg: String
) : Serializable {
    data class Data(
        val balance: Double,
        val sqk_balance: Double,
        val red_packet_balance: Double

    ) : Serializable
}
