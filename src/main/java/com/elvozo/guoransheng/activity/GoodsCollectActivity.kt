/*
 * Shows the user's collected goods as a paged list with pull-to-refresh and load-more, and opens a
 * detail screen when a row is tapped. The adapter and loadGoodsList share goodsList: loadGoodsList
 * fetches 20 items per page, clears the list when the page is 1, appends the items on success and
 * then redraws the adapter. currentPage records the last page that loaded. Refresh and onResume
 * both start again from page 1. A tap fetches that item's details by id and platform, then starts
 * GoodsDetailActivity.
 */
package com.elvozo.guoransheng.activity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiClient
import api.ApiService
import net.httpScope
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.SpanUtils
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import listener.OnItemClickListener
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import lib.base.core.util.DensityUtils
import util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import retrofit2.await
import java.util.Locale

class GoodsCollectActivity : MyBaseActivity() {

    //商品列表适配器、数据
    private lateinit var adapter: BaseRecyclerAdapter<GoodsListBean.Data>
    /**
     * The adapter holds this same list, so every change made in loadGoodsList must be followed by
     * notifyDataSetChanged.
     */
    private val goodsList = arrayListOf<GoodsListBean.Data>()

   //当前页数
    private var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_collect)
        window.statusBarColor = ContextCompat.getColor(this, R.color.grs_white)
        initView()
    }


    override fun onResume() {
        super.onResume()
        // Every return to the foreground reloads page 1, which drops any pages loaded further
        // down.
        currentPage = 1
        loadGoodsList(currentPage,false)
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        //商品图片圆角大小
        val corner: Float = DensityUtils.dp2px(this, 5f).toFloat()

        adapter = object : BaseRecyclerAdapter<GoodsListBean.Data>(
            this@GoodsCollectActivity, goodsList, R.layout.item_goods_collect
        ) {
            override fun convert(
                helper: BaseViewHolder, item: GoodsListBean.Data, position: Int
            ) {
                //商品封面图片
                val ivGoodsPic: ImageView = helper.getView(R.id.iv_goods_pic)
                val uri: Any = item.goods_pic
                val context: Context = ivGoodsPic.context
                val imageLoader: ImageLoader = Coil.imageLoader(context)
                val request: ImageRequest = ImageRequest.Builder(context)
                    .data(uri).target(ivGoodsPic)
                    .transformations(
                        RoundedCornersTransformation(corner, corner,
                        corner, corner)).build()
                imageLoader.enqueue(request)

                //商品标题
                var platformIconRes = listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd,
                    R.mipmap.ic_tag_jd)[item.goods_platform - 1]
                //天猫店铺使用天猫标签
                if (platformIconRes == R.mipmap.ic_tag_tb && item.shop_type == 1) {
                    // goods_platform picked the tag as a 1-based index: 1 gives ic_tag_tb, 2
                    // ic_tag_pdd, 3 ic_tag_jd, and any other value throws. Only the ic_tag_tb tag
                    // is swapped, and only when shop_type is 1.
                    platformIconRes = R.mipmap.ic_tag_tm
                }

                // The tag image and the title are built as one spannable string, with 16 px of
                // space between them.
                SpanUtils.with(helper.getView<TextView>(R.id.tv_goods_title)).setVerticalAlign(SpanUtils.ALIGN_CENTER)
                    .appendImage(platformIconRes, SpanUtils.ALIGN_CENTER).appendSpace(16).append(item.goods_title).create()

                //优惠券
                helper.setText(R.id.tv_goods_coupon,
                    item.goods_coupon.toString().split(".")[0] + "元"
                )

                // The coupon text keeps only the part before the dot in the float's string. For
                // example, 5.5f gives "5.5" and then "5元", and 10f gives "10.0" and then "10元".
                // The coupon is hidden only when it is exactly 0.
                if(item.goods_coupon == 0f){
                    helper.setVisible(R.id.tv_goods_coupon,false)
                }else{
                    // Row views are reused, so visibility has to be set back on here. Otherwise a
                    // row that once hid its coupon would stay hidden.
                    helper.setVisible(R.id.tv_goods_coupon,true)
                }

                //佣金
                helper.setText(R.id.tv_goods_commission,
                    String.format("补贴%.2f", (item.goods_member_commission + item.subsidy))
                )
                //券后价
                val finishPrice = String.format(Locale.US, "%.2f.00", item.finish_price).split(".")
                // Locale.US makes the decimal mark a dot, so the split works. For example, 12.5
                // formats as "12.50.00" and splits into "12", "50" and "00", which gives the whole
                // part and the cents.
                helper.setText(R.id.tv_goods_finish_prize_1, finishPrice[0])
                helper.setText(R.id.tv_goods_finish_prize_2, "." + finishPrice[1])
                //原价
                val tvGoodsPrize: TextView = helper.getView(R.id.tv_goods_prize)
                tvGoodsPrize.text = String.format("¥%.2f", item.goods_price)
                // The strike-through bit is ORed into the paint's existing flags, so the other
                // flags stay set.
                tvGoodsPrize.paint.flags = tvGoodsPrize.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

            }
        }

        adapter.run {
            // The position indexes goodsList directly, so it must match the adapter's current
            // contents.
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    //查询商品详情()
                    loadGoodsDetail(goodsList[position].goods_id,goodsList[position].goods_platform)
                }
            })
        }
        //商品列表
        findViewById<RecyclerView>(R.id.rvGoodsList).adapter = adapter
        findViewById<RecyclerView>(R.id.rvGoodsList).layoutManager = LinearLayoutManager(
            this
        )

        //刷新、加载更多
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                currentPage = 1
                loadGoodsList(currentPage,false)
                refreshLayout.finishRefresh()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                loadGoodsList(currentPage + 1,false)
                refreshLayout.finishLoadMore()
            }
        })

        //查询商品列表
        loadGoodsList(currentPage,true)

    }

    //查询收藏 商品列表
    private fun loadGoodsList(currentPage: Int, isShowPop: Boolean) {

        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getCollectGoodsList(currentPage,20).await()

            // On page 1 the list is cleared before the result code is checked. A failed first page
            // therefore leaves the list empty and shows llEmpty.
            if (currentPage == 1) {
                goodsList.clear()
            }
            if (result.code == 0) {
                goodsList.addAll(result.data)
                // The parameter hides the field, so the field is set through the activity
                // reference.
                this@GoodsCollectActivity.currentPage = currentPage
            }else{
                // A failed first page gives no toast; only later pages show result.msg.
                if (currentPage != 1){
                    ToastUtil.show(result.msg)
                }
            }

            if (goodsList.isEmpty()){
                findViewById<LinearLayout>(R.id.llEmpty).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.llEmpty).visibility = View.GONE
            }

            adapter.notifyDataSetChanged()
        },isShowPop)

    }


    //查询商品详情（商品id，商品平台）
    private fun loadGoodsDetail(goodsId: String, goodsPlatform: Int) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getGoodsDetailById(goodsId,goodsPlatform).await()

            // The request uses the id and platform of the tapped item. A non-zero code shows the
            // server's message instead of opening the detail screen.
            if (result.code == 0){
                //商品详情
                startActivity(Intent(this,GoodsDetailActivity::class.java).let {
                    // Only the first returned item is passed on. An empty list throws.
                    it.putExtra("item",result.data[0])
                })
            }else{
                ToastUtil.show(result.msg)
            }
        })
    }
}
