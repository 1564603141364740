/*
 * Shows a paged list of ZiGeRecordBean.Data entries, twenty per request, fetched through
 * ApiService.getZiGeRecord. initView builds an adapter over the shared records list, wires
 * pull-to-refresh and load-more to loadZiGeRecord, and then requests page one. loadZiGeRecord is
 * the only code that changes records and the page field. After each response it redraws the whole
 * list and shows or hides the empty view.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import api.ApiService
import listener.OnItemClickListener
import app.net.ApiClient
import net.httpScope
import util.ToastUtil
import coil.load
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.ZiGeRecordBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import retrofit2.await

class YiYuanZiGeRecordActivity : MyBaseActivity() {

    /**
     * Backing list handed to the adapter. It is changed only inside loadZiGeRecord, and each
     * change is followed by notifyDataSetChanged.
     */
    private val records = ArrayList<ZiGeRecordBean.Data>()
    private lateinit var adapter: BaseRecyclerAdapter<ZiGeRecordBean.Data>
    /**
     * Holds the last page number that answered with code 0. Refresh resets it to 1.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yi_yuan_zi_ge_record)

        window.statusBarColor = ContextCompat.getColor(this, R.color.white)

        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { v ->onBackClick(this, v) }

        adapter = object : BaseRecyclerAdapter<ZiGeRecordBean.Data>(
            this,
            records,
            R.layout.item_yi_yuan_zi_ge_record
        ) {
            override fun convert(helper: BaseViewHolder, item: ZiGeRecordBean.Data, position: Int) {
                // The type code chooses the picture and labels. Types 1 to 3 each load a different
                // goods picture field under the same fixed labels. Types 4 and 5 show the other
                // user's avatar and nickname. Type 6 shows the avatar with fixed platform labels.
                if (item.type==1){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.tb_goods_pic)
                    helper.setText(R.id.tv_name,"购买会员补贴商品")
                    helper.setText(R.id.tv_describe,"购买会员补贴获得")
                }
                if (item.type==2){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.pdd_goods_pic)
                    helper.setText(R.id.tv_name,"购买会员补贴商品")
                    helper.setText(R.id.tv_describe,"购买会员补贴获得")
                }
                if (item.type==3){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.jd_goods_pic)
                    helper.setText(R.id.tv_name,"购买会员补贴商品")
                    helper.setText(R.id.tv_describe,"购买会员补贴获得")
                }
                if (item.type==4){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.avatar)
                    helper.setText(R.id.tv_name,item.nickname)
                    helper.setText(R.id.tv_describe,"赠送给好友获得")
                }
                if (item.type==5){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.avatar)
                    helper.setText(R.id.tv_name,item.nickname)
                    helper.setText(R.id.tv_describe,"收到好友赠送")
                }
                if (item.type==6){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.avatar)
                    helper.setText(R.id.tv_name,"平台赠送")
                    helper.setText(R.id.tv_describe,"每日登录平台赠送")
                }



                helper.setText(R.id.tv_expire_time, item.expire_time)
                helper.setText(R.id.tv_create_time, item.create_time)
                // The expiry field carries either a time or one of two fixed status strings. Rows
                // with those status strings are drawn grey, and every other value is drawn red.
                if (item.expire_time == "已过期" || item.expire_time == "已使用") {
                    //已过期或已使用显示灰色
                    helper.setTextColor(
                        R.id.tv_expire_time,
                        ContextCompat.getColor(this@YiYuanZiGeRecordActivity, R.color.grs_999999)
                    )
                } else {
                    helper.setTextColor(
                        R.id.tv_expire_time,
                        ContextCompat.getColor(this@YiYuanZiGeRecordActivity, R.color.grs_F43B3C)
                    )
                }

            }
        }
        // The item listener has an empty body, so tapping a row has no effect.
        adapter.setOnItemClickListener(ItemClickListener())
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(this)
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                loadZiGeRecord(page + 1, false)
                refreshlayout.finishLoadMore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout) {
                page = 1
                // Passing page 1 makes loadZiGeRecord clear the list before adding rows, so a
                // refresh replaces the list instead of appending to it.
                loadZiGeRecord(page, false)
                refreshlayout.finishRefresh()
            }
        })

        // Only this first load passes true as isShowPop. Refresh and load-more pass false.
        loadZiGeRecord(page, true)
    }

    private fun onBackClick(activity: YiYuanZiGeRecordActivity, v: View?) {
        activity.finish()
    }

    /**
     * onItemClick has an empty body.
     */
    internal class ItemClickListener : OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {

        }
    }

    private fun loadZiGeRecord(page: Int, isShowPop: Boolean) {
        httpScope({
            val bean = ApiClient.createService(ApiService::class.java).getZiGeRecord(page,20).await()
            // The clear happens before the code is checked. For example, page 1 answering with a
            // nonzero code leaves records empty, shows no toast, and makes ll_empty visible
            // instead of keeping stale rows.
            if (page == 1) records.clear()
            if (bean.code == 0) {
                records.addAll(bean.data)
                // This assigns the activity field, not the parameter. For example, with page at 2,
                // load-more asks for page 3, and page becomes 3 only if code is 0.
                this@YiYuanZiGeRecordActivity.page = page
            } else {
                // Failures on page 1 show no toast, because the empty view is shown in their
                // place.
                if (page != 1) ToastUtil.show(bean.msg)
            }
            // The empty view follows the list size after every response, whether it succeeded or
            // failed.
            if (records.isEmpty()) {
                findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            }
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }
}
