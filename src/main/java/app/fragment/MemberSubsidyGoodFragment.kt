/*
 * Shows a paged list of member-subsidy goods for one time slot, which arrives as a serialized
 * SecKillTimeBean.Data. newInstance packs the slot into the arguments and onCreate reads it back.
 * Once the activity is created, setupViews wires the RecyclerView, the refresh layout and the
 * first load. loadGoods fetches 20 goods per page for the slot's activity_date_time and fills
 * goodsList, which the click handler and the nested GoodsAdapter both read by position. The slot's
 * status string decides whether rows open GoodsDetailActivity and how GoodsAdapter colours or
 * hides the prices.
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiClient
import net.httpScope
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.SpanUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.SecKillTimeBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import api.ApiService
import decoration.ListDividerDecoration
import app.base.BaseFragment
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import listener.OnItemClickListener
import retrofit2.await
import lib.base.core.util.DensityUtils
import java.util.Locale

class MemberSubsidyGoodFragment : BaseFragment() {

    companion object {
        /**
         * The slot is stored under the "item" key, the same key onCreate casts back. A fragment
         * created without this factory has no arguments, so requireArguments throws in onCreate.
         */
        fun newInstance(item: SecKillTimeBean.Data) = MemberSubsidyGoodFragment().apply {
            arguments = Bundle().apply {
                putSerializable("item", item)
            }
        }
    }

    /**
     * The time slot this list belongs to. Its status and activity_date_time are read on every load
     * and every bound row, so it is set in onCreate before any view work.
     */
    private lateinit var itemBean: SecKillTimeBean.Data

    /**
     * Backing data for both the adapter and the click handler. loadGoods clears it for page 1 and
     * appends to it for later pages.
     */
    private val goodsList = ArrayList<GoodsListBean.Data>()
    private lateinit var adapter: BaseRecyclerAdapter<GoodsListBean.Data>
    /**
     * Last page that answered with code 0; onLoadMore asks for page + 1.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        itemBean = requireArguments().getSerializable("item") as SecKillTimeBean.Data
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_member_subsidy_good, container, false)
    }

    /**
     * setupViews calls requireView, so it has to run after onCreateView has returned the inflated
     * layout, which holds by the time onActivityCreated is called.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        // Converts 5 dp to pixels for the rounded picture corners, for example 10 px on a screen
        // with density 2.
        val corner = DensityUtils.dp2px(requireContext(), 5F).toFloat()
        adapter = GoodsAdapter(this, corner, requireContext(), goodsList).apply {
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // goods details are only reachable while the sale is running
                    if (itemBean.status == "疯抢中") {
                        startActivity(
                            Intent(requireContext(), GoodsDetailActivity::class.java).apply {
                                // The position indexes goodsList directly, so the list and the
                                // adapter rows must stay in the same order.
                                putExtra("item", goodsList[position])
                                putExtra("activityTag", "会员补贴")
                            }
                        )
                    }
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            ListDividerDecoration(
                requireContext(),
                0,
                DensityUtils.dp2px(requireContext(),10F),
                R.color.windowBackground
            )
        )

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refresh: RefreshLayout) {
                // Resetting the counter first makes later load-more requests count from page 1
                // again, so after a refresh the next load-more asks for page 2.
                page = 1
                loadGoods(page, false)
                refresh.finishRefresh()
            }

            override fun onLoadMore(refresh: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                loadGoods(page + 1, false)
                refresh.finishLoadMore()
            }
        })
        // With auto load-more off, a new page is only requested when the user pulls up.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableAutoLoadMore(false)

        // The first load uses page 1, which clears goodsList before filling it.
        loadGoods(page, false)
    }

    private fun loadGoods(page: Int, isShowPop: Boolean) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getSubsidyGoods(
                page,
                20,
                itemBean.activity_date_time
            ).await()
            // A page-1 load replaces the list instead of appending to it, so a refresh does not
            // duplicate rows.
            if (page == 1) goodsList.clear()
            // Only code 0 adds rows and advances the counter. For example, a code-0 answer to page
            // 3 sets page to 3, so the next load-more requests page 4. Any other code on a later
            // page marks the list as having no more data.
            when (result.code) {
                0 -> {
                    goodsList.addAll(result.data)
                    this@MemberSubsidyGoodFragment.page = page
                }
                else -> if (page != 1) requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                    .finishLoadMoreWithNoMoreData()
            }
            // The empty layout follows the list after every answer, whatever the code.
            if (goodsList.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
            }
            // The whole list is redrawn, since page 1 may have replaced every row.
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Binds one goods row. It holds the fragment to read the slot status and the context for
     * colours, and holds corner for the picture.
     */
    class GoodsAdapter(
        private val fragment: MemberSubsidyGoodFragment,
        private val corner: Float,
        context: Context,
        list: ArrayList<GoodsListBean.Data>
    ) : BaseRecyclerAdapter<GoodsListBean.Data>(context, list, R.layout.item_member_subsidy_goods) {

        override fun convert(
            helper: BaseViewHolder,
            item: GoodsListBean.Data,
            position: Int
        ) {
            helper.getView<ImageView>(R.id.iv_goods_pic).apply {
                // Coil loads goods_pic into the row image and rounds all four corners by the same
                // radius.
                Coil.imageLoader(context)
                    .enqueue(
                        ImageRequest.Builder(context)
                            .data(item.goods_pic)
                            .target(this)
                            .apply {
                                transformations(RoundedCornersTransformation(corner, corner, corner, corner))
                            }.build()
                    )
            }
            // discount shown as a tenth-based rate of the original price
            helper.setText(R.id.tv_zk, String.format("%.1f", item.finish_price / item.goods_price * 10))
            helper.getView<TextView>(R.id.tv_goods_title).apply {
                // goods_platform is 1-based: 1, 2 and 3 pick the first, second and third tag. The
                // same numbering picks the platform name for the struck-through price below.
                var platId =
                    listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)[(item.goods_platform - 1)]
                // For platform 1, a shop_type of 1 swaps in the ic_tag_tm tag.
                if (platId == R.mipmap.ic_tag_tb && item.shop_type == 1) platId = R.mipmap.ic_tag_tm
                // The tag is drawn inline before the title, centred vertically, with a space of 16
                // between them.
                SpanUtils.with(this).setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(platId, SpanUtils.ALIGN_CENTER)
                    .appendSpace(16).append(item.goods_title).create()
            }

            // The coupon value is cut at the decimal point, not rounded: a goods_coupon of 5.9
            // prints as "5.9" and shows "券5".
            helper.setText(
                R.id.tv_goods_coupon,
                "券" + item.goods_coupon.toString().split(".")[0]
            )
            // Both branches set visibility because row views are reused. A row with no coupon must
            // not keep the label shown by a previous row, and the reverse.
            if (item.goods_coupon == 0F) {
                helper.setVisible(R.id.tv_goods_coupon, false)
            } else {
                helper.setVisible(R.id.tv_goods_coupon, true)
            }
            // Adds the member commission and the subsidy and shows the sum with two decimals; for
            // example, 1.2 + 0.8 gives "补贴2.00".
            helper.setText(
                R.id.tv_goods_commission,
                String.format("补贴%.2f", item.goods_member_commission + item.subsidy)
            )
            // integer and fractional parts of the final price go into separate views
            val price = String.format(Locale.US, "%.2f.00", item.finish_price).split(".")
            helper.setText(R.id.tv_goods_finish_prize_1, price[0])
            helper.setText(R.id.tv_goods_finish_prize_2, ".${price[1]}")
            val goodsPrize = helper.getView<TextView>(R.id.tv_goods_prize)
            goodsPrize.text =
                String.format(
                    listOf("淘宝", "拼多多", "京东")[(item.goods_platform - 1)] + "价¥%.2f",
                    item.goods_price
                )
            // The flag is OR-ed in so the paint keeps its other flags while the original price is
            // struck through.
            goodsPrize.paint.flags = goodsPrize.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            // The statuses "疯抢结束" and "即将开抢" draw the final price and its labels in grs_CCCCCC;
            // every other status uses grs_D81010.
            if (fragment.itemBean.status == "疯抢结束" || fragment.itemBean.status == "即将开抢") {
                helper.setTextColor(
                    R.id.textView1,
                    ContextCompat.getColor(fragment.requireContext(), R.color.grs_CCCCCC)
                )
                helper.setTextColor(
                    R.id.tv_goods_finish_prize_1,
                    ContextCompat.getColor(fragment.requireContext(), R.color.grs_CCCCCC)
                )
                helper.setTextColor(
                    R.id.tv_goods_finish_prize_2,
                    ContextCompat.getColor(fragment.requireContext(), R.color.grs_CCCCCC)
                )
                helper.setTextColor(
                    R.id.textView2,
                    ContextCompat.getColor(fragment.requireContext(), R.color.grs_CCCCCC)
                )
            } else {
                helper.setTextColor(
                    R.id.textView1,
                    ContextCompat.getColor(fragment.requireContext(), R.color.grs_D81010)
                )
                helper.setTextColor(
                    R.id.tv_goods_finish_prize_1,
                    ContextCompat.getColor(fragment.requireContext(), R.color.grs_D81010)
                )
                helper.setTextColor(
                    R.id.tv_goods_finish_prize_2,
                    ContextCompat.getColor(fragment.requireContext(), R.color.grs_D81010)
                )
                helper.setTextColor(
                    R.id.textView2,
                    ContextCompat.getColor(fragment.requireContext(), R.color.grs_D81010)
                )
            }
            // Only "疯抢结束" hides the price views and shows tv_finish instead. Every other status
            // restores them, which reused rows rely on.
            if (fragment.itemBean.status == "疯抢结束") {
                helper.setVisible(R.id.textView1, false)
                helper.setVisible(R.id.tv_goods_finish_prize_1, false)
                helper.setVisible(R.id.tv_goods_finish_prize_2, false)
                helper.setVisible(R.id.textView2, false)
                helper.setVisible(R.id.tv_goods_prize, false)
                helper.setVisible(R.id.tv_finish, true)
            } else {
                helper.setVisible(R.id.textView1, true)
                helper.setVisible(R.id.tv_goods_finish_prize_1, true)
                helper.setVisible(R.id.tv_goods_finish_prize_2, true)
                helper.setVisible(R.id.textView2, true)
                helper.setVisible(R.id.tv_goods_prize, true)
                helper.setVisible(R.id.tv_finish, false)
            }
        }
    }
}
