/*
 * Shows a paged list of member subsidy records fetched with getMemberSubsidyZiGeRecord, 20 per
 * page. The activity and its adapter share one records list: the loader clears or appends to it,
 * then tells the adapter to redraw. Pull-to-refresh, load-more and the first screen all go through
 * memberSubsidyRecord. The page field remembers the last page that loaded, so load-more always
 * asks for the one after it. initView must assign the adapter before the first load, because the
 * loader calls it.
 */
package com.elvozo.guoransheng.activity

import android.annotation.SuppressLint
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
import com.elvozo.guoransheng.bean.MemberSubsidyZiGeRecordBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import retrofit2.await

class MemberSubsidyZiGeRecordActivity : MyBaseActivity() {
    private lateinit var adapter: BaseRecyclerAdapter<MemberSubsidyZiGeRecordBean.Data>
    /**
     * The adapter is built on this same list object, and the list is never replaced, so clearing
     * or adding here changes what the rows show.
     */
    private val records = ArrayList<MemberSubsidyZiGeRecordBean.Data>()
    /**
     * Holds the last page number whose request returned code 0. It starts at 1 and goes back to 1
     * on refresh.
     */
    private var page = 1

    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_subsidy_zi_ge_record)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        initView()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initView() {
        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackClick(it) }
        adapter = object : BaseRecyclerAdapter<MemberSubsidyZiGeRecordBean.Data>(
            this@MemberSubsidyZiGeRecordActivity,
            records,
            R.layout.item_member_subsidy_zi_ge_record
        ) {
            // The type picks the picture and labels. Types 1 to 3 differ only in which goods
            // picture they load. Types 4 and 5 show the friend's avatar and nickname. Type 6 shows
            // the avatar with platform labels. Any other type sets no picture, name or
            // description.
            override fun convert(helper: BaseViewHolder, item: MemberSubsidyZiGeRecordBean.Data, position: Int) {
                if (item.type == 1){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.tb_goods_pic)
                    helper.setText(R.id.tv_name, "购买会员补贴商品")
                    helper.setText(R.id.tv_describe, "购买会员补贴获得")
                }
                if (item.type == 2){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.pdd_goods_pic)
                    helper.setText(R.id.tv_name, "购买会员补贴商品")
                    helper.setText(R.id.tv_describe, "购买会员补贴获得")
                }
                if (item.type == 3){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.jd_goods_pic)
                    helper.setText(R.id.tv_name, "购买会员补贴商品")
                    helper.setText(R.id.tv_describe, "购买会员补贴获得")
                }
                if (item.type == 4){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.avatar)
                    helper.setText(R.id.tv_name, item.nickname)
                    helper.setText(R.id.tv_describe, "赠送给好友获得")
                }
                if (item.type == 5){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.avatar)
                    helper.setText(R.id.tv_name, item.nickname)
                    helper.setText(R.id.tv_describe, "收到好友赠送")
                }
                if (item.type == 6){
                    (helper.getView(R.id.iv_pic) as ImageView).load(item.avatar)
                    helper.setText(R.id.tv_name, "平台赠送")
                    helper.setText(R.id.tv_describe, "每日登录平台赠送")
                }
                helper.setText(R.id.tv_expire_time, item.expire_time)
                helper.setText(R.id.tv_create_time, item.create_time)
                // expire_time holds either a time or a status word. These two status words turn it
                // grey, and anything else is drawn red.
                if (item.expire_time == "已过期" || item.expire_time == "已使用"){
                    helper.setTextColor(R.id.tv_expire_time, ContextCompat.getColor(this@MemberSubsidyZiGeRecordActivity, R.color.grs_999999))
                }else{
                    helper.setTextColor(R.id.tv_expire_time, ContextCompat.getColor(this@MemberSubsidyZiGeRecordActivity, R.color.grs_F43B3C))
                }
            }
        }
        adapter.setOnItemClickListener(object :
            OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
            }
        })
        findViewById<RecyclerView>(R.id.recordList).apply {
            adapter = this@MemberSubsidyZiGeRecordActivity.adapter
            layoutManager = LinearLayoutManager(this@MemberSubsidyZiGeRecordActivity)
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener{
            override fun onLoadMore(refresh: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                memberSubsidyRecord(page + 1, false)
                refresh.finishLoadMore()
            }
            override fun onRefresh(refresh: RefreshLayout) {
                // Setting page to 1 here also makes the loader clear the list before it fills it
                // again.
                page = 1
                memberSubsidyRecord(page, false)
                refresh.finishRefresh()
            }
        })
        // This first load is the only call that passes true as httpScope's second argument.
        memberSubsidyRecord(page, true)
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun memberSubsidyRecord(page: Int, isShowPop: Boolean){
        httpScope({
            val baseBean = ApiClient.createService(ApiService::class.java)
                .getMemberSubsidyZiGeRecord(page, 20).await()
            // The list is cleared before the response code is checked. So a first-page reply with
            // a nonzero code leaves the list empty, and the empty view appears instead of the old
            // rows.
            if (page == 1){
                records.clear()
            }
            if (baseBean.code == 0){
                records.addAll(baseBean.data)
                // The parameter shadows the field, so the qualified name is needed to store it.
                // Example: with page at 2, load-more requests 3, and only a code-0 reply moves the
                // field to 3.
                this@MemberSubsidyZiGeRecordActivity.page = page
            }else{
                // Errors on the first page raise no toast. The empty view is the only sign left
                // when the list ends up empty.
                if (page != 1){
                    ToastUtil.show(baseBean.msg)
                }
            }
            if (records.isEmpty()){
                findViewById<LinearLayout>(R.id.emptyView).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.emptyView).visibility = View.GONE
            }

            // The whole list is rebound, because a call may have cleared the list, appended to it,
            // or done both.
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }
}
