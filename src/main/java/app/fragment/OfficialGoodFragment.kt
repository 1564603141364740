/*
 * Shows one category's goods as a paged list with pull-to-refresh and manual load-more. The
 * category comes from the arguments in onCreate. onActivityCreated then sets up the list and
 * listeners and fetches page 1. Each fetch runs in httpScope, writes into the shared goods list
 * that the adapter also holds, and then redraws. The page field keeps the last page that answered
 * with code 0. GoodsAdapter binds one row: a rounded picture, a rank for the first 100 rows, a
 * platform tag, the prices and the sales text.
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
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.net.ApiClient
import net.httpScope
import com.blankj.utilcode.util.SpanUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.GoodsType
import api.ApiService
import com.scwang.smart.refresh.layout.api.RefreshLayout
import coil.request.ImageRequest
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import coil.transform.RoundedCornersTransformation
import coil.imageLoader
import kotlinx.android.synthetic.main.fragment_official_good.*
import retrofit2.await
import decoration.ListDividerDecoration
import app.base.BaseFragment
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import listener.OnItemClickListener
import lib.base.core.util.DensityUtils
import java.util.Locale

class OfficialGoodFragment : BaseFragment() {
    companion object {
        /**
         * The category is stored under "item", the same key onCreate reads back, so a fragment
         * built without this method fails in requireArguments or in the cast.
         */
        fun newInstance(item: GoodsType.Data): OfficialGoodFragment {
            val fragment = OfficialGoodFragment()
            val bundle = Bundle()
            bundle.putSerializable("item", item)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var item: GoodsType.Data
    private lateinit var adapter: BaseRecyclerAdapter<GoodsListBean.Data>
    /**
     * The adapter is given this same list instance, so fetches change it in place and then only
     * need notifyDataSetChanged.
     */
    private val goods = arrayListOf<GoodsListBean.Data>()
    /**
     * Last page number that loaded with code 0; it starts at 1.
     */
    private var page = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = requireArguments().getSerializable("item") as GoodsType.Data
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_official_good, container, false)
    }

    private fun initViews() {
        // The 5dp corner radius is converted to pixels and passed as a Float for
        // RoundedCornersTransformation.
        adapter = GoodsAdapter(DensityUtils.dp2px(requireContext(), 5F).toFloat(), requireContext(), goods)
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                startActivity(Intent(requireContext(), GoodsDetailActivity::class.java).apply {
                    // The click position indexes goods directly, because the adapter shows goods
                    // in the same order.
                    putExtra("item", goods[position])
                    putExtra("activityTag", "官方补贴")
                })
            }

        })
        goodsList.adapter = adapter
        goodsList.layoutManager = LinearLayoutManager(requireContext())
        goodsList.addItemDecoration(
            ListDividerDecoration(
                requireContext(),
                0,
                DensityUtils.dp2px(requireContext(), 10F),
                R.color.windowBackground
            )
        )
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refresh: RefreshLayout) {
                // Setting page back to 1 makes officialGoodsList clear the list before it adds the
                // fresh first page.
                page = 1
                officialGoodsList(page ,false)
                refresh.finishRefresh()
            }

            override fun onLoadMore(refresh: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                officialGoodsList(page + 1,false)
                refresh.finishLoadMore()
            }

        })
        // With auto load-more off, the next page is requested only when the user pulls up at the
        // end of the list.
        refreshLayout.setEnableAutoLoadMore(false)
        officialGoodsList(page,false)
    }

    /**
     * Requests 20 goods for page and item.cid, then updates the shared list, the page counter, the
     * no-more-data footer and the empty view.
     */
    private fun officialGoodsList(page: Int,isShowPop:Boolean) {
        httpScope({
            val listBean = ApiClient.createService(ApiService::class.java)
                .getGoodsList(page, 20, item.cid).await()
            // The list is cleared before the response code is checked, so a first page with a
            // nonzero code leaves the list empty and shows layout_empty.
            if (page == 1) {
                goods.clear()
            }
            if (listBean.code == 0) {
                goods.addAll(listBean.data)
                // The qualifier is needed because the parameter page shadows the field.
                this@OfficialGoodFragment.page = page
            } else {
                // For example, if page 3 answers with a nonzero code, the footer shows no more
                // data and the field stays at 2.
                if (page != 1) {
                    refreshLayout.finishLoadMoreWithNoMoreData()
                }
            }
            // The empty view is checked again after every response, including failed ones.
            if (goods.isEmpty()) {
                layout_empty.visibility = View.VISIBLE
            } else {
                layout_empty.visibility = View.GONE
            }
            adapter.notifyDataSetChanged()
        }, isShowPop)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    class GoodsAdapter(
        private val corner: Float,
        context: Context,
        items: ArrayList<GoodsListBean.Data>
    ) :
        BaseRecyclerAdapter<GoodsListBean.Data>(context, items, R.layout.item_offical_goods) {
        /**
         * Binds one goods row at position, using item as the data.
         */
        override fun convert(helper: BaseViewHolder, item: GoodsListBean.Data, position: Int) {
            val icon = helper.getView<ImageView>(R.id.iv_goods_pic)
            val request = ImageRequest.Builder(icon.context)
                .data(item.goods_pic).apply {
                    transformations(RoundedCornersTransformation(corner, corner, corner, corner))
                }.target(icon).build()
            icon.context.imageLoader.enqueue(request)
            // Positions 0 to 99 show a rank of position + 1 with the top tag, so position 0 shows
            // "1". Later rows hide both.
            if (position < 100) {
                helper.setText(R.id.tv_index, (position + 1).toString())
                helper.setVisible(R.id.iv_top_tag, true)
                helper.setVisible(R.id.tv_index, true)
            } else {
                helper.setVisible(R.id.iv_top_tag, false)
                helper.setVisible(R.id.tv_index, false)
            }
            // goods_platform is used as a 1-based index into this list, so it must be 1, 2 or 3.
            val tag = listOf(
                R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd
            )[item.goods_platform - 1]
            var realTag = tag
            // On platform 1, a shop_type of 1 swaps the tag image for ic_tag_tm.
            if (tag == R.mipmap.ic_tag_tb && item.shop_type == 1) {
                realTag = R.mipmap.ic_tag_tm
            }
            // The title is drawn with the tag image first, centred vertically, then a 16-unit
            // space, then the goods title.
            SpanUtils.with(helper.getView<TextView>(R.id.tv_goods_title))
                .setVerticalAlign(SpanUtils.ALIGN_CENTER)
                .appendImage(realTag, SpanUtils.ALIGN_CENTER)
                .appendSpace(16)
                .append(item.goods_title)
                .create()
            // The coupon value's fraction is cut at the first '.', so 5.0 shows "券5" and 12.5
            // shows "券12". A zero coupon is hidden.
            helper.setText(R.id.tv_goods_coupon, "券" + item.goods_coupon.toString().split(".")[0])
            helper.setVisible(R.id.tv_goods_coupon,item.goods_coupon!=0f)
            // Member commission and subsidy are added before formatting to two decimals.
            helper.setText(
                R.id.tv_goods_commission,
                String.format("补贴%.2f", item.goods_member_commission + item.subsidy)
            )
            // With the US locale's '.' separator, 12.5 becomes "12.50.00" and splits to
            // ["12","50","00"]. That displays as "12" and ".50". The ".00" suffix guarantees that
            // `split[1]` exists.
            val split = String.format(Locale.US, "%.2f.00", item.finish_price).split(".")
            helper.setText(
                R.id.tv_goods_finish_prize_1, split[0]
            )
            helper.setText(
                R.id.tv_goods_finish_prize_2, "." + split[1]
            )
            val tvPrize = helper.getView<TextView>(R.id.tv_goods_prize)
            // The price label takes its platform name by the same 1-based goods_platform index as
            // the tag.
            tvPrize.text = String.format(
                listOf(
                    "淘宝",
                    "拼多多",
                    "京东"
                )[item.goods_platform - 1] + "价¥%.2f", item.goods_price
            )
            // Strike-through is added to the paint flags already set.
            tvPrize.paint.flags = tvPrize.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            // Counts above 10000 are shown in units of 万 with two decimals: 25000 gives "2.50万件".
            // Exactly 10000 still gives "10000件".
            val sales =
                if (item.goods_sell > 10000) String.format("近2小时爆卖%.2f万件", item.goods_sell / 10000F) else String.format(
                    "近2小时爆卖%d件",
                    item.goods_sell
                )
            helper.setText(R.id.tv_sale, sales)
            // tv_sale gets the text but stays hidden; the visible sales text is in tv_goods_sell.
            helper.setVisible(R.id.tv_sale, false)
            helper.setText(R.id.tv_goods_sell, sales)
        }
    }
}
