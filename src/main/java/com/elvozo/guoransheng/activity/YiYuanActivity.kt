/*
 * Shows the one-yuan flash-sale screen: a collapsing header, a paged list of goods and the user's
 * count of remaining purchase rights, with YiYuanGoodsAdapter drawing each row. initView wires the
 * click, scroll and pull listeners, then starts two requests through httpScope: yiYuanGoodsList
 * fills goodsList page by page and yiYuanZiGe sets hasRemainTime. A tap on a row reads
 * hasRemainTime, so until that answer arrives with a nonzero count the tap opens the buy-hint
 * popup instead of the detail screen. Both popups are built with PopupHelper, and the share popup
 * is reached from the header button and from the buy hint.
 */
package com.elvozo.guoransheng.activity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiClient
import net.httpScope
import coil.load
import coil.transform.RoundedCornersTransformation
import popup.PopupHelper
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.BaseBean
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.YiYuanZiGeBean
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import api.ApiService
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import decoration.ListDividerDecoration
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import listener.OnItemClickListener
import retrofit2.await
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil
import java.util.Locale

/**
 * State here is written from httpScope blocks and from the pull listeners, and is read by the row
 * click listener.
 */
class YiYuanActivity : MyBaseActivity() {

    /**
     * Starts false and turns true only when yiYuanZiGe gets code 0 with a nonzero remain_time; if
     * that request does not answer with code 0 it keeps its last value.
     */
    private var hasRemainTime = false
    private val goodsList = ArrayList<GoodsListBean.Data>()
    private lateinit var adapter: BaseRecyclerAdapter<GoodsListBean.Data>
    /**
     * Last page number that answered with code 0; onRefresh resets it to 1 before reloading.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yi_yuan)
        BarUtils.transparentStatusBar(this)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // A missing or empty stored token sends the user to LoginActivity instead of the record
        // screen.
        findViewById<LinearLayout>(R.id.ll_ziGeRecord).setOnClickListener {
            val token = SpHelper.getString(this@YiYuanActivity, "token")
            if (TextUtils.isEmpty(token)) {
                startActivity(Intent(this@YiYuanActivity, LoginActivity::class.java))
            } else {
                startActivity(Intent(this@YiYuanActivity, YiYuanZiGeRecordActivity::class.java))
            }
        }

        findViewById<LinearLayout>(R.id.ll_goods_0).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.ll_goods_1).setOnClickListener {
            // Same token check as above; a logged-in user gets the share popup.
            val token = SpHelper.getString(this@YiYuanActivity, "token")
            if (TextUtils.isEmpty(token)) {
                startActivity(Intent(this@YiYuanActivity, LoginActivity::class.java))
            } else {
                popShareKouLing()
            }
        }

        findViewById<LinearLayout>(R.id.ll_goods_2).setOnClickListener {

        }

        findViewById<Toolbar>(R.id.toolbar).apply {
            val layoutParams = this.layoutParams as CollapsingToolbarLayout.LayoutParams
            // The status bar was made transparent in onCreate, so the toolbar is pushed down by
            // its height to keep its content out from under it.
            layoutParams.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
            this.layoutParams = layoutParams
        }


        // Both locals are captured by the listener below and keep their values between callbacks;
        // totalScrollRange is read once, on the first callback.
        var totalScrollRange = -1
        var isShow = true
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (totalScrollRange == -1) {
                totalScrollRange = appBarLayout.totalScrollRange
            }
            // verticalOffset runs from 0 when expanded to minus the scroll range when fully
            // collapsed, so with a range of 400 the title shows only at offset -400. isShow keeps
            // the title from being cleared again on every other offset.
            if (totalScrollRange + verticalOffset == 0) {
                findViewById<TextView>(R.id.tv_black).text = "1元秒杀"
                isShow = true;
            } else if (isShow) {
                findViewById<TextView>(R.id.tv_black).text = ""
                isShow = false;

            }
        })

        // The adapter is given goodsList, the same list that yiYuanGoodsList clears and appends to
        // before calling notifyDataSetChanged.
        adapter = YiYuanGoodsAdapter(this@YiYuanActivity, goodsList)

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Without remaining rights the detail screen is not opened and the buy-hint popup
                // explains how to get them.
                if (hasRemainTime) {
                    val intent =
                        Intent(this@YiYuanActivity, GoodsDetailActivity::class.java).apply {
                            // The item is passed as a Serializable extra.
                            putExtra("item", goodsList[position])
                            putExtra("activityTag", "1元秒杀")
                        }
                    startActivity(intent)
                } else {
                    showBuyHintPopup()
                }
            }
        })

        findViewById<RecyclerView>(R.id.rv_goods).apply {
            adapter = this@YiYuanActivity.adapter
        }

        findViewById<RecyclerView>(R.id.rv_goods).layoutManager =
            LinearLayoutManager(this@YiYuanActivity)


        // The row gap is given in dp and converted to pixels for the current screen density.
        findViewById<RecyclerView>(R.id.rv_goods).addItemDecoration(
            ListDividerDecoration(
                this@YiYuanActivity,
                0,
                DensityUtils.dp2px(this, 10f),
                R.color.windowBackground
            )
        )

        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).apply {
            setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // The counter moves on only when the next page answers, so a failed page is asked
                    // for again by the next load-more.
                    yiYuanGoodsList(page + 1, false)
                    // Stops the footer indicator right after the request is started, without
                    // waiting for its answer.
                    refreshLayout.finishLoadMore()
                }

                override fun onRefresh(refreshLayout: RefreshLayout) {
                    page = 1
                    // Page 1 makes yiYuanGoodsList clear the current rows once the answer arrives.
                    yiYuanGoodsList(page, false)
                    refreshLayout.finishRefresh()
                }
            })
            // With auto load-more off, further pages load only on an explicit pull-up.
            setEnableAutoLoadMore(false)
        }

        // Only this first load passes true for isShowPop; pull actions load without it.
        yiYuanGoodsList(page, true)
        // Runs alongside the first page load; neither request waits for the other.
        yiYuanZiGe()
    }

    /**
     * Fetches the remaining purchase rights without showing httpScope's popup, updating
     * hasRemainTime and the count label only on code 0.
     */
    private fun yiYuanZiGe() {
        httpScope(
            activity = this@YiYuanActivity,
            block = {
                val result: YiYuanZiGeBean = ApiClient.createService(ApiService::class.java).getYiYuanZiGe().await()
                if (result.code == 0) {
                    hasRemainTime = result.data.remain_time != 0
                    // With remain_time 3 the label reads "剩余资格数:3".
                    findViewById<TextView>(R.id.tv_remainTime).text =
                        String.format("剩余资格数:%d", result.data.remain_time)
                }
            },
            isShowPop = false
        )
    }

