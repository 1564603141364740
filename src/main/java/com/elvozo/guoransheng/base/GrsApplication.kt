/*
 * Application class that sets the default SmartRefreshLayout header and footer once per process,
 * stores the base context in AppContextHelper, and starts the push, trade, share and crash-report
 * SDKs only when a saved flag is true. attachBaseContext runs before onCreate, so AppContextHelper
 * already holds a context when that SDK setup runs.
 */
package com.elvozo.guoransheng.base

import android.content.Context
import android.util.Log
import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.elvozo.baselibrary.base.BaseApplication
import com.elvozo.guoransheng.R
import com.getui.gs.sdk.GsManager
import com.mob.MobSDK
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.bugly.crashreport.CrashReport
import support.AppContextHelper
import util.SpHelper

class GrsApplication : BaseApplication() {

    companion object{
        /**
         * Runs when the class is first loaded, so both creators are registered before any
         * SmartRefreshLayout is built.
         */
        init {
            SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
                layout.setEnableLoadMoreWhenContentNotFull(false)
                layout.setPrimaryColorsId(R.color.windowBackground, R.color.text_content)
                ClassicsHeader(context)
            }
            SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
                layout.setEnableLoadMoreWhenContentNotFull(false)
                layout.setPrimaryColorsId(R.color.windowBackground, R.color.text_content)
                ClassicsFooter(context)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // When this stored flag is false, this method starts none of the four SDKs below.
        val isInit = SpHelper.getBoolean(applicationContext, "is_pop_agreement")
        if (isInit){
            //个推
            GsManager.getInstance().init(this)

            //初始化阿里百川
            val initCallback: AlibcTradeInitCallback = TradeInitCallback()
            // Returns before initialisation finishes; TradeInitCallback receives the outcome and
            // only logs it.
            AlibcTradeSDK.asyncInit(this, initCallback)

            //分享
            MobSDK.init(this)

            //bugly
            CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        }


    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        AppContextHelper.init(base)
    }

    class TradeInitCallback : AlibcTradeInitCallback {
        override fun onSuccess() {
            Log.e("onSuccess", "初始化成功")
        }

        override fun onFailure(code: Int, msg: String?) {
            Log.e("onFailure", "$code|$msg")
        }
    }
}
