/*
 * Shows the user's money records as a paged list with pull-to-refresh and load-more. Every request
 * goes through loadRecords, which fills the records list that the adapter reads. It empties that
 * list only when page 1 answers, and it stores the page number only after a reply with code 0. The
 * adapter shows each amount with a sign and two decimals and colours it by sign. After every reply
 * the empty view is shown or hidden depending on whether any records remain.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiClient
import net.httpScope
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.MoneyRecordBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import api.ApiService
import retrofit2.await
import decoration.ListDividerDecoration
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import util.ToastUtil

class IncomeDetailActivity : MyBaseActivity() {

    /**
     * Backing list shared with the adapter: loadRecords changes it in place and then calls
     * notifyDataSetChanged, so it must stay this same instance.
     */
    private val records = arrayListOf<MoneyRecordBean.Data>()
    private lateinit var adapter: BaseRecyclerAdapter<MoneyRecordBean.Data>
    /**
     * One-based page index: reset to 1 on refresh and moved on when a load-more request answers.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_income_detail)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        adapter = object :
            BaseRecyclerAdapter<MoneyRecordBean.Data>(this, records, R.layout.item_money_record) {
            override fun convert(helper: BaseViewHolder, item: MoneyRecordBean.Data, position: Int) {
                helper.setText(R.id.tv_type, item.remarks)
                helper.setText(R.id.tv_time, item.create_time)
                val tvMoney = helper.getView<TextView>(R.id.tv_money)
                val tvBalance = helper.getView<TextView>(R.id.tv_balance)
                // Zero counts as non-negative, so 12.5 shows "+12.50", 0 shows "+0.00" and -3
                // shows "-3.00".
                tvMoney.text =
                    if (item.money >= 0) String.format("+%.2f", item.money) else String.format(
                        "%.2f",
                        item.money
                    )
                tvBalance.text = String.format("当前余额：%.2f", item.after)
                // Uses the same split as the sign above: only negative amounts get the first
                // colour, while zero and positive amounts get the second.
                if (item.money < 0)
                    tvMoney.setTextColor(ContextCompat.getColor(this@IncomeDetailActivity, R.color.grs_26B837))
                else
                    tvMoney.setTextColor(ContextCompat.getColor(this@IncomeDetailActivity, R.color.grs_ff751e))
            }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ListDividerDecoration(this, 1))
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            override fun onRefresh(refresh: RefreshLayout) {
                page = 1
                loadRecords(page, false)
                // Called right after the request starts, so the refresh indicator closes before
                // the reply arrives.
                refresh.finishRefresh()
            }

            override fun onLoadMore(refresh: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                loadRecords(page + 1, false)
                refresh.finishLoadMore()
            }
        })
        // Only this first load passes true for isShowPop; refresh and load-more pass false.
        loadRecords(page, true)
    }

    private fun loadRecords(page: Int, isShowPop: Boolean) {
        httpScope(this, {
            // Asks for pages of 20 records.
            val result = ApiClient.createService(ApiService::class.java)
                .moneyRecords(page, 20)
                .await()
            // The list is emptied only after the reply arrives, so old rows stay on screen
            // meanwhile. For page 1 this happens even when code is not 0, which leaves the list
            // empty.
            if (page == 1) records.clear()
            if (result.code == 0) {
                records.addAll(result.data)
                // Writes the field, not the parameter of the same name, so later load-more calls
                // continue from the page that answered.
                this@IncomeDetailActivity.page = page
            } else if (page != 1)
                ToastUtil.show(result.msg)
            if (records.isEmpty())
                findViewById<LinearLayout>(R.id.emptyView).visibility = View.VISIBLE
            else
                findViewById<LinearLayout>(R.id.emptyView).visibility = View.GONE
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }
}
