/*
 * Receives WeChat payment results. Both onCreate and onNewIntent hand the current Intent to the
 * WeChat API, which calls back onResp on this activity. onResp shows a toast for the outcome and
 * then finishes the activity.
 */
package com.elvozo.guoransheng.wxapi

import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.ActivityUtils
import com.elvozo.guoransheng.activity.MemberPayActivity
import com.elvozo.guoransheng.base.MyBaseActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import util.ToastUtil

class WXPayEntryActivity : MyBaseActivity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The api must be set here before handleIntent, since onNewIntent reads this lateinit
        // field and would throw if it were unset.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see the new payment result, not
        // the one that launched the activity.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        // Any code but these three shows nothing but still finishes.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // On success, the payment screen is closed only if it is still in the stack.
            ToastUtil.show("交易成功")
            //把支付界面销毁
            if (ActivityUtils.isActivityExistsInStack(MemberPayActivity::class.java)) ActivityUtils.finishActivity(MemberPayActivity::class.java)
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
            ToastUtil.show("交易错误")
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ToastUtil.show("交易取消")
        }

        // This runs after every response, so the activity never stays on screen.
        finish()
    }
}
