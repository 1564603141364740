/*
 * Coil target for the QR image on CustomerServiceActivity. On success it shows the drawable and
 * points ll_saveImage at that exact image. On start or error nothing changes, so the waiting
 * message stays.
 */
package com.elvozo.guoransheng.activity

import android.graphics.drawable.Drawable
import coil.target.Target
import kotlinx.android.synthetic.main.activity_customer_service.*

class WechatQrTargetListener(
    private val activity: CustomerServiceActivity
): Target {
    override fun onError(error: Drawable?) { }

    override fun onStart(placeholder: Drawable?) {  }

    override fun onSuccess(result: Drawable) {
        activity.iv_temp.setImageDrawable(result)
        activity.ll_saveImage.setOnClickListener(SaveImageClickListener(result))
    }
}
