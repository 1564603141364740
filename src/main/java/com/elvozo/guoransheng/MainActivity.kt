/*
 * Hosts the four-tab home screen and starts a version check, a user info refresh and an app-open
 * report on creation. The version check drives an update dialog configured here and skips any
 * version the user chose to ignore, which UpdateViewBinder saves under the same key. Each tab
 * change and each resume after the first fetches the latest order. An order less than 24 hours
 * past payment is kept in latestOrder, and each resume asks for its status until pd equals 1
 * clears it.
 */
package com.elvozo.guoransheng

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import api.ApiService
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.TimeUtils
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.OrderBean
import fragment.DailyBargainFragment
import app.fragment.IndexFragment
import app.fragment.MyFragment
import app.fragment.SearchPageFragment
import kotlinx.android.synthetic.main.activity_main.*
import app.net.ApiClient
import net.httpScope
import retrofit2.await
import util.AppVersionUtils
import util.SpHelper
import util.ToastUtil

class MainActivity : MyBaseActivity() {
    /**
     * Zero makes the first back press always show the exit hint.
     */
    private var lastBackPressTime = 0L
    private var latestOrder: OrderBean.Data? = null
    /**
     * True until the first onResume ends, so the order fetch in onResume runs only from the second
     * resume on.
     */
    private var firstResume = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        BarUtils.transparentStatusBar(this)
        initView()
        getApkUpdate()
        getUserInfo()
        appOpen()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return  super.onKeyDown(keyCode, event)
    }

    /**
     * Without the super call nothing is written to the bundle, so a recreated activity builds its
     * tabs from scratch.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // instance state is not saved
    }

    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        // Example: presses at 10000 and 11500 ms are 1500 apart, so the second one finishes; a
        // press at 12500 instead would show the hint again and reset the timer.
        if (now - lastBackPressTime > 2000) {
            ToastUtil.show("再按一次退出程序")
            lastBackPressTime = now
        } else {
            finish()
        }
    }

    private fun initView() {
        bottomNav.setContainerId(R.id.fl_content)
            .addItem(IndexFragment(), "果然省", R.mipmap.tab_index_select, R.mipmap.tab_index_unselect)
            .addItem(SearchPageFragment(), "智能云搜", R.mipmap.tab_search_select, R.mipmap.tab_search_unselect)
            .addItem(DailyBargainFragment(), "天天杀价", R.mipmap.tab_yi_yuan_select, R.mipmap.tab_yi_yuan_unselect)
            .addItem(MyFragment(), "我的", R.mipmap.tab_my_select, R.mipmap.tab_my_unselect)
            .initNavigation()
        bottomNav.setNavIndexListener {
            getLatelyOrder()
            // Index 2 is the third tab, which gets its own background color; every other tab uses
            // white.
            if (it == 2) {
                bottomNav.setBackgroundResource(R.color.grs_F7ECD9)
            } else {
                bottomNav.setBackgroundResource(R.color.grs_white)
            }
        }
        // The starting tab comes from the index extra, defaulting to 0; the value must be a valid
        // position in the four-item menu.
        bottomNav.selectedItemId = bottomNav.menu.getItem(intent.getIntExtra("index", 0)).itemId
    }

    private fun getUserInfo() {
        this.httpScope({
            val result = ApiClient.createService(ApiService::class.java).getUserInfo().await()
            if (result.code == 0) {
                SpHelper.putObject(this@MainActivity, "user", result)
                // The token is stored under its own key as well as inside the saved user object.
                SpHelper.putString(this@MainActivity, "token", result.data.token)
            }
        }, false)
    }

    private fun getApkUpdate() {
        this.httpScope({
            val originalVersion = AppVersionUtils.getVersionName(this@MainActivity)
            val result = ApiClient.createService(ApiService::class.java).checkVersion(originalVersion).await()
            if(result.code == 0){
                val data = result.data
                val ignoreVersion = SpHelper.getString(this@MainActivity, "ignore_version")
                // Returning here ends the check without showing any dialog when this exact version
                // was ignored earlier.
                if (ignoreVersion == data.version) return@httpScope
                val updateConfig = v5.b_2().apply {
                    p(data.force == 1)
                    o(true)
                    q(true)
                    r(R.mipmap.ic_icon)
                    s(false)
                }
                val uiConfig = v5.a_2().apply {
                    v("CUSTOM")
                    u(R.layout.pop_update_app)
                }
                // The server's url, title and content go into the chain together with both
                // configs, UpdateViewBinder and UpdateListener.
                t7.b_2.i(this@MainActivity)
                t7.b_2.c()
                    .a(data.url)
                    .p(data.title)
                    .o(data.content)
                    .l(uiConfig)
                    .n(updateConfig)
                    .j(UpdateViewBinder(data, this@MainActivity))
                    .k(UpdateListener())
                    .m()
            }
        }, false)
    }

    override fun onResume() {
        super.onResume()
        if (!firstResume) {
            getLatelyOrder()
        }
        firstResume = false
        // The fetch above runs asynchronously, so this check uses whatever order an earlier fetch
        // left in latestOrder.
        if (latestOrder != null) {
            getOrderItem(latestOrder!!)
        }
    }

    private fun getLatelyOrder() {
        this.httpScope({
            val result = ApiClient.createService(ApiService::class.java).latelyOrder().await()
            // The full response is posted as sticky before the code check, so subscribers,
            // including ones that register later, also receive failed results.
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(result)
            if (result.code == 0) {
                // Only the first order in the list is looked at; an empty list makes this index
                // throw.
                val data = result.data[0]
                // The deadline is pay time plus 86,400,000 ms; an order paid 10 hours ago has 14
                // hours left and is kept.
                val endTime = TimeUtils.string2Millis(data.goods_pay_time) + 24 * 60 * 60 * 1000
                val remaining = endTime - System.currentTimeMillis()
                // An order still within its deadline is held, so each resume rechecks its status.
                if (remaining > 0) latestOrder = data
            }
        }, false)
    }

    private fun getOrderItem(data: OrderBean.Data) {
        this.httpScope({
            val result = ApiClient.createService(ApiService::class.java).getOrderItem(data.id, data.goods_platform).await()
            if (result.code == 0) {
                // Clearing latestOrder stops later resumes from asking again, so this toast
                // appears once per held order.
                if (result.data[0].pd == 1) {
                    this.latestOrder = null
                    ToastUtil.show("分享成功，该订单已免拼")
                }
            }
        }, false)
    }

    private fun appOpen() {
        this.httpScope({
            // The response is not read; the call only reports that the app opened.
            ApiClient.createService(ApiService::class.java).appOpen().await()
        }, false)
    }
}
