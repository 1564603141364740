/*
 * Holds two avatar and content pairs as plain strings.
 */
package com.elvozo.guoransheng.bean

data class PdBean(
    val avatar1: String,
    val content1: String,
    val avatar2: String,
    val content2: String
)
