/*
 * Reads shared text from the clipboard on every resume, sends it to the server and shows one popup
 * chosen by the response code. It also re-checks Taobao or Pinduoduo authorization after the user
 * comes back from those flows. recogniseGoods drives the main path: code 0 leads to the goods
 * popup or the compare popup, code 200 leads to a help request (or to a login hint when no token
 * is stored), and code 199 leads to the search popup. Popups that must be replaced or closed later
 * are kept in three fields, and onDestroy dismisses them and cancels the countdown timer. The
 * authRequested and pddAuthPending flags are set by the authorization entry points and consumed by
 * checkUserInfoAuth on the next onResume.
 */
package com.elvozo.guoransheng.base

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.ApiService
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import coil.load
import coil.transform.RoundedCornersTransformation
import com.alibaba.baichuan.android.trade.AlibcTrade
import com.alibaba.baichuan.android.trade.model.AlibcShowParams
import com.alibaba.baichuan.android.trade.model.OpenType
import com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.elvozo.baselibrary.base.BaseActivity
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.GoodsSearchActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberSubsidyGoodActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.UserBean
import com.google.gson.Gson
import com.mob.MobSDK
import app.net.ApiClient
import net.httpScope
import popup.PopupHelper
import popup.PopupHelper.PopupBuilder
import retrofit2.await
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Open so that screens can extend it and inherit the clipboard check and the authorization
 * refresh, which run from onResume. Subclasses can also call the public showTbAuthPopup,
 * openTaobaoAuth, showPddAuthPopup, openPddAuth and shareToWechat.
 */
open class MyBaseActivity : BaseActivity() {

    /**
     * Each of the three show…PopupWindow methods dismisses this field and the two below it before
     * building a new popup, so at most one tracked popup is visible at a time. onDestroy dismisses
     * all three and sets them to null.
     */
    private var defaultPopup: PopupHelper? = null
    /**
     * Holds either the goods popup or the search popup, whichever was built last.
     */
    private var primaryPopup: PopupHelper? = null
    private var comparePopup: PopupHelper? = null                                       // 比价商品提示弹框

    /**
     * Set by startTbAuth just before leaving for Taobao. checkUserInfoAuth reads it on the next
     * onResume and then clears it.
     */
    private var authRequested = false                                                   // 淘宝授权结果刷新标记
    /**
     * Set by openPddAuth once the server returns an authorization URL. checkUserInfoAuth clears it
     * after the next user-info request.
     */
    protected var pddAuthPending = false                                                // 拼多多授权结果刷新标记

    /**
     * Created only in bindHelpSuccessPopup, so every cancel outside the success popup first checks
     * isInitialized. openMemberSubsidyFromTimer is reachable only from that popup, after the timer
     * exists.
     */
    private lateinit var countDownTimer: CountDownTimer

    /**
     * 绑定商品推荐弹窗
     */
    private fun bindGoodsPopup(goodsItem: GoodsListBean.Data, contentView: View, popWindow: PopupWindow) {
        contentView.findViewById<ImageView>(R.id.iv_goods_pic).apply {
            load(goodsItem.goods_pic) {
                val corner = DensityUtils.dp2px(this@MyBaseActivity, 5f).toFloat()
                transformations(RoundedCornersTransformation(corner, corner, corner, corner))
            }
        }

        // goods_platform is used as a 1-based index: 1 gives the tb icon, 2 the pdd icon and 3 the
        // jd icon. Any other value throws IndexOutOfBoundsException while the popup is inflated.
        val tagIcon = listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)[goodsItem.goods_platform - 1]
        // The tb icon is replaced by ic_tag_tm only when shop_type is 1. The other platforms keep
        // their icon whatever shop_type holds.
        val firstTagIcon = if (tagIcon == R.mipmap.ic_tag_tb && goodsItem.shop_type == 1) {
            R.mipmap.ic_tag_tm
        } else {
            tagIcon
        }
        // Builds the title as the platform icon, centred on the text line, followed by a 16px gap
        // and the goods title.
        SpanUtils.with(contentView.findViewById(R.id.tv_goods_title)).setVerticalAlign(SpanUtils.ALIGN_CENTER)
                .appendImage(firstTagIcon, SpanUtils.ALIGN_CENTER)
                .appendSpace(16)
                .append(goodsItem.goods_title)
                .create()

