/*
 * Covers the member screens under Robolectric against the backend: the introduction, the pay
 * screen with its plans and privilege banner, WeChat's pay answer, member subsidy slots and
 * records, and member selection. Users are set up through login(phone) and backend helpers such as
 * makeMember, and expected values come from the API through runBlocking. The helpers open
 * activities, tap and take the started intent, and wait for list rows, so each test reads as a
 * sequence of taps and checks. banner() and locked() read the pay screen's current privilege page
 * and its eight lock icons, which is how membership state is compared.
 */
package com.elvozo.guoransheng

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import api.ApiService
import app.fragment.MemberSubsidyGoodFragment
import app.net.ApiClient
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberIntroduceActivity
import com.elvozo.guoransheng.activity.MemberPayActivity
import com.elvozo.guoransheng.activity.MemberSubsidyGoodActivity
import com.elvozo.guoransheng.activity.MemberSubsidyZiGeRecordActivity
import com.elvozo.guoransheng.activity.MemberYanXuan
import com.elvozo.guoransheng.activity.WebActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.wxapi.WXPayEntryActivity
import com.google.android.material.tabs.TabLayout
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp
import com.youth.banner.Banner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import retrofit2.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

/** J28-J30: member introduction and payment, member subsidy, member selection. */
class MemberTest : AppTest() {
    /**
     * Each read builds a new service.
     */
    private val api get() = ApiClient.createService(ApiService::class.java)

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    private fun Activity.text(id: Int): String = window.decorView.text(id)

