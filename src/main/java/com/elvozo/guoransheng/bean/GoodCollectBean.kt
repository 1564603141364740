/*
 * Serializable coded response; nested Data is serializable too, so the whole object serializes.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class GoodCollectBean(val code: Int, val data: Data, val msg: String): Serializable {
    data class Data(val goods_collect: Int): Serializable
}
