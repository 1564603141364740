/*
 * Shows the member subsidy goods screen, which has a collapsing header. onCreate sets the layout
 * and status bar and then calls initView. initView wires the toolbar margin and an app bar offset
 * listener that switches the title and touch forwarding. It also starts network loads for sale
 * time slots, the buy count and the red packet count, and sets the click handlers. The time slots
 * fill a ViewPager2 whose tabs a TabLayoutMediator builds, and each page selection restyles every
 * tab's custom view. Record and share actions first check a stored "token" string, and share and
 * explain open full-screen PopupHelper popups.
 */
package com.elvozo.guoransheng.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager2.widget.ViewPager2

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import androidx.core.content.ContextCompat

import app.adapter.SecKillPagerAdapter
import api.ApiService
import app.net.ApiClient
import net.httpScope
import popup.PopupHelper
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil

import retrofit2.await

/**
 * 会员补贴商品
 */
class MemberSubsidyGoodActivity : MyBaseActivity() {
    /**
     * initView looks views up by id, so it must run after setContentView. The status bar is made
     * transparent with light mode off, so the header draws behind the status bar icons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_subsidy_good)
        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, false)
        initView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        // The status bar is transparent and content draws beneath it, so the toolbar gets a top
        // margin equal to the status bar height. The params are assigned back so the new margin
        // takes effect.
        findViewById<Toolbar>(R.id.toolbar).apply {
            val params = layoutParams as CollapsingToolbarLayout.LayoutParams
            params.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
            layoutParams = params
        }
        // A touch on the play icon is passed to ll_explain, so pressing it acts like pressing the
        // explain row. The offset listener below removes this forwarding when the header is fully
        // collapsed and restores it on expanding.
        findViewById<ImageView>(R.id.iv_web_video_play).setOnTouchListener { view, event ->
            findViewById<LinearLayout>(R.id.ll_explain).dispatchTouchEvent(event)
        }
        findViewById<ImageView>(R.id.iv_go_back).setOnClickListener {
            onBackClick(it)
        }
        //标题显示、隐藏、监听
        var scrollRange = -1
        // scrollRange stays -1 until the first offset callback reads totalScrollRange, and that
        // value is cached after that. isShow records whether the collapsed title is showing, so
        // the expand branch runs once per change rather than on every offset.
        var isShow = true
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (scrollRange == -1) {
                scrollRange = appBarLayout.totalScrollRange
            }
            // verticalOffset goes from 0 when expanded to -totalScrollRange when fully collapsed.
            // For example, with a range of 600 and an offset of -600 the sum is 0, so the title
            // appears and the forwarding is cleared. Since isShow starts true, the first callback
            // at any other offset clears the title and installs the forwarding.
            if (scrollRange + verticalOffset == 0) {
                findViewById<TextView>(R.id.tv_title).text = "会员补贴"
                isShow = true
                findViewById<ImageView>(R.id.iv_web_video_play).setOnTouchListener(null)
            } else if (isShow) {
                findViewById<TextView>(R.id.tv_title).text = ""
                isShow = false
                findViewById<ImageView>(R.id.iv_web_video_play).setOnTouchListener { _, event ->
                    //离开折叠状态时重新监听触摸事件
                    findViewById<LinearLayout>(R.id.ll_explain).dispatchTouchEvent(event)
                }
            }
        })
        //时间头部
        httpScope({
            // A code other than 0 shows the server message and stops, so the pager gets no adapter
            // and no tabs are built.
            val body = ApiClient.createService(ApiService::class.java).getSecKillTime().await()
            if (body.code != 0) {
                ToastUtil.show(body.msg)
                return@httpScope
            }
            val secKillTime = body.data
            findViewById<ViewPager2>(R.id.vp).apply {
                adapter = SecKillPagerAdapter(this@MemberSubsidyGoodActivity, secKillTime)
                // This callback restyles every tab on each selection. The selected tab shows
                // tv_status_select with a red time, and the others show tv_status with a dark
                // time. Any tab without a custom view would make the !! calls throw.
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        this@MemberSubsidyGoodActivity.findViewById<TabLayout>(R.id.tab_layout).apply {
                            for (i in 0 until tabCount) {
                                val tab = getTabAt(i)!!
                                val tvTime = tab.customView!!.findViewById<TextView>(R.id.tv_time)
                                val tvStatus =
                                    tab.customView!!.findViewById<TextView>(R.id.tv_status)
                                val tvStatusSelect =
                                    tab.customView!!.findViewById<TextView>(R.id.tv_status_select)
                                if (i == position) {
                                    tvStatus.visibility = View.GONE
                                    tvStatusSelect.visibility = View.VISIBLE
                                    tvTime.setTextColor(
                                        ContextCompat.getColor(
                                            this@MemberSubsidyGoodActivity,
                                            R.color.grs_F43B3C
                                        )
                                    )
                                } else {
                                    tvStatus.visibility = View.VISIBLE
                                    tvStatusSelect.visibility = View.GONE
                                    tvTime.setTextColor(
                                        ContextCompat.getColor(
                                            this@MemberSubsidyGoodActivity,
                                            R.color.grs_121212
                                        )
                                    )
                                }
                            }
                        }
                    }
                })
                // The loop has no break, so when several slots have the status "疯抢中" the pager
                // lands on the last one. If none match, it stays on page 0. For example, the
                // statuses [ended, 疯抢中, upcoming] select page 1.
                for (i in secKillTime.indices) {
                    if (secKillTime[i].status == "疯抢中") {
                        setCurrentItem(i, false)
                    }
                }
            }
            findViewById<TabLayout>(R.id.tab_layout).apply {
                // The mediator creates one tab per adapter item, with autoRefresh and smoothScroll
                // both true. Each tab inflates its own item_page_sec_kill_tab view and fills the
                // time and both status texts from the same slot index that the pager uses.
                TabLayoutMediator(
                    this,
                    this@MemberSubsidyGoodActivity.findViewById<ViewPager2>(R.id.vp),
                    true,
                    true
                ) { tab, position ->
                    val customView =
                        LayoutInflater.from(this@MemberSubsidyGoodActivity)
                            .inflate(R.layout.item_page_sec_kill_tab, null)

                    val tvTime = customView.findViewById<TextView>(R.id.tv_time)
                    val tvStatus = customView.findViewById<TextView>(R.id.tv_status)
                    val tvStatusSelect = customView.findViewById<TextView>(R.id.tv_status_select)

                    tvTime.text = secKillTime[position].time
                    tvStatus.text = secKillTime[position].status
                    tvStatusSelect.text = secKillTime[position].status

                    // The pager's position is already set above when the mediator builds the
                    // tabs. This check styles the first tabs to match it, and onPageSelected
                    // handles every change after that.
                    if (this@MemberSubsidyGoodActivity.findViewById<ViewPager2>(R.id.vp).currentItem == position) {
                        tvStatus.visibility = View.GONE
                        tvStatusSelect.visibility = View.VISIBLE
                        tvTime.setTextColor(ContextCompat.getColor(this@MemberSubsidyGoodActivity, R.color.grs_F43B3C))
                    } else {
                        tvStatus.visibility = View.VISIBLE
                        tvStatusSelect.visibility = View.GONE
                        tvTime.setTextColor(ContextCompat.getColor(this@MemberSubsidyGoodActivity, R.color.grs_121212))
                    }
                    tab.customView = customView
                }.attach()
            }
        }, false)
        //可购买次数
        httpScope({
            // The buy count text changes only when code is 0. In any other case the layout's own
            // text stays, with no message. %s prints body.data in whatever form its toString
            // gives.
            val body = ApiClient.createService(ApiService::class.java).getBuyCount().await()
            if (body.code == 0) {
                findViewById<TextView>(R.id.tv_buy_count).apply {
                    text = String.format("当前可购买次数：%s", body.data)
                }
            }
        }, false)
        //会员补贴团队资格记录
        findViewById<LinearLayout>(R.id.ll_member_subsidy_zi_ge_record).setOnClickListener { onZiGeRecordClick(it) }
        //说明
        findViewById<LinearLayout>(R.id.ll_explain).setOnClickListener { onExplainClick(it) }
        //分享口令
        findViewById<LinearLayout>(R.id.ll_share).setOnClickListener { onShareClick(it) }
        //返回顶部
        findViewById<LinearLayout>(R.id.ll_scroll_top).setOnClickListener { onScrollToTopClick(it) }
        //严选商品
        findViewById<LinearLayout>(R.id.ll_yan_xuan).setOnClickListener { onYanXuanClick(it) }
        //红包数量
        getRedPacketList()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onZiGeRecordClick(view: View) {
        // TextUtils.isEmpty treats both null and "" as empty, so a missing or blank token sends
        // the user to LoginActivity instead of the record screen.
        if (TextUtils.isEmpty(SpHelper.getString(this, "token"))) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            startActivity(Intent(this, MemberSubsidyZiGeRecordActivity::class.java))
        }
    }

    private fun onExplainClick(view: View) {
        showExplainPopup()
    }

    private fun onShareClick(view: View) {
        // This uses the same token check as onZiGeRecordClick. The share code is fetched only for
        // a user who has a token.
        if (TextUtils.isEmpty(SpHelper.getString(this, "token"))) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            popShareKouLing()
        }
    }

    private fun onScrollToTopClick(view: View) {
        // This sends a made-up nested pre-scroll of 265dp to the AppBarLayout behavior, as if
        // tab_layout had scrolled. A positive dy makes the behavior collapse the app bar by up to
        // that distance, which moves the tabs toward the top. The consumed array is thrown away,
        // and when the params have no behavior nothing happens.
        var distance = DensityUtils.dp2px(
            this,
            265f
        )
        val appBar = findViewById<AppBarLayout>(R.id.app_bar)
        val params = appBar.layoutParams as CoordinatorLayout.LayoutParams
        @Suppress("UNCHECKED_CAST")
        val behavior = params.behavior as CoordinatorLayout.Behavior<AppBarLayout>?
        behavior?.onNestedPreScroll(
            findViewById<CoordinatorLayout>(R.id.coordinator), appBar,
            findViewById<TabLayout>(R.id.tab_layout), 0, distance, intArrayOf(0, 0), 0
        )
    }

    private fun onYanXuanClick(view: View) {
        startActivity(Intent(this, MemberYanXuan::class.java))
    }

    private fun getRedPacketList() {
        httpScope({
            // The count changes only when code is 0 and the list is not empty. An empty list or a
            // failed call leaves whatever text the layout set. The shown number is the list size,
            // for example "3" for three entries.
            val body = ApiClient.createService(ApiService::class.java).getRedPacketList(0).await()
            if (body.code == 0) {
                if (body.data.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_red_packet_count).text = "${body.data.size}"
                }
            }
        })
    }

    /**
     * 分享口令
     */
    private fun popShareKouLing() {
        httpScope({
            val body = ApiClient.createService(ApiService::class.java).getShareKouLing().await()
            // Any code but 0 stops here with the server's message.
            if (body.code != 0) {
                ToastUtil.show(body.msg)
                return@httpScope
            }
            val kouling = body.data
            // A new full-screen popup is built on each share click. It dims the screen by 0.3 and
            // ignores outside touches, so only ll_share or iv_close closes it.
            PopupHelper.PopupBuilder(this@MemberSubsidyGoodActivity)
                .layout(R.layout.pop_share_kou_ling)
                .dimAmount(0.3f)
                .outsideTouchable(false)
                .size(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                .onInflate { view, layoutResId, popupWindow ->
                    view.findViewById<LinearLayout>(R.id.ll_share).setOnClickListener {
                        popupWindow.dismiss()
                        ClipboardUtils.copyText(kouling)
                        if (AppUtils.isAppInstalled(
                                "com.tencent.mm"
                            )
                        ) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            val uri = Uri.parse("weixin://")
                            intent.data = uri
                            startActivity(intent)
                        } else {
                            ToastUtil.show("请先安装微信")
                        }
                    }
                    view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                        popupWindow.dismiss()
                    }
                }.build()
                .showAtLocation(
                    window.decorView,
                    Gravity.CENTER,
                    0,
                    0
                )
        })
    }

    /**
     * 弹出说明框
     */
    private fun showExplainPopup() {
        // A new explain popup is built on each click, with the same full-screen, dimmed,
        // outside-touch-ignoring setup as the share popup. It is shown centred on the window's
        // decor view.
        PopupHelper.PopupBuilder(this@MemberSubsidyGoodActivity)
            .layout(R.layout.pop_member_subsidy_explain)
            .dimAmount(0.3f)
            .outsideTouchable(false)
            .size(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            .onInflate { view, layoutResId, popupWindow ->
                bindExplainPopup(view, layoutResId, popupWindow)
            }.build()
            .showAtLocation(
                window.decorView,
                Gravity.CENTER,
                0,
                0
            )
    }

    /**
     * Only tv_ok gets a listener here. Its click dismisses the PopupWindow handed in by onInflate,
     * which is the popup that inflated this view.
     */
    private fun bindExplainPopup(view: View, layoutResId: Int, popupWindow: PopupWindow) {
        view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            dismissPopupOnClick(popupWindow, it)
        }
    }

    private fun dismissPopupOnClick(popupWindow: PopupWindow, view: View) {
        popupWindow.dismiss()
    }
}
