package com.elvozo.guoransheng

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.adapter.DiscoverPagerAdapter
import app.net.ApiClient
import com.elvozo.guoransheng.activity.CustomerServiceActivity
import com.elvozo.guoransheng.activity.DouYinGoodsActivity2
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.GoodsSearchActivity
import com.elvozo.guoransheng.activity.MsgActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.fragment.DiscoverPageFragment
import com.elvozo.guoransheng.view.BottomNaView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import fragment.DailyBargainFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import retrofit2.await
import java.util.concurrent.TimeUnit

/** J6-J9: the home tab, its discover page, the life page and the daily bargain tab. */
class HomeTest : AppTest() {
    private val api get() = ApiClient.createService(ApiService::class.java)

    private fun main(): MainActivity {
        agree()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.discover(): DiscoverPageFragment {
        var page: DiscoverPageFragment? = null
        waitUntil("discover page") { page = supportFragmentManager.fragments.filterIsInstance<DiscoverPageFragment>().firstOrNull(); page != null }
        return page!!
    }

    private fun RecyclerView.tap(position: Int) {
        waitUntil("row $position") { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun FragmentActivity.next(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun indexOpensSearchMessagesServiceAndShowsHotWord() {
        val main = main()
        val index = main.findViewById<View>(R.id.fl_content)
        val hot = runBlocking { api.getHotWords().await() }.data[0].words
        waitUntil("hot word") { index.text(R.id.tv_search) == hot }
        index.findViewById<View>(R.id.edt_search).performClick()
        assertEquals(GoodsSearchActivity::class.java.name, main.next().component!!.className)
        index.findViewById<View>(R.id.iv_msg).performClick()
        assertEquals(MsgActivity::class.java.name, main.next().component!!.className)
        index.findViewById<View>(R.id.iv_online).performClick()
        assertEquals(CustomerServiceActivity::class.java.name, main.next().component!!.className)
    }

    @Test
    fun discoverPageShowsItsSectionsAndOpensDetails() {
        val main = main()
        val page = main.discover().requireView()
        val member = runBlocking { api.memberSubsidyGoods(1, 4).await() }.data
        waitUntil("member strip") { page.text(R.id.tvGoodsPrice4) == "¥%.2f".format(member[3].finish_price) }
        assertEquals("¥%.2f".format(member[0].finish_price), page.text(R.id.tvGoodsPrice1))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.banner).visibility)
        val superList = page.findViewById<RecyclerView>(R.id.rvSuper)
        waitUntil("super list") { superList.adapter!!.itemCount == 3 }
        superList.tap(1)
        val detail = main.next()
        assertEquals(GoodsDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("会员严选", detail.getStringExtra("activityTag"))
        val superGoods = runBlocking { api.getSuperSubsidyGoods(1, 10, 0).await() }.data
        assertEquals(superGoods[1].goods_id, (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)

        val today = page.findViewById<RecyclerView>(R.id.rvToday)
        waitUntil("today page 1") { today.adapter!!.itemCount == 20 }
        today.tap(0)
        val todayDetail = main.next()
        assertEquals(null, todayDetail.getStringExtra("activityTag"))
        val refresh = page.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoLoadMore()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitUntil("today page 2") { today.adapter!!.itemCount == 40 }
        refresh.autoRefresh()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitUntil("today refreshed") { today.adapter!!.itemCount == 20 }
    }

    @Test
    fun lifePageLoadsTheSignedUrl() {
        val main = main()
        val life = DiscoverPagerAdapter(main, listOf("生活馆")).createFragment(0)
        main.supportFragmentManager.beginTransaction().add(R.id.fl_content, life).commitNow()
        val web = life.requireView().findViewById<android.view.ViewGroup>(R.id.sv_live).getChildAt(0) as WebView
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://tq.jfshou.cn/seller/app/classify?distribution_code=YOUR_DISTRIBUTION_CODE&machine_code=1&timestamp="))
    }

    @Test
    fun dailyBargainTabListsOneYuanGoods() {
        val main = main()
        val nav = main.findViewById<BottomNaView>(R.id.bottomNav)
        nav.selectedItemId = nav.menu.getItem(2).itemId
        var tab: DailyBargainFragment? = null
        waitUntil("tab") { tab = main.supportFragmentManager.fragments.filterIsInstance<DailyBargainFragment>().firstOrNull(); tab?.view != null }
        val rows = tab!!.requireView().findViewById<RecyclerView>(R.id.rv_goods)
        val goods = runBlocking { api.yiYuanGoodsList(1, 20).await() }.data
        waitUntil("rows") { rows.adapter!!.itemCount == goods.size }
        rows.tap(0)
        val detail = main.next()
        assertEquals("1元秒杀", detail.getStringExtra("activityTag"))
        assertEquals(goods[0].goods_id, (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)
        assertEquals(View.GONE, tab!!.requireView().findViewById<View>(R.id.ll_empty).visibility)
    }
}
