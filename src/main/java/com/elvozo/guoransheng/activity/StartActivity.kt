/*
 * Runs the splash screen: it loads a start image from the server, waits two seconds, then either
 * asks for privacy consent or moves to the main screen. Consent is kept as the is_pop_agreement
 * preference flag; agreeing initialises the third-party SDKs and opens the main screen, and
 * rejecting closes the activity. Once consent exists, tapping the start image cancels the timer,
 * and handleStartData routes on the image's type to a web page, a WeChat mini-program share, a
 * Taobao link or another screen, sometimes asking for login or Taobao authorisation first. The
 * canEnterMain and authStarted flags carry that choice across lifecycle callbacks, so that
 * returning here, or closing the authorisation popup without starting it, ends on the main screen.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat

import coil.load

import com.alibaba.baichuan.android.trade.AlibcTrade
import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.alibaba.baichuan.android.trade.model.AlibcShowParams
import com.alibaba.baichuan.android.trade.model.OpenType
import com.alibaba.baichuan.trade.biz.AlibcTradeCallback
import com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult
import com.blankj.utilcode.util.BarUtils
import com.elvozo.baselibrary.base.BaseActivity
import com.elvozo.guoransheng.MainActivity
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.bean.StartBean
import com.elvozo.guoransheng.bean.UserBean
import com.getui.gs.sdk.GsManager
import com.mob.MobSDK
import com.tencent.bugly.crashreport.CrashReport

import api.ApiService
import kotlinx.android.synthetic.main.activity_start.iv_start
import app.net.ApiClient
import net.httpScope
import popup.PopupHelper
import retrofit2.await
import app.util.ApiSigner
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil

import java.util.HashMap

/**
 * 启动页
 */
class StartActivity : BaseActivity() {

