/*
 * Fills the custom update dialog view with the new version number and sets up an ignore button.
 * The button is hidden when the update config's g() returns true. Otherwise, a tap saves the
 * version under ignore_version, which MainActivity checks before offering that version again. The
 * tap also finishes the view's context if that context is an Activity.
 */
package com.elvozo.guoransheng

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.elvozo.guoransheng.bean.VersionBean
import u5.c_2
import util.SpHelper
import v5.a_2
import v5.b_2

class UpdateViewBinder(private val data: VersionBean.Data, private val activity: MainActivity) :c_2 {
    override fun a(view: View?, updateConfig: b_2, uiConfig: a_2) {
        view?.apply contentView@{
            findViewById<TextView>(R.id.tv_version).apply {
                text = String.format("最新版本：%s", data.version)
            }
            findViewById<TextView>(R.id.tv_ignore_version).apply {
                visibility = if (updateConfig.g()) View.GONE else View.VISIBLE
                setOnClickListener {
                    SpHelper.putString(activity, "ignore_version", data.version)
                    val context = this@contentView.context
                    if (context is Activity) {
                        context.finish()
                    }
                }
            }
        }
    }


}
