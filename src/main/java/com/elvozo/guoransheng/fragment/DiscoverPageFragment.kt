/*
 * Builds the discover page from five parts: a five-entry shortcut grid, a banner, four
 * member-subsidy slots, a short member-pick list and a paged list of today's goods. Each part is
 * filled by its own request through httpScope. initView runs from onActivityCreated: it wires the
 * adapters and click handlers, then fires every request once. Pull-to-refresh repeats the
 * requests, and load-more asks for the next page of today's goods. funList is shared by the grid
 * and bannerJump, which both read the shortcut urls from it, so those urls stay empty until
 * getAllActivityList has answered.
 */
package com.elvozo.guoransheng.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import app.adapter.BannerImageAdapter
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import coil.load
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.ConvertUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.activity.DouYinGoodsActivity2
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberPayActivity
import com.elvozo.guoransheng.activity.MemberSubsidyGoodActivity
import com.elvozo.guoransheng.activity.MemberYanXuan
import com.elvozo.guoransheng.activity.OfficialGoodActivity
import com.elvozo.guoransheng.activity.WebActivity
import com.elvozo.guoransheng.activity.YiYuanActivity
import com.elvozo.guoransheng.bean.BannerBean
import com.elvozo.guoransheng.bean.FunBean
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.UserBean
import com.mob.MobSDK
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.youth.banner.indicator.CircleIndicator
import api.ApiService
import app.base.BaseFragment
import app.util.ApiSigner
import decoration.ListDividerDecoration
import decoration.SpaceDecoration
import kotlinx.android.synthetic.main.fragment_discover_page.*
import listener.OnItemClickListener
import app.net.ApiClient
import net.httpScope
import recycler.BaseRecyclerAdapter
import retrofit2.await
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil

class DiscoverPageFragment : BaseFragment() {

    /**
     * Each adapter gets its list at construction, and the fetch methods change that list in place
     * before calling notifyDataSetChanged. The lists are val, so the adapter and the fragment
     * always hold the same instance.
     */
    private lateinit var adapterFun: BaseRecyclerAdapter<FunBean>
    private val funList = ArrayList<FunBean>()
    private lateinit var adapterSuper: BaseRecyclerAdapter<GoodsListBean.Data>
    private val superGoodsList = ArrayList<GoodsListBean.Data>()
    private lateinit var adapterToday: BaseRecyclerAdapter<GoodsListBean.Data>
    private val todayGoodsList = ArrayList<GoodsListBean.Data>()
    /**
     * Last page of today's goods that loaded successfully. Load-more asks for page + 1, and
     * refresh sets it back to 1.
     */
    private var page = 1

    companion object {
        fun newInstance(): DiscoverPageFragment {
            return DiscoverPageFragment()
        }
    }

    /**
     * Fills the grid with placeholder entries whose urls are empty; getAllActivityList later
     * replaces them. It then wires the three lists and the refresh layout, and starts every
     * request.
     */
    private fun initView() {
        funList.addAll(
            listOf(
                FunBean(R.mipmap.ic_hb, "外卖红包", ""),
                FunBean(R.mipmap.ic_tm, "天猫超市", ""),
                FunBean(R.mipmap.ic_bt, "百亿补贴", ""),
                FunBean(R.mipmap.ic_douying, "抖音好物", ""),
                FunBean(R.mipmap.ic_gengduo, "生活馆", ""),
            )
        )
        adapterFun = FunAdapter(requireContext(), funList)
        // Checks run in a fixed order. 抖音好物 opens without login, and every other entry needs a
        // stored token. 生活馆 then needs only the user. The other three also need their url from the
        // activity list, and the two Taobao-auth entries also need relation_id.
        adapterFun.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (funList[position].title == "抖音好物") {
                    startActivity(Intent(requireContext(), DouYinGoodsActivity2::class.java))
                    return
                }
                val token = SpHelper.getString(requireContext(), "token")
                if (TextUtils.isEmpty(token)) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    return
                }
                // Assumes that whenever a token is stored, a UserBean is stored under user;
                // otherwise this cast throws.
                val user = SpHelper.getObject(requireContext(), "user") as UserBean
                if (funList[position].title == "生活馆") {
                    // Builds the query from the username and the current time in milliseconds; the
                    // string returned by ApiSigner.sign is appended after the ? of the page
                    // address.
                    val url = ApiSigner.sign(
                        mapOf(
                            "machine_code" to user.data.username,
                            "distribution_code" to "YOUR_DISTRIBUTION_CODE",
                            "timestamp" to System.currentTimeMillis().toString()
                        )
                    )

                    startActivity(
                        Intent(
                            requireContext(),
                            WebActivity::class.java
                        ).putExtra("title", "生活馆")
                            .putExtra(
                                "url",
                                "https://tq.jfshou.cn/seller/app/classify?" + url
                            )
                    )

                    return
                }