        contentView.findViewById<TextView>(R.id.tv_goods_coupon).apply {
            // Keeps only the text before the first dot, so a coupon that prints as 5.0 shows "5元".
            // A value such as 5.5 also shows "5元", because the fraction is cut off rather than
            // rounded.
            text = String.format("%s元", goodsItem.goods_coupon.toString().split(".")[0])
        }
        contentView.findViewById<TextView>(R.id.tv_goods_commission).apply {
            text = String.format("补贴%.2f", goodsItem.goods_member_commission)
        }

        // Locale.US guarantees a dot as the decimal separator, which the split depends on. For
        // example, 12.5 formats to "12.50.00" and splits into ["12", "50", "00"], so the two views
        // show "12" and ".50".
        val prizeArray = String.format(Locale.US, "%.2f.00", goodsItem.finish_price).split(".")
        contentView.findViewById<TextView>(R.id.tv_goods_finish_prize_1).apply {
            text = String.format("%s", prizeArray[0])
        }
        contentView.findViewById<TextView>(R.id.tv_goods_finish_prize_2).apply {
            text = String.format(".%s", prizeArray[1])
        }

        contentView.findViewById<TextView>(R.id.tv_goods_prize).apply {
            text = String.format("¥%.2f", goodsItem.goods_price)
            // Strike-through is added to the paint flags already set.
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        // Both buttons close the popup themselves, because outsideTouchable is false when it is
        // built.
        contentView.findViewById<TextView>(R.id.tv_look_goods).setOnClickListener { openGoodsDetail(popWindow, goodsItem, it) }
        contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismissGoodsPopup(popWindow, it) }
    }

    /**
     * 绑定助力失败弹窗
     */
    private fun bindHelpFailPopup(avatar: String, content: String, contentView: View, popWindow: PopupWindow) {
        // The avatar string is handed to Coil as is. The content text comes from the help
        // response.
        contentView.findViewById<ImageView>(R.id.iv_avatar).apply {
            load(avatar)
        }
        contentView.findViewById<TextView>(R.id.tv_content).apply {
            text = content
        }
        contentView.findViewById<TextView>(R.id.tv_invite).setOnClickListener { openMemberSubsidyFromFail(popWindow, it) }
        contentView.findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismissHelpFailPopup(popWindow, it) }
    }

    /**
     * 绑定助力成功弹窗
     */
    private fun bindHelpSuccessPopup(avatar: String, contentView: View, popWindow: PopupWindow) {
        contentView.findViewById<ImageView>(R.id.iv_avatar).apply {
            load(avatar)
        }
        val tvRemainString = contentView.findViewById<TextView>(R.id.tv_remain_string)
        // onTick fires once when the timer starts. Restarting from onFinish makes it repeat every
        // second until openMemberSubsidyFromTimer, a later popup or onDestroy cancels it.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        // Runs for one second with a one-second interval. Each start therefore produces one tick
        // that redraws the remaining time, and onFinish starts the timer again.
        countDownTimer = object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows the time left until 23:59:59 today, as formatted by formatRemainTime.
                tvRemainString.text = String.format("还剩 %s 到期", formatRemainTime())
            }

            override fun onFinish() {
                countDownTimer.start()
            }
        }
        countDownTimer.start()

        contentView.findViewById<TextView>(R.id.tv_buy).setOnClickListener { openMemberSubsidyFromTimer(popWindow, it) }
    }

    /**
     * Fills the popup for a goods item the server returned with code 199, and keeps the original
     * clipboard text so the search screen can reuse it.
     */
    private fun bindSearchPopup(goodsItem: GoodsListBean.Data, text: String, contentView: View, popWindow: PopupWindow) {
        contentView.findViewById<ImageView>(R.id.iv_goods_pic).apply {
            load(goodsItem.goods_pic)
        }
        // Makes the picture area a square with a side of the screen width minus 92dp. For example,
        // on a 1080px-wide screen at density 3 the side is 1080 − 276 = 804px. The params are
        // LinearLayout ones, so the container is expected to be a LinearLayout.
        contentView.findViewById<RelativeLayout>(R.id.rl_goods_pic).apply {
            layoutParams = LinearLayout.LayoutParams(
                ScreenUtils.getScreenWidth() - SizeUtils.dp2px(92f),
                ScreenUtils.getScreenWidth() - SizeUtils.dp2px(92f)
            )
        }

        // Same 1-based platform-to-icon mapping and ic_tag_tm swap as in bindGoodsPopup.
        val tagIcon = listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)[goodsItem.goods_platform - 1]
        val firstTagIcon = if (tagIcon == R.mipmap.ic_tag_tb && goodsItem.shop_type == 1) {
            R.mipmap.ic_tag_tm
        } else {
            tagIcon
        }
        SpanUtils.with(contentView.findViewById(R.id.tv_goods_title)).setVerticalAlign(SpanUtils.ALIGN_CENTER)
                .appendImage(firstTagIcon, SpanUtils.ALIGN_CENTER)
                .appendSpace(16)
                .append(goodsItem.goods_title)
                .create()
        contentView.findViewById<TextView>(R.id.tv_goods_coupon).apply {
            this.text = String.format("券%s元", goodsItem.goods_coupon.toString().split(".")[0])
        }
        contentView.findViewById<TextView>(R.id.tv_goods_commission).apply {
            this.text = String.format("补贴%.2f", goodsItem.goods_member_commission)
        }
        // Same split as in bindGoodsPopup: "%.2f" with Locale.US plus ".00" gives the integer part
        // at index 0 and two decimals at index 1.
        val prizeArray = String.format(Locale.US, "%.2f.00", goodsItem.finish_price).split(".")
        contentView.findViewById<TextView>(R.id.tv_goods_finish_prize_1).apply {
            this.text = String.format("%s", prizeArray[0])
        }
        contentView.findViewById<TextView>(R.id.tv_goods_finish_prize_2).apply {
            this.text = String.format(".%s", prizeArray[1])
        }
        contentView.findViewById<TextView>(R.id.tv_goods_prize).apply {
            this.text = String.format("¥%.2f", goodsItem.goods_price)
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        // Opens the search screen with the platform number and the original share text, then
        // closes the popup.
        contentView.findViewById<TextView>(R.id.tv_search).setOnClickListener { openGoodsSearch(goodsItem, text, popWindow, it) }

        contentView.findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismissSearchPopup(popWindow, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs on every resume of any subclass, so returning from another app re-reads the clipboard
     * and, if an authorization is pending, refreshes the user info.
     */
    override fun onResume() {
        super.onResume()
        recogniseGoods()
        checkUserInfoAuth()
    }

    /**
     * Dismisses the tracked popups while the activity is destroyed, so no popup stays attached to
     * its window. Popups that are not kept in fields are not dismissed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        defaultPopup?.dismiss()
        defaultPopup = null
        primaryPopup?.dismiss()
        primaryPopup = null
        comparePopup?.dismiss()
        comparePopup = null
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
    }

    private fun recogniseGoods() {
        // The second argument is passed as false here, while the other httpScope calls in this
        // class use their default.
        httpScope({
            // Waits one second inside the coroutine before touching the clipboard.
            delay(1000)
            // 识别剪切板中的分享文字
            if (ClipboardUtils.getLabel() == "com.elvozo.guoransheng") return@httpScope
            val shareText = ClipboardUtils.getText().toString().trim()
            Log.e("recognise", shareText)
            if (TextUtils.isEmpty(shareText)) return@httpScope
            // Clears the clipboard before the network call, so the same text is not recognised
            // again on the next resume, even if the request fails.
            ClipboardUtils.copyText("")                                                                          // 当前分享文字获取并置空
            // Codes other than 0, 200 and 199 end the flow silently. The 0 and 199 branches read
            // data[0], which throws if the server returns an empty list.
            val result = ApiClient.createService(ApiService::class.java).goodsByText(shareText).await()
            if (result.code == 0) {
                // Both popups are posted in this order, and only one of them shows: the goods
                // popup when goods_commission is not above goods_min_commission, the compare
                // popup when it is.
                showGoodsPopup(result.data[0])                                                  // 显示自营商品拉醒
                showComparePopup(result.data[0])                                                // 显示比价提示
            } else if (result.code == 200) {
                // The token is the one checkUserInfoAuth stores. Without it the help request is
                // not sent, and a login prompt is shown instead.
                val token = SpHelper.getString(this@MyBaseActivity, "token")
                if (TextUtils.isEmpty(token)) {
                    showLoginHintPopup()                                                        // 显示登录提示
                    return@httpScope
                }
                // For code 200 the server puts the value to forward into msg, and it is sent back
                // through helpByMsg.
                val helpResult = ApiClient.createService(ApiService::class.java).helpByMsg(result.msg).await()
                if (helpResult.code == 0) {                                                     // 助力请求成功
                    // A status of 0 means the help succeeded. Any other status shows the fail
                    // popup with the server's content text.
                    if (helpResult.data.status == 0) {
                        showHelpSuccessPopup(helpResult.data.avatar)
                    } else {
                        showHelpFailPopup(helpResult.data.avatar, helpResult.data.content)
                    }
                } else {
                    ToastUtil.show(helpResult.msg)
                }
            } else if (result.code == 199) {
                showSearchPopup(result.data[0], shareText)                                      // 显示自营外商品拉醒
            }
        }, false)
    }

    /**
     * 显示自营排重
     */
    private fun showSearchPopup(goodsItem: GoodsListBean.Data, text: String) {
        // Shows the popup only when goods_commission is not above goods_min_commission. For
        // example, 3.0 against 2.5 returns without showing anything.
        if (goodsItem.goods_commission > goodsItem.goods_min_commission) return
        // Queued on the decor view, so the popup is built and shown in a later message on the UI
        // thread, after the current work ends.
        window.decorView.post {
            showSearchPopupWindow(goodsItem, text)
        }
    }

    /**
     * 显示自营排重弹窗
     */
    private fun showSearchPopupWindow(goodsItem: GoodsListBean.Data, text: String) {
        // Dismisses every tracked popup first, then replaces primaryPopup.
        defaultPopup?.dismiss()
        primaryPopup?.dismiss()
        comparePopup?.dismiss()
        primaryPopup = PopupBuilder(this)
            .layout(R.layout.pop_search)
            .dimAmount(.3f)
            .outsideTouchable(false)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { contentView, _, popWindow ->
                bindSearchPopup(goodsItem, text, contentView, popWindow)
            }
            .build()
        primaryPopup?.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    private fun openGoodsSearch(goodsItem: GoodsListBean.Data, text: String, popWindow: PopupWindow, view: View) {
        startActivity(
            Intent(this@MyBaseActivity, GoodsSearchActivity::class.java)
                .putExtra("goods_platform", goodsItem.goods_platform)
                .putExtra("text", text)
        )
        popWindow.dismiss()
    }

    private fun dismissSearchPopup(popWindow: PopupWindow, view: View) {
        popWindow.dismiss()
    }

    /**
     * 显示自营商品弹窗
     */
    private fun showGoodsPopup(goodsItem: GoodsListBean.Data) {
        // Shares its condition with showComparePopup, but with the opposite result, so for any one
        // item only one of the two popups is queued.
        if (goodsItem.goods_commission > goodsItem.goods_min_commission) return
        window.decorView.post {
            showGoodsPopupWindow(goodsItem)
        }
    }

    /**
     * 显示自营商品弹窗
     */
    private fun showGoodsPopupWindow(goodsItem: GoodsListBean.Data) {
        // Also closes a compare popup, so the popup that is shown is the one posted last.
        defaultPopup?.dismiss()
        primaryPopup?.dismiss()
        comparePopup?.dismiss()
        primaryPopup = PopupBuilder(this)
            .layout(R.layout.pop_goods)
            .dimAmount(.3f)
            .outsideTouchable(false)
            .size(ScreenUtils.getScreenWidth() / 5 * 4, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { contentView, _, popWindow ->
                bindGoodsPopup(goodsItem, contentView, popWindow)
            }
            .build()
        primaryPopup?.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 打开商品详情
     */
    private fun openGoodsDetail(popWindow: PopupWindow, goodsItem: GoodsListBean.Data, v: View) {
        // Passes the whole item as the "item" extra. Its goods_commission is unchanged here,
        // unlike in openComparePrizeDetail.
        val intent = Intent(this, GoodsDetailActivity::class.java)
        intent.putExtra(
            "item",
            goodsItem
        )
        startActivity(intent)
        popWindow.dismiss()
    }

    private fun dismissGoodsPopup(popWindow: PopupWindow, v: View) {
        popWindow.dismiss()
    }

    /**
     * 显示比价提示
     */
    private fun showComparePopup(goodsItem: GoodsListBean.Data) {
        // The compare popup shows only when goods_commission is above goods_min_commission.
        if (goodsItem.goods_commission <= goodsItem.goods_min_commission) return
        window.decorView.post {
            showComparePopupWindow(goodsItem)
        }
    }

    /**
     * 显示比价提示弹窗
     */
    private fun showComparePopupWindow(goodsItem: GoodsListBean.Data) {
        defaultPopup?.dismiss()
        primaryPopup?.dismiss()
        comparePopup?.dismiss()
        comparePopup = PopupBuilder(this)
            .layout(R.layout.pop_compare_prize)
            .dimAmount(.3f)
            .outsideTouchable(true)
            .size(ScreenUtils.getScreenWidth() / 5 * 4, ViewGroup.LayoutParams.WRAP_CONTENT)
            .onInflate { contentView, _, popWindow ->
                bindComparePopup(goodsItem, contentView, popWindow)
            }
            .build()
        comparePopup?.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 绑定比价提示弹窗
     */
    private fun bindComparePopup(goodsItem: GoodsListBean.Data, contentView: View, popWindow: PopupWindow) {
        // Same 1-based platform index as the icon lists. The name is used both in the title and in
        // the body text.
        val tagText = listOf("淘宝", "拼多多", "京东")[goodsItem.goods_platform - 1]
        contentView.findViewById<TextView>(R.id.tv_title).apply {
            text = String.format("%s比价商品", tagText)
        }

        // The prefix holds goods_min_commission, and the suffix holds goods_commission, which is
        // the only part coloured red.
        val contentPrefix = "${tagText}比价订单返现为¥${goodsItem.goods_min_commission}，建议先收藏1小时后购买，可返现为"
        val contentSuffix = "¥${goodsItem.goods_commission}"
        val spannable = SpannableStringBuilder("$contentPrefix$contentSuffix")
        val colorSpan =
            ForegroundColorSpan(ContextCompat.getColor(this@MyBaseActivity, R.color.grs_D81010))
        // The span covers exactly the suffix. For example, with a prefix of length L and a suffix
        // "¥3.5" it spans [L, L+4). EXCLUSIVE_INCLUSIVE lets text appended at the end take the
        // colour as well.
        spannable.setSpan(
            colorSpan, contentPrefix.length, "$contentPrefix$contentSuffix".length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        contentView.findViewById<TextView>(R.id.tv_content).apply {
            text = spannable
        }

        contentView.findViewById<TextView>(R.id.tv_buy).setOnClickListener { openComparePrizeDetail(popWindow, goodsItem, it) }
        contentView.findViewById<TextView>(R.id.tv_collect).setOnClickListener { collectFromCompare(goodsItem, popWindow, it) }
    }

    /**
     * 在比价提示弹窗中打开商品详情
     */
    private fun openComparePrizeDetail(popWindow: PopupWindow, goodsItem: GoodsListBean.Data, v: View) {
        val intent = Intent(this@MyBaseActivity, GoodsDetailActivity::class.java)
        // Overwrites goods_commission on the item itself with the lower minimum before it is
        // passed on, so the detail screen and any later user of this object see the minimum.
        goodsItem.goods_commission = goodsItem.goods_min_commission
        intent.putExtra(
            "item",
            goodsItem
        )
        startActivity(intent)
        popWindow.dismiss()
    }

    /**
     * 从比价弹窗收藏商品
     */
    private fun collectFromCompare(goodsItem: GoodsListBean.Data, popWindow: PopupWindow, v: View) {
        collectGoods(goodsItem)
        popWindow.dismiss()
    }

    /**
     * 收藏商品
     */
    private fun collectGoods(goodsItem: GoodsListBean.Data) {
        httpScope({
            // Serialises the whole item to JSON with Gson and sends it as the first argument of
            // collectGoods.
            val goodsString = Gson().toJson(goodsItem)
            val result = ApiClient.createService(ApiService::class.java).collectGoods(goodsString, 1).await()
            // The toast follows the goods_collect value returned by the server: 1 shows "已收藏", and
            // anything else shows "已取消收藏".
            if (result.code == 0) {
                ToastUtil.show(
                    if (result.data.goods_collect == 1) {
                        "已收藏"
                    } else {
                        "已取消收藏"
                    }
                )
            } else {
                ToastUtil.show(result.msg)
            }
        })
    }

    /**
     * 显示登录提示弹窗
     */
    private fun showLoginHintPopup() {
        // Not kept in a field, so no show…PopupWindow method and not onDestroy dismisses it. It
        // closes through its two buttons or a tap outside.
        PopupBuilder(this)
            .layout(R.layout.pop_login_hint)
            .dimAmount(.3f)
            .size(DensityUtils.dp2px(this, 291f), DensityUtils.dp2px(this, 150f))
            .outsideTouchable(true)
            .onInflate { contentView, _, popWindow ->
                bindLoginHintPopup(contentView, popWindow)
            }
            .build().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 绑定登录提示弹窗
     */
    private fun bindLoginHintPopup(contentView: View, popWindow: PopupWindow) {
        contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismissLoginHintPopup(popWindow, it) }
        contentView.findViewById<TextView>(R.id.tv_ok).setOnClickListener { openLoginActivity(popWindow, it) }
    }

    /**
     * 隐藏登录提示弹窗
     */
    private fun dismissLoginHintPopup(popWindow: PopupWindow, v: View) {
        popWindow.dismiss()
    }

    /**
     * 打开登录页面
     */
    private fun openLoginActivity(popWindow: PopupWindow, v: View) {
        startActivity(Intent(this@MyBaseActivity, LoginActivity::class.java))
        popWindow.dismiss()
    }

    /**
     * 显示助力失败弹窗
     */
    private fun showHelpFailPopup(avatar: String, content: String) {
        // Not tracked either. With outsideTouchable false, only tv_invite or iv_close closes it.
        PopupBuilder(this)
            .layout(R.layout.pop_help_fail)
            .dimAmount(.3f)
            .outsideTouchable(false)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { contentView, _, popWindow ->
                bindHelpFailPopup(avatar, content, contentView, popWindow)
            }
            .build().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 在助力失败弹窗中跳转会员补贴
     */
    private fun openMemberSubsidyFromFail(popWindow: PopupWindow, v: View) {
        // Closes the popup before starting the activity, the opposite order to
        // openMemberSubsidyFromTimer.
        popWindow.dismiss()
        startActivity(Intent(this@MyBaseActivity, MemberSubsidyGoodActivity::class.java))
    }

    /**
     * 隐藏助力失败弹窗
     */
    private fun dismissHelpFailPopup(popWindow: PopupWindow, v: View) {
        popWindow.dismiss()
    }

    /**
     * 显示助力成功弹窗
     */
    private fun showHelpSuccessPopup(avatar: String) {
        // The countdown in this popup runs until the user taps tv_buy, another success popup
        // restarts the timer, or the activity is destroyed.
        PopupBuilder(this)
            .layout(R.layout.pop_help_success)
            .dimAmount(.3f)
            .outsideTouchable(false)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { contentView, _, popWindow ->
                bindHelpSuccessPopup(avatar, contentView, popWindow)
            }
            .build().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 在助力成功弹窗中跳转会员补贴
     */
    private fun openMemberSubsidyFromTimer(popWindow: PopupWindow, v: View) {
        // Stops the repeating timer so it no longer writes into the popup that is being closed.
        countDownTimer.cancel()
        popWindow.dismiss()
        startActivity(Intent(this, MemberSubsidyGoodActivity::class.java))
    }

    /**
     * 格式化今天剩余时间
     */
    private fun formatRemainTime(): String {
        // Builds "yyyy-MM-dd" for today, appends " 23:59:59" and parses it back with TimeUtils'
        // default pattern to get the end-of-day timestamp.
        val currentDay = TimeUtils.millis2String(System.currentTimeMillis(), SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        val dayEndTimestamp = TimeUtils.string2Millis(currentDay + " 23:59:59")
        // Remaining whole seconds, truncated. During the final second of the day the difference is
        // between −999 and 0 ms, so it truncates to 0 and prints "00:00:00".
        val distance = (dayEndTimestamp - System.currentTimeMillis()) / 1000
        return when {
            distance < 60 -> {                                          //一分钟内，显示秒
                val second = distance
                "00:00:" + second.toString().padStart(2, '0')
            }
            distance < 3600 -> {                                        //一小时内，显示分秒
                val minute = distance / 60
                val second = distance % 60
                "00:" + minute.toString().padStart(2, '0') + ":" + second.toString().padStart(2, '0')

            }
            // For example, at 22:58:30 the distance is 3689 seconds: 3689 / 3600 = 1 hour, 89 / 60
            // = 1 minute, 3689 % 60 = 29 seconds, giving "01:01:29".
            distance >= 3600 -> {                                       //其他时间正常显示
                val hour = distance / 3600
                val minute = distance % 3600 / 60
                val second = distance % 60
                hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0') +
                    ":" + second.toString().padStart(2, '0')
            }
            else -> "00:00:00"
        }
    }

    /**
     * 显示淘宝授权提醒
     */
    fun showTbAuthPopup() {
        // Public entry point for the Taobao authorization flow. A tap on tv_auth in the popup
        // leads to startTbAuth.
        val popup = PopupBuilder(this)
            .layout(R.layout.pop_tb_auth)
            .dimAmount(.3f)
            .size(DensityUtils.dp2px(this, 264f), DensityUtils.dp2px(this, 275f))
            .outsideTouchable(true)
            .onInflate { contentView, _, popWindow ->
                bindTbAuthPopup(contentView, popWindow)
            }
            .build()

        popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 绑定淘宝授权弹窗
     */
    private fun bindTbAuthPopup(contentView: View, popWindow: PopupWindow) {
        contentView.findViewById<TextView>(R.id.tv_auth).setOnClickListener {
            startTbAuth(
                popWindow,
                it
            )
        }
    }

    /**
     * 开始淘宝授权
     */
    private fun startTbAuth(popWindow: PopupWindow, v: View) {
        // Set before leaving the app, so the next onResume runs checkUserInfoAuth and reports the
        // result.
        authRequested = true
        //获取用户信息
        val user: UserBean = SpHelper.getObject(this,"user") as UserBean
        // The redirect goes to the server's auth/tb endpoint built from ApiClient.baseUrl and
        // apiVersion. The username is sent as the state parameter so the server can link the
        // result to this user.
        val authUrl = "https://oauth.taobao.com/authorize?response_type=code&client_id=YOUR_TAOBAO_APP_KEY&redirect_uri=" +
                "${ApiClient.baseUrl}api/${ApiClient.apiVersion}.auth/tb&state=${user.data.username}&view=wap"
        //开始授权
        openTaobaoAuth(authUrl)
        //关闭弹窗
        popWindow.dismiss()
    }

    /**
     * 打开淘宝授权页面
     */
    fun openTaobaoAuth(url: String) {
        val alibcShowParams = AlibcShowParams()
        // Tries to open the Taobao client natively. If that fails, AlibcNativeFailModeJumpH5 falls
        // back to the H5 page.
        alibcShowParams.openType = OpenType.Native
        alibcShowParams.clientType = "taobao"
        alibcShowParams.backUrl = "alisdk://"
        alibcShowParams.nativeOpenFailedMode = AlibcFailModeType.AlibcNativeFailModeJumpH5
        val trackParams: MutableMap<String, String> = HashMap()

        // TradeCallback ignores both outcomes, so success is detected only later, through
        // checkUserInfoAuth on resume.
        AlibcTrade.openByUrl(this, "", url, null, WebViewClient(), WebChromeClient(), alibcShowParams, null,
            trackParams, TradeCallback())
    }

    /**
     * 显示拼多多授权提醒
     */
    fun showPddAuthPopup() {
        // Public entry point for Pinduoduo authorization. A tap on tv_auth leads to startPddAuth
        // and then to openPddAuth.
        val popup = PopupBuilder(this)
            .layout(R.layout.pop_pdd_auth)
            .dimAmount(.3f)
            .size(DensityUtils.dp2px(this, 264f), DensityUtils.dp2px(this, 275f))
            .outsideTouchable(true)
            .onInflate { contentView, _, popWindow ->
                bindPddAuthPopup(contentView, popWindow)
            }
            .build()

        popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 绑定拼多多授权弹窗
     */
    private fun bindPddAuthPopup(contentView: View, popWindow: PopupWindow) {
        contentView.findViewById<TextView>(R.id.tv_auth).setOnClickListener {
            startPddAuth(
                popWindow,
                it
            )
        }
    }

    /**
     * 开始拼多多授权
     */
    private fun startPddAuth(popWindow: PopupWindow, v: View) {
        openPddAuth()
        popWindow.dismiss()
    }

    /**
     * 跳转拼多多授权页面
     */
    fun openPddAuth() {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).pddAuthUrl().await()
            if (result.code == 0) {
                // Set as soon as a URL is returned, before the install check, so the next resume
                // queries the user info even when only the install toast was shown.
                pddAuthPending = true
                // The URL is opened only when the Pinduoduo app is installed.
                // Otherwise the user is asked to install the app.
                if (AppUtils.isAppInstalled("com.xunmeng.pinduoduo")) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(result.data)
                        )
                    )
                } else {
                    ToastUtil.show("请先安装拼多多APP")
                }
            } else {
                ToastUtil.show(result.msg)
            }
        })
    }

    /**
     * 检测用户信息中授权情况
     */
    private fun checkUserInfoAuth() {
        // Skips the network call unless one of the authorization flows was started since the last
        // check.
        if (!authRequested && !pddAuthPending) return
        httpScope({
            val userBean = ApiClient.createService(ApiService::class.java).getUserInfo().await()
            if (userBean.code == 0) {
                // Saves the whole response under "user", the key startTbAuth reads back, and
                // refreshes the token that recogniseGoods checks.
                SpHelper.putObject(this@MyBaseActivity,"user",userBean)
                SpHelper.putString(this@MyBaseActivity,"token", userBean.data.token)
                if (authRequested) {
                    // An empty relation_id counts as a failed Taobao authorization. The toast
                    // shows bei_an_result when the server sent one, and "授权失败" otherwise.
                    if (TextUtils.isEmpty(userBean.data.relation_id)) {
                        ToastUtil.show(if (TextUtils.isEmpty(userBean.data.bei_an_result)) "授权失败" else userBean.data.bei_an_result)
                    } else {
                        ToastUtil.show("授权成功")
                    }
                }
                if (pddAuthPending) {
                    // A pdd_auth of 0 means Pinduoduo authorization is not granted. Any other
                    // value is reported as success.
                    if (userBean.data.pdd_auth == 0) {
                        ToastUtil.show("授权失败")
                    } else {
                        ToastUtil.show("授权成功")
                    }
                }
            } else {
                ToastUtil.show("授权失败")
            }
            // Both flags are cleared after either branch, so every started flow is reported at
            // most once.
            authRequested = false
            pddAuthPending = false
        })
    }

    /**
     * 分享到微信
     */
    fun shareToWechat(share_title: String, share_text: String, share_imageUrl: String, share_url: String) {
        // If ShareSDK returns no WeChat platform, privacy consent is submitted to MobSDK as
        // granted, and the platform is requested again.
        var wechat = ShareSDK.getPlatform(Wechat.NAME)
        if(wechat==null)
        {
            MobSDK.submitPolicyGrantResult(true, null)
            wechat=ShareSDK.getPlatform(Wechat.NAME)
        }
        val sp = Platform.ShareParams()
        sp.setTitle(share_title)//分享标题
        sp.setText(share_text)//内容
        // Shares as a web page, using the title, text, image URL and page URL set around this
        // line.
        sp.setShareType( Platform.SHARE_WEBPAGE);//分享网页
        sp.setImageUrl(share_imageUrl);
        sp.setUrl(share_url);
        wechat.share(sp);
    }
}
