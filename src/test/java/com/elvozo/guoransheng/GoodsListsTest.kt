/*
 * Walks the list screens for video goods, subsidies, seckill, one-yuan and zero-buy under
 * Robolectric against the test backend. Each test fetches through ApiService the same page the
 * screen will request, so expected rows, prices and ids come from the backend's answer rather than
 * fixed values. Helpers wait for the adapter to reach that size and for a row's view holder before
 * touching it, and take the next started intent to see where a tap leads. user() logs in and
 * optionally reports an app open, which the one-yuan and zero-buy tests use to switch between zero
 * and one qualification.
 */
package com.elvozo.guoransheng

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import api.ApiService
import app.fragment.OfficialGoodFragment
import app.net.ApiClient
import app.video.PreloadManager
import com.elvozo.guoransheng.activity.DouYinGoodsActivity
import com.elvozo.guoransheng.activity.DouYinGoodsActivity2
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberYanXuan
import com.elvozo.guoransheng.activity.OfficialGoodActivity
import com.elvozo.guoransheng.activity.SecKillGoodActivity
import com.elvozo.guoransheng.activity.SuperSubsidyActivity
import com.elvozo.guoransheng.activity.TenBillionSubsidyActivity
import com.elvozo.guoransheng.activity.WebActivity
import com.elvozo.guoransheng.activity.YiYuanActivity
import com.elvozo.guoransheng.activity.YiYuanZiGeRecordActivity
import com.elvozo.guoransheng.activity.ZeroBuyActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.GoodsType
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import retrofit2.await
import util.SpHelper
import xyz.doikki.videoplayer.player.VideoView
import java.util.concurrent.TimeUnit

/** J10-J14: the video goods, subsidy, seckill, one-yuan and zero-buy lists. */
class GoodsListsTest : AppTest() {
    /**
     * A getter, so createService runs on every use rather than once per test.
     */
    private val api get() = ApiClient.createService(ApiService::class.java)

    /**
     * Started with no intent extras, as a plain launch.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

    private fun Activity.text(id: Int): String = window.decorView.text(id)

    /**
     * adapter? because the adapter may be attached after the first answer; an exact count also
     * never matches if the screen shows more or fewer rows than the API returned.
     */
    private fun Activity.list(id: Int, size: Int): RecyclerView =
        findViewById<RecyclerView>(id).also { rv -> waitUntil("$size rows") { rv.adapter?.itemCount == size } }