    /**
     * Set once the start image is tapped. From then on onResume treats any return to this activity
     * as the moment to move on to the main screen.
     */
    private var canEnterMain = false
    /**
     * Set when the user starts Taobao authorisation, so that dismissing the authorisation popup
     * does not also open the main screen while the authorisation page is showing.
     */
    private var authStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, true)
        initView()
        // Interval and total are both 2000 ms, so onTick does no work and onFinish fires once, two
        // seconds after start.
        countDownTimer = object : CountDownTimer(2000, 2000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // 如果之前没有勾选过协议
                val isPop = SpHelper.getBoolean(this@StartActivity, "is_pop_agreement")
                if (!isPop) {
                    window.decorView.post {
                        showAgreementDialog()
                    }
                } else {
                    // Consent is already stored, so the splash hands off straight to the main
                    // screen and removes itself from the back stack.
                    startActivity(Intent(this@StartActivity, MainActivity::class.java))
                    this@StartActivity.finish()
                }
            }

        }
        countDownTimer.start()
    }

    private fun initView() {
        httpScope({
            val result =
                ApiClient.createService(ApiService::class.java).getStartPage().await()
        // A non-zero code leaves the image unset and without a click listener, so only the timer
        // moves the splash on.
        if (result.code == 0) {
            val data = result.data
            iv_start.load(data.image)
            // Tapping the image cancels the timer so onFinish cannot open a second screen while
            // the target page is open. Before consent is given the tap is ignored, so the timer
            // still asks for it.
            iv_start.setOnClickListener {
                if (!SpHelper.getBoolean(this@StartActivity, "is_pop_agreement")) return@setOnClickListener
                countDownTimer.cancel()
                canEnterMain = true
                // canEnterMain is set before routing, so when the opened screen closes, onResume
                // forwards to the main screen.
                handleStartData(data)

            }
        }

        }, false)
    }

    /*
    从启动图跳转的页面返回后直接进入首页
     */
    override fun onResume() {
        super.onResume()
        // The first onResume after onCreate sees false, because the flag only turns true on an
        // image tap.
        if (canEnterMain) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Assigned in onCreate just before start. The image tap listener set up in initView reads it
     * only when tapped, which cannot happen before onCreate returns.
     */
    private lateinit var countDownTimer: CountDownTimer
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from starting a screen after this activity is gone.
        countDownTimer.cancel()
    }


    private fun showAgreementDialog() {
        // The popup is full screen and ignores outside touches, so the user has to pick agree or
        // reject.
        PopupHelper
            .PopupBuilder(this)
            .layout(R.layout.pop_agreement)
            .dimAmount(0.3f)
            .outsideTouchable(false)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate(this::bindAgreementView)
            .build()
            .showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * Builds the consent text from five concatenated pieces. Span offsets are computed from the
     * lengths of those pieces, so editing any piece moves the clickable ranges with it.
     */
    private fun bindAgreementView(view: View, index: Int, popupWindow: PopupWindow) {
        val content1 =
            "尊敬的用户你好，示例应用根据最新的法律法规要求，制定了"
        val content2 =
            "《隐私政策》"
        val content3 =
            "和"
        val content4 = "《用户服务协议》"
        val content5 =
            "并向你推送本条提示。为了向你更好的提供内容服务，我们需要收集你的个人信息，包括但不限于设备信息、操作日志等，请仔细阅读并确保充分理解相关条款。\n如你同意，请点击“ 同意”开始接受我们的服务。"


        // Content1 is 27 characters long, so the privacy span covers [27, 33). After the
        // one-character separator, the agreement span covers [34, 42).
        val spannableStringBuilder = SpannableStringBuilder(
            content1 + content2 + content3 + content4 + content5)
                .apply {
                    // Opens the privacy policy in WebActivity at a URL built from the API base URL
                    // and version.
                    setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                startActivity(
                                    Intent(
                                        this@StartActivity,
                                        WebActivity::class.java
                                    ).putExtra("title", "隐私政策")
                                        .putExtra("url", ApiClient.baseUrl + "api/" + ApiClient.apiVersion + ".privacy/index.html")
                                )
                            }
                        },
                        content1.length,
                        (content1 + content2).length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                startActivity(
                                    Intent(
                                        this@StartActivity,
                                        WebActivity::class.java
                                    ).putExtra("title", "用户协议")
                                        .putExtra("url", ApiClient.baseUrl + "api/" + ApiClient.apiVersion + ".privacy/user.html")
                                )
                            }
                        },
                        (content1 + content2 + content3).length,
                        (content1 + content2 + content3 + content4).length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // These use the same ranges as the clickable spans, so only the two document
                    // titles are coloured.
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(this@StartActivity,
                            R.color.grs_FFDF24)),
                        content1.length,
                        (content1 + content2).length,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(this@StartActivity,
                            R.color.grs_FFDF24)),
                        (content1 + content2 + content3).length,
                        (content1 + content2 + content3 + content4).length,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                }


        with(view.findViewById<TextView>(R.id.tv_content)) {
            text = spannableStringBuilder
            // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpans.
            movementMethod = LinkMovementMethod.getInstance()
        }

        view.findViewById<TextView>(R.id.tv_reject).setOnClickListener {
            onRejectClick(popupWindow, it)
        }

        view.findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            onAgreeClick(popupWindow, it)
        }

    }

    private fun onRejectClick(popupWindow: PopupWindow, view: View) {
        popupWindow.dismiss()
        // Rejecting stores nothing, so the next launch asks for consent again.
        finish()
    }

    private fun onAgreeClick(popupWindow: PopupWindow, view: View) {
        // The flag is written first. After this, the timer path skips the dialog and taps on the
        // start image are honoured. In this activity the SDKs below are initialised only here,
        // after consent.
        SpHelper.putBoolean(this, "is_pop_agreement", true)
        GsManager.getInstance().init(applicationContext)
        // Initialisation runs asynchronously and its result is only logged; the activity finishes
        // without waiting for it.
        AlibcTradeSDK.asyncInit(application, object : AlibcTradeInitCallback {
            override fun onSuccess() {
                Log.e("onSuccess", "初始化成功")
            }

            override fun onFailure(code: Int, msg: String?) {
                Log.e("onFailure", "$code|$msg")
            }
        })
        MobSDK.init(applicationContext)
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        // Reports the granted privacy policy to MobSDK once it has been initialised.
        MobSDK.submitPolicyGrantResult(true, null)
        popupWindow.dismiss()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun handleStartData(data: StartBean.Data) {
        // Login gate: these five types read the stored user. Without one, the login screen opens
        // and nothing else in this method runs. When login closes, onResume moves on to the main
        // screen.
        if (data.type == 1 || data.type == 2 || data.type == 3 || data.type == 5 || data.type == 12) {
            SpHelper.getObject(this, "user") as? UserBean ?: let {
                startActivity(
                    Intent(
                        this,
                        LoginActivity::class.java
                    )
                )
                return
            }
        }

        // Type 0 uses content as the URL and title as the page title.
        if (data.type == 0) {
            startActivity(
                Intent(
                    this,
                    WebActivity::class.java
                ).putExtra("title", data.title).putExtra("url", data.content)
            )
        }

        if (data.type == 1) {
            var platform = ShareSDK.getPlatform(Wechat.NAME)

            // If the WeChat platform is not available yet, the policy grant is submitted and the
            // lookup is retried once.
            if (platform == null) {
                MobSDK.submitPolicyGrantResult(true, null)
                platform = ShareSDK.getPlatform(Wechat.NAME)
            }
            val sp = Platform.ShareParams()
            sp.setShareType(12)
            // The stored content is passed as the mini-program user name.
            sp.setWxUserName(data.content)
            sp.setWxMiniProgramType(0)
            platform.share(sp)
        }
        // Types 2 and 3 take the same path. Without a bound relation_id, authorisation comes
        // first; otherwise content is opened as a Taobao link.
        if (data.type == 2) {
            val user = SpHelper.getObject(this, "user") as UserBean
            if (TextUtils.isEmpty(user.data.relation_id)) {
                /**
                 * 未绑定淘宝时先弹出授权提示
                 */
                showTaobaoAuthPopup()
            } else {
                openTaobaoUrl(data.content)
            }
        }
        if (data.type == 3) {
            val user = SpHelper.getObject(this, "user") as UserBean
            if (TextUtils.isEmpty(user.data.relation_id)) {
                /**
                 * 未绑定淘宝时先弹出授权提示
                 */
                showTaobaoAuthPopup()
            } else {
                openTaobaoUrl(data.content)
            }
        }
        if (data.type == 4) {
            startActivity(Intent(this, DouYinGoodsActivity2::class.java))
        }

        if (data.type == 5) {
            val user = SpHelper.getObject(this, "user") as UserBean
            // The query carries the username as machine_code, a distribution code and the current
            // time in milliseconds. The string returned by ApiSigner.sign is appended after the
            // "?".
            val signedQuery =
                ApiSigner.sign(mapOf("machine_code" to user.data.username, "distribution_code" to "YOUR_DISTRIBUTION_CODE",
                    "timestamp" to System.currentTimeMillis().toString()))

            startActivity(
                Intent(
                    this,
                    WebActivity::class.java
                ).putExtra("title", "生活馆").putExtra("url", "https://tq.jfshou.cn/seller/app/classify?" + signedQuery)
            )
        }
        if (data.type == 6) {
            startActivity(Intent(this, MemberSubsidyGoodActivity::class.java))
        }
        if (data.type == 7) {
            startActivity(Intent(this, OfficialGoodActivity::class.java))
        }
        if (data.type == 8) {
            startActivity(Intent(this, MemberYanXuan::class.java))
        }
        if (data.type == 9) {
            startActivity(
                Intent(this, WebActivity::class.java)
                    .putExtra("title", "签到神单").putExtra("url", ApiClient.baseUrl + "api/" + ApiClient.apiVersion + ".h5/signRepack"))
        }
        if (data.type == 10) {
            startActivity(Intent(this, YiYuanActivity::class.java))
        }
        if (data.type == 11) {
            // Type 11 treats content as text used to look up a product.
            recognise(data.content)
        }
        if (data.type == 12) {
            startActivity(Intent(this, MemberPayActivity::class.java))
        }
    }

    private fun recognise(content: String) {
        httpScope({
            val retrofitResult = ApiClient.createService(ApiService::class.java)
                .recogniseGoods(content)
                .await()
            // Success needs code 0 and at least one item, and only the first item is passed on.
            // After that screen closes, onResume moves on because canEnterMain is already true.
            if (retrofitResult.code == 0 && retrofitResult.data.isNotEmpty()) {
                val intent = Intent(this, GoodsDetailActivity::class.java)
                intent.putExtra("item", retrofitResult.data[0])
                startActivity(intent)
            } else {
                ToastUtil.show("商品不存在")
                // The timer is already cancelled, so the splash goes on to the main screen here.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        })
    }

    private fun showTaobaoAuthPopup() {
        // The 264×275 dp size is converted to pixels. Outside taps dismiss the popup, which
        // triggers onAuthPopupDismiss.
        val popup = PopupHelper.PopupBuilder(this)
            .layout(R.layout.pop_tb_auth)
            .dimAmount(.3f)
            .size(
                DensityUtils.dp2px(this,
                    264f).toInt(),
                DensityUtils.dp2px(this, 275f).toInt()
            )
            .outsideTouchable(true)
            .onInflate(this::bindAuthView)
            .build()
        // The dismiss listener runs for every dismissal, including the one in onAuthClick, which
        // is why it checks authStarted.
        popup.setOnDismissListener(this::onAuthPopupDismiss)
        popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    private fun bindAuthView(view: View, index: Int, popupWindow: PopupWindow) {
        view.findViewById<TextView>(R.id.tv_auth).setOnClickListener {
            onAuthClick(popupWindow, it)
        }
    }

    private fun onAuthClick(popupWindow: PopupWindow, view: View) {
        // Set before the dismiss below, so the dismiss listener sees it and does not open the main
        // screen.
        authStarted = true
        val user = SpHelper.getObject(this, "user") as UserBean
        val stringBuilder = StringBuilder()
        // Authorisation-code request: state carries the stored username, and the redirect goes to
        // the backend's auth endpoint built from the base URL and API version.
        stringBuilder.append("https://oauth.taobao.com/authorize?")
        stringBuilder.append("response_type=code")
        stringBuilder.append("&client_id=YOUR_TAOBAO_APP_KEY")
        stringBuilder.append("&redirect_uri=${ApiClient.baseUrl}api/${ApiClient.apiVersion}.auth/tb")
        stringBuilder.append("&state=${user.data.username}")
        stringBuilder.append("&view=wap")
        openTaobaoUrl(stringBuilder.toString())
        popupWindow.dismiss()
    }

    private fun onAuthPopupDismiss() {
        // Closing the popup without starting authorisation ends the splash on the main screen.
        if (!authStarted) {
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                )
            )
            finish()
        }
    }

    /**

     * 通过阿里百川打开淘宝链接

     * @param url
     */
    private fun openTaobaoUrl(url: String) {
        // Tries the native app first. AlibcNativeFailModeJumpH5 falls back to the web page when
        // the link cannot be opened natively.
        val showParams = AlibcShowParams().apply {
            setOpenType(OpenType.Native)
            setClientType("taobao")
            setBackUrl("alisdk://")
            setNativeOpenFailedMode(AlibcFailModeType.AlibcNativeFailModeJumpH5)
        }
        val trackParams = HashMap<String, String>()
        // Passes empty tracking params and a callback that ignores both success and failure.
        AlibcTrade.openByUrl(this, "", url, null,
            WebViewClient(), WebChromeClient(), showParams, null, trackParams, EmptyTradeCallback())
    }

    /**
     * Ignores both trade results. Moving on after the trade page closes happens in onResume
     * through canEnterMain.
     */
    private class EmptyTradeCallback : AlibcTradeCallback {
        override fun onTradeSuccess(p0: AlibcTradeResult?) {

        }

        override fun onFailure(p0: Int, p1: String?) {

        }
    }

}