                // Only the three entries whose urls come from getAllActivityList get this far;
                // until that request succeeds their urls are empty and the toast shows instead.
                if (TextUtils.isEmpty(funList[position].url)) {
                    ToastUtil.show("加载中，请稍后重试")
                    return
                }

                if (funList[position].title == "外卖红包") {
                    // Here the grant is submitted on every tap before the platform lookup;
                    // bannerJump submits it only when the lookup returns null.
                    MobSDK.submitPolicyGrantResult(true, null)
                    val platform = ShareSDK.getPlatform(Wechat.NAME)
                    val sp = Platform.ShareParams()
                    sp.shareType = 12 // 微信小程序
                    // The url taken from the activity list is passed as the mini-program user
                    // name, not opened as a web link.
                    sp.wxUserName = funList[position].url
                    sp.setWxMiniProgramType(0)
                    platform.share(sp)
                }

                if (funList[position].title == "天猫超市") {
                    // Without relation_id the authorization popup is shown and nothing opens; the
                    // same check guards 百亿补贴 and banner types 2 and 3.
                    if (TextUtils.isEmpty(user.data.relation_id)) {
                        (requireActivity() as MyBaseActivity).showTbAuthPopup()
                        return
                    }

                    (requireActivity() as MyBaseActivity).openTaobaoAuth(funList[position].url)
                }

