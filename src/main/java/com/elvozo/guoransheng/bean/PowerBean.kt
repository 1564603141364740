/*
 * Holds an icon Int, a title, content and an alpha that defaults to 1f.
 */
package com.elvozo.guoransheng.bean

data class PowerBean(
    val icon: Int,
    val title: String,
    val content: String,
    val alpha: Float = 1f
)
