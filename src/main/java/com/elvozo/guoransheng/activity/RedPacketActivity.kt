/*
 * Shows a screen of red packets fetched from the server in a two-column grid, with links to the
 * used-packet screen and, when nothing is returned, to a subsidy-goods screen. onCreate sets the
 * layout and then calls initView, which builds the adapter over the redPackets list, configures
 * the RecyclerView and only then starts fetchRedPacketList. The fetch refills that same list and
 * notifies the adapter, so the adapter must already be assigned before the fetch runs.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiClient
import net.httpScope
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.RedPacketListBean
import api.ApiService
import retrofit2.await
import decoration.SpaceDecoration
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import lib.base.core.util.DensityUtils

class RedPacketActivity : MyBaseActivity() {

    /**
     * Backing list handed to the adapter; the fetch clears and refills this same instance rather
     * than reassigning the field.
     */
    private val redPackets = ArrayList<RedPacketListBean.Data>()
    /**
     * Must be assigned in initView before fetchRedPacketList, because the fetch's success branch
     * calls notifyDataSetChanged on it.
     */
    private lateinit var adapter: BaseRecyclerAdapter<RedPacketListBean.Data>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_red_packet)
        window.statusBarColor = ContextCompat.getColor(this,R.color.white)
        initView()
    }

    private fun initView(){
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        // Each row shows the price as text and the remark, and its use button opens MemberYanXuan.
        adapter = object : BaseRecyclerAdapter<RedPacketListBean.Data>(this, redPackets, R.layout.red_packet_item){
            override fun convert(helper: BaseViewHolder, item: RedPacketListBean.Data, position: Int) {
                helper.setText(R.id.tv_money, item.price.toString())
                helper.setText(R.id.tv_remark, item.remark)
                helper.setOnClickListener(R.id.tv_use){
                    startActivity(Intent(this@RedPacketActivity,MemberYanXuan::class.java))
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(true)
            setNestedScrollingEnabled(true)
            // Qualified because inside apply, a bare adapter would mean the RecyclerView's own
            // property.
            adapter = this@RedPacketActivity.adapter
            layoutManager = GridLayoutManager(this@RedPacketActivity, 2)
            // 6dp is converted to pixels for the current screen density before it is used as the
            // grid spacing.
            addItemDecoration(SpaceDecoration(DensityUtils.dp2px(this@RedPacketActivity, 6f)))
        }
        findViewById<LinearLayout>(R.id.layoutUsedPackets).setOnClickListener {
            startActivity(Intent(this, RedPacketUsedActivity::class.java))
        }
        fetchRedPacketList()
    }

    private fun fetchRedPacketList() {
        httpScope {
            val response =
                ApiClient.createService(ApiService::class.java).getRedPacketList(0).await()
            // Content is shown only when the code is 0 and at least one entry came back. A nonzero
            // code or an empty list both lead to the empty state.
            if (response.code == 0 && response.data.isNotEmpty()) {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                // Clearing first keeps a repeated fetch from appending the same entries twice.
                redPackets.clear()
                redPackets.addAll(response.data)
                this@RedPacketActivity.adapter.notifyDataSetChanged()
            } else {
                findViewById<TextView>(R.id.emptyText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.emptyAction).apply {
                    visibility = View.VISIBLE
                    // Qualified because inside apply on a TextView, a bare findViewById would
                    // search only that view's own children.
                    this@RedPacketActivity.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    setOnClickListener {
                        startActivity(
                            Intent(
                                this@RedPacketActivity,
                                MemberSubsidyGoodActivity::class.java
                            )
                        )
                    }
                }
            }
        }
    }

}
