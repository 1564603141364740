/*
 * Holds a response whose data carries the red packet and sqk card values.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

//现金红包及水圈卡
data class RedPacketAndSqkBean(
    val code: Int,
    val `data`: Data,
    val msg: String
): Serializable
{
    // Serializable so that the outer bean's data field can be serialized with it.
    data class Data(
        val red_packet_id: Int, //现金红包
        val red_packet_price: Float, //现金红包
        val sqk_balance: Float, //水圈卡
        val vip_card_use: Int,
    ) :Serializable
}
