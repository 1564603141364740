/*
 * Drives OrderActivity under Robolectric and checks how the order list renders orders that were
 * booked through the same API calls the app makes. Each test logs in and authorises first, then
 * books orders with buy, changes their status or age on the backend, and only then opens the
 * screen, so that its first load already sees them. The rows helper reads rows back out of the
 * RecyclerView, and tag and shown inspect single rows. The tall screen qualifier lets every row of
 * a page be laid out at once, which rows needs because it waits for childCount to equal the item
 * count.
 */
package com.elvozo.guoransheng

import android.text.Spanned
import android.text.style.ReplacementSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.net.ApiClient
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.OrderActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.UserBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J25: the order list with its status tabs, paging, subsidy popup and group-buy area. */
@Config(qualifiers = "w360dp-h4000dp")
class OrderTest : AppTest() {
    /**
     * A getter, so each use builds a new service from ApiClient instead of keeping one.
     */
    private val api get() = ApiClient.createService(ApiService::class.java)

    /** Books an order the way buying from the goods detail does; returns its id. */
    private fun buy(goodsId: String, platform: Int, vipGoods: Int = 0): Int {
        // Asking for the goods URL is what books the order on the backend, and its response is
        // thrown away.
        api.getGoodsUrl(goodsId, platform, vipGoods, 0, 0).execute()
        // The new order is read back as the only entry of page 1 with size 1 and an empty filter,
        // so this assumes the newest order is listed first.
        return api.getOrderList(1, 1, "").execute().body()!!.data[0].id
    }

    /** The Taobao and Pinduoduo authorisation pages, as opened from the app. */
    private fun authorise(user: UserBean) = listOf("tb", "pdd").forEach {
        // Each request carries the username as state and is closed at once, because only its
        // effect on the backend matters.
        OkHttpClient().newCall(Request.Builder().url("${ApiClient.baseUrl}api/v1.auth/$it?state=${user.data.username}").build()).execute().close()
    }

    /**
     * setup() takes the activity through create, start and resume, so its first order load is
     * already started when this returns.
     */
    private fun open() = Robolectric.buildActivity(OrderActivity::class.java).setup()

    private fun OrderActivity.rows(count: Int): List<View> {
        val rv = findViewById<RecyclerView>(R.id.rv_order)
        // Each check idles the main looper for 20 ms so that posted work and network callbacks can
        // land. Because childCount must match as well, every position has a bound holder, and
        // findViewHolderForAdapterPosition below is never null for them; for example, rows(11)
        // after a load-more keeps waiting until the 11th row is attached.
        waitUntil("$count orders") { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); rv.adapter!!.itemCount == count && rv.childCount == count }
        return (0 until count).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Finds the one image span whose class is named CustomImageSpan in the shop title and reads
     * its private mResourceId by reflection. single() throws when there is no such span or more
     * than one, so a title without exactly one platform icon fails the test.
     */
    private fun View.tag(): Int = (findViewById<TextView>(R.id.tv_shop_title).text as Spanned).let { text ->
        val span = text.getSpans(0, text.length, ReplacementSpan::class.java).single { it.javaClass.simpleName == "CustomImageSpan" }
        span.javaClass.getDeclaredField("mResourceId").apply { isAccessible = true }.getInt(span)
    }

