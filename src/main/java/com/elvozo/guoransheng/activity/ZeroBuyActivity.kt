/*
 * Shows a paged list of zero-buy goods with a daily countdown, a remaining-count readout, and
 * entry points to records, subsidies and a share-code popup. initView wires every view once from
 * onCreate, then starts the first goods request and the remaining-count request. Both requests run
 * through httpScope and write their results back into the views and fields. The countingDown flag
 * set by loadRemainTime decides whether tapping a goods item opens its detail page directly or
 * first shows a confirmation popup. The repeating CountDownTimer started in initView is the only
 * resource released in onDestroy.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.TimeUtils
import com.elvozo.guoransheng.R
import api.ApiService
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import listener.OnItemClickListener
import decoration.ListDividerDecoration
import app.net.ApiClient
import net.httpScope
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil
import popup.PopupHelper.PopupBuilder
import retrofit2.await
import java.text.SimpleDateFormat
import java.util.Locale

class ZeroBuyActivity : MyBaseActivity() {

    /**
     * Last page that answered with code 0; loadGoodsList sets it only on success, and refresh
     * resets it to 1 before reloading.
     */
    private var page = 1
    /**
     * Backing data for the adapter: it is passed to GoodsAdapter once and afterwards only cleared
     * or appended to, never reassigned, and both item click paths index into it by adapter
     * position.
     */
    private var goodsList = arrayListOf<GoodsListBean.Data>()
    private lateinit var adapter: BaseRecyclerAdapter<GoodsListBean.Data>
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Stays false until loadRemainTime gets code 0 with a nonzero remain_time; while it is false,
     * item taps go through showYiYuanBuyHint instead of straight to the detail page.
     */
    private var countingDown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zero_buy)
        BarUtils.transparentStatusBar(this)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the self-restarting timer; without this, its onFinish would keep starting it again
        // after the activity is gone.
        countDownTimer.cancel()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.llZiGeRecord).setOnClickListener {
            // Records require a stored token; an empty or missing one sends the user to
            // LoginActivity instead.
            val token = SpHelper.getString(this, "token")
            if (TextUtils.isEmpty(token)) {
                startActivity(Intent(this, LoginActivity::class.java))
            } else {
                startActivity(Intent(this, YiYuanZiGeRecordActivity::class.java))
            }
        }
        findViewById<LinearLayout>(R.id.llSuperSubsidy).setOnClickListener {
            startActivity(Intent(this, SuperSubsidyActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.llShareKouLing).setOnClickListener {
            // Same token check as the records entry, so only a logged-in user triggers the
            // share-code request.
            val token = SpHelper.getString(this, "token")
            if (TextUtils.isEmpty(token)) {
                startActivity(Intent(this, LoginActivity::class.java))
            } else showShareKouLingPopup()
        }
        // A one-second timer whose onFinish restarts it, so onTick refreshes tvCountdown about
        // once per second for as long as the activity lives.
        countDownTimer = object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tvCountdown).text = String.format("", formatCountdown())
            }

            override fun onFinish() {
                countDownTimer.start()
            }
        }
        countDownTimer.start()

        // The status bar was made transparent in onCreate, so the toolbar is pushed down by the
        // status bar height to keep it from sitting under it.
        val barLayoutParams = findViewById<Toolbar>(R.id.toolbar).layoutParams as CollapsingToolbarLayout.LayoutParams
            barLayoutParams.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
        findViewById<Toolbar>(R.id.toolbar).layoutParams = barLayoutParams

        // Both values persist across listener calls: scrollRange is read from the AppBarLayout on
        // the first offset change and cached, and isShow records whether the collapsed state was
        // seen last.
        var scrollRange = -1
        var isShow = true
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (scrollRange == -1)
                scrollRange = appBarLayout.totalScrollRange

            // verticalOffset runs from 0 down to minus the scroll range, so with a range of 300 an
            // offset of -300 means fully collapsed; any other offset updates the title only once,
            // when isShow flips back to false.
            if (scrollRange + verticalOffset == 0) {
                findViewById<TextView>(R.id.tvTitle).text = ""
                isShow = true
            }
            else if (isShow) {
                findViewById<TextView>(R.id.tvTitle).text = ""
                isShow = false
            }
        })

        // The corner radius for goods images is 5dp converted to pixels.
        adapter = GoodsAdapter(DensityUtils.dp2px(this, 5f).toFloat(), this, goodsList)
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (countingDown) {
                    val intent = Intent(this@ZeroBuyActivity, GoodsDetailActivity::class.java)
                    intent.putExtra("item", goodsList[position])
                    intent.putExtra("activityTag", "")
                    startActivity(intent)
                } else {
                    showYiYuanBuyHint(position)
                }
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(ListDividerDecoration(this,
            0, DensityUtils.dp2px(this, 10f),
            R.color.windowBackground))

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refresh: RefreshLayout) {
                    page = 1
                    loadGoodsList(page, false)
                    // finishRefresh runs as soon as loadGoodsList has handed its request to
                    // httpScope, not when the list result arrives.
                    refresh.finishRefresh()
                }

                override fun onLoadMore(refresh: RefreshLayout) {
                    // The counter moves on only when the next page answers, so a failed page is asked
                    // for again by the next load-more.
                    loadGoodsList(page + 1, false)
                    refresh.finishLoadMore()
                }
            })
            // Load-more fires only on an explicit pull, not automatically when the end of the list
            // is reached.
            setEnableAutoLoadMore(false)
        }

        // Only this first load passes true as httpScope's second argument; refresh and load-more
        // pass false.
        loadGoodsList(page, true)
        loadRemainTime()
    }

    private fun loadGoodsList(page: Int, isShowPop: Boolean) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).yiYuanGoodsList(page, 20).await()
            // A first-page response clears the list before its code is checked, so a failed
            // refresh leaves the list empty and the empty view shown.
            if (page == 1) {
                goodsList.clear()
            }
            if (result.code == 0){
                goodsList.addAll(result.data)
                this@ZeroBuyActivity.page = page
            } else {
                // A non-zero code on a later page is treated as the end of the list and disables
                // further load-more; on page 1 it only leaves the list empty.
                if (page != 1)
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }
            if (goodsList.isEmpty()) {
                findViewById<LinearLayout>(R.id.llEmpty).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.llEmpty).visibility = View.GONE
            }
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }

    private fun loadRemainTime() {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getYiYuanZiGe().await()
            if (result.code == 0) {
                // A remain_time of 0 hides the countdown and clears countingDown; any other value
                // shows the countdown and sets countingDown.
                if (result.data.remain_time == 0) {
                    findViewById<TextView>(R.id.tvCountdown).visibility = View.GONE
                    countingDown = false
                } else {
                    findViewById<TextView>(R.id.tvCountdown).visibility = View.VISIBLE
                    countingDown = true
                }
                findViewById<TextView>(R.id.tvRemainTime).text = String.format("", result.data.remain_time)
            }
        }, false)
    }

    /**
     * 距今天结束的剩余时间，格式 HH:mm:ss
     */
    private fun formatCountdown(): String {
        // The current date is formatted as yyyy-MM-dd and parsed back into millis by
        // TimeUtils.string2Millis; the difference from now, in whole seconds, is what gets
        // formatted below.
        val remainTime = TimeUtils.string2Millis(TimeUtils.millis2String(System.currentTimeMillis(), SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).toString() + "")
        val time = (remainTime - System.currentTimeMillis()) / 1000
        // Seconds are split into hours, minutes and seconds, each padded to two digits: 45 gives
        // 00:00:45, 125 gives 00:02:05, and 3725 gives 01:02:05.
        return if (time < 60) {
            "00:00:" + time.toString().padStart(2, '0')
        } else if (time < 3600) {
            val minute = time / 60
            val second = time % 60
            "00:" + minute.toString().padStart(2, '0') + ":" + second.toString().padStart(2, '0')
        } else if (time >= 3600) {
            val hour = time / 3600
            val minute = time % 3600 / 60
            val second = time % 60
            hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0') + ":" + second.toString().padStart(2, '0')
        } else ""
    }

    /**
     * 获取分享口令并弹出分享弹窗
     */
    private fun showShareKouLingPopup() {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getShareKouLing().await()
            // Only code 201 is treated as a refusal and shown as a toast with the server message;
            // every other code, not just 0, opens the popup with result.data as the share code.
            if (result.code == 201) {
                ToastUtil.show(result.msg)
            } else {
                // A full-screen popup that ignores outside touches, so it closes only through the
                // share or close button.
                PopupBuilder(this)
                    .layout(R.layout.pop_share_kou_ling)
                    .dimAmount(0.3f)
                    .outsideTouchable(false)
                    .size(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    .onInflate { view, _, popupWindow ->
                        view.findViewById<LinearLayout>(R.id.ll_share).setOnClickListener {
                            // The share code is copied to the clipboard before leaving. A VIEW
                            // intent on the app's URI scheme is sent only if that package is
                            // installed; otherwise a toast is shown.
                            popupWindow.dismiss()
                            ClipboardUtils.copyText(result.data)
                            if (AppUtils.isAppInstalled("com.tencent.mm")) {
                                val intent = Intent("android.intent.action.VIEW",
                                    Uri.parse("weixin://"))
                                startActivity(intent)
                            } else {
                                ToastUtil.show("")
                            }
                        }
                        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                            popupWindow.dismiss()
                        }
                    }
                    .build()
                    .showAtLocation(this.window.decorView, Gravity.CENTER, 0 ,0)
            }
        })
    }

    private fun showYiYuanBuyHint(position: Int) {
        // A fixed 291 by 170 dp popup that outside touches can dismiss; confirming opens the same
        // detail page that a tap opens while countingDown is true.
        PopupBuilder(this)
            .layout(R.layout.pop_yi_yuan_buy_hint)
            .dimAmount(0.3f)
            .size(DensityUtils.dp2px(this, 291f), DensityUtils.dp2px(this, 170f))
            .outsideTouchable(true)
            .onInflate { view, _, popupWindow ->
                view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                    popupWindow.dismiss()
                }
                view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                    val intent = Intent(this, GoodsDetailActivity::class.java)
                    intent.putExtra("item", goodsList[position])
                    intent.putExtra("activityTag", "")
                    startActivity(intent)
                    popupWindow.dismiss()
                }
            }
            .build()
            .showAtLocation(this.window.decorView, Gravity.CENTER, 0 ,0)
    }

    /**
     * Binds one goods row. corner is the pixel radius for the goods image, and goods_platform,
     * expected as 1, 2 or 3, indexes both the tag icon list and the platform name list, so any
     * other value throws IndexOutOfBoundsException.
     */
    private class GoodsAdapter(private val corner: Float, private val activity: ZeroBuyActivity,
                               goodsList: ArrayList<GoodsListBean.Data>)
        : BaseRecyclerAdapter<GoodsListBean.Data>(activity, goodsList, R.layout.item_yi_yuan_goods) {
        override fun convert(helper: BaseViewHolder, item: GoodsListBean.Data, position: Int) {
            helper.getView<ImageView>(R.id.iv_goods_pic).load(item.goods_pic) {
                transformations(RoundedCornersTransformation(corner, corner, corner, corner))
            }
            helper.getView<ImageView>(R.id.iv_platform_tag).load(
                listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)[item.goods_platform - 1])
            helper.setText(R.id.tv_goods_title, "      " + item.goods_title)
            // Float.toString gives 5.0 for a coupon of 5, so only the part before the dot is
            // shown; a zero coupon hides the label.
            helper.setText(R.id.tv_goods_coupon, "券" + item.goods_coupon.toString().split(".").get(0))
            if (item.goods_coupon == 0f) helper.setVisible(R.id.tv_goods_coupon, false)
            else helper.setVisible(R.id.tv_goods_coupon, true)
            // Commission and subsidy are summed before formatting, so 1.5 and 0.25 show as 1.75;
            // this uses the default locale, unlike the price lines below.
            helper.setText(R.id.tv_goods_commission, String.format("补贴%.2f",
                item.goods_commission + item.subsidy))

            // The price is split into integer and fraction parts: 12.3 formats as 12.30.00 under
            // Locale.US, and its dot-split pieces [0] and [1] are 12 and 30, shown as 12 and .30.
            helper.setText(R.id.tv_goods_finish_prize_1, String.format(Locale.US, "%.2f.00", item.finish_price).split(".")[0])
            helper.setText(R.id.tv_goods_finish_prize_2, "." + String.format(Locale.US, "%.2f.00", item.finish_price).split(".")[1])

            helper.getView<TextView>(R.id.tv_goods_prize).run {
                text = String.format(listOf("淘宝", "拼多多", "京东")[item.goods_platform - 1] + "价¥%.2f", item.goods_price)
                // Adds the strike-through flag to the original price while keeping the paint's
                // other flags.
                paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }
    }
}
