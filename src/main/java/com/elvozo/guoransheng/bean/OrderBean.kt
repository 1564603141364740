/*
 * Holds a response's status code, message and list of order records with goods details and
 * commission amounts.
 */
package com.elvozo.guoransheng.bean

data class OrderBean(
    val code: Int,
    val `data`: List<Data>,
    val msg: String
) {
    /**
     * Only pd, pd_msg and shop_type are var and can change after the record is built.
     */
    data class Data(
        val id: Int,
        val goods_id: String,
        val goods_commission: Float,
        val goods_suc_commission: Float,
        val goods_fail_commission: Float,
        val subsidy: Float,
        val goods_finish_price: Float,
        val goods_pay_time: String,
        val goods_pic: String,
        val goods_platform: Int,
        val goods_title: String,
        val shop_title: String,
        val status: String,
        val activity_id: Int,
        var pd:Int,
        var pd_msg: String,
        var shop_type: Int
    )
}
