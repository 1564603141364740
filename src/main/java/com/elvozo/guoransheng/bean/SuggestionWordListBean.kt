/*
 * Response holding a status code, message and list of search hint words.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

//商品-搜索提示词-列表
data class SuggestionWordListBean(
    val code: Int,
    val `data`: List<Data>,
    val msg: String
) : Serializable {
    data class Data(
        val kw: String
    ) : Serializable
}
