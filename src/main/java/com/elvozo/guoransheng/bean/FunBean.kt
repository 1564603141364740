/*
 * Local item pairing an integer image reference with a title and URL.
 */
package com.elvozo.guoransheng.bean

data class FunBean(val image: Int, val title: String, val url: String)
