/*
 * Models a response envelope whose data is a list of withdrawal records, each holding an amount,
 * account, name, status and string timestamps.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class WithdrawRecordBean (val code: Int,
                               val data: List<Data>,
                               val msg: String) : Serializable  {
    /**
     * Data must also be Serializable, or serializing the outer bean's list fails.
     */
    data class Data(val id: Int,
                     val user_id: Int,
                     val money: Double,
                     val remarks: String,
                     val account: String,
                     val full_name: String,
                     val update_time: String,
                     val create_time: String,
                     val status: Int) : Serializable
}