    /**
     * findViewHolderForAdapterPosition gives null until the list has laid that position out, so
     * the row is awaited first.
     */
    private fun RecyclerView.row(position: Int): View {
        waitUntil("row $position") { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads the goods id from the "item" extra a list puts into the detail intent; an absent extra
     * or another type throws.
     */
    private fun Intent.goods() = (getSerializableExtra("item") as GoodsListBean.Data).goods_id

    /** Pulls for the next page; the footer animates before the request goes out. */
    private fun Activity.loadMore(id: Int) {
        findViewById<SmartRefreshLayout>(id).autoLoadMore()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }

    /** A logged-in user; with the app opened today, the user holds one one-yuan qualification. */
    private fun user(opened: Boolean) = login().also { if (opened) runBlocking { api.appOpen().await() } }

    @Test
    fun videoFeedPlaysEachPageAndOpensItsGoods() {
        val goods = runBlocking { api.getDouYinGoodsList(1, 20).await() }.data
        // Every media source reports 15 seconds and no preparation delay, so the players can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(15_000, 0) }
        val feed = open(DouYinGoodsActivity2::class.java)
        waitUntil("feed") { feed.findViewById<View>(R.id.loading).visibility == View.GONE }
        val pager = feed.findViewById<Banner<GoodsListBean.Data, *>>(R.id.banner).viewPager2
        val pages = pager.getChildAt(0) as RecyclerView
        fun page(): View? = pages.findViewHolderForAdapterPosition(pager.currentItem)?.itemView
        // A page counts as playing when its title matches the list entry at that position and a
        // VideoView sits second in its container.
        fun playing(position: Int): Boolean = page()?.text(R.id.tv_title) == goods[position].video_title &&
            page()!!.findViewById<ViewGroup>(R.id.container).getChildAt(1) is VideoView
        // Dragging by 0.6 of the pager height passes the halfway point so it settles on the next
        // page; a negative argument moves back.
        fun swipe(pages: Float) {
            pager.beginFakeDrag()
            pager.fakeDragBy(-pages * pager.height)
            pager.endFakeDrag()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        waitUntil("first video") { playing(0) }
        swipe(0.6f)
        waitUntil("second video") { playing(1) }
        swipe(-0.6f)
        waitUntil("first video again") { playing(0) }
        val next = goods[1].video_url
        // A play URL that differs from the raw URL is taken as the sign the next video was
        // preloaded.
        waitUntil("next video preloaded") { PreloadManager.getInstance(feed).getPlayUrl(next) != next }
        swipe(0.6f)
        waitUntil("second video again") { playing(1) }
        // The goods info on the second page opens the detail for goods[1] with the "抖音好物" tag.
        page()!!.findViewById<View>(R.id.ll_goods_info).performClick()
        val detail = feed.next()
        assertEquals("抖音好物", detail.getStringExtra("activityTag"))
        assertEquals(goods[1].goods_id, detail.goods())
        page()!!.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(feed.isFinishing)
    }

    @Test
    fun videoGoodsListShowsRowsAndToastsALaterPageError() {
        val goods = runBlocking { api.getDouYinGoodsList(1, 20).await() }.data
        val screen = open(DouYinGoodsActivity::class.java)
        val rows = screen.list(R.id.recycler_view, goods.size)
        // Price text is the prefix plus two decimals: a goods_price of 129.0 gives "淘宝价¥129.00".
        assertEquals("淘宝价¥%.2f".format(goods[0].goods_price), rows.row(0).text(R.id.tv_goods_prize))
        rows.row(0).performClick()
        assertEquals(goods[0].goods_id, screen.next().goods())
        // The next page fails; the toast shows, the rows stay as they were and the empty view
        // stays hidden.
        screen.loadMore(R.id.refresh_layout)
        waitUntil("later page error") { lastToast() == "没有更多了" }
        assertEquals(goods.size, rows.adapter!!.itemCount)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_empty).visibility)
    }

    @Test
    fun officialSubsidyRanksEachCategory() {
        val screen = open(OfficialGoodActivity::class.java)
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(18, tabs.tabCount)
        val best = runBlocking { api.getGoodsList(1, 20, 0).await() }.data
        // Finds a category page by the cid in its fragment's "item" argument rather than by tab
        // position.
        fun page(cid: Int): RecyclerView? = screen.supportFragmentManager.fragments.filterIsInstance<OfficialGoodFragment>()
            .firstOrNull { (it.requireArguments().getSerializable("item") as GoodsType.Data).cid == cid }?.view?.findViewById(R.id.goodsList)
        waitUntil("ranked rows") { page(0)?.adapter?.itemCount == 20 }
        val rows = page(0)!!
        assertEquals("1", rows.row(0).text(R.id.tv_index))
        // Sales are shown in units of ten thousand with two decimals: a goods_sell of 25000 gives
        // "近2小时爆卖2.50万件".
        assertEquals("近2小时爆卖%.2f万件".format(best[0].goods_sell / 10000f), rows.row(0).text(R.id.tv_goods_sell))
        rows.row(0).performClick()
        val detail = screen.next()
        assertEquals("官方补贴", detail.getStringExtra("activityTag"))
        assertEquals(best[0].goods_id, detail.goods())

        // Jumps to page 2 without animation; its rows must match the API's answer for cid 2.
        screen.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(2, false)
        val men = runBlocking { api.getGoodsList(1, 20, 2).await() }.data
        waitUntil("category rows") { page(2)?.adapter?.itemCount == men.size }
        val colours = (0..2).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tv_title).currentTextColor }
        // Only the selected tab 2 takes the second colour; tabs 0 and 1 share the first.
        assertEquals(listOf(R.color.grs_C19D85, R.color.grs_C19D85, R.color.grs_F7DAC7).map { screen.getColor(it) }, colours)

