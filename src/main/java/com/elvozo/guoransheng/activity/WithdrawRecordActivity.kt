/*
 * Lists the user's withdrawal records in pages of 20, with pull-to-refresh and load-more, and
 * opens a detail screen for a tapped record. The records list is the one shared store: the adapter
 * draws from it, the click listener indexes into it, and withdrawRecord clears and fills it. The
 * page field holds the last page that answered with code 0. Refresh restarts at page 1, and
 * load-more asks for the page after it. The first load runs from initView with isShowPop set to
 * true, and later loads pass false.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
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
import api.ApiService
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.WithdrawRecordBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import decoration.ListDividerDecoration
import listener.OnItemClickListener
import app.net.ApiClient
import net.httpScope
import retrofit2.await
import util.ToastUtil

class WithdrawRecordActivity : MyBaseActivity() {

    private lateinit var adapter: BaseRecyclerAdapter<WithdrawRecordBean.Data>

    /**
     * The item click listener reads records[position], so this list's order must match the rows
     * the adapter shows.
     */
    private val records = arrayListOf<WithdrawRecordBean.Data>()

    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_record)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        adapter = object : BaseRecyclerAdapter<WithdrawRecordBean.Data>(
            this,
            records,
            R.layout.item_withdraw_record
        ) {
            override fun convert(
                helper: BaseViewHolder,
                item: WithdrawRecordBean.Data,
                position: Int
            ) {
                helper.setText(R.id.tv_time, item.create_time)
                val tvMoney = helper.getView<TextView>(R.id.tv_money)
                val tvStatus = helper.getView<TextView>(R.id.tv_status)
                // A money of 12.5 shows as "-12.50".
                tvMoney.text = String.format("-%.2f", item.money)
                // Status 1 gets grey money and red status text, and every other status gets green
                // money and grey status text.
                if (item.status == 1) {
                    tvMoney.setTextColor(
                        ContextCompat.getColor(
                            this@WithdrawRecordActivity,
                            R.color.grs_666666
                        )
                    )
                    tvStatus.setTextColor(
                        ContextCompat.getColor(
                            this@WithdrawRecordActivity,
                            R.color.grs_DB2727
                        )
                    )
                } else {
                    tvMoney.setTextColor(
                        ContextCompat.getColor(
                            this@WithdrawRecordActivity,
                            R.color.grs_26B837
                        )
                    )
                    tvStatus.setTextColor(
                        ContextCompat.getColor(
                            this@WithdrawRecordActivity,
                            R.color.grs_999999
                        )
                    )
                }
                if (item.status == 1) tvStatus.text = String.format("提现失败")
                if (item.status == 2) tvStatus.text = String.format("提现成功")
                if (item.status == 3) tvStatus.text = String.format("提现中")
            }
        }
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                startActivity(
                    Intent(
                        this@WithdrawRecordActivity,
                        WithdrawRecordDetailActivity::class.java
                    ).putExtra(
                        "item",
                        records[position]
                    )
                )
            }
        })
        findViewById<RecyclerView>(R.id.rv_record).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_record).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_record).addItemDecoration(ListDividerDecoration(this, 1))

        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshLoadMoreListener(
            object : OnRefreshLoadMoreListener {
                override fun onRefresh(refresh: RefreshLayout) {
                    // Resetting the field before the call means the next load-more asks for page 2
                    // even if this refresh fails.
                    page = 1
                    withdrawRecord(page, false)
                    refresh.finishRefresh()
                }

                override fun onLoadMore(refresh: RefreshLayout) {
                    // The counter moves on only when the next page answers, so a failed page is asked
                    // for again by the next load-more.
                    withdrawRecord(page + 1, false)
                    refresh.finishLoadMore()
                }
            }
        )

        // The first load starts at page 1 and is the only call that passes true.
        withdrawRecord(page, true)
    }

    /**
     * The page parameter shadows the field, which takes the page only once it answers.
     */
    private fun withdrawRecord(page: Int, isShowPop: Boolean) = httpScope(
        {
            // Each call asks for 20 records of the given page.
            val result = ApiClient.createService(ApiService::class.java)
                .withdrawRecords(page, 20)
                .await()

            // The clear runs only after the response arrives, so old rows stay on screen while a
            // refresh is pending, and a page-1 response with a nonzero code still empties the
            // list.
            if (page == 1) records.clear()

            // For example, with the field at 3 a load-more requests page 4. A zero code appends
            // its rows and sets the field to 4, while any other code leaves it at 3 and shows msg.
            // Page-1 errors show no toast.
            if (result.code == 0) {
                records.addAll(result.data)
                this@WithdrawRecordActivity.page = page
            } else if (page != 1) ToastUtil.show(result.msg)

            // The empty view shows whenever the list ends up with no rows, whether from an empty
            // answer or a failed first page.
            if (records.isEmpty()) findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            else findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            // A full refresh is used because the list may have been cleared and refilled, not just
            // appended to.
            adapter.notifyDataSetChanged()
        },
        isShowPop
    )
}