    /**
     * Fetches the share text and either reports the server message or shows the share popup; it is
     * called from the header button and from the buy-hint popup.
     */
    private fun popShareKouLing() {
        httpScope(
            activity = this@YiYuanActivity,
            block = {
                val result: BaseBean = ApiClient.createService(ApiService::class.java).getShareKouLing().await()
                if (result.code == 201) {
                    ToastUtil.show(result.msg)
                } else {
                    PopupHelper.PopupBuilder(this@YiYuanActivity)
                        .layout(R.layout.pop_share_kou_ling)
                        .dimAmount(0.3f)
                        .outsideTouchable(false)
                        .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        .onInflate { view, _, window ->
                            view.findViewById<LinearLayout>(R.id.ll_share)
                                .setOnClickListener {
                                    // The popup is closed before the text is copied and the other
                                    // app is opened.
                                    window.dismiss()
                                    ClipboardUtils.copyText(result.data)
                                    // The app is opened through its URI scheme only when its
                                    // package is installed; otherwise the user is asked to install
                                    // it.
                                    if (AppUtils.isAppInstalled("com.tencent.mm")) {
                                        val intent1 =
                                            Intent("android.intent.action.VIEW", Uri.parse("weixin://"))
                                        startActivity(intent1)
                                    } else {
                                        ToastUtil.show("请先安装微信")
                                    }
                                }
                            view.findViewById<ImageView>(R.id.iv_close)
                                .setOnClickListener { window.dismiss() }
                        }
                        .build()
                        .showAtLocation(
                            this@YiYuanActivity.window.decorView,
                            Gravity.CENTER,
                            0,
                            0
                        )
                }
            },
        )
    }