    /**
     * Checks only this view's own visibility, not that of its parents.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Eleven orders are booked, so the first page shows ten and load-more adds the 11th. A second
     * load-more brings the end-of-list toast and leaves 11 rows. The status tabs then narrow the
     * list: ll_not_pay shows 9 rows, ll_had_pay shows 1, ll_lose shows 1, and ll_all goes back to
     * 10.
     */
    @Test
    fun statusTabsFilterOrdersAndPagesLoadMore() {
        authorise(login())
        val empty = open().get()
        // With no orders booked yet, the first screen shows the empty view.
        waitUntil("empty view") { empty.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }

        buy("652381947201", 1)
        val tb = buy("652381947202", 1)
        val pdd = buy("38211546723", 2)
        val jd = buy("100023456704", 3)
        backend.setOrderStatus(tb, 4)
        backend.setOrderStatus(pdd, 3)
        backend.setOrderStatus(jd, 2)
        // These seven make 11 orders in total, one more than the first page holds.
        repeat(7) { buy("100023456710", 3) }
        val orders = open().get()
        orders.rows(10)
        orders.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        val all = orders.rows(11)
        // The last four rows are the first four bookings in reverse order (jd, pdd, tb, then the
        // first order), which shows the list runs newest first.
        assertEquals(listOf(R.mipmap.ic_tag_jd, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_tb, R.mipmap.ic_tag_tm), all.takeLast(4).map { it.tag() })
        all.last().let {
            // The last row is the first order, which was never given a new status.
            assertEquals("99.0", it.text(R.id.tv_goods_finish_prize))
            assertEquals("13.88", it.text(R.id.tv_goods_commission))
            assertEquals("已付款", it.text(R.id.tv_status))
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        orders.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        waitUntil("end of list") { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); lastToast() == "没有更多了" }
        // After the end-of-list toast the list still holds exactly 11 rows.
        assertEquals(11, orders.rows(11).size)

        orders.findViewById<View>(R.id.ll_not_pay).performClick()
        // Rows 7 and 8 of this tab are the jd order set to status 2 and the untouched first order.
        assertEquals(listOf("已收货", "已付款"), orders.rows(9).let { listOf(it[7], it[8]) }.map { it.text(R.id.tv_status) })
        orders.findViewById<View>(R.id.ll_had_pay).performClick()
        assertEquals(listOf("已结算"), orders.rows(1).map { it.text(R.id.tv_status) })
        orders.findViewById<View>(R.id.ll_lose).performClick()
        // The header icons change at once on the click, before the list has reloaded: iv_confirm
        // is shown and iv_all is hidden.
        assertTrue(orders.window.decorView.shown(R.id.iv_confirm) && !orders.window.decorView.shown(R.id.iv_all))
        waitUntil("invalid order") { orders.rows(1).single().text(R.id.tv_status) == "已失效" }
        orders.rows(1).single().let {
            // An invalid order shows no subsidy hint, no group-buy status and no group-buy button.
            assertTrue(!it.shown(R.id.iv_bu_tie_hint) && !it.shown(R.id.tv_pd_status) && !it.shown(R.id.ll_go_pd))
        }
        orders.findViewById<View>(R.id.ll_all).performClick()
        orders.rows(10)
    }

