/*
 * Shows a subsidy page: it makes the status bar transparent, sets up a collapsing app bar, then
 * fetches subsidy data and fills a web area and two product cards from it. On a response with code
 * 0, loadSubsidyData builds an AgentWeb view from html_url.url, fills the tb and pdd cards with
 * picture, title and two prices, and attaches their click handlers. Tapping the tb card goes
 * through openActivityUrl, which checks the saved user; tapping the pdd card goes through
 * shareToWechat, which shares a mini program through ShareSDK. agentWeb stays null until that
 * response arrives, so the lifecycle overrides and back handling check for null first.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import api.ApiService
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import coil.load
import com.blankj.utilcode.util.BarUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.GoodsTenBillionBean
import com.elvozo.guoransheng.bean.UserBean
import com.elvozo.guoransheng.view.RoundImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.just.agentweb.AgentWeb
import com.mob.MobSDK
import app.net.ApiClient
import net.httpScope
import retrofit2.await
import util.SpHelper

class TenBillionSubsidyActivity : MyBaseActivity() {
    /**
     * Set only when loadSubsidyData gets code 0; if the request fails or returns another code it
     * stays null and the lifecycle calls do nothing.
     */
    private var agentWeb: AgentWeb? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ten_billion_subsidy)
        BarUtils.transparentStatusBar(this)
        // Passing false asks for light status bar icons over the transparent bar.
        BarUtils.setStatusBarLightMode(this, false)
        initView()
    }

    private fun initView(){
        // Push the toolbar below the status bar
        findViewById<Toolbar>(R.id.toolbar).apply {
            (this.layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
                // The top margin equals the status bar height; the changed params are assigned
                // back below so the view takes the new margin.
                this.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
            }.let {
                this.layoutParams = it
            }
        }
        findViewById<ImageView>(R.id.backButton).apply {
            this.setOnClickListener {
                this@TenBillionSubsidyActivity.finishOnClick(it)
            }
        }

        // Show the title only while the app bar is fully collapsed
        findViewById<AppBarLayout>(R.id.appBar).apply {
            this.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                // -1 means the range is not read yet; it is cached from the first callback and not
                // read again.
                var scrollRange = -1
                override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout!!.totalScrollRange
                    }
                    // verticalOffset runs from 0 when expanded to -totalScrollRange when
                    // collapsed. With range 300, offset -300 gives 0 and sets the title; offset
                    // -120 gives 180 and clears it if it is shown.
                    if (scrollRange + verticalOffset == 0) {
                        findViewById<TextView>(R.id.titleText).apply {
                            this.text = "百亿补贴"
                            showTitle = true
                        }
                    } else if (showTitle) {
                        findViewById<TextView>(R.id.titleText).apply {
                            this.text = ""
                            showTitle = false
                        }
                    }
                }
            })
        }

        loadSubsidyData()

    }

    /**
     * The clicked view is ignored; any tap closes the screen.
     */
    private fun finishOnClick(v: View){
        this.finish()
    }

    /**
     * Starts true, so the first offset callback with the bar not fully collapsed clears the title
     * and sets this to false.
     */
    private var showTitle = true

    private fun loadSubsidyData(){
        this.httpScope({
            // await suspends inside httpScope until the subsidy response arrives.
            val response = ApiClient.createService(ApiService::class.java).getTenBillionSubsidy().await()
            // On any other code nothing below runs, so the cards get no content or click
            // listeners.
            if(response.code == 0) {
                // The web view is added inside webContainer, filling it in both directions, and
                // loads the page URL from the response.
                this@TenBillionSubsidyActivity.agentWeb = AgentWeb.with(this@TenBillionSubsidyActivity)
                    .setAgentWebParent(
                        findViewById<LinearLayout>(R.id.webContainer),
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    .useDefaultIndicator()
                    .interceptUnkownUrl()
                    .createAgentWeb()
                    .ready()
                    .go(response.data.html_url.url)

                findViewById<RoundImageView>(R.id.tbGoodsPic).apply {
                    this.load(response.data.tb_goods.goods_pic)
                }
                findViewById<TextView>(R.id.tbGoodsTitle).apply {
                    this.text = response.data.tb_goods.goods_title
                }
                findViewById<TextView>(R.id.tbPrice).apply {
                    // Two decimals are always shown, for example 12.5 becomes ¥12.50.
                    this.text = "¥%.2f".format(response.data.tb_goods.goods_price)
                }
                findViewById<TextView>(R.id.tbFinishPrice).apply {
                    this.text = "¥%.2f".format(response.data.tb_goods.goods_finish_price)
                }
                findViewById<LinearLayout>(R.id.tbLayout).apply {
                    // The listener keeps this response, so a tap uses the activity_url from this
                    // load.
                    this.setOnClickListener { v: View ->
                        this@TenBillionSubsidyActivity.openActivityUrl(response, v)
                    }
                }


                findViewById<RoundImageView>(R.id.pddGoodsPic).apply {
                    this.load(response.data.pdd_goods.goods_pic)
                }
                findViewById<TextView>(R.id.pddGoodsTitle).apply {
                    this.text = response.data.pdd_goods.goods_title
                }
                findViewById<TextView>(R.id.pddPrice).apply {
                    this.text = "¥%.2f".format(response.data.pdd_goods.goods_price)
                }
                findViewById<TextView>(R.id.pddFinishPrice).apply {
                    this.text = "¥%.2f".format(response.data.pdd_goods.goods_finish_price)
                }
                findViewById<LinearLayout>(R.id.pddLayout).apply {
                    // The pdd card shares rather than opening a page, using the mini program data
                    // in pdd_goods.activity_url.
                    this.setOnClickListener { v: View ->
                        this@TenBillionSubsidyActivity.shareToWechat(response, v)
                    }
                }
            }
        }, false)
    }

    private fun openActivityUrl(response: GoodsTenBillionBean,v: View){
        // Reads the object saved under "user" and casts it to UserBean.
        val userBean = (SpHelper.getObject(this@TenBillionSubsidyActivity, "user") as UserBean)
        // TextUtils.isEmpty is true for both null and "", so a user with no relation_id sees the
        // auth popup; otherwise the tb activity_url is opened through openTaobaoAuth.
        if(TextUtils.isEmpty(userBean.data.relation_id)) this@TenBillionSubsidyActivity.showTbAuthPopup()
        else this@TenBillionSubsidyActivity.openTaobaoAuth(response.data.tb_goods.activity_url)
    }

    private fun shareToWechat(response: GoodsTenBillionBean,v: View){
        var wechat = ShareSDK.getPlatform(Wechat.NAME)
        // If the platform is not available, consent is reported as granted to MobSDK and the
        // lookup is tried once more.
        if(wechat == null){
            MobSDK.submitPolicyGrantResult(true,null)
            wechat = ShareSDK.getPlatform(Wechat.NAME)
        }

        val shareParams = Platform.ShareParams().apply {
            shareType = 12
            this.wxUserName = response.data.pdd_goods.activity_url.user_name // 小程序的原始id
            this.wxPath = response.data.pdd_goods.activity_url.page_path  // 小程序的path
            this.wxMiniProgramType = 0 // 小程序版本 0，1，2 分别对应正式版，开发版，体验版
        }
        wechat.share(shareParams)
    }


    override fun onResume() {
        // The web lifecycle is forwarded before super; the safe call skips it while no page is
        // loaded.
        agentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onPause() {
        agentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        agentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // back() returns false when the page has no history to go back to; in that case, or with
        // no page, the activity closes.
        if (agentWeb == null) finish() else {
            if (!agentWeb!!.back()) {
                this.finish()
            }
        }
    }
}