    /**
     * Returns null when the tap starts nothing; any started intent is removed from the queue.
     */
    private fun Activity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Scrolling first brings the row into the bound set. The optional size makes the wait hold out
     * for the expected data rather than an earlier or shorter load.
     */
    private fun RecyclerView.row(position: Int, size: Int? = null): View {
        scrollToPosition(position)
        waitUntil("row $position") { (size == null || adapter?.itemCount == size) && findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.color(id: Int) = findViewById<TextView>(id).currentTextColor

    private fun color(res: Int) = ContextCompat.getColor(app, res)

    /**
     * member_time is in seconds and is multiplied by 1000 for Date. The unpaid-order test expects
     * 0 here.
     */
    private fun serverMemberTime() = runBlocking { api.getUserInfo().await().data.member_time }

    private fun banner(pay: Activity): String {
        val banner = pay.findViewById<Banner<*, *>>(R.id.banner)
        val list = banner.viewPager2.getChildAt(0) as RecyclerView
        // Reads tv_status on the banner page shown now; the holder for currentItem must already be
        // bound.
        return list.findViewHolderForAdapterPosition(banner.currentItem)!!.itemView.text(R.id.tv_status)
    }

    private fun locked(pay: Activity): List<Boolean> {
        val rv = pay.findViewById<RecyclerView>(R.id.rv_power)
        // Eight privilege rows, true where the lock icon shows. row() scrolls each row into view
        // before it is read.
        return (0 until 8).map { rv.row(it).findViewById<View>(R.id.iv_lock).visibility == View.VISIBLE }
    }

    @Test
    fun introductionShowsTheMemberStateAndOpensPayment() {
        // A guest's screen, which sets up no countdown and no popup, closes cleanly.
        Robolectric.buildActivity(MemberIntroduceActivity::class.java).setup().destroy()
        val phone = newPhone()
        val user = login(phone)
        val intro = open(MemberIntroduceActivity::class.java)
        assertEquals(user.data.nickname, intro.text(R.id.tv_nickname))
        assertTrue(intro.visible(R.id.ll_open_member))
        assertFalse(intro.visible(R.id.ll_member_card))
        // A non-member's introduction lists five privileges.
        assertEquals(5, intro.findViewById<RecyclerView>(R.id.rv_power).adapter!!.itemCount)
        waitUntil("bottom popup") { shownPopup() != null }
        assertEquals("立即开通", shownPopup()!!.text(R.id.tv_open_member))
        shownPopup()!!.findViewById<View>(R.id.tv_open_member).performClick()
        assertEquals(MemberPayActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertEquals(MemberPayActivity::class.java.name, intro.click(R.id.ll_open_member)!!.component!!.className)

        // After makeMember, a freshly opened introduction must show the card instead of the open
        // button.
        backend.makeMember(phone, 30)
        val member = open(MemberIntroduceActivity::class.java)
        waitUntil("member card") { member.visible(R.id.ll_member_card) }
        // The expiry is formatted from the server's member_time in the device's locale, the same
        // way the card title shows it.
        val expiry = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(serverMemberTime() * 1000))
        assertEquals("超级会员至 $expiry", member.text(R.id.tv_member_card_title))
        assertFalse(member.visible(R.id.ll_open_member))

        // A member's pay screen: the expiry page with every privilege; a past member can't take
        // the new-user plan, so the next one starts selected and taps on it are ignored.
        val pay = open(MemberPayActivity::class.java, member.click(R.id.ll_member_card))
        val plans = pay.findViewById<RecyclerView>(R.id.rv_price)
        // Waits for all four plans before the banner, locks and pay button are read.
        plans.row(0, 4)
        assertEquals("${expiry}到期", banner(pay))
        assertEquals(List(8) { false }, locked(pay))
        // Plan index 1 is the preselected plan at ¥19.9, and selecting plan 3 switches the price
        // to ¥168.
        assertEquals("确认并支付¥19.9续费", pay.text(R.id.tv_pay))
        plans.row(0).performClick()
        assertEquals("确认并支付¥19.9续费", pay.text(R.id.tv_pay))
        plans.row(3).performClick()
        assertEquals("确认并支付¥168续费", pay.text(R.id.tv_pay))
    }

    @Test
    fun nonMemberPayScreenUnlocksPrivilegesOnTheMemberPageAndPricesThePlans() {
        login()
        val pay = open(MemberPayActivity::class.java)
        val plans = pay.findViewById<RecyclerView>(R.id.rv_price)
        plans.row(0, 4)
        // A non-member's pay screen opens on a page whose status text is empty, with only the
        // first two privileges unlocked.
        assertEquals("", banner(pay))
        assertEquals(listOf(false, false) + List(6) { true }, locked(pay))
        // A fake drag by minus the pager's width moves one page forward, and idling a second lets
        // it settle. On that page no privilege is locked.
        pay.findViewById<Banner<*, *>>(R.id.banner).viewPager2.apply { beginFakeDrag(); fakeDragBy(-width.toFloat()); endFakeDrag() }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("还未开通超级会员", banner(pay))
        assertEquals(List(8) { false }, locked(pay))
        // Non-members open (开通) rather than renew: plan 0, the new-user offer, is preselected at
        // ¥9.9, and plan 2 costs ¥49.9.
        assertEquals("确认并支付¥9.9开通", pay.text(R.id.tv_pay))
        assertEquals("新用户专享", plans.row(0).text(R.id.tv_new_user_content))
        plans.row(2).performClick()
        assertEquals("确认并支付¥49.9开通", pay.text(R.id.tv_pay))
        val web = pay.click(R.id.tv_agreement)!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("超级会员服务协议", web.getStringExtra("title"))
        assertEquals(ApiClient.baseUrl + "api/v1.h5/vipAgreement.html", web.getStringExtra("url"))
    }

    @Test
    fun unpaidAlipayAndWechatOrdersLeaveANonMember() {
        val phone = newPhone()
        login(phone)
        val pay = open(MemberPayActivity::class.java)
        pay.findViewById<RecyclerView>(R.id.rv_price).row(0, 4)
        // With no Alipay app, PayTask answers unpaid at once here: its own 3 s repeat guard on
        // elapsedRealtime, which Robolectric starts at 0.1 s, answers before its H5 path (which
        // would wait for H5PayActivity). The screen toasts the memo and stays.
        pay.findViewById<View>(R.id.tv_pay).performClick()
        waitUntil("alipay answer") { lastToast() != null }
        // payOrders(phone) lists one number per order placed: plan row 0 gave 1 here, and row 2
        // gives 3 below.
        assertEquals(listOf(1), backend.payOrders(phone))
        assertNotEquals("支付成功", lastToast())
        assertFalse(pay.isFinishing)

        // Switching to WeChat with plan 2 places a second order, but no screen starts and nothing
        // is paid, so member_time stays 0.
        pay.findViewById<View>(R.id.tv_wechat).performClick()
        pay.findViewById<RecyclerView>(R.id.rv_price).row(2).performClick()
        pay.findViewById<View>(R.id.tv_pay).performClick()
        waitUntil("wechat order") { backend.payOrders(phone).size == 2 }
        assertEquals(listOf(1, 3), backend.payOrders(phone))
        assertNull(shadowOf(pay).nextStartedActivity)
        assertFalse(pay.isFinishing)
        assertEquals(0L, serverMemberTime())
    }

    /** WeChat's answer to a pay request, as WeChat sends it to the app's entry activity. */
    private fun wechatPayAnswer(errCode: Int): Intent {
        // PayResp.toBundle writes errCode into the bundle the entry activity reads. The other
        // extras mark the intent as a pay command from the com.tencent.mm package. CHECK_SUM is
        // built from the same content, SDK version and package as the extras beside it, so these
        // must change together.
        val content = "weixin://sendresp?appid=wx0000000000000000"
        val bundle = Bundle().also { PayResp().apply { this.errCode = errCode }.toBundle(it) }
        return Intent(app, WXPayEntryActivity::class.java).putExtras(bundle)
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
            .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
            .putExtra(ConstantsAPI.CHECK_SUM, WxChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
    }

    @Test
    fun wechatPayAnswerIsToastedAndSuccessClosesPayment() {
        login()
        val pay = open(MemberPayActivity::class.java)
        // Cancel (-2) and error (-1) each toast and close the entry activity, while the pay screen
        // stays open.
        for ((code, toast) in listOf(-2 to "交易取消", -1 to "交易错误")) {
            val entry = open(WXPayEntryActivity::class.java, wechatPayAnswer(code))
            assertEquals(toast, lastToast())
            assertTrue(entry.isFinishing)
            assertFalse(pay.isFinishing)
        }
        // Success (0) closes the pay screen as well as the entry activity.
        val entry = open(WXPayEntryActivity::class.java, wechatPayAnswer(0))
        assertEquals("交易成功", lastToast())
        assertTrue(entry.isFinishing)
        assertTrue(pay.isFinishing)
    }

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment with f plus its item id, which
     * equals the position unless getItemId is overridden.
     */
    private fun Activity.page(position: Int): View =
        (this as FragmentActivity).supportFragmentManager.findFragmentByTag("f$position")!!.requireView()

    @Test
    fun memberSubsidyOpensOnTheRunningSlotWithCountsPopupsAndLinks() {
        val phone = newPhone()
        login(phone)
        backend.makeMember(phone, 30)
        // appOpen and addRedPacket set up what the counts below expect: one purchase and one red
        // packet.
        runBlocking { api.appOpen().await() }
        backend.addRedPacket(phone, 5.0)
        val slots = runBlocking { api.getSecKillTime().await().data }
        // The screen should open on the last slot whose status is 疯抢中. If no slot is running,
        // indexOfLast gives -1, which no pager position matches.
        val running = slots.indexOfLast { it.status == "疯抢中" }
        val screen = open(MemberSubsidyGoodActivity::class.java)
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        waitUntil("tabs") { tabs.tabCount == slots.size }
        assertEquals(running, screen.findViewById<ViewPager2>(R.id.vp).currentItem)
        for ((i, slot) in slots.withIndex()) {
            val tab = tabs.getTabAt(i)!!.customView!!
            // Each tab shows its slot's time and status, and only the running tab shows the
            // selected marker.
            assertEquals(slot.time + slot.status, tab.text(R.id.tv_time) + tab.text(R.id.tv_status))
            assertEquals(i == running, tab.findViewById<View>(R.id.tv_status_select).visibility == View.VISIBLE)
        }
        waitUntil("counts") {
            screen.text(R.id.tv_buy_count) == "当前可购买次数：1" && screen.text(R.id.tv_red_packet_count) == "1"
        }
        // The running slot's goods are fetched by its activity_date_time, and the row wait
        // requires that count before the first row is tapped.
        val goods = runBlocking { api.getSubsidyGoods(1, 20, slots[running].activity_date_time).await().data }
        screen.page(running).findViewById<RecyclerView>(R.id.recyclerView).row(0, goods.size).performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(goods[0].goods_id, (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)
        assertEquals("会员补贴", detail.getStringExtra("activityTag"))

        screen.click(R.id.ll_explain)
        // Tapping the explain popup's OK dismisses it, leaving no popup.
        shownPopup()!!.findViewById<View>(R.id.tv_ok).performClick()
        assertNull(shownPopup())
        screen.click(R.id.ll_share)
        waitUntil("share popup") { shownPopup()?.findViewById<View>(R.id.iv_close) != null }
        // The share action copies getShareKouLing's data to the clipboard and then toasts 请先安装微信.
        shownPopup()!!.findViewById<View>(R.id.ll_share).performClick()
        val kouLing = runBlocking { api.getShareKouLing().await().data }
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(kouLing, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("请先安装微信", lastToast())
        val records = screen.click(R.id.ll_member_subsidy_zi_ge_record)!!
        assertEquals(MemberSubsidyZiGeRecordActivity::class.java.name, records.component!!.className)
        assertEquals(MemberYanXuan::class.java.name, screen.click(R.id.ll_yan_xuan)!!.component!!.className)
        screen.click(R.id.ll_scroll_top)
        // The wait ends when the collapsed title shows 会员补贴.
        waitUntil("app bar collapsed") { screen.text(R.id.tv_title) == "会员补贴" }
    }

    @Test
    fun slotStatusGreysPricesEndsSlotsAndAllowsTapsOnlyWhileRunning() {
        login()
        // One slot is reused with each status through data-class copy, and a new host activity per
        // status keeps each started-intent check separate.
        val slot = runBlocking { api.getSecKillTime().await().data[0] }
        for (status in listOf("疯抢结束", "即将开抢", "疯抢中")) {
            val host = open(FragmentActivity::class.java)
            host.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, MemberSubsidyGoodFragment.newInstance(slot.copy(status = status))).commitNow()
            val row = host.findViewById<RecyclerView>(R.id.recyclerView).row(0)
            assertEquals(status == "疯抢结束", row.findViewById<View>(R.id.tv_finish).visibility == View.VISIBLE)
            assertEquals(status == "疯抢结束", row.findViewById<View>(R.id.tv_goods_prize).visibility == View.GONE)
            assertEquals(status != "疯抢中", row.color(R.id.tv_goods_finish_prize_1) == color(R.color.grs_CCCCCC))
            row.performClick()
            val started = shadowOf(host).nextStartedActivity
            // Of the three statuses, only 疯抢中 opens details. 疯抢结束 shows tv_finish and hides the
            // prize, and any status other than 疯抢中 greys the price.
            assertEquals(status == "疯抢中", started?.component?.className == GoodsDetailActivity::class.java.name)
        }
    }

    @Test
    fun subsidyRecordsShowTheDailyQualificationAndItsUse() {
        val guest = open(MemberSubsidyGoodActivity::class.java)
        for (id in listOf(R.id.ll_member_subsidy_zi_ge_record, R.id.ll_share)) {
            // Guests who tap records or share are sent to login.
            assertEquals(LoginActivity::class.java.name, guest.click(id)!!.component!!.className)
        }
        val phone = newPhone()
        login(phone)
        val none = open(MemberSubsidyZiGeRecordActivity::class.java)
        // A fresh user who is not a member has no records, so the empty view shows.
        waitUntil("empty records") { none.visible(R.id.emptyView) }
        backend.makeMember(phone, 30)
        runBlocking { api.appOpen().await() }
        // Opens a new records screen on each call and waits for exactly one row, so each check
        // sees fresh data.
        fun record() = open(MemberSubsidyZiGeRecordActivity::class.java).findViewById<RecyclerView>(R.id.recordList).row(0, 1)
        val fresh = record()
        assertEquals("平台赠送" + "每日登录平台赠送", fresh.text(R.id.tv_name) + fresh.text(R.id.tv_describe))
        assertEquals(color(R.color.grs_F43B3C), fresh.color(R.id.tv_expire_time))
        // getGoodsUrl spends the day's qualification, so the same record then reads 已使用 in
        // grs_999999.
        runBlocking { api.getGoodsUrl("100023456720", 3, 0, 0, 0).await() }
        assertEquals("已使用", record().text(R.id.tv_expire_time))
        assertEquals(color(R.color.grs_999999), record().color(R.id.tv_expire_time))
    }

    @Test
    fun memberSelectionListsGoodsPerCategoryAndOpensDetails() {
        val screen = open(MemberYanXuan::class.java)
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        // Eighteen category tabs, the first titled 精选, whose goods are category 0 of
        // getSuperSubsidyGoods.
        assertEquals(18, tabs.tabCount)
        assertEquals("精选", tabs.getTabAt(0)!!.customView!!.text(R.id.tv_title))
        val all = runBlocking { api.getSuperSubsidyGoods(1, 20, 0).await().data }
        screen.page(0).findViewById<RecyclerView>(R.id.rvGoods).row(0, all.size).performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(all[0].goods_id, (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)
        assertEquals("会员严选", detail.getStringExtra("activityTag"))

        // Selecting tab 1 loads category 10. Its page fragment is created on demand, hence the
        // wait for tag f1's view, and the selected title turns grs_E0150A.
        tabs.getTabAt(1)!!.select()
        val home = runBlocking { api.getSuperSubsidyGoods(1, 20, 10).await().data }
        waitUntil("居家 page") { screen.supportFragmentManager.findFragmentByTag("f1")?.view != null }
        screen.page(1).findViewById<RecyclerView>(R.id.rvGoods).row(0, home.size)
        val tab = tabs.getTabAt(1)!!.customView!!
        assertEquals("居家", tab.text(R.id.tv_title))
        assertEquals(color(R.color.grs_E0150A), tab.color(R.id.tv_title))

        screen.click(R.id.ll_explain)
        shownPopup()!!.findViewById<View>(R.id.tv_ok).performClick()
        assertNull(shownPopup())
    }
}
