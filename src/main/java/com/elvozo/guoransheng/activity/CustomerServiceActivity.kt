/*
 * Shows a customer-service card. A picture is sized from the screen width at a 350:533 ratio, and
 * fetched text is placed over it in proportion. The WeChat ID can be copied from two places. A
 * second image loads in the background, and WechatQrTargetListener enables saving it only when
 * that load succeeds; until then the save button just asks the user to wait.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import api.ApiService
import coil.load
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import kotlinx.android.synthetic.main.activity_customer_service.*
import app.net.ApiClient
import net.httpScope
import retrofit2.await
import util.ToastUtil

class CustomerServiceActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_service)
        initView()
    }

    private fun initView() {
        iv_close.setOnClickListener {
            finish()
        }

        // This is a placeholder action. WechatQrTargetListener replaces it once the QR image has
        // loaded.
        ll_saveImage.setOnClickListener {
            ToastUtil.show("请等待图片加载")
        }

        // Example: on a 1080px-wide screen at density 3, 25dp is 75px. The height is (1080 − 75) ×
        // 533 / 350 = 1530 after integer division.
        iv_pic.layoutParams =
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(25f)) * 533 / 350)

        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getCustomerService().await()
            if (result.code == 0) {
                iv_pic.load(result.data.pic)

                tv_nickname.text = result.data.nickname
                (tv_nickname.layoutParams as ConstraintLayout.LayoutParams).setMargins(
                    iv_pic.width * 30 / 350,
                    iv_pic.height * 265 / 533,
                    0,
                    0
                )

                tv_wechatNo.text = "微信号：${result.data.we_id}"

                // This action and the one on ll_wechat copy the same ID.
                tv_copyWechat.setOnClickListener {
                    ClipboardUtils.copyText(result.data.we_id)
                    ToastUtil.show("已复制微信号")
                }

                ll_wechat.setOnClickListener {
                    ClipboardUtils.copyText(result.data.we_id)
                    ToastUtil.show("已复制微信号")
                }

                // The QR code image becomes savable once it has loaded
                iv_temp.load(result.data.pic_font) {
                    // The custom target replaces Coil's default view target, so iv_temp shows the
                    // image only through onSuccess.
                    target(WechatQrTargetListener(this@CustomerServiceActivity))
                }
            }
        })
    }


}
