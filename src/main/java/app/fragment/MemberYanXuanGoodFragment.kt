/*
 * Shows one category's goods as a paged list, 20 per request, with pull-to-refresh and manual
 * load-more. The category comes from the arguments set by newInstance and is read in onCreate.
 * onActivityCreated wires the list, click handling and refresh callbacks, then loads page 1. Each
 * answer goes through requestGoodsList, which edits the shared goodsList, moves the page counter
 * only on success, switches the empty view and then redraws the adapter. Tapping a row opens the
 * detail screen with that row's goods.
 */
package app.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import api.ApiService
import app.base.BaseFragment
import decoration.ListDividerDecoration
import listener.OnItemClickListener
import app.net.ApiClient
import net.httpScope
import lib.base.core.util.DensityUtils
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.SpanUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.GoodsType
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import retrofit2.await
import java.util.Locale

class MemberYanXuanGoodFragment : BaseFragment() {
    companion object {
        /**
         * Keeps the category in the arguments under "item"; a fragment built any other way has no
         * such argument, and the cast in onCreate then fails.
         */
        fun newInstance(item: GoodsType.Data): MemberYanXuanGoodFragment {
            val fragment = MemberYanXuanGoodFragment()
            val bundle = Bundle()
            bundle.putSerializable("item", item)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set in onCreate; every request reads its cid.
     */
    private lateinit var item: GoodsType.Data
    /**
     * Rows in display order; both the adapter and the click handler index into this list by
     * position.
     */
    private val goodsList = arrayListOf<GoodsListBean.Data>()
    private lateinit var adapter: BaseRecyclerAdapter<GoodsListBean.Data>
    /**
     * Last page number that answered with code 0; only requestGoodsList changes it after a call,
     * and onRefresh resets it to 1.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = requireArguments().getSerializable("item") as GoodsType.Data
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_member_yan_xuan_good, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // Corner radius converted from 5dp to pixels once and used for every row image.
        val corner = DensityUtils.dp2px(requireContext(), 5F).toFloat()
        this.adapter = YanXuanGoodsAdapter(corner, requireContext(), this.goodsList).also {
            it.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    val intent = Intent(requireContext(), GoodsDetailActivity::class.java)
                    // The position is used directly as an index into goodsList, so the list must
                    // match what the adapter shows.
                    intent.putExtra("item", this@MemberYanXuanGoodFragment.goodsList[position])
                    intent.putExtra("activityTag", "会员严选")
                    this@MemberYanXuanGoodFragment.startActivity(intent)
                }
            })
        }

        requireView().findViewById<RecyclerView>(R.id.rvGoods).run {
            this.adapter = this@MemberYanXuanGoodFragment.adapter
            this.layoutManager = LinearLayoutManager(requireContext())
            val spacing = DensityUtils.dp2px(requireContext(), 10F)
            // Adds 10dp gaps between rows in the window background color.
            this.addItemDecoration(ListDividerDecoration(requireContext(), 0, spacing, R.color.windowBackground))
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).run {
            this.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refresh: RefreshLayout) {
                    page = 1
                    requestGoodsList(page, false)
                    refresh.finishRefresh()
                }

                override fun onLoadMore(refresh: RefreshLayout) {
                    // The counter moves on only when the next page answers, so a failed page is asked
                    // for again by the next load-more.
                    requestGoodsList(page + 1, false)
                    refresh.finishLoadMore()
                }
            })

            // With auto load-more off, the next page is asked for only when the user pulls up.
            this.setEnableAutoLoadMore(false)
        }

        // First load asks for page 1 without the popup.
        requestGoodsList(page, false)
    }

    /**
     * The page argument is the page being asked for, kept apart from the field so a failed call
     * leaves the field unchanged; isShowPop is passed on to httpScope.
     */
    private fun requestGoodsList(page: Int, isShowPop: Boolean) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java)
                .getSuperSubsidyGoods(page, 20, item.cid).await()

            // Page 1 replaces the list only when it answers, so a failed refresh keeps the goods.
            if (page == 1 && result.code == 0) {
                goodsList.clear()
            }

            if (result.code == 0) {
                goodsList.addAll(result.data)
                // Commits the page number, so after a load-more from page 2 that answers, the
                // field becomes 3 and the next load-more asks for 4.
                this@MemberYanXuanGoodFragment.page = page
            } else if (page != 1) {
                // Any non-zero code for a later page ends load-more, shown as no more data.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }

            // The empty view depends on the whole list, not on the last answer, so a failed later
            // page still shows earlier goods.
            if (goodsList.isEmpty())
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            else
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE

            adapter.notifyDataSetChanged()
        }, isShowPop)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Binds one goods row: rounded image, platform tag before the title, coupon, commission and
     * prices.
     */
    class YanXuanGoodsAdapter(private val corner: Float, context: Context, list: ArrayList<GoodsListBean.Data>) : BaseRecyclerAdapter<GoodsListBean.Data>(context, list, R.layout.item_member_yan_xuan) {
        override fun convert(helper: BaseViewHolder, item: GoodsListBean.Data, position: Int) {
            val imageView = helper.getView<ImageView>(R.id.iv_goods_pic)
            val request = ImageRequest.Builder(imageView.context).data(item.goods_pic).target(imageView)
                .transformations(RoundedCornersTransformation(corner, corner, corner, corner))
                .build()
            imageView.context.imageLoader.enqueue(request)

            // Platform 1..3 picks its tag; Taobao goods from Tmall shops get the Tmall tag
            var tag = listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)[item.goods_platform - 1]
            // A Taobao tag is swapped for the Tmall tag when the shop type is 1.
            if (tag == R.mipmap.ic_tag_tb && item.shop_type == 1) {
                tag = R.mipmap.ic_tag_tm
            }

            val titleView = helper.getView<TextView>(R.id.tv_goods_title)
            SpanUtils.with(titleView)
                .setVerticalAlign(SpanUtils.ALIGN_CENTER)
                .appendImage(tag, SpanUtils.ALIGN_CENTER)
                .appendSpace(16)
                .append(item.goods_title)
                .create()

            // Keeps only the part before the dot of the float's text, so a coupon of 5.5 reads
            // "券5" and 10.0 reads "券10".
            helper.setText(R.id.tv_goods_coupon, "券" + item.goods_coupon.toString().split(".")[0])
            // The coupon label is hidden only when the value is exactly zero.
            if (item.goods_coupon == 0F)
                helper.setVisible(R.id.tv_goods_coupon, false)
            else
                helper.setVisible(R.id.tv_goods_coupon, true)
            helper.setText(R.id.tv_goods_commission, "省%.2f".format(item.goods_vip_commission))
            // Locale.US makes the separator a dot, and the extra ".00" keeps at least two parts:
            // 12.5 gives "12.50.00", split into "12", "50" and "00", shown as "12" and ".50".
            val splits = "%.2f.00".format(Locale.US, item.finish_price).split(".")
            helper.setText(R.id.tv_goods_finish_prize_1, splits[0])
            helper.setText(R.id.tv_goods_finish_prize_2, ".${splits[1]}")
            helper.getView<TextView>(R.id.tv_goods_prize).apply {
                text = "¥%.2f".format(item.goods_price)
                // ORing in the flag strikes through the original price and keeps the paint's other
                // flags.
                paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }
    }
}
