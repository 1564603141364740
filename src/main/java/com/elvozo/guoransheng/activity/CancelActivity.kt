/*
 * Implements the account-cancellation screen. On creation it fetches the user's balances and shows
 * them. Ticking the agreement box recolours the confirm button, and confirming opens a popup. Only
 * the popup's cancel action calls the server, and the local token and user data are removed only
 * after the server answers with code 0.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import api.ApiService
import com.blankj.utilcode.util.ActivityUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import kotlinx.android.synthetic.main.activity_cancel.*
import app.net.ApiClient
import net.httpScope
import popup.PopupHelper
import retrofit2.await
import util.SpHelper
import util.ToastUtil

/**
 * 帐号注销页面
 */
class CancelActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel)
        initView()
    }

    private fun initView() {
        iv_close.setOnClickListener {
            finish()
        }

        // The checkbox only changes the button's look; the real gate is the isChecked test in the
        // confirm handler below.
        cb_agree.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tv_confirm
                    .setBackgroundResource(R.drawable.radius25_fe0103)
            } else {
                tv_confirm
                    .setBackgroundResource(R.drawable.radius25_aaaaaa)
            }
        }

        tv_agreement.setOnClickListener {
            // baseUrl is joined directly before "api/", so it must end with a slash for the
            // agreement URL to be well formed.
            startActivity(
                Intent(this, WebActivity::class.java)
                    .putExtra("title", "果然省账号注销协议")
                    .putExtra("url", "${ApiClient.baseUrl}api/${ApiClient.apiVersion}.privacy/userCancel")
            )
        }

        tv_confirm.setOnClickListener {
            // Taps made while the agreement is unticked are ignored silently, with no prompt.
            if (!cb_agree.isChecked) return@setOnClickListener
            showCancelDialog()
        }

        // The balances are requested once, when the view is set up. If the code is not 0, the
        // three fields keep their layout defaults.
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getUserBalance().await()
            if (result.code == 0) {
                tv_balance.text = result.data.balance.toString()
                tv_sqk_balance.text = result.data.sqk_balance.toString()
                tv_red_packet_balance.text = result.data.red_packet_balance.toString()
            }
        })

    }

    private fun showCancelDialog() {
        // The popup fills the whole window at 30% dim and takes focus, so the screen behind it
        // cannot be touched until it is dismissed.
        PopupHelper.PopupBuilder(this@CancelActivity)
            .layout(R.layout.pop_cancel)
            .dimAmount(.3f)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .focusable(true)
            .onInflate { view, _, dialog ->
                view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                    // Each tap on tv_cancel starts its own request, so repeated taps can send more
                    // than one cancel call.
                    httpScope({
                        val result = ApiClient.createService(ApiService::class.java).cancel().await()
                        if (result.code == 0) {
                            // Removing the token and user keys logs the user out locally. This
                            // happens only after the server confirms the cancellation.
                            SpHelper.remove(this@CancelActivity, "token")
                            SpHelper.remove(this@CancelActivity, "user")
                            ToastUtil.show(result.data)
                            dialog.dismiss()
                            // Both this screen and SettingActivity are closed, so neither stays on
                            // the back stack after the account is cancelled.
                            finish()
                            ActivityUtils.finishActivity(SettingActivity::class.java)
                        } else {
                            // On failure the popup stays open, showing the server's message, so
                            // the user can try again.
                            ToastUtil.show(result.msg)
                        }
                    })
                }
                view.findViewById<TextView>(R.id.tv_exit).setOnClickListener {
                    dialog.dismiss()
                }
                view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                    dialog.dismiss()
                }
            }
            .build()
            .showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }
}
