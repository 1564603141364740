/*
 * Response holding a status code, message and one data object rather than a list.
 */
package com.elvozo.guoransheng.bean

data class StartBean(
    val code: Int,
    val `data`: Data,
    val msg: String
) {
    /**
     * Times are Long values, and neither class here implements Serializable.
     */
    data class Data(
        val id: Int,
        val type: Int,
        val start_time: Long,
        val end_time: Long,
        val title: String,
        val content: String,
        val image: String,
        val update_time: Long,
        val create_time: Long,
        val sort: Int,
    )
}
