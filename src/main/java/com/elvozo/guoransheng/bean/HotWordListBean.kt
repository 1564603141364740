/*
 * Models a response of a code, a message and a list of Data entries, each holding one words
 * string; both classes are Serializable.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class HotWordListBean(val code: Int, val `data`: List<Data>, val msg: String) : Serializable {
    data class Data(val words: String,
    ):Serializable
}
