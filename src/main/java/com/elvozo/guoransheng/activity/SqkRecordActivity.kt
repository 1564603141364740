/*
 * Shows a paged list of SqkRecordBean.Data entries, each with its amount, resulting balance,
 * remark and time. The initial load, pull-to-refresh and load-more all go through sqkRecord. It
 * fetches a page inside httpScope and refills the shared records list. It then updates the empty
 * view and notifies the adapter. currentPage holds the last page that loaded, and only a
 * successful response changes it.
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
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import app.net.ApiClient
import api.ApiService
import net.httpScope
import util.ToastUtil
import decoration.ListDividerDecoration
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.SqkRecordBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import retrofit2.await

class SqkRecordActivity : MyBaseActivity() {
    /**
     * sqkRecord clears and fills this list in place, then notifies the adapter that was built over
     * it.
     */
    private val records = ArrayList<SqkRecordBean.Data>()
    private lateinit var adapter: BaseRecyclerAdapter<SqkRecordBean.Data>
    private var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sqk_record)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        adapter = object : BaseRecyclerAdapter<SqkRecordBean.Data>(this, records, R.layout.item_sqk_record) {
            override fun convert(
                helper: BaseViewHolder,
                item: SqkRecordBean.Data,
                position: Int
            ) {
                helper.setText(R.id.tv_type,item.remarks)
                helper.setText(R.id.tv_time,item.create_time)
                val tvMoney = helper.getView<TextView>(R.id.tv_money)
                val tvBalance = helper.getView<TextView>(R.id.tv_balance)
                // Type 1 gets a minus sign and any other type a plus, so money 12.5 shows as
                // "-12.50" or "+12.50". The colour below follows the same split.
                tvMoney.text = if (item.type == 1) "-%.2f".format(item.money) else "+%.2f".format(item.money)
                tvBalance.text = "当前余额：%.2f".format(item.after)
                if (item.type == 1) {
                    tvMoney.setTextColor(ContextCompat.getColor(this@SqkRecordActivity,R.color.grs_26B837))
                } else {
                    tvMoney.setTextColor(ContextCompat.getColor(this@SqkRecordActivity,R.color.grs_ff751e))
                }
            }
        }

        findViewById<RecyclerView>(R.id.rvRecords).apply {
            adapter = this@SqkRecordActivity.adapter
            layoutManager = LinearLayoutManager(this@SqkRecordActivity)
            addItemDecoration(ListDividerDecoration(this@SqkRecordActivity, 1))
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refresh: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                sqkRecord(currentPage + 1, false)
                refresh.finishLoadMore()
            }

            override fun onRefresh(refresh: RefreshLayout) {
                // Resetting first means a later load-more continues from page 2, even if this
                // refresh fails.
                currentPage = 1
                sqkRecord(currentPage, false)
                refresh.finishRefresh()
            }

        })

        // The first load passes true as the isShowPop flag to httpScope, while refresh and
        // load-more pass false.
        sqkRecord(currentPage, true)
    }

    /**
     * The parameter shadows the field of the same name; the field is written through
     * this@SqkRecordActivity only on success.
     */
    private fun sqkRecord(currentPage: Int, isShowPop: Boolean) {
        httpScope({
            // Page size of 20 records per request
            val result = ApiClient.createService(ApiService::class.java).sqkRecord(currentPage, 20).await()
            // The list is cleared before the response code is checked, so a failed first page
            // leaves the list empty.
            if (currentPage == 1) records.clear()
            if (result.code == 0) {
                records.addAll(result.data)
                this@SqkRecordActivity.currentPage = currentPage
            } else {
                // Only later pages show the error message; a failed first page is shown only
                // through the empty view below.
                if (currentPage != 1) ToastUtil.show(result.msg)
            }
            // The empty view tracks the list after every request, so both an empty result and a
            // failed first page reveal it.
            if (records.isEmpty()){
                findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            }
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }

}
