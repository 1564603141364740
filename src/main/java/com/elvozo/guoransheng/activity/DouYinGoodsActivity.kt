/*
 * Shows a paged, pull-to-refresh list of goods under a collapsing app bar and opens a detail
 * screen when an item is tapped. onCreate sets up the layout and status bar, and initView wires
 * the toolbar, the collapse listener, the adapter and the refresh layout before starting the first
 * load. goodsList is the one ArrayList shared with GoodsAdapter, so loadGoods changes it in place
 * and then calls notifyDataSetChanged. page holds the last page whose reply had code 0, and each
 * load-more asks for the page after it.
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
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import listener.OnItemClickListener
import decoration.ListDividerDecoration
import net.httpScope
import app.net.ApiClient
import lib.base.core.util.DensityUtils
import util.ToastUtil
import retrofit2.await

class DouYinGoodsActivity : MyBaseActivity() {

    private lateinit var adapter: GoodsAdapter
    /**
     * Handed to GoodsAdapter as its data, so clearing or adding here changes what the adapter
     * draws once notifyDataSetChanged runs.
     */
    private val goodsList = ArrayList<GoodsListBean.Data>()
    private var page: Int = 1
    /**
     * -1 means not yet measured; updateTitleOnScroll fills it from the first offset callback and
     * keeps that value afterwards.
     */
    private var scrollRange = -1
    /**
     * Tracks whether the title text is set, so the expanded branch clears it only once per change
     * from collapsed to expanded.
     */
    private var isShow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dou_yin_goods)

        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, false)

        initView()
    }

    private fun initView() {
        findViewById<Toolbar>(R.id.toolbar).run {
            val params = layoutParams as CollapsingToolbarLayout.LayoutParams
            // A top margin equal to the status bar height keeps the toolbar below the status bar,
            // which the transparent status bar from onCreate draws over the content.
            params.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
            setLayoutParams(params)
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(::onBackClick)

        //完全折叠时显示标题，展开时隐藏标题
        findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.app_bar_layout)
            .addOnOffsetChangedListener(
                com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                    updateTitleOnScroll(
                        appBarLayout,
                        verticalOffset
                    )
                }
            )

        adapter = GoodsAdapter(DensityUtils.dp2px(this, 5f).toFloat(),
            this, goodsList)

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val intent = Intent(this@DouYinGoodsActivity, GoodsDetailActivity::class.java)
                // position indexes goodsList directly, so it relies on adapter rows matching list
                // order; passing the item as an extra requires GoodsListBean.Data to be Parcelable
                // or Serializable.
                intent.putExtra("item", goodsList[position])
                startActivity(intent)
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            ListDividerDecoration(
                this,
                0,
                DensityUtils.dp2px(this, 10F),
                R.color.windowBackground
            )
        )
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Resetting to page 1 makes loadGoods clear the list before refilling it.
                page = 1
                loadGoods(page, false)

                refreshLayout.finishRefresh()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                loadGoods(page + 1, false)
                refreshLayout.finishLoadMore()
            }
        })

        /**
         * 请求抖音好物精选列表
         */
        loadGoods(page, true)
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    private fun updateTitleOnScroll(appBarLayout: com.google.android.material.appbar.AppBarLayout?, verticalOffset: Int) {
        if (scrollRange == -1) {
            scrollRange = appBarLayout!!.totalScrollRange
        }
        // verticalOffset is 0 when fully expanded and -totalScrollRange when fully collapsed; for
        // example, range 300 and offset -300 sum to 0, so the title appears.
        if (scrollRange + verticalOffset == 0) {
            findViewById<TextView>(R.id.tv_title).text = "抖音好物"
            isShow = true
        } else if (isShow) {
            findViewById<TextView>(R.id.tv_title).text = ""
            isShow = false
        }
    }

    /**
     * Page 1 replaces the list and later pages append to it. isShowPop is passed to httpScope
     * and is true only for the first load.
     */
    private fun loadGoods(page: Int, isShowPop: Boolean) {
        httpScope(this, {
            /**
             * 请求抖音好物精选列表
             */
            val result = ApiClient.createService(ApiService::class.java).getDouYinGoodsList(page, 20).await()
            // The clear happens before code is checked, so a refresh whose reply has a nonzero
            // code leaves the list empty and shows the empty view.
            if (page == 1) {
                goodsList.clear()
            }
            if (result.code == 0) {
                /**
                 * 处理抖音好物精选列表数据
                 */
                goodsList.addAll(result.data)
                // This assigns the activity field, not the parameter of the same name.
                this@DouYinGoodsActivity.page = page
            } else {
                // Errors on page 1 raise no toast; the empty-view check below covers that case.
                if (page != 1) {
                    ToastUtil.show(result.msg)
                }
            }
            // The empty view depends only on the list's size after this reply, whatever the
            // reply's code was.
            if (goodsList.isEmpty()) {
                findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            }
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }
}
