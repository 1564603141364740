/*
 * Application subclass that installs MultiDex when its base context is attached, then starts the
 * Baichuan trade SDK asynchronously in onCreate and logs the outcome.
 */
package com.elvozo.guoransheng

import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.elvozo.baselibrary.base.BaseApplication

class GrsApplication :BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        // onCreate returns before init completes; a failure is only logged, so startup continues
        // regardless.
        AlibcTradeSDK.asyncInit(this,object : AlibcTradeInitCallback{
            override fun onSuccess() {
                Log.e("onSuccess","初始化成功")
            }

            override fun onFailure(code: Int, msg: String?) {
                Log.e("onFailure", "$code|$msg")
            }

        })
    }

    /**
     * Runs before onCreate, so MultiDex is installed before the SDK is initialised.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        //分包模式初始化
        MultiDex.install(base)
    }
}
