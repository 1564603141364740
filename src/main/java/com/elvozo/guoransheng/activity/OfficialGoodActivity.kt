/*
 * Builds a screen with a collapsing toolbar and category tabs over a ViewPager2, then fetches a
 * link that a banner image opens. initView offsets the toolbar and sets up the title toggle. It
 * then pairs a fixed category list with GoodsTypeTabAdapter and TabLayoutMediator, and starts the
 * network request last. Tab styling lives both in the mediator callback, for tab creation, and in
 * the page-change callback, for later selections; it changes only bold and text colour. The banner
 * becomes clickable only after a response with code 0.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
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
import app.adapter.GoodsTypeTabAdapter
import app.net.ApiClient
import net.httpScope
import api.ApiService
import retrofit2.await

class OfficialGoodActivity : MyBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_official_good)
        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, false)
        initView()
    }

    private fun initView() {
        with(findViewById<Toolbar>(R.id.toolbar)) {
            val lp = layoutParams as CollapsingToolbarLayout.LayoutParams
            // Pushes the toolbar below the transparent status bar by the status bar height.
            lp.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
            layoutParams = lp
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        //Toolbar联动
        var scrollRange = -1
        // isShow gates the else branch so the title is cleared once per transition out of the
        // collapsed state.
        var isShow = true
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (scrollRange == -1) {
                scrollRange = appBarLayout.totalScrollRange
            }
            // The sum is zero only when fully collapsed. For example, with a range of 250, an
            // offset of -250 shows the title, while an offset of -40 (sum 210) clears it.
            if (scrollRange + verticalOffset == 0) {
                findViewById<TextView>(R.id.tv_toolbar_title).text = "官方补贴"
                isShow = true
            } else if (isShow) {
                findViewById<TextView>(R.id.tv_toolbar_title).text = ""
                isShow = false
            }
        })
        //初始化Tab
        val datas = arrayListOf(
            GoodsType.Data(0, "2小时销量榜"),
            GoodsType.Data(1, "女装"),
            GoodsType.Data(2, "男装"),
            GoodsType.Data(3, "内衣"),
            GoodsType.Data(4, "美妆"),
            GoodsType.Data(5, "配饰"),
            GoodsType.Data(6, "鞋品"),
            GoodsType.Data(7, "箱包"),
            GoodsType.Data(8, "儿童"),
            GoodsType.Data(9, "母婴"),
            GoodsType.Data(10, "居家"),
            GoodsType.Data(11, "美食"),
            GoodsType.Data(12, "数码"),
            GoodsType.Data(13, "家电"),
            GoodsType.Data(14, "其他"),
            GoodsType.Data(15, "车品"),
            GoodsType.Data(16, "文体"),
            GoodsType.Data(17, "宠物"),
        )
        // The ids here rise in step with positions 0 to 17, but the tabs still read labels by
        // position from this list, not by id.
        findViewById<ViewPager2>(R.id.view_pager).adapter = GoodsTypeTabAdapter(this, datas)
        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Each selection restyles every tab: bold text and grs_F7DAC7 for the selected
                // index, plain text and grs_C19D85 for all the rest.
                for (index in 0 until findViewById<TabLayout>(R.id.tab_layout).tabCount) {
                    val tab = findViewById<TabLayout>(R.id.tab_layout).getTabAt(index)!!
                    // Relies on the mediator having given each tab a custom view; a tab without
                    // one would make this assertion throw.
                    val customView = tab.customView!!
                    val tvTitle = customView.findViewById<TextView>(R.id.tv_title)
                    if (index == position) {
                        //选中
                        tvTitle.paint.isFakeBoldText = true
                        tvTitle.setTextColor(ContextCompat.getColor(this@OfficialGoodActivity, R.color.grs_F7DAC7))
                    } else {
                        tvTitle.paint.isFakeBoldText = false
                        tvTitle.setTextColor(ContextCompat.getColor(this@OfficialGoodActivity, R.color.grs_C19D85))
                    }
                }
            }
        })
        // Page 0 is the one the mediator styles as selected at creation, which keeps both styling
        // paths in agreement.
        findViewById<ViewPager2>(R.id.view_pager).currentItem = 0
        // Both flags true make the mediator rebuild the tabs on adapter data changes and
        // smooth-scroll on tab clicks. attach() creates the tabs.
        TabLayoutMediator(findViewById<TabLayout>(R.id.tab_layout), findViewById<ViewPager2>(R.id.view_pager), true, true) { tab, position: Int ->
            val view =
                LayoutInflater.from(this).inflate(R.layout.item_page_official_tab, null)
            view.findViewById<TextView>(R.id.tv_title).apply {

                text = datas[position].name
                if (position == 0) {
                    //选中
                    paint.isFakeBoldText = true
                    setTextColor(ContextCompat.getColor(this@OfficialGoodActivity, R.color.grs_F7DAC7))
                } else {
                    paint.isFakeBoldText = false
                    setTextColor(ContextCompat.getColor(this@OfficialGoodActivity, R.color.grs_C19D85))
                }
            }
            // The tab keeps this view so onPageSelected can find tv_title again.
            tab.customView = view
        }.attach()

        // Runs after the tabs are built, so the request starts only once the screen is wired.
        loadPddTenBillionSubsidy()
    }

    private fun loadPddTenBillionSubsidy() {
        // The request runs inside httpScope, tied to this activity, with onError passed as null.
        httpScope(this, {
            // Retrofit's await suspends until the call completes and then yields the parsed body.
            val response = ApiClient.createService(ApiService::class.java).getGoodsTenBillion().await()
            // Only code 0 wires the banner. On any other code, iv_subsidy gets no click listener
            // and nothing else on screen changes.
            if (response.code == 0) {
                with(findViewById<ImageView>(R.id.iv_subsidy)) {
                    setOnClickListener {
                        // The url extra is response.data captured when the response arrived, so
                        // every tap opens WebActivity with that same link and the fixed title
                        // extra.
                        startActivity(
                            Intent(
                                this@OfficialGoodActivity,
                                WebActivity::class.java
                            ).putExtra("title", "拼多多千万补贴").putExtra("url", response.data)
                        )
                    }
                }
            }
        }, onError = null)
    }
}
