/*
 * Models a response with a numeric code, a message and one Data record of account, balance, coupon
 * and commission fields, all Java-serializable.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class UserBean(
    val code: Int,
    val data: Data,
    val msg: String
) : Serializable {
    /**
     * Data must also implement Serializable, because serializing a UserBean writes this field and
     * would otherwise throw NotSerializableException.
     */
    data class Data(
        val app_openid: String,
        val app_time: Int,
        val available: Int,
        var avatar: String,
        val balance: Double,
        val sqk_balance: Double,
        val create_time: Int,
        val grs_id: String,
        val nickname: String,
        val pid: Int,
        val platform: Int,
        val poster: String,
        val sex: Int,
        val ticket: String,
        val token: String,
        val unionid: String,
        val update_time: Int,
        val username: String,
        val relation_id: String,
        val pdd_auth: Int,
        val tb_coupon: Double,
        val pdd_coupon: Double,
        val jd_coupon: Double,
        val all_commission: Double,
        val tb_soon_commission: Double,
        val pdd_soon_commission: Double,
        val jd_soon_commission: Double,
        val withdraw_limit: Int,
        val member_time: Long,
        val bei_an_result: String,
    ) : Serializable
}