                if (funList[position].title == "百亿补贴") {
                    if (TextUtils.isEmpty(user.data.relation_id)) {
                        (requireActivity() as MyBaseActivity).showTbAuthPopup()
                        return
                    }

                    (requireActivity() as MyBaseActivity).openTaobaoAuth(funList[position].url)
                }
            }
        })
        rvFun.adapter = adapterFun
        // Five columns place the five shortcut entries in a single row.
        rvFun.layoutManager = GridLayoutManager(requireContext(), 5)

        memberSubsidyLayout.setOnClickListener { onMemberSubsidyClick(it) }
        yanXuanIcon.setOnClickListener { onYanXuanClick(it) }
        yanXuanMoreLayout.setOnClickListener { onYanXuanMoreClick(it) }

        // A radius of 5dp is converted to pixels once here, and the adapter applies it to all four
        // corners of every image.
        adapterSuper = MemberGoodsAdapter(DensityUtils.dp2px(requireContext(), 5f).toFloat(), requireContext(), superGoodsList)
        adapterSuper.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Only this list sends activityTag; the today list opens the same detail screen
                // without it.
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsDetailActivity::class.java
                    ).putExtra(
                        "item",
                        superGoodsList[position]
                    ).putExtra("activityTag", "会员严选")
                )
            }
        })
        rvSuper.isNestedScrollingEnabled = true
        rvSuper.adapter = adapterSuper
        // The non-scrolling manager keeps this list from scrolling vertically on its own.
        rvSuper.layoutManager = NonScrollLinearLayoutManager(requireContext())
        rvSuper.addItemDecoration(
            ListDividerDecoration(
                requireContext(),
                0,
                DensityUtils.dp2px(requireContext(), 12f),
                R.color.grs_white
            )
        )

        adapterToday = TodayGoodsAdapter(requireContext(), todayGoodsList)
        adapterToday.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsDetailActivity::class.java
                    ).putExtra("item", todayGoodsList[position])
                )

            }
        })
        rvToday.setHasFixedSize(true)
        rvToday.isNestedScrollingEnabled = true
        rvToday.adapter = adapterToday
        // Two-column grid that never scrolls vertically by itself, with a 6dp value passed to
        // SpaceDecoration.
        rvToday.layoutManager = NonScrollGridLayoutManager(requireContext())
        rvToday.addItemDecoration(SpaceDecoration(DensityUtils.dp2px(requireContext(), 6f)))

        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refresh: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                todayWorthBuyGoodsList(page + 1, false)
                refresh.finishLoadMore()
            }

            // Repeats every request without the loading popup. page is reset to 1 before page 1 is
            // requested, and todayWorthBuyGoodsList clears the list when that response arrives.
            override fun onRefresh(refresh: RefreshLayout) {
                getAllActivityList()
                memberSubsidyGoodsList(false)
                bannerList(false)
                superSubsidyGoodsList(false)
                page = 1
                todayWorthBuyGoodsList(page, false)
                refresh.finishRefresh()
            }
        })


        // On first load the banner and goods requests show the loading popup, while
        // getAllActivityList always passes false.
        getAllActivityList()
        memberSubsidyGoodsList(true)
        bannerList(true)
        superSubsidyGoodsList(true)
        // A rebuilt view starts the list again at page 1, whatever page was reached before.
        todayWorthBuyGoodsList(1, true)
    }

    /**
     * The member subsidy screen needs a stored token; without one the login screen opens instead.
     */
    private fun onMemberSubsidyClick(view: View) {
        val token = SpHelper.getString(requireContext(), "token")
        if (TextUtils.isEmpty(token)) {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            return
        }

        startActivity(Intent(requireContext(), MemberSubsidyGoodActivity::class.java))
    }

    /**
     * The icon and the more-link both open the same screen.
     */
    private fun onYanXuanClick(view: View) {
        startActivity(Intent(requireContext(), MemberYanXuan::class.java))
    }

    private fun onYanXuanMoreClick(view: View) {
        startActivity(Intent(requireContext(), MemberYanXuan::class.java))
    }

    /**
     * Maps the first three entries of result.data by position to 外卖红包, 天猫超市 and 百亿补贴, so the
     * response must hold at least three entries in that order. The other two shortcuts keep empty
     * urls. Clearing first also drops the placeholders added in initView.
     */
    private fun getAllActivityList() {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java)
                .getActivityList()
                .await()

            if (result.code == 0) {
                funList.clear()
                funList.addAll(
                    listOf(
                        FunBean(R.mipmap.ic_hb, "外卖红包", result.data[0].url),
                        FunBean(R.mipmap.ic_tm, "天猫超市", result.data[1].url),
                        FunBean(R.mipmap.ic_bt, "百亿补贴", result.data[2].url),
                        FunBean(R.mipmap.ic_douying, "抖音好物", ""),
                        FunBean(R.mipmap.ic_gengduo, "生活馆", ""),
                    )
                )
                adapterFun.notifyDataSetChanged()
            }
        }, false)
    }

    /**
     * Always asks for page 1 with size 4 and fills the four fixed image and price slots. With
     * fewer than four entries, or a non-zero code, the slots keep what they showed before. Prices
     * use two decimals, e.g. 9.9 shows as ¥9.90.
     */
    private fun memberSubsidyGoodsList(isShowPop: Boolean) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java)
                .memberSubsidyGoods(page = 1, size = 4)
                .await()

            if (result.code == 0) {
                if (result.data.size >= 4) {
                    iv_goods_pic1.load(result.data[0].goods_pic) {
                        transformations(RoundedCornersTransformation(ConvertUtils.dp2px(5f).toFloat()))
                    }
                    tvGoodsPrice1.text = "¥%.2f".format(result.data[0].finish_price)

                    iv_goods_pic2.load(result.data[1].goods_pic) {
                        transformations(RoundedCornersTransformation(ConvertUtils.dp2px(5f).toFloat()))
                    }
                    tvGoodsPrice2.text =
                        "¥%.2f".format(result.data[1].finish_price)

                    iv_goods_pic3.load(result.data[2].goods_pic) {
                        transformations(RoundedCornersTransformation(ConvertUtils.dp2px(5f).toFloat()))
                    }
                    tvGoodsPrice3.text =
                        "¥%.2f".format(result.data[2].finish_price)

                    iv_goods_pic4.load(result.data[3].goods_pic) {
                        transformations(RoundedCornersTransformation(ConvertUtils.dp2px(5f).toFloat()))
                    }
                    tvGoodsPrice4.text =
                        "¥%.2f".format(result.data[3].finish_price)
                }
            }
        }, isShowPop)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_discover_page, container, false)
    }

    /**
     * initView uses the inflated views, which exist by now because onCreateView has already run.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    /**
     * The banner becomes visible only after a successful response, and each success replaces its
     * adapter, indicator and click listener.
     */
    private fun bannerList(isShowPop: Boolean) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java)
                .getBannerList(1)
                .await()

            if (result.code == 0) {
                banner.visibility = View.VISIBLE

                // The observer goes with the first adapter only, and follows the view's lifecycle,
                // so refreshes do not pile observers up on the activity.
                if (banner.adapter == null) banner.addBannerLifecycleObserver(viewLifecycleOwner)
                banner.setAdapter(BannerImageAdapter(result.data))
                banner.setIndicator(CircleIndicator(requireContext()))
                // The clicked item is cast to BannerBean.Data, the element type of the list handed
                // to BannerImageAdapter.
                banner.setOnBannerListener { data, position ->
                    bannerJump(data as BannerBean.Data)
                }
            }

        }, isShowPop)
    }

    /**
     * Dispatches on data.type. Types 1, 2, 3, 5 and 12 first need a stored UserBean, and without
     * one the login screen opens. Each type has its own if, so since type holds one value at most
     * one branch runs. Types not listed, such as 13, do nothing.
     */
    private fun bannerJump(data: BannerBean.Data) {
        if (data.type == 1
            || data.type == 2
            || data.type == 3
            || data.type == 5
            || data.type == 12
        ) {
            val user = SpHelper.getObject(requireContext(), "user")
            if (!(user is UserBean)) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
                return
            }
        }

        if (data.type == 0) {
            startActivity(
                Intent(requireContext(), WebActivity::class.java)
                    .putExtra("title", data.title)
                    .putExtra("url", data.content)
            )
        }

        // Reads the 外卖红包 url from funList, which stays empty until getAllActivityList succeeds.
        // firstOrNull gives null only when funList has no such entry.
        if (data.type == 1) {
            val item = funList.firstOrNull() {
                it.title == "外卖红包"
            }
            item?.let {
                var platform = ShareSDK.getPlatform(Wechat.NAME)
                // The grant is submitted only when the first lookup gives null, and then the
                // lookup is repeated.
                if (platform == null) {
                    MobSDK.submitPolicyGrantResult(true, null)
                    platform = ShareSDK.getPlatform(Wechat.NAME)
                }
                val sp = Platform.ShareParams().apply {
                    shareType = 12 // 微信小程序
                    wxUserName = it.url
                    setWxMiniProgramType(0)
                }
                platform.share(sp)
            }
        }

        if (data.type == 2) {
            // The is-check above has already confirmed a UserBean for this type, so this cast
            // holds; the same applies to types 3 and 5.
            val user = SpHelper.getObject(requireContext(), "user") as UserBean
            if (TextUtils.isEmpty(user.data.relation_id)) {
                (requireActivity() as MyBaseActivity).showTbAuthPopup()
                return
            }

            val item = funList.firstOrNull {
                it.title == "天猫超市"
            }
            item?.let {
                (requireActivity() as MyBaseActivity).openTaobaoAuth(it.url)
            }
        }

        if (data.type == 3) {
            val user = SpHelper.getObject(requireContext(), "user") as UserBean
            if (TextUtils.isEmpty(user.data.relation_id)) {
                (requireActivity() as MyBaseActivity).showTbAuthPopup()
                return
            }

            val item = funList.firstOrNull {
                it.title == "百亿补贴"
            }
            item?.let {
                (requireActivity() as MyBaseActivity).openTaobaoAuth(it.url)
            }
        }

        if (data.type == 4) {
            startActivity(Intent(requireContext(), DouYinGoodsActivity2::class.java))
        }

        if (data.type == 5) {
            val user = SpHelper.getObject(requireContext(), "user") as UserBean
            // Same query building as the 生活馆 shortcut in initView.
            val url = ApiSigner.sign(
                mapOf(
                    "machine_code" to user.data.username,
                    "distribution_code" to "YOUR_DISTRIBUTION_CODE",
                    "timestamp" to System.currentTimeMillis().toString()
                )
            )
            startActivity(
                Intent(
                    requireContext(),
                    WebActivity::class.java
                ).putExtra("title", "生活馆")
                    .putExtra(
                        "url",
                        "https://tq.jfshou.cn/seller/app/classify?" + url
                    )
            )
        }

        if (data.type == 6) {
            startActivity(Intent(requireContext(), MemberSubsidyGoodActivity::class.java))
        }

        if (data.type == 7) {
            startActivity(Intent(requireContext(), OfficialGoodActivity::class.java))
        }

        if (data.type == 8) {
            startActivity(Intent(requireContext(), MemberYanXuan::class.java))
        }

        if (data.type == 9) {
            // This page address is built from ApiClient.baseUrl and apiVersion, not taken from the
            // banner data.
            startActivity(
                Intent(requireContext(), WebActivity::class.java).putExtra("title", "签到神单").putExtra(
                    "url",
                    ApiClient.baseUrl + "api/${ApiClient.apiVersion}.h5/signRepack"
                )
            )
        }

        if (data.type == 10) {
            startActivity(Intent(requireContext(), YiYuanActivity::class.java))
        }

        if (data.type == 11) {
            // content is sent to recogniseGoods as the text to look goods up by.
            recognise(data.content)
        }

        if (data.type == 12) {
            startActivity(Intent(requireContext(), MemberPayActivity::class.java))
        }
    }

    /**
     * On success opens the first match in result.data; any non-zero code or an empty result shows the
     * 商品不存在 toast.
     */
    private fun recognise(content: String) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java)
                .recogniseGoods(content)
                .await()

            if (result.code == 0 && result.data.isNotEmpty()) {
                startActivity(
                    Intent(requireContext(), GoodsDetailActivity::class.java).putExtra(
                        "item",
                        result.data[0]
                    )
                )
            } else {
                ToastUtil.show("商品不存在")
            }
        })
    }

    /**
     * Keeps at most the first three goods of a page of ten. For example, 10 results show 3, 2
     * results show 2, and an empty result clears the list.
     */
    private fun superSubsidyGoodsList(isShowPop: Boolean) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java)
                .getSuperSubsidyGoods(1, 10, 0)
                .await()

            if (result.code == 0) {
                superGoodsList.clear()
                superGoodsList.addAll(result.data.subList(0, minOf(3, result.data.size)))
                adapterSuper.notifyDataSetChanged()
            }
        }, isShowPop)
    }

    /**
     * The page parameter shadows the field, and the field changes only on success. Page 1 clears
     * the list before the code is checked, so a failed first page leaves it empty. E.g. with page
     * at 3, load-more asks for 4: success appends the items and sets page to 4, while failure
     * keeps 3.
     */
    private fun todayWorthBuyGoodsList(page: Int, isShowPop: Boolean) {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java)
                .getTodayWorthBuyGoods(page, 20)
                .await()

            if (page == 1) {
                todayGoodsList.clear()
            }
            if (result.code == 0) {
                todayGoodsList.addAll(result.data)
                this@DiscoverPageFragment.page = page
            } else {
                // Only a failure on a later page tells the refresh layout there is no more data.
                if (page != 1) {
                    refreshLayout.finishLoadMoreWithNoMoreData()
                }
            }
            // Runs in both branches, so a list cleared by a failed first page also shows as empty.
            adapterToday.notifyDataSetChanged()
        }, isShowPop)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
