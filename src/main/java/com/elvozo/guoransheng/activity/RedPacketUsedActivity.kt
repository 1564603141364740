/*
 * Shows a vertical list of red packets fetched with a different list argument, tagging each row as
 * invalid or used. As in RedPacketActivity, initView assigns the adapter over redPackets before
 * fetchRedPacketList refills that list and notifies the adapter. Only the empty layout is toggled
 * here, and the RecyclerView's visibility is left as the layout sets it.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiClient
import net.httpScope
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.RedPacketListBean
import api.ApiService
import retrofit2.await
import decoration.ListDividerDecoration
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import lib.base.core.util.DensityUtils

class RedPacketUsedActivity : MyBaseActivity() {

    private val redPackets = ArrayList<RedPacketListBean.Data>()
    private lateinit var adapter: BaseRecyclerAdapter<RedPacketListBean.Data>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_red_packet_used)
        window.statusBarColor = ContextCompat.getColor(this,R.color.white)
        initView()
    }

    private fun initView(){
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        adapter = object : BaseRecyclerAdapter<RedPacketListBean.Data>(this, redPackets, R.layout.red_packet_use_item){
            override fun convert(helper: BaseViewHolder, item: RedPacketListBean.Data, position: Int) {
                helper.setText(R.id.tv_money, item.price.toString())
                helper.setText(R.id.tv_remark, item.remark)
                // An is_use of 2 gives the invalid tag, and any other value gives the used tag.
                // Both branches set an image, so a recycled row never keeps the previous item's
                // tag.
                if (item.is_use == 2){
                    helper.setImageResource(R.id.iv_red_packet_tag,R.mipmap.ic_red_packet_invalid_item_tag)
                }else{
                    helper.setImageResource(R.id.iv_red_packet_tag,R.mipmap.ic_red_packet_used_item_tag)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(true)
            setNestedScrollingEnabled(true)
            adapter = this@RedPacketUsedActivity.adapter
            layoutManager = LinearLayoutManager(this@RedPacketUsedActivity)
            // Rows are separated by a 12dp gap, converted to pixels, drawn in the windowBackground
            // colour.
            addItemDecoration(ListDividerDecoration(this@RedPacketUsedActivity, 0,DensityUtils.dp2px(this@RedPacketUsedActivity, 12f),R.color.windowBackground))
        }
        fetchRedPacketList()
    }

    private fun fetchRedPacketList() {
        httpScope {
            val response =
                ApiClient.createService(ApiService::class.java).getRedPacketList(1).await()
            if (response.code == 0 && response.data.isNotEmpty()) {
                // The empty layout is hidden explicitly on success, so a successful fetch after an
                // earlier empty result no longer shows it.
                findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
                redPackets.clear()
                redPackets.addAll(response.data)
                this@RedPacketUsedActivity.adapter.notifyDataSetChanged()
            } else {
                findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            }
        }
    }
}
