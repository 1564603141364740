/*
 * Lists one-yuan goods from yiYuanGoodsList, 20 a page, in a vertical RecyclerView inside a
 * SmartRefreshLayout. The fragment owns goodsList and shares it with YiYuanGoodsAdapter, so
 * loadGoods edits the list in place and then calls notifyDataSetChanged. Refresh reloads page 1
 * and load-more asks for page + 1. Tapping a row opens GoodsDetailActivity with the tapped item
 * and an activityTag extra.
 */
package fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.base.BaseFragment
import app.net.ApiClient
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.YiYuanGoodsAdapter
import com.elvozo.guoransheng.bean.GoodsListBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import decoration.ListDividerDecoration
import listener.OnItemClickListener
import net.httpScope
import retrofit2.await
import lib.base.core.util.DensityUtils

/** The "天天杀价" tab: the one-yuan bargain goods, as YiYuanActivity lists them. */
class DailyBargainFragment : BaseFragment() {
    private val goodsList = ArrayList<GoodsListBean.Data>()
    private lateinit var adapter: YiYuanGoodsAdapter
    /**
     * The last page that answered with code 0; it starts at 1, so the first load-more asks for
     * page 2.
     */
    private var page = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_daily_bargain, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = YiYuanGoodsAdapter(requireContext(), goodsList)
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                startActivity(
                    Intent(requireContext(), GoodsDetailActivity::class.java)
                        .putExtra("item", goodsList[position])
                        .putExtra("activityTag", "1元秒杀")
                )
            }
        })
        view.findViewById<RecyclerView>(R.id.rv_goods).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@DailyBargainFragment.adapter
            // Type 0 gives a 10dp gap after every row but the last.
            addItemDecoration(
                ListDividerDecoration(requireContext(), 0, DensityUtils.dp2px(requireContext(), 10f), R.color.windowBackground)
            )
        }
        view.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                loadGoods(page, false)
                // finishRefresh runs right away, before the request answers, so the spinner stops
                // while the load is still going.
                refreshLayout.finishRefresh()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                loadGoods(page + 1, false)
                refreshLayout.finishLoadMore()
            }
        })
        loadGoods(page, true)
    }

    /**
     * The page parameter shadows the field, which is written only through
     * this@DailyBargainFragment.
     */
    private fun loadGoods(page: Int, isShowPop: Boolean) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).yiYuanGoodsList(page, 20).await()
            // Page 1 clears the list before the code is checked, so a refresh answered with a
            // non-zero code ends with an empty list and the empty view showing.
            if (page == 1) goodsList.clear()
            if (result.code == 0) {
                goodsList.addAll(result.data)
                this@DailyBargainFragment.page = page
            } else if (page != 1) {
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
            }
            // The empty view is updated after every answer, both refresh and load-more.
            requireView().findViewById<View>(R.id.ll_empty).visibility = if (goodsList.isEmpty()) View.VISIBLE else View.GONE
            adapter.notifyDataSetChanged()
        }, isShowPop)
    }
}
