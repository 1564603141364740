/*
 * Builds a member screen with three parts: a collapsing app bar that shows the toolbar title only
 * when fully collapsed, an explanation popup, and a tab strip paired with a ViewPager2 of goods
 * categories. onCreate sets the layout and the transparent status bar before initView runs,
 * because initView looks up every view by id. Tab styling lives in two places that must agree. The
 * TabLayoutMediator callback styles each tab when it is created, and the page-change callback
 * restyles every tab on each later selection. Both read labels from the same hard-coded category
 * list that the pager adapter receives.
 */
package com.elvozo.guoransheng.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.BarUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.GoodsType
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import popup.PopupHelper
import app.adapter.GoodsTypePagerAdapter

class MemberYanXuan : MyBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_yan_xuan)
        BarUtils.transparentStatusBar(this)
        // Passing false turns status bar light mode off, so the status bar icons keep their light
        // colouring.
        BarUtils.setStatusBarLightMode(this, false)
        initView()
    }

    /**
     * The lint check is suppressed because the touch listeners below forward events without
     * calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        with(findViewById<Toolbar>(R.id.toolbar)) {
            val lp = layoutParams as CollapsingToolbarLayout.LayoutParams
            // The status bar is transparent and content is drawn under it, so the toolbar is
            // pushed down by the status bar height. The params are assigned back so the new margin
            // takes effect.
            lp.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
            layoutParams = lp
        }

        // Touches on the icon are forwarded to ll_explain, so tapping the icon presses the
        // container and triggers its click listener, which opens the popup. The listener returns
        // whatever ll_explain's dispatch returns.
        findViewById<ImageView>(R.id.iv_explain).setOnTouchListener { _, event ->
            findViewById<LinearLayout>(R.id.ll_explain).dispatchTouchEvent(event)
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.ll_explain).setOnClickListener { showExplainPopup() }

        //Toolbar联动
        var scrollRange = -1
        // isShow records whether the collapsed state was applied last. This lets the else branch
        // run once per transition out of collapsed, not on every scroll offset.
        var isShow = true
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (scrollRange == -1) {
                // The total scroll range is read on the first callback only and cached for later
                // comparisons.
                scrollRange = appBarLayout.totalScrollRange
            }
            // verticalOffset runs from 0 when expanded down to minus the total range when
            // collapsed, so the sum is 0 only when fully collapsed. For example, a range of 300
            // and an offset of -300 give 0 and show the title, while an offset of -120 gives 180
            // and takes the else branch.
            if (scrollRange + verticalOffset == 0) {
                findViewById<TextView>(R.id.tv_toolbar_title).text = "会员严选"
                isShow = true
                // While fully collapsed, the icon's forwarding listener is removed, so icon
                // touches no longer reach ll_explain.
                findViewById<ImageView>(R.id.iv_explain).setOnTouchListener(null)
            } else if (isShow) {
                findViewById<TextView>(R.id.tv_toolbar_title).text = ""
                isShow = false
                // On leaving the collapsed state, the forwarding listener is installed again,
                // matching the one set before the first offset callback.
                findViewById<ImageView>(R.id.iv_explain).setOnTouchListener { _, event ->
                    findViewById<LinearLayout>(R.id.ll_explain).dispatchTouchEvent(event)
                }
            }
        })
        //初始化Tab
        val datas = arrayListOf(
            GoodsType.Data(0, "精选"),
            GoodsType.Data(10, "居家"),
            GoodsType.Data(11, "美食"),
            GoodsType.Data(9, "母婴"),
            GoodsType.Data(8, "儿童"),
            GoodsType.Data(4, "美妆"),
            GoodsType.Data(1, "女装"),
            GoodsType.Data(3, "内衣"),
            GoodsType.Data(5, "配饰"),
            GoodsType.Data(12, "数码"),
            GoodsType.Data(13, "家电"),
            GoodsType.Data(2, "男装"),
            GoodsType.Data(6, "鞋品"),
            GoodsType.Data(15, "车品"),
            GoodsType.Data(16, "文体"),
            GoodsType.Data(7, "箱包"),
            GoodsType.Data(17, "宠物"),
            GoodsType.Data(14, "其他"),
        )
        // Each entry pairs a numeric id with a label. List order, not id, sets the tab order, and
        // the mediator reads labels by position from this same list, so the adapter and the tabs
        // must get the same list.
        findViewById<ViewPager2>(R.id.view_pager).adapter = GoodsTypePagerAdapter(this, datas)
        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Each selection restyles every tab: the tab at the selected index gets bold text,
                // grs_E0150A and the white-named background, and all others get the unselected
                // text colour and background.
                for (index in 0 until findViewById<TabLayout>(R.id.tab_layout).tabCount) {
                    val tab = findViewById<TabLayout>(R.id.tab_layout).getTabAt(index)!!
                    // The non-null assertion relies on the mediator having set a custom view on
                    // every tab; a tab without one would throw here.
                    val customView = tab.customView!!
                    val tvTitle = customView.findViewById<TextView>(R.id.tv_title)
                    if (index == position) {
                        //选中
                        tvTitle.paint.isFakeBoldText = true
                        tvTitle.setTextColor(
                            ContextCompat.getColor(
                                this@MemberYanXuan,
                                R.color.grs_E0150A
                            )
                        )
                        tvTitle.setBackgroundResource(R.drawable.radius15_bgffffff)
                    } else {
                        tvTitle.paint.isFakeBoldText = false
                        tvTitle.setTextColor(
                            ContextCompat.getColor(
                                this@MemberYanXuan,
                                R.color.grs_FFD7CE
                            )
                        )
                        tvTitle.setBackgroundResource(R.drawable.radius15_bgff7556)
                    }
                }
            }
        })
        // Starting on page 0 matches the mediator below, which styles position 0 as selected when
        // it builds the tabs.
        findViewById<ViewPager2>(R.id.view_pager).currentItem = 0
        // With both flags true, the mediator rebuilds the tabs when the adapter's data changes and
        // smooth-scrolls the pager when a tab is clicked. attach() creates one tab per adapter
        // item.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tab_layout),
            findViewById<ViewPager2>(R.id.view_pager), true, true
        ) { tab: TabLayout.Tab, position: Int ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_page_member_yan_xuan_tab, null)
            val tvTitle = view.findViewById<TextView>(R.id.tv_title)
            // position indexes datas directly, so an adapter with more items than the list would
            // throw here.
            tvTitle.text = datas[position].name
            if (position == 0) {
                //选中
                tvTitle.paint.isFakeBoldText = true
                tvTitle.setTextColor(ContextCompat.getColor(this, R.color.grs_E0150A))
                tvTitle.setBackgroundResource(R.drawable.radius15_bgffffff)
            } else {
                tvTitle.paint.isFakeBoldText = false
                tvTitle.setTextColor(ContextCompat.getColor(this, R.color.grs_FFD7CE))
                tvTitle.setBackgroundResource(R.drawable.radius15_bgff7556)
            }
            // This custom view is the one onPageSelected later fetches to restyle tv_title.
            tab.customView = view
        }.attach()
    }

    private fun showExplainPopup() {
        // Builds a full-screen popup from the explain layout with dim amount 0.3 and outside touch
        // turned off, and makes tv_ok dismiss it. The popup is shown centred over the window's
        // decor view.
        PopupHelper.PopupBuilder(this)
            .layout(R.layout.pop_member_yan_xuan_explain)
            .dimAmount(0.3f)
            .outsideTouchable(false)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { view: View, _: Int, popWindow: PopupWindow ->
                view.findViewById<TextView>(R.id.tv_ok)
                    .setOnClickListener { popWindow.dismiss() }
            }
            .build()
            .showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }
}
