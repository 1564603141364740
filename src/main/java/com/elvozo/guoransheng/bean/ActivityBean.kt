/*
 * Coded response whose data is a list of title and URL pairs.
 */
package com.elvozo.guoransheng.bean

data class ActivityBean(val code: Int, val data: List<Data>, val msg: String) {
    data class Data(val title: String, val url: String)
}
