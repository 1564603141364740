/*
 * Coded response whose data payload is a single plain string.
 */
package com.elvozo.guoransheng.bean

data class BaseBean(val code: Int, val data: String, val msg: String)