    /**
     * Shown when a row is tapped without remaining rights; unlike the share popup, a touch outside
     * it closes it.
     */
    private fun showBuyHintPopup() {
        PopupHelper.PopupBuilder(this@YiYuanActivity)
            .layout(R.layout.pop_yi_yuan_buy_hint)
            .dimAmount(0.3f)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .outsideTouchable(true)
            .onInflate { view, _, window ->
                view.findViewById<TextView>(R.id.tv_buy)
                    .setOnClickListener {
                        window.dismiss()
                        // Opens MemberYanXuan as the way to buy rights.
                        startActivity(Intent(this@YiYuanActivity, MemberYanXuan::class.java))
                    }

                view.findViewById<TextView>(R.id.tv_invite)
                    .setOnClickListener {
                        window.dismiss()
                        // Leads to the same share flow as the header button.
                        popShareKouLing()
                    }

                view.findViewById<ImageView>(R.id.iv_close)
                    .setOnClickListener { window.dismiss() }
            }
            .build()
            .showAtLocation(this@YiYuanActivity.window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * The page argument shadows the field; the field is set from it only when the answer has code
     * 0, and the list asks for 20 rows per page.
     */
    private fun yiYuanGoodsList(page: Int, isShowPop: Boolean) {
        httpScope(
            activity = this@YiYuanActivity,
            block = {
                val result: GoodsListBean = ApiClient.createService(ApiService::class.java)
                    .yiYuanGoodsList(page, 20).await()
                if (page == 1) {
                    goodsList.clear()
                }
                if (result.code == 0) {
                    goodsList.addAll(result.data)
                    this@YiYuanActivity.page = page
                } else {
                    // On failure finishLoadMoreWithNoMoreData() is only called for later pages; a
                    // failed first page gets the empty view instead.
                    if (page != 1) findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
                if (goodsList.isEmpty()) {
                    findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                }
                adapter.notifyDataSetChanged()
            },
            isShowPop = isShowPop
        )
    }

}

/** The one-yuan goods rows, shared with DailyBargainFragment. */
class YiYuanGoodsAdapter(context: Context, goodsList: ArrayList<GoodsListBean.Data>) : BaseRecyclerAdapter<GoodsListBean.Data>(
    context,
    goodsList,
    R.layout.item_yi_yuan_goods
) {
    /**
     * Corner radius of 5dp, converted once to pixels for every row image.
     */
    private val corner = DensityUtils.dp2px(context, 5f).toFloat()

    override fun convert(holder: BaseViewHolder, bean: GoodsListBean.Data, position: Int) {
        val ivGoodsPic = holder.getView<ImageView>(R.id.iv_goods_pic)
        ivGoodsPic.load(bean.goods_pic) {
            transformations(RoundedCornersTransformation(corner, corner, corner, corner))
        }

        val tagIcons =
            listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)
        // goods_platform is 1-based: 1, 2 and 3 pick the first, second and third tag in the list
        // above.
        val iconIndex = bean.goods_platform
        val icon = tagIcons[iconIndex - 1]
        SpanUtils.with(holder.getView<TextView>(R.id.tv_goods_title))
            .setVerticalAlign(SpanUtils.ALIGN_CENTER)
            .appendImage(
                if (icon == R.mipmap.ic_tag_tb && bean.shop_type == 1) {
                    R.mipmap.ic_tag_tm
                } else {
                    icon
                }, SpanUtils.ALIGN_CENTER
            )
            .appendSpace(16)
            .append(bean.goods_title)
            .create()

        // The coupon is cut to its whole part, so 12.5 shows as "券12" and 5.0 as "券5".
        val amount = bean.goods_coupon.toString().split(".")[0]
        holder.setText(R.id.tv_goods_coupon, "券$amount")
        // A zero coupon hides the label that was just set.
        if (bean.goods_coupon == 0f) {
            holder.setVisible(R.id.tv_goods_coupon, false)
        } else {
            holder.setVisible(R.id.tv_goods_coupon, true)
        }
        // The shown subsidy is the sum of both fields, so 3.5 and 1.2 give "补贴4.70".
        val commission = String.format(
            "补贴%.2f",
            bean.goods_member_commission + bean.subsidy
        )
        holder.setText(R.id.tv_goods_commission, commission)

        // The appended ".00" keeps index 1 present after the split. With 9.9 the string is
        // "9.90.00", giving "9" and ".90".
        val finishPrize = String.format(Locale.US, "%.2f.00", bean.finish_price).split(".")
        holder.setText(R.id.tv_goods_finish_prize_1, finishPrize[0])
        holder.setText(R.id.tv_goods_finish_prize_2, "." + finishPrize[1])

        val tvPrize = holder.getView<TextView>(R.id.tv_goods_prize)
        // The platform name is picked with the same 1-based index as the tag icon, so 2 with a
        // price of 19.9 shows "拼多多价¥19.90".
        tvPrize.text = String.format(
            "${listOf("淘宝", "拼多多", "京东")[bean.goods_platform - 1]}价¥%.2f", bean.goods_price
        )
        // Strike-through is added to the paint flags already set.
        tvPrize.paint.flags = tvPrize.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
    }
}
