/*
 * Shows a toast when the download starts and one with the error message on failure; b and a are
 * empty.
 */
package com.elvozo.guoransheng

import u5.d_2
import util.ToastUtil

class UpdateListener : d_2 {
    override fun onStart() {
        ToastUtil.show("开始下载")
    }

    override fun b(progress: Int) {
    }

    override fun onError(e: Throwable) {
        e.message?.let { ToastUtil.show(it) }
    }

    override fun a() {
    }
}
