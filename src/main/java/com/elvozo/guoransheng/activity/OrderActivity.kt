/*
 * Shows the user's order list with four status tabs, pull-to-refresh, paging, and a live countdown
 * on rows whose group purchase is still open. Tab clicks and refresh gestures set the status and
 * page fields and call loadOrderList, which fetches ten rows, replaces or appends to orderList in
 * place and redraws the adapter. convert binds each row; an open row starts a CountDownTimer kept
 * both in timerArray by position and on the row view's tag, so recycled rows and onDestroy can
 * cancel it. Tapping share records pendingPosition, and onResume then calls updatePdStatus and
 * getOrderItem to patch that single row. Tapping a row fetches the goods detail and opens
 * GoodsDetailActivity.
 */
package com.elvozo.guoransheng.activity

import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.keyIterator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import coil.load
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.TimeUtils
import com.elvozo.guoransheng.MainActivity
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.OrderBean
import com.elvozo.guoransheng.bean.UserBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import decoration.ListDividerDecoration
import listener.OnItemClickListener
import app.net.ApiClient
import net.httpScope
import popup.PopupHelper
import retrofit2.await
import app.util.TimeFormatter
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil

class OrderActivity : MyBaseActivity() {
    /**
     * Set in initView before the first load; loadOrderList and getOrderItem call notify methods on
     * it, so no load may start before initView has assigned it.
     */
    private lateinit var adapter: BaseRecyclerAdapter<OrderBean.Data>
    /**
     * The adapter is built over this same list object, so loadOrderList changes it in place with
     * clear and addAll; assigning a new list here would leave the adapter showing the old one.
     */
    private var orderList = ArrayList<OrderBean.Data>()
    /**
     * Last page the server answered with code 0; onLoadMore asks for page + 1 and loadOrderList
     * writes the value back only on success.
     */
    private var page = 1
    /**
     * Filter string sent with every list request: empty for the all tab, otherwise the value set
     * by the tab handlers. Refresh and load-more reuse it, so they stay on the current tab.
     */
    private var status = ""
    /**
     * Countdown timers keyed by adapter position; convert cancels and removes the entry for a
     * position before starting a new one, and onDestroy cancels what is left.
     */
    private val timerArray = SparseArray<CountDownTimer>()
    /**
     * Row index whose share button was tapped, or -1 for none; onResume reads it once and resets
     * it.
     */
    private var pendingPosition = -1
    /**
     * Inflates the layout and leaves all wiring and the first load to initView.
     */
    @SuppressLint("CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)

        initView()
    }