    @Test
    fun aRowRecycledForAnotherOrderStopsItsEarlierCountdown() {
        authorise(login())
        repeat(6) { buy("100023456710", 3) }
        val settled = buy("100023456710", 3)
        backend.setOrderStatus(settled, 4)
        // Pushed back by 25 hours, which is more than a day, so the row shows the failed group-buy
        // state 未拼成.
        backend.backdateOrder(settled, 25 * 3600 * 1000L)
        val orders = open().get()
        val rv = orders.findViewById<RecyclerView>(R.id.rv_order)
        orders.rows(7)
        // Kept so the wait below can tell when the tab's reload has put a different holder at
        // position 0.
        val before = rv.findViewHolderForAdapterPosition(0)
        // Seven rows outgrow the recycled-view pool, so the settled tab binds its one order to the
        // row that counted down for the third.
        orders.findViewById<View>(R.id.ll_had_pay).performClick()
        // The check is for a different holder object at position 0, not a row count: this shows
        // that the reload has rebound the list.
        waitUntil("reloaded") { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); rv.findViewHolderForAdapterPosition(0).let { it != null && it !== before } }
        val row = orders.rows(1)[0]
        assertEquals("未拼成", row.text(R.id.tv_pd_status))
        val shown = row.text(R.id.tv_remain_time)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // The remaining-time text stays the same over two idle seconds, so no countdown begun for
        // an earlier order is still writing into this recycled row.
        assertEquals(shown, row.text(R.id.tv_remain_time))
    }

    /** The subsidy popup of a row: its two amounts and their colours, and which icon shows. */
    private fun OrderActivity.subsidyPopup(row: View): List<Any> {
        // Returns, in order: the failed and succeeded amounts, whether each amount uses
        // grs_121212, and whether each icon is shown. It closes the popup afterwards so that the
        // next call finds a new one, and shownPopup()!! fails the test if the click opened no
        // popup.
        row.findViewById<View>(R.id.iv_bu_tie_hint).performClick()
        val pop = shownPopup()!!
        val fail = pop.findViewById<TextView>(R.id.tv_pd_fail_bu_tie)
        val suc = pop.findViewById<TextView>(R.id.tv_pd_suc_bu_tie)
        val state = listOf(fail.text.toString(), suc.text.toString(), fail.currentTextColor == getColor(R.color.grs_121212),
            suc.currentTextColor == getColor(R.color.grs_121212), pop.shown(R.id.iv_fail_bu_tie), pop.shown(R.id.iv_suc_bu_tie))
        pop.findViewById<View>(R.id.iv_close).performClick()
        return state
    }

    @Test
    fun groupBuyCountsDownAndTheHelpShareMakesItSucceed() {
        authorise(login())
        buy("652381947201", 1)
        val controller = open()
        val orders = controller.get()
        var row = orders.rows(1).single()
        assertEquals("拼单中", row.text(R.id.tv_pd_status))
        assertTrue(row.shown(R.id.ll_go_pd) && !row.shown(R.id.tv_pd_msg))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(row.text(R.id.tv_remain_time).startsWith("23:59:"))
        assertEquals(listOf("¥7.94", "¥13.88", false, false, false, false), orders.subsidyPopup(row))

        row.findViewById<View>(R.id.tv_go_buy).performClick()
        val main = shadowOf(orders).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // tv_go_buy opens MainActivity on index 0.
        assertEquals(0, main.getIntExtra("index", -1))

        // The share goes to WeChat; coming back re-checks this order.
        row.findViewById<View>(R.id.tv_go_pd).performClick()
        controller.pause().resume()
        waitUntil("group buy done") { orders.rows(1).single().text(R.id.tv_pd_status) == "拼单成功" }
        // The row is looked up again because the reload may have bound the order to another
        // holder.
        row = orders.rows(1).single()
        assertEquals("(分享好友免拼成功)", row.text(R.id.tv_pd_msg))
        assertTrue(!row.shown(R.id.ll_go_pd))
        // After success, only the succeeded amount turns dark and only its icon shows.
        assertEquals(listOf("¥7.94", "¥13.88", false, true, false, true), orders.subsidyPopup(row))

        row.performClick()
        waitUntil("detail") { shadowOf(orders).peekNextStartedActivity() != null }
        val detail = shadowOf(orders).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, detail.component!!.className)
        // Tapping the row opens the goods detail for the goods that were ordered.
        assertEquals("652381947201", (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)
    }

    @Test
    fun groupBuyAreaFailsAfterADayAndIsHiddenWhereNoGroupBuyApplies() {
        val phone = newPhone()
        authorise(login(phone))
        api.appOpen().execute()
        backend.backdateOrder(buy("100023456704", 3), 25 * 3600 * 1000L)
        buy("38211546703", 2)
        buy("100023456710", 3, vipGoods = 1)
        backend.makeMember(phone, 30)
        buy("100023456727", 3)
        val orders = open().get()
        val rows = orders.rows(4)
        // The newest order, booked after makeMember, is reported by the server with pd_msg 无需拼单.
        assertEquals("无需拼单", api.getOrderList(1, 1, "").execute().body()!!.data[0].pd_msg)
        rows.take(3).forEach { assertTrue(!it.shown(R.id.iv_bu_tie_hint) && !it.shown(R.id.tv_pd_status) && !it.shown(R.id.ll_go_pd)) }
        rows[3].let {
            assertEquals("未拼成", it.text(R.id.tv_pd_status))
            assertTrue(!it.shown(R.id.ll_go_pd) && !it.shown(R.id.tv_pd_msg))
            assertEquals(listOf("¥12.96", "¥22.92", true, false, true, false), orders.subsidyPopup(it))
        }
    }
}
