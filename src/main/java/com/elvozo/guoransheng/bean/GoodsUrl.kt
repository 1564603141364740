/*
 * Models a response of a code, a message and four URL strings: base and coupon, for both app and
 * h5.
 */
package com.elvozo.guoransheng.bean

data class GoodsUrl(val code: Int, val data: Data, val msg: String) {
    data class Data(val app_base_url: String, val app_coupon_url: String, val h5_base_url: String, val h5_coupon_url: String)
}
