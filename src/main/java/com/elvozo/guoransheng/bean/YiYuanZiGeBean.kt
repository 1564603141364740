/*
 * Models a response envelope whose nested record holds three integer times, two of them commented
 * as invite and purchase validity.
 */
package com.elvozo.guoransheng.bean

data class YiYuanZiGeBean (val code: Int,
                           val data: Data,
                           val msg: String){
    data class Data(val remain_time: Int,
                    //邀请有效时间
                    val invite_time: Int,
                    //购买有效时间
                    val buy_time: Int)
}
