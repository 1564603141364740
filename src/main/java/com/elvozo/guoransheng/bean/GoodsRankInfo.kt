/*
 * Holds a code, message and one Data record; unlike GoodsListBean, neither class is Serializable.
 */
package com.elvozo.guoransheng.bean

data class GoodsRankInfo (val code:Int, val data:Data, val msg:String) {
    data class Data(val isSubdivision:Int, val subdivisionId:Int, val subdivisionName:String,
                    val subdivisionRank:Int)
}
