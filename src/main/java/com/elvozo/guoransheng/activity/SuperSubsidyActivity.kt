/*
 * Shows a collapsing-header screen whose list of goods is fetched 20 per page from the API
 * service, and opens GoodsDetailActivity for a tapped row. onCreate makes the status bar
 * transparent and calls initView, which wires the header, the adapter and the pull-to-refresh
 * listeners, then requests page 1. Every request goes through superSubsidyGoodsList, which fills
 * the goodsList shared with SuperSubsidyGoodsAdapter, records the page on success, toggles the
 * empty view and redraws the whole list.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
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
import listener.OnItemClickListener
import decoration.ListDividerDecoration
import app.net.ApiClient
import net.httpScope
import lib.base.core.util.DensityUtils
import util.ToastUtil
import retrofit2.await

class SuperSubsidyActivity : MyBaseActivity() {
    /**
     * Holds the rows on screen; the same list instance is handed to the adapter, so it is changed
     * in place and never replaced.
     */
    private val goodsList = arrayListOf<GoodsListBean.Data>()
    /**
     * Last page that answered with code 0; load-more asks for page + 1 and refresh resets it to 1.
     */
    private var page = 1
    private lateinit var adapter: BaseRecyclerAdapter<GoodsListBean.Data>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_super_subsidy)
        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, false)
        initView()
    }

    private fun initView() {
        (findViewById<Toolbar>(R.id.toolbar).layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
            // The new params are reassigned to the toolbar so the added top margin, the status bar's
            // height, takes effect.
            setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
            findViewById<Toolbar>(R.id.toolbar).layoutParams = this
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            // scrollRange is cached from totalScrollRange on the first callback; isShow records
            // whether the title is set, so the text is cleared only once after leaving the
            // collapsed state.
            var scrollRange = -1
            var isShow = true
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout?.totalScrollRange!!
                }
                // The bar is fully collapsed when the offset reaches minus the scroll range, e.g.
                // range 300 and offset -300 sum to 0, and the title text is set; any other offset
                // clears it.
                if (scrollRange + verticalOffset == 0) {
                    findViewById<TextView>(R.id.tv_title).text = "万人团购"
                    isShow = true
                } else if (isShow) {
                    findViewById<TextView>(R.id.tv_title).text = ""
                    isShow = false
                }
            }
        })
        val corner = DensityUtils.dp2px(this, 5f).toFloat()
        adapter = SuperSubsidyGoodsAdapter(corner, this, goodsList).apply {
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    startActivity(Intent(this@SuperSubsidyActivity, GoodsDetailActivity::class.java).apply {
                        // position indexes goodsList directly, which lines up with the rows only
                        // because the adapter shares this list.
                        putExtra("item", goodsList[position])
                        putExtra("activityTag", "万人团购")
                    })
                }
            })
        }
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            ListDividerDecoration(this, 0,
                DensityUtils.dp2px(this, 10f), R.color.windowBackground)
        )
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Page 1 makes the request clear the list before adding, so a refresh replaces the
                // rows instead of appending.
                page = 1
                superSubsidyGoodsList(page, false)
                refreshLayout.finishRefresh()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                superSubsidyGoodsList(page + 1, false)
                refreshLayout.finishLoadMore()
            }
        })
        // Only this first load passes true for isShowPop; refresh and load-more pass false.
        superSubsidyGoodsList(page, true)
    }

    /**
     * The request asks for 20 items and runs inside httpScope with isShowPop passed through. The
     * page parameter shadows the field, which is written through this@SuperSubsidyActivity only
     * after a code 0 answer.
     */
    private fun superSubsidyGoodsList(page: Int, isShowPop: Boolean) {
        httpScope(this, {
            val result = ApiClient.createService(ApiService::class.java).getSuperSubsidyGoodsList(page, 20).await()
            // The list is cleared for page 1 before the code is checked, so a failed first load or
            // refresh leaves it empty and brings up the empty view.
            if (page == 1) {
                goodsList.clear()
            }
            when (result.code) {
                0 -> {
                    goodsList.addAll(result.data)
                    this@SuperSubsidyActivity.page = page
                }
                else -> {
                    // Errors on page 1 get no toast; the empty view stands for them.
                    if (page != 1) {
                        ToastUtil.show(result.msg)
                    }
                }
            }
            // The empty view follows the list after every answer, successful or not.
            if (goodsList.isEmpty()) {
                findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            }
            // The whole list is redrawn because one answer may both clear and append rows.
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }

}
