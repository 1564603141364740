/*
 * Models a response of a code, a message and a list of category ids with names; Data is
 * Serializable too, so the whole list can serialize.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class GoodsType(val code: Int, val data: List<Data>, val msg: String) : Serializable {
    data class Data(val cid: Int, val name: String) : Serializable
}