        val link = screen.findViewById<View>(R.id.iv_subsidy)
        // A tap before the listener is set would do nothing; once set, the link opens WebActivity
        // with the URL the same endpoint returns.
        waitUntil("subsidy link") { link.hasOnClickListeners() }
        link.performClick()
        val web = screen.next()
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("拼多多千万补贴", web.getStringExtra("title"))
        assertEquals(runBlocking { api.getGoodsTenBillion().await() }.data, web.getStringExtra("url"))
    }

    @Test
    fun superSubsidyOpensDetailAsGroupBuy() {
        val goods = runBlocking { api.getSuperSubsidyGoodsList(1, 20).await() }.data
        val screen = open(SuperSubsidyActivity::class.java)
        val rows = screen.list(R.id.recycler_view, goods.size)
        // The label adds commission and subsidy: 3.5 and 1.5 give "补贴5.00".
        assertEquals("补贴%.2f".format(goods[0].goods_commission + goods[0].subsidy), rows.row(0).text(R.id.tv_goods_commission))
        rows.row(0).performClick()
        val intent = screen.next()
        assertEquals("万人团购", intent.getStringExtra("activityTag"))
        // Built from the row's intent with no wait, so the title must come from the passed item.
        val detail = Robolectric.buildActivity(GoodsDetailActivity::class.java, intent).setup().get()
        assertTrue(detail.text(R.id.tv_title2).endsWith(goods[0].goods_title))
        screen.loadMore(R.id.refresh_layout)
        waitUntil("later page error") { lastToast() == "没有更多了" }
    }

    @Test
    fun tenBillionSubsidyShowsPageAndCards() {
        // Logged in without Taobao authorisation; the returned user is kept for its username.
        val user = user(false)
        val data = runBlocking { api.getTenBillionSubsidy().await() }.data
        val screen = open(TenBillionSubsidyActivity::class.java)
        waitUntil("cards") { screen.text(R.id.tbGoodsTitle) == data.tb_goods.goods_title }
        assertEquals("¥%.2f".format(data.pdd_goods.goods_finish_price), screen.text(R.id.pddFinishPrice))
        val web = screen.findViewById<ViewGroup>(R.id.webContainer).getChildAt(0) as WebView
        assertEquals(data.html_url.url, shadowOf(web).lastLoadedUrl)
        screen.findViewById<View>(R.id.pddLayout).performClick()
        // The pdd card starts nothing here; the Taobao card shows the authorisation popup.
        assertNull(shadowOf(screen).peekNextStartedActivity())
        screen.findViewById<View>(R.id.tbLayout).performClick()
        assertNotNull(shownPopup()!!.findViewById<View>(R.id.tv_auth))

        // Authorises on the backend, then stores the refreshed user by hand, so the next tap sees
        // it without reopening the screen.
        OkHttpClient().newCall(Request.Builder().url(backend.url + "api/v1.auth/tb?state=" + user.data.username).build()).execute().close()
        SpHelper.putObject(app, "user", runBlocking { api.getUserInfo().await() })
        screen.findViewById<View>(R.id.tbLayout).performClick()
        assertEquals(data.tb_goods.activity_url, screen.next().dataString)
    }

    @Test
    fun secKillHubShowsSlotsAndPreviews() {
        val slots = runBlocking { api.getSecKillTime().await() }.data
        // The running slot is the last marked "疯抢中"; with none, indexOfLast gives -1 and the pager
        // check below fails.
        val running = slots.indexOfLast { it.status == "疯抢中" }
        val screen = open(SecKillGoodActivity::class.java)
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        waitUntil("slots") { tabs.tabCount == slots.size }
        fun selected(i: Int) = tabs.getTabAt(i)!!.customView!!.findViewById<View>(R.id.tv_status_select).visibility == View.VISIBLE
        assertEquals(running, screen.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        assertEquals(slots.indices.map { it == running }, slots.indices.map { selected(it) })
        // Wraps to 0 when the running slot is last: running 3 of 4 slots gives 0.
        val other = (running + 1) % slots.size
        screen.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(other, false)
        assertEquals(slots.indices.map { it == other }, slots.indices.map { selected(it) })

        val yiYuan = runBlocking { api.yiYuanGoodsList(1, 2).await() }.data
        val group = runBlocking { api.getSuperSubsidyGoodsList(1, 2).await() }.data
        // Each preview strip shows the first two goods of its list; waiting on both second prices
        // covers both answers.
        waitUntil("previews") { screen.text(R.id.tv_price2) == "¥%.2f".format(yiYuan[1].goods_price) && screen.text(R.id.tv_price4) == "¥%.2f".format(group[1].goods_price) }
        assertEquals("¥%.2f".format(yiYuan[0].goods_price), screen.text(R.id.tv_price1))
        assertEquals("¥%.2f".format(group[0].goods_price), screen.text(R.id.tv_price3))
        screen.findViewById<View>(R.id.cl_zero_buy).performClick()
        assertEquals(ZeroBuyActivity::class.java.name, screen.next().component!!.className)
        screen.findViewById<View>(R.id.cl_super_subsidy).performClick()
        assertEquals(SuperSubsidyActivity::class.java.name, screen.next().component!!.className)
    }

    @Test
    fun oneYuanListHintPopupRecordAndSharePhrase() {
        val goods = runBlocking { api.yiYuanGoodsList(1, 20).await() }.data
        val guest = open(YiYuanActivity::class.java)
        val guestRows = guest.list(R.id.rv_goods, goods.size)
        guestRows.row(0).performClick()
        // For a guest a row opens a hint popup whose buy button closes it and opens MemberYanXuan.
        shownPopup()!!.findViewById<View>(R.id.tv_buy).performClick()
        assertNull(shownPopup())
        assertEquals(MemberYanXuan::class.java.name, guest.next().component!!.className)
        guest.findViewById<View>(R.id.ll_ziGeRecord).performClick()
        assertEquals(LoginActivity::class.java.name, guest.next().component!!.className)

        user(true)
        val screen = open(YiYuanActivity::class.java)
        val rows = screen.list(R.id.rv_goods, goods.size)
        // After an app open the count shows one qualification, and a row then opens the detail
        // tagged "1元秒杀".
        waitUntil("qualifications") { screen.text(R.id.tv_remainTime) == "剩余资格数:1" }
        rows.row(0).performClick()
        val detail = screen.next()
        assertEquals("1元秒杀", detail.getStringExtra("activityTag"))
        assertEquals(goods[0].goods_id, detail.goods())
        screen.findViewById<View>(R.id.ll_ziGeRecord).performClick()
        assertEquals(YiYuanZiGeRecordActivity::class.java.name, screen.next().component!!.className)
        screen.findViewById<View>(R.id.ll_goods_1).performClick()
        waitUntil("share popup") { shownPopup()?.findViewById<View>(R.id.ll_share) != null }
        // The phrase from getShareKouLing must reach the system clipboard, and the toast checked
        // last follows.
        shownPopup()!!.findViewById<View>(R.id.ll_share).performClick()
        val phrase = runBlocking { api.getShareKouLing().await() }.data
        assertEquals(phrase, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("请先安装微信", lastToast())
    }

    @Test
    fun zeroBuyRowsAndItsHintPopup() {
        val goods = runBlocking { api.yiYuanGoodsList(1, 20).await() }.data
        val screen = open(ZeroBuyActivity::class.java)
        val row = screen.list(R.id.recyclerView, goods.size).row(0)
        val first = goods[0]
        // Keeps only the text before the dot of the Double: 5.0 prints "5.0" and becomes "券5", and
        // 5.5 also becomes "券5".
        assertEquals("券" + first.goods_coupon.toString().split(".")[0], row.text(R.id.tv_goods_coupon))
        assertEquals("补贴%.2f".format(first.goods_commission + first.subsidy), row.text(R.id.tv_goods_commission))
        // The final price is split over two views; joined they must equal the two-decimal price.
        assertEquals("%.2f".format(first.finish_price), row.text(R.id.tv_goods_finish_prize_1) + row.text(R.id.tv_goods_finish_prize_2))
        assertEquals("拼多多价¥%.2f".format(first.goods_price), row.text(R.id.tv_goods_prize))
        row.performClick()
        shownPopup()!!.findViewById<View>(R.id.tv_ok).performClick()
        val detail = screen.next()
        // Confirming the hint opens the detail with an empty tag, not a missing one.
        assertEquals("", detail.getStringExtra("activityTag"))
        assertEquals(first.goods_id, detail.goods())
        screen.findViewById<View>(R.id.llSuperSubsidy).performClick()
        assertEquals(SuperSubsidyActivity::class.java.name, screen.next().component!!.className)
        screen.findViewById<View>(R.id.llShareKouLing).performClick()
        assertEquals(LoginActivity::class.java.name, screen.next().component!!.className)
    }

    @Test
    fun qualificationRecordsOrTheEmptyView() {
        user(false)
        val empty = open(YiYuanZiGeRecordActivity::class.java)
        // Logged in without an app open, so there are no records and the empty view shows.
        waitUntil("empty view") { empty.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }

        user(true)
        val screen = open(YiYuanZiGeRecordActivity::class.java)
        // One app open gives one record, with its expiry text copied as is and drawn in
        // grs_F43B3C.
        val row = screen.list(R.id.recycler_view, 1).row(0)
        assertEquals("平台赠送", row.text(R.id.tv_name))
        assertEquals("每日登录平台赠送", row.text(R.id.tv_describe))
        val record = runBlocking { api.getZiGeRecord(1, 20).await() }.data[0]
        assertEquals(record.expire_time, row.text(R.id.tv_expire_time))
        assertEquals(screen.getColor(R.color.grs_F43B3C), row.findViewById<TextView>(R.id.tv_expire_time).currentTextColor)
    }

    /** With no qualification left (the count at its end) a row asks first; with one it opens the goods. */
    @Test
    fun qualificationCountDecidesDetailOrHint() {
        user(false)
        val yiYuan = open(YiYuanActivity::class.java)
        val rows = yiYuan.list(R.id.rv_goods, runBlocking { api.yiYuanGoodsList(1, 20).await() }.data.size)
        waitUntil("no qualification") { yiYuan.text(R.id.tv_remainTime) == "剩余资格数:0" }
        rows.row(0).performClick()
        // Closing the hint starts nothing.
        shownPopup()!!.findViewById<View>(R.id.iv_close).performClick()
        assertNull(shownPopup())
        assertNull(shadowOf(yiYuan).peekNextStartedActivity())
        val zeroBuy = open(ZeroBuyActivity::class.java)
        // The zero-buy list must show as many rows as the one-yuan list.
        val zeroRows = zeroBuy.list(R.id.recyclerView, rows.adapter!!.itemCount)
        // With no qualification the countdown is hidden and cancelling a row's popup opens
        // nothing.
        waitUntil("countdown hidden") { zeroBuy.findViewById<View>(R.id.tvCountdown).visibility == View.GONE }
        zeroRows.row(0).performClick()
        shownPopup()!!.findViewById<View>(R.id.tv_cancel).performClick()
        assertNull(shadowOf(zeroBuy).peekNextStartedActivity())

        user(true)
        val opened = open(ZeroBuyActivity::class.java)
        val openedRows = opened.list(R.id.recyclerView, rows.adapter!!.itemCount)
        // With one qualification the countdown shows and a row, here the second, opens the detail
        // without a popup.
        waitUntil("countdown shown") { opened.findViewById<View>(R.id.tvCountdown).visibility == View.VISIBLE }
        openedRows.row(1).performClick()
        assertEquals(GoodsDetailActivity::class.java.name, opened.next().component!!.className)
    }
}