    /**
     * Wires the back button, the four tabs, the adapter, the list view and the refresh layout,
     * then starts the first load. The adapter has to exist before that load, since the response
     * handler redraws it.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // The all tab starts highlighted, matching the initial empty status filter.
        updateTabSelection(0)

        // Each tab handler follows the same steps: highlight the tab, set the status filter, reset
        // to page 1 and reload; page 1 makes loadOrderList clear the old rows first.
        findViewById<LinearLayout>(R.id.ll_all).setOnClickListener {
            updateTabSelection(0)
            status = ""
            page = 1

            loadOrderList(page, status, false)

        }
        findViewById<LinearLayout>(R.id.ll_not_pay).setOnClickListener {
            updateTabSelection(1)
            status = "1,2"
            page = 1

            loadOrderList(page, status, false)

        }
        findViewById<LinearLayout>(R.id.ll_had_pay).setOnClickListener {
            updateTabSelection(2)
            status = "4"
            page = 1

            loadOrderList(page, status, false)

        }
        // Tab index 3 is drawn with the tv_confirm and iv_confirm views and sends status "3".
        findViewById<LinearLayout>(R.id.ll_lose).setOnClickListener {
            updateTabSelection(3)
            status = "3"
            page = 1

            loadOrderList(page, status, false)

        }
        // Corner radius in pixels for the product image, computed once for all rows: 5dp is 15px
        // on a density-3 screen.
        val buTieRadius = DensityUtils.dp2px(this,5f).toFloat()
        adapter = object : BaseRecyclerAdapter<OrderBean.Data>(this, orderList, R.layout.item_order) {
            // Binds one order row: platform tag ahead of the shop title, image, price and
            // commission sum, then picks one of three group-purchase states for the lower part of
            // the row.
            @SuppressLint("StringFormatInvalid", "SetTextI18n")
            override fun convert(helper: BaseViewHolder, item: OrderBean.Data, position: Int) {
                // A recycled row stops the countdown it ran for its earlier position.
                (helper.itemView.tag as? CountDownTimer)?.cancel()

                // Order matters: goods_platform 1, 2 and 3 pick entries 0, 1 and 2 through the
                // minus one below.
                val drawableList = listOf(
                    R.mipmap.ic_tag_tb,
                    R.mipmap.ic_tag_pdd,
                    R.mipmap.ic_tag_jd,
                )
                var platformIconRes = drawableList[item.goods_platform - 1]
                // A shop_type of 1 swaps the first platform's tag for ic_tag_tm; other platforms
                // ignore shop_type.
                if (platformIconRes == R.mipmap.ic_tag_tb && item.shop_type == 1) {
                    platformIconRes = R.mipmap.ic_tag_tm
                }
                // Builds a single spanned text of centered icon, 16px gap and title, so icon and
                // title share one TextView.
                SpanUtils
                    .with(helper.getView(R.id.tv_shop_title) as TextView)
                    .setVerticalAlign(SpanUtils.ALIGN_CENTER)
                    .appendImage(platformIconRes, SpanUtils.ALIGN_CENTER)
                    .appendSpace(16)
                    .append(item.shop_title)
                    .create()
                (helper.getView(R.id.iv_goods_pic) as ImageView).load(item.goods_pic){
                    transformations(RoundedCornersTransformation(buTieRadius,buTieRadius,buTieRadius,buTieRadius))
                }
                helper.setText(R.id.tv_status, item.status)
                helper.setText(R.id.tv_goods_title, item.goods_title)
                helper.setText(R.id.tv_goods_finish_prize, item.goods_finish_price.toString())
                // Shows commission plus subsidy with two decimals: 3.456 + 1.2 gives "4.66".
                helper.setText(
                    R.id.tv_goods_commission, String.format(
                        "%.2f",
                        item.goods_commission + item.subsidy
                    )
                )

                helper.setText(R.id.tv_goods_pay_time, item.goods_pay_time)
                // The hint popup computes the remaining time again at tap time instead of reusing
                // the bound value, so the ongoing state reflects the moment of the tap.
                helper.setOnClickListener(R.id.iv_bu_tie_hint) { view ->
                    val remainTime =
                        (TimeUtils.string2Millis(item.goods_pay_time)
                            + (1000 * 60 * 60 * 24) - System.currentTimeMillis())
                    showBuTiePop(
                        (item.goods_fail_commission + item.subsidy),
                        (item.goods_suc_commission + item.subsidy),
                        item.pd,
                        remainTime > 0
                    )
                }

                // Activity ids 2, 3 or 4, the status "已失效" or the pd_msg "无需拼单" hide the whole
                // group-purchase area, the hint icon included.
                if (item.activity_id == 2 || item.activity_id == 3 || item.activity_id == 4 || item.status == "已失效" || item.pd_msg == "无需拼单") {

                    helper.setVisible(R.id.iv_bu_tie_hint, false)
                    helper.setVisible(R.id.tv_pd_status, false)
                    helper.setVisible(R.id.tv_pd_msg, false)
                    helper.setVisible(R.id.ll_go_pd, false)

                } else {
                    helper.setVisible(R.id.iv_bu_tie_hint, true)
                    // pd equal to 1 shows the success label and the server's pd_msg in
                    // parentheses, and hides the action buttons.
                    if (item.pd == 1) { //拼单成功
                        helper.setVisible(R.id.tv_pd_status, true)
                        helper.setVisible(R.id.tv_pd_msg, true)
                        helper.setVisible(R.id.ll_go_pd, false)
                        helper.setText(R.id.tv_pd_status, "拼单成功")
                        helper.setText(R.id.tv_pd_msg, String.format("(%s)", item.pd_msg))


                    } else { //未拼成或拼单中

                        // Remaining window in ms is pay time + 86,400,000 − now. Paid 10 hours ago
                        // gives 14 hours, 50,400,000 ms, so the row counts down; paid 30 hours ago
                        // gives a negative value and falls to the else branch.
                        val remainTime =
                            (TimeUtils.string2Millis(item.goods_pay_time)
                                + (1000 * 60 * 60 * 24) - System.currentTimeMillis())

                        if (remainTime > 0) {//剩余时间大于0表示拼单中
                            helper.setVisible(R.id.tv_pd_status, true)
                            helper.setVisible(R.id.tv_pd_msg, false)
                            helper.setVisible(R.id.ll_go_pd, true)
                            helper.setText(R.id.tv_pd_status, "拼单中")
                            // Drops any timer still registered for this position before making a
                            // new one, so rebinding the same position never leaves two timers
                            // writing to it.
                            if (timerArray.indexOfKey(position) >= 0) {
                                timerArray[position].cancel()
                                timerArray.delete(position)
                            }

                            // Ticks once per second and writes through the captured helper; the
                            // tag cancel at the top of convert is what stops it writing into a
                            // view reused for another row.
                            val countDownTimer = object : CountDownTimer(remainTime, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                    helper.setText(
                                        R.id.tv_remain_time,
                                        TimeFormatter.format(millisUntilFinished)
                                    )
                                }

                                // Nothing changes when the count reaches zero; the row switches to
                                // the closed state only on its next bind.
                                override fun onFinish() {}
                            }
                            countDownTimer.start()
                            timerArray.put(position, countDownTimer)
                            // The tag lets the next convert of this view cancel the timer even
                            // when the view is rebound to a different position.
                            helper.itemView.tag = countDownTimer
                            // Needs a stored UserBean; it records pendingPosition before handing
                            // off to shareToWechat so that onResume, on return, refreshes this
                            // row. Without a user only a toast appears and nothing is recorded.
                            helper.setOnClickListener(R.id.tv_go_pd) { view ->
                                val user = SpHelper.getObject(this@OrderActivity, "user")
                                if(user is UserBean){
                                    pendingPosition = position
                                    val url =
                                        "https://share.example/?goodsId=${item.goods_id}&platform=${item.goods_platform}&grsId=${user.data.grs_id}"
                                    shareToWechat(
                                        "马上帮我点一下，免pin单",
                                        item.goods_title,
                                        item.goods_pic,
                                        url
                                    )
                                }else{
                                    ToastUtil.show("登录失效，请重新登录")
                                }



                            }
                            // Finishes any open MainActivity and starts a fresh one with index 0.
                            helper.setOnClickListener(R.id.tv_go_buy, View.OnClickListener {
                                ActivityUtils.finishActivity(MainActivity::class.java)
                                startActivity(
                                    Intent(this@OrderActivity, MainActivity::class.java).putExtra(
                                        "index",
                                        0
                                    )
                                )
                            })
                        } else {
                            // Window has elapsed and pd is not 1: label only, no buttons.
                            helper.setVisible(R.id.tv_pd_status, true)
                            helper.setVisible(R.id.ll_go_pd, false)
                            helper.setVisible(R.id.tv_pd_msg, false)
                            helper.setText(R.id.tv_pd_status, "未拼成")
                        }
                    }
                }
            }
        }
        // Row taps use the list position to look up goods_id and platform and fetch the detail
        // before opening it.
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                getGoodsDetailById(orderList[position].goods_id, orderList[position].goods_platform)

            }
        })
        findViewById<RecyclerView>(R.id.rv_order).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_order).layoutManager = LinearLayoutManager(this)
        // Divider 10dp thick in the windowBackground color between rows.
        findViewById<RecyclerView>(R.id.rv_order).addItemDecoration(
            ListDividerDecoration(
                this,
                1,
                DensityUtils.dp2px(this, 10f),
                R.color.windowBackground
            )
        )
        // Both callbacks finish the indicator straight after starting the request, not when the
        // response arrives.
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onRefresh(refresh: RefreshLayout) {
                // Refresh returns to page 1, which clears the list on response, on the current
                // tab.
                page = 1
                loadOrderList(page, status, false)
                refresh.finishRefresh()
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onLoadMore(refresh: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                loadOrderList(page + 1, status, false)

                refresh.finishLoadMore()
            }

        })
        // Only this first load shows the loading popup (true); tab, refresh and load-more calls
        // pass false.
        loadOrderList(page, status, true)
    }

    private fun loadOrderList(page: Int, status: String, isShowPop: Boolean) {
        httpScope(this@OrderActivity, {
            val result =
                ApiClient.createService(ApiService::class.java).getOrderList(page, 10, status).await()

            if (page == 1) {
                orderList.clear()
            }
            if (result.code == 0) {
                orderList.addAll(result.data)
                this@OrderActivity.page = page
            } else {
                if (page != 1) {
                    ToastUtil.show(result.msg)
                }
            }

            // The empty view follows the list after every response, including a successful but
            // empty first page.
            if (orderList.isEmpty()) {
                findViewById<LinearLayout>(R.id.ll_empty).setVisibility(View.VISIBLE)

            } else {
                findViewById<LinearLayout>(R.id.ll_empty).setVisibility(View.GONE)
            }
            // A full redraw rebinds every visible row, so convert restarts their countdowns with
            // fresh remaining times.
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }

    /**
     * Sets every label to regular gray and hides every indicator, then bolds, darkens and shows
     * the indicator for index 0 to 3; any other index leaves no tab highlighted.
     */
    private fun updateTabSelection(index: Int) {

        val allId = R.id.tv_all
        val notPayId = R.id.tv_not_pay
        val hadPayId = R.id.tv_had_pay
        val confirmId = R.id.tv_confirm
        // Reset all to unselected

        findViewById<TextView>(allId).setTypeface(Typeface.DEFAULT)
        findViewById<TextView>(notPayId).setTypeface(Typeface.DEFAULT)
        findViewById<TextView>(hadPayId).setTypeface(Typeface.DEFAULT)
        findViewById<TextView>(confirmId).setTypeface(Typeface.DEFAULT)

        findViewById<TextView>(allId).setTextColor(ContextCompat.getColor(this, R.color.grs_666666))
        findViewById<TextView>(notPayId).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )
        findViewById<TextView>(hadPayId).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )
        findViewById<TextView>(confirmId).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )

        val allImg = R.id.iv_all
        val notPayImg = R.id.iv_not_pay
        val hadPayImg = R.id.iv_had_pay
        val confirmImg = R.id.iv_confirm
        findViewById<ImageView>(allImg).visibility = View.INVISIBLE
        findViewById<ImageView>(notPayImg).visibility = View.INVISIBLE
        findViewById<ImageView>(hadPayImg).visibility = View.INVISIBLE
        findViewById<ImageView>(confirmImg).visibility = View.INVISIBLE

        when (index) {
            0 -> {
                findViewById<TextView>(allId).setTypeface(Typeface.DEFAULT_BOLD)
                findViewById<TextView>(allId).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
                findViewById<ImageView>(allImg).setVisibility(View.VISIBLE)
            }

            1 -> {
                findViewById<TextView>(notPayId).setTypeface(Typeface.DEFAULT_BOLD)
                findViewById<TextView>(notPayId).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
                findViewById<ImageView>(notPayImg).setVisibility(View.VISIBLE)
            }

            2 -> {
                findViewById<TextView>(hadPayId).setTypeface(Typeface.DEFAULT_BOLD)
                findViewById<TextView>(hadPayId).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
                findViewById<ImageView>(hadPayImg).setVisibility(View.VISIBLE)
            }

            3 -> {
                findViewById<TextView>(confirmId).setTypeface(Typeface.DEFAULT_BOLD)
                findViewById<TextView>(confirmId).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
                findViewById<ImageView>(confirmImg).setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * On code 0 opens GoodsDetailActivity with the first entry of data as extra "item"; otherwise
     * toasts the server message. No popup flag is passed, so httpScope's default applies.
     */
    private fun getGoodsDetailById(goodsId: String, platform: Int) {
        httpScope(this@OrderActivity, {
            val result = ApiClient.createService(ApiService::class.java).getGoodsDetailById(goodsId, platform).await()

            if (result.code == 0) {
                val detailIntent = Intent(this@OrderActivity, GoodsDetailActivity::class.java)
                detailIntent.putExtra("item", result.data[0])
                startActivity(detailIntent)
            } else {
                ToastUtil.show(result.msg)
            }
        })
    }

    /**
     * Asks the server to update the group-purchase status of one order, then on success reads that
     * order back through getOrderItem; a non-zero code ends the chain silently.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun updatePdStatus(position: Int, orderId: Int, platform: Int) {
        httpScope(this@OrderActivity, {
            val result =
                ApiClient.createService(ApiService::class.java).updatePdStatus(orderId, platform).await()

            if (result.code == 0) {
                getOrderItem(position, orderId, platform)
            }
        }, false)
    }

    /**
     * Copies only pd and pd_msg from the first returned entry into orderList at position and
     * redraws that single row, which reruns convert's choice of state.
     */
    private fun getOrderItem(position: Int, orderId: Int, platform: Int) {
        httpScope(this@OrderActivity, {
            val result = ApiClient.createService(ApiService::class.java).getOrderItem(
                orderId, platform
            ).await()

            if (result.code == 0) {
                orderList[position].pd = result.data[0].pd
                orderList[position].pd_msg = result.data[0].pd_msg
                adapter.notifyItemChanged(position)
            }


        }, false)
    }

    /**
     * Full-screen dimmed popup with the failure and success subsidy amounts. pd 1 darkens the
     * success amount and shows its icon; an open window greys both and shows neither icon;
     * otherwise the failure amount is dark and shows its icon.
     */
    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    fun showBuTiePop(failBuTie: Float, sucBuTie: Float, pdStatus: Int, isPDing: Boolean) {
        val popupWindow = PopupHelper.PopupBuilder(this)
            .layout(R.layout.pop_bu_tie)
            .dimAmount(0.3f)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .outsideTouchable(true)

            .onInflate { contentView, _, popupWindow ->
                // 获取控件并设置监听等

                contentView.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                    popupWindow.dismiss()
                }
                // The amount texts are the same in every branch; only colors and icon visibility
                // differ between the three states.
                if (pdStatus == 1) {
                    contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie)
                        .setText(String.format("¥%.2f", failBuTie))
                    contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie)
                        .setTextColor(ContextCompat.getColor(this, R.color.grs_99121212))
                    contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie)
                        .setText(String.format("¥%.2f", sucBuTie))
                    contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie)
                        .setTextColor(ContextCompat.getColor(this, R.color.grs_121212))
                    contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie_title)
                        .setTextColor(ContextCompat.getColor(this, R.color.grs_99121212))
                    contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie_title)
                        .setTextColor(ContextCompat.getColor(this, R.color.grs_121212))

                    contentView.findViewById<ImageView>(R.id.iv_fail_bu_tie).visibility = View.GONE
                    contentView.findViewById<ImageView>(R.id.iv_suc_bu_tie).visibility = View.VISIBLE

                } else {
                    // isPDing is true only while the 24-hour window computed at tap time is still
                    // open.
                    if(isPDing){
                        contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie)
                            .setText(String.format("¥%.2f", failBuTie))
                        contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie)
                            .setTextColor(ContextCompat.getColor(this, R.color.grs_99121212))
                        contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie)
                            .setText(String.format("¥%.2f", sucBuTie))
                        contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie)
                            .setTextColor(ContextCompat.getColor(this, R.color.grs_99121212))
                        contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie_title)
                            .setTextColor(ContextCompat.getColor(this, R.color.grs_99121212))
                        contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie_title)
                            .setTextColor(ContextCompat.getColor(this, R.color.grs_99121212))

                        contentView.findViewById<ImageView>(R.id.iv_fail_bu_tie).visibility = View.GONE
                        contentView.findViewById<ImageView>(R.id.iv_suc_bu_tie).visibility = View.GONE

                    }else{

                    contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie)
                        .setText(String.format("¥%.2f", failBuTie))
                    contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie)
                        .setTextColor(ContextCompat.getColor(this, R.color.grs_121212))
                    contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie)
                        .setText(String.format("¥%.2f", sucBuTie))
                    contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie)
                        .setTextColor(ContextCompat.getColor(this, R.color.grs_99121212))
                    contentView.findViewById<TextView>(R.id.tv_pd_fail_bu_tie_title)
                        .setTextColor(ContextCompat.getColor(this, R.color.grs_121212))
                    contentView.findViewById<TextView>(R.id.tv_pd_suc_bu_tie_title)
                        .setTextColor(ContextCompat.getColor(this, R.color.grs_99121212))

                    contentView.findViewById<ImageView>(R.id.iv_fail_bu_tie).visibility = View.VISIBLE
                        contentView.findViewById<ImageView>(R.id.iv_suc_bu_tie).visibility = View.GONE
                    }
                }

            }
            .build()
        // 显示在屏幕中央
        popupWindow.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)

    }

    /**
     * Runs when the user returns from sharing; reads id and platform from the recorded row, then
     * clears the marker so later resumes do not send the request again.
     */
    override fun onResume() {
        super.onResume()
        if (pendingPosition >= 0) {
            updatePdStatus(
                pendingPosition,
                orderList[pendingPosition].id,
                orderList[pendingPosition].goods_platform
            )
            pendingPosition = -1
        }
    }

    /**
     * Cancels each timer still held in timerArray so none keeps ticking into this activity's views
     * after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        for (position in timerArray.keyIterator()) {
            timerArray[position].cancel()
        }
    }

}
