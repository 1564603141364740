/*
 * Coded response listing banner entries; each entry's title and content can be changed.
 */
package com.elvozo.guoransheng.bean

data class BannerBean(val code: Int, val data: List<Data>, val msg: String) {
    data class Data(
        val type: Int,
        var title: String,
        var content: String,
        val image: String
    )
}
