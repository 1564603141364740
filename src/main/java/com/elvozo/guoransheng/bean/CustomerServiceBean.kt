/*
 * Coded response carrying one customer-service contact with its images and identifiers.
 */
package com.elvozo.guoransheng.bean

data class CustomerServiceBean(val code: Int, val data: Data, val msg: String) {
    data class Data(
        val pic: String,//客服微信二维码
        val pic_font: String,
        val nickname: String,
        val we_id: String//微信号
    )
}
