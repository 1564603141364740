/*
 * Models a response envelope with a status code, a message and one nested version record of
 * integer flags, integer timestamps and text fields.
 */
package com.elvozo.guoransheng.bean

data class VersionBean (val code: Int,
                        val data: Data,
                        val msg: String) {
    data class Data(val available: Int,
                    val content: String,
                    val create_time: Int,
                    val force: Int,
                    val id: Int,
                    val title: String,
                    val update_time: Int,
                    val url: String,
                    val version: String)
}
