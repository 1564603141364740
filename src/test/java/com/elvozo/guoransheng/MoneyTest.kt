/*
 * Runs the money screens end to end against the test backend: each test logs in a fresh phone,
 * seeds the backend through `backend` or `api`, then builds activities with Robolectric and reads
 * their views. The helpers build and resume an activity, wait until a RecyclerView holds an exact
 * number of laid-out rows, start a load-more, and read text colours. Balances reach some screens
 * only through the user stored in SpHelper, so tests store it with refreshUser or the My tab
 * before opening them. Results between separately built activities are handed back by hand with
 * receiveResult, and the caller then waits for the refreshed view.
 */
package com.elvozo.guoransheng

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.net.ApiClient
import com.elvozo.guoransheng.activity.IncomeActivity
import com.elvozo.guoransheng.activity.IncomeDetailActivity
import com.elvozo.guoransheng.activity.MemberSubsidyGoodActivity
import com.elvozo.guoransheng.activity.MemberYanXuan
import com.elvozo.guoransheng.activity.RedPacketActivity
import com.elvozo.guoransheng.activity.RedPacketUsedActivity
import com.elvozo.guoransheng.activity.SqkRecordActivity
import com.elvozo.guoransheng.activity.WithdrawActivity
import com.elvozo.guoransheng.activity.WithdrawRecordActivity
import com.elvozo.guoransheng.activity.WithdrawRecordDetailActivity
import com.elvozo.guoransheng.bean.UserBean
import com.elvozo.guoransheng.view.BottomNaView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import util.SpHelper
import java.util.concurrent.TimeUnit

/** J26-J27: income records, withdrawal and its records, red packets and the savings-card record. */
@Config(qualifiers = "w360dp-h4000dp")
class MoneyTest : AppTest() {
    /**
     * Builds a new service from ApiClient on each access; tests call it synchronously with
     * execute() and read body()!!.
     */
    private val api get() = ApiClient.createService(ApiService::class.java)

    /** The user as the My tab stores it after reading it from the server. */
    private fun refreshUser(): UserBean = api.getUserInfo().execute().body()!!.also { SpHelper.putObject(app, "user", it) }

    /**
     * setup() creates, starts and resumes the activity; a null intent lets Robolectric build a
     * default one for T.
     */
    private inline fun <reified T : Activity> open(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /**
     * Polls until the adapter reports exactly count items and the same number are laid out as
     * children, idling the main looper 20 ms per check. The tall qualifier on the class keeps
     * every row on screen, which childCount needs to reach count. The item views come back in
     * adapter order, so index 0 is the top row.
     */
    private fun Activity.rows(list: Int, count: Int): List<View> {
        val rv = findViewById<RecyclerView>(list)
        waitUntil("$count rows") { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); rv.adapter!!.itemCount == count && rv.childCount == count }
        return (0 until count).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun Activity.loadMore(layout: Int) = findViewById<SmartRefreshLayout>(layout).autoLoadMore()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Reads the colour that was applied, which tests compare with app.getColor of the expected
     * resource.
     */
    private fun View.color(id: Int) = findViewById<TextView>(id).currentTextColor

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun color(id: Int) = app.getColor(id)

    @Test
    fun withdrawalFromTheMyTabLowersTheBalanceAndIncomeShowsBothRecords() {
        val phone = newPhone()
        login(phone)
        // Opening the income detail before any money exists checks the empty view of a new user.
        val empty = open<IncomeDetailActivity>()
        waitUntil("empty view") { empty.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        backend.addBalance(phone, 25.5)
        agree()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNaView>(R.id.bottomNav)
        // Menu index 3 is the tab that stores the user; the wait passes once the stored balance is
        // 25.5.
        nav.selectedItemId = nav.menu.getItem(3).itemId
        waitUntil("user read") { (SpHelper.getObject(app, "user") as UserBean).data.balance == 25.5 }
        main.findViewById<View>(R.id.tv_income).performClick()
        // The launch may start t7.UpdateActivity first, so started intents are drained until the
        // first of any other class.
        val income = open<IncomeActivity>(generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className != t7.UpdateActivity::class.java.name })
        assertEquals("25.50元", income.window.decorView.text(R.id.tv_balance))
        income.findViewById<View>(R.id.tv_withdraw).performClick()
        // Income starts the withdrawal for a result; receiveResult below needs this same intent to
        // match the request.
        val request = shadowOf(income).nextStartedActivityForResult.intent
        val withdraw = open<WithdrawActivity>(request)
        assertEquals("最低提现金额10元", withdraw.window.decorView.text(R.id.tv_min_amount))
        // No amount is typed; the balance goes from 25.50 to 0.00 below, so the whole balance is
        // withdrawn.
        withdraw.type(R.id.et_account, "13800000000")
        withdraw.type(R.id.et_name, "张三")
        withdraw.findViewById<View>(R.id.tv_withdraw).performClick()
        waitUntil("withdrawn") { withdraw.isFinishing }
        assertEquals("提现申请已提交", lastToast())
        // Handing back the withdraw screen's result code makes income load the balance again.
        shadowOf(income).receiveResult(request, shadowOf(withdraw).resultCode, null)
        waitUntil("balance shown anew") { income.window.decorView.text(R.id.tv_balance) == "0.00元" }

        income.findViewById<View>(R.id.tv_record).performClick()
        // Records are newest first: the withdrawal (25.50 - 25.50 = 0.00) above the reward that
        // raised 0 to 25.50.
        val rows = open<IncomeDetailActivity>(shadowOf(income).nextStartedActivity).rows(R.id.recyclerView, 2)
        assertEquals(listOf("提现", "-25.50", "当前余额：0.00"), listOf(R.id.tv_type, R.id.tv_money, R.id.tv_balance).map { rows[0].text(it) })
        assertEquals(listOf("活动奖励", "+25.50", "当前余额：25.50"), listOf(R.id.tv_type, R.id.tv_money, R.id.tv_balance).map { rows[1].text(it) })
        // The withdrawal amount uses grs_26B837 and the reward amount grs_ff751e.
        assertEquals(listOf(color(R.color.grs_26B837), color(R.color.grs_ff751e)), rows.map { it.color(R.id.tv_money) })
    }

    @Test
    fun withdrawChecksAccountNameAndTheLimit() {
        val phone = newPhone()
        login(phone)
        // 9.99 is one cent under the 10 minimum, so only the amount check can refuse it.
        backend.addBalance(phone, 9.99)
        refreshUser()
        val withdraw = open<WithdrawActivity>()
        val button = withdraw.findViewById<View>(R.id.tv_withdraw)
        // The checks run in the order account, name, amount, and each click stops at the first
        // failing one and toasts it.
        button.performClick()
        assertEquals("请输入账号", lastToast())
        withdraw.type(R.id.et_account, "13800000000")
        button.performClick()
        assertEquals("请输入真实姓名", lastToast())
        withdraw.type(R.id.et_name, "张三")
        button.performClick()
        assertEquals("最低提现金额10元", lastToast())
        // A refused withdrawal neither finishes the screen nor changes the balance on the server.
        assertFalse(withdraw.isFinishing)
        assertEquals(9.99, refreshUser().data.balance, 0.0)
    }

    @Test
    fun withdrawRecordsShowEachStatusPageAndOpenTheirDetail() {
        val phone = newPhone()
        login(phone)
        // 230 funds 21 withdrawals of 10, leaving 20; 21 records fill a first page of 20 and one
        // more row.
        backend.addBalance(phone, 230.0)
        repeat(21) { api.withdraw("13800000000", "张三", 10.0).execute() }
        // A page of 3 gives the three newest records in list order, so ids[0] fails, ids[1]
        // finishes and ids[2] stays pending.
        val ids = api.withdrawRecords(1, 3).execute().body()!!.data.map { it.id }
        backend.finishWithdraw(ids[1])
        backend.failWithdraw(ids[0], "账号与姓名不符")

        val withdraw = open<WithdrawActivity>()
        withdraw.findViewById<View>(R.id.tv_record).performClick()
        val records = open<WithdrawRecordActivity>(shadowOf(withdraw).nextStartedActivity)
        // The first page shows 20 rows, and the load-more adds the 21st.
        records.rows(R.id.rv_record, 20)
        records.loadMore(R.id.refresh_layout)
        val rows = records.rows(R.id.rv_record, 21)
        assertEquals(listOf("提现失败", "提现成功", "提现中"), rows.take(3).map { it.text(R.id.tv_status) })
        assertEquals("-10.00", rows[0].text(R.id.tv_money))
        // The failed amount is grey (grs_666666), the others grs_26B837. The failed status is red
        // (grs_DB2727), the others grs_999999.
        assertEquals(listOf(R.color.grs_666666, R.color.grs_26B837, R.color.grs_26B837).map { color(it) }, rows.take(3).map { it.color(R.id.tv_money) })
        assertEquals(listOf(R.color.grs_DB2727, R.color.grs_999999, R.color.grs_999999).map { color(it) }, rows.take(3).map { it.color(R.id.tv_status) })

        val screens = rows.take(3).map {
            it.performClick()
            val intent = shadowOf(records).nextStartedActivity
            assertEquals(WithdrawRecordDetailActivity::class.java.name, intent.component!!.className)
            // Each click starts the detail screen with its own intent, so the three details are
            // built side by side.
            open<WithdrawRecordDetailActivity>(intent)
        }
        val details = screens.map { it.window.decorView }
        assertEquals(listOf("提现失败", "提现成功", "提现中"), details.map { it.text(R.id.statusText) })
        // Only the failed record shows both its reason and the retry link, and only the finished
        // one shows the success layout.
        assertEquals(listOf(true, false, false), details.map { it.shown(R.id.failReasonText) && it.shown(R.id.withdrawAgainText) })
        assertEquals(listOf(false, true, false), details.map { it.shown(R.id.successLayout) })
        assertTrue(details[0].text(R.id.failReasonText).startsWith("失败原因：账号与姓名不符，"))
        // The detail shows the amount as ¥10.0, while the list row shows -10.00.
        assertEquals(listOf("张三", "13800000000", "¥10.0"), listOf(R.id.nameText, R.id.accountText, R.id.moneyText).map { details[0].text(it) })

        // Withdraw again: the refund and the rest (30.00) go out, then the detail refreshes the stored user.
        refreshUser()
        details[0].findViewById<View>(R.id.withdrawAgainText).performClick()
        val again = shadowOf(screens[0]).nextStartedActivityForResult.intent
        val retry = open<WithdrawActivity>(again)
        // 20 left after the 21 withdrawals plus the 10 refunded from the failed one gives 30.00.
        assertEquals("30.00元", retry.window.decorView.text(R.id.tv_balance))
        retry.type(R.id.et_account, "13900000000")
        retry.type(R.id.et_name, "张三")
        retry.findViewById<View>(R.id.tv_withdraw).performClick()
        waitUntil("withdrawn") { retry.isFinishing }
        // The detail receives the result and stores the user again; the wait passes once the
        // stored balance reads 0.0.
        shadowOf(screens[0]).receiveResult(again, shadowOf(retry).resultCode, null)
        waitUntil("user refreshed") { (SpHelper.getObject(app, "user") as UserBean).data.balance == 0.0 }
    }

    @Test
    fun redPacketsShowAsGridOrEmptyViewAndUsedOnesTheirTag() {
        val phone = newPhone()
        login(phone)
        val empty = open<RedPacketActivity>()
        // A new user has no packets: the empty action and text are shown and the list is hidden.
        waitUntil("empty view") { empty.findViewById<View>(R.id.emptyAction).visibility == View.VISIBLE }
        assertTrue(empty.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE)
        assertFalse(empty.findViewById<View>(R.id.recyclerView).visibility == View.VISIBLE)
        empty.findViewById<View>(R.id.emptyAction).performClick()
        assertEquals(MemberSubsidyGoodActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)

        // The 5.0 packet is spent by passing its id as the last argument of getGoodsUrl. The 3.0
        // packet, with days -1, has already expired. Only the 8.0 packet stays usable, hence one
        // row.
        val used = backend.addRedPacket(phone, 5.0)
        backend.addRedPacket(phone, 3.0, days = -1, remark = "限时红包")
        backend.addRedPacket(phone, 8.0)
        api.getGoodsUrl("100023456704", 3, 0, 0, used).execute()
        val packets = open<RedPacketActivity>()
        val rows = packets.rows(R.id.recyclerView, 1)
        assertEquals(listOf("8.0", "新人红包"), listOf(R.id.tv_money, R.id.tv_remark).map { rows[0].text(it) })
        rows[0].findViewById<View>(R.id.tv_use).performClick()
        assertEquals(MemberYanXuan::class.java.name, shadowOf(packets).nextStartedActivity.component!!.className)
        packets.findViewById<View>(R.id.layoutUsedPackets).performClick()
        val intent = shadowOf(packets).nextStartedActivity
        assertEquals(RedPacketUsedActivity::class.java.name, intent.component!!.className)

        val usedRows = open<RedPacketUsedActivity>(intent).rows(R.id.recyclerView, 2)
        // The used list holds both the spent and the expired packet, and each tag is checked by
        // the resource its drawable was created from.
        assertEquals(listOf("5.0", "3.0"), usedRows.map { it.text(R.id.tv_money) })
        assertEquals(listOf(R.mipmap.ic_red_packet_used_item_tag, R.mipmap.ic_red_packet_invalid_item_tag),
            usedRows.map { shadowOf(it.findViewById<ImageView>(R.id.iv_red_packet_tag).drawable).createdFromResId })
    }

    @Test
    fun savingsCardRecordShowsSignedAmountsAndPages() {
        val phone = newPhone()
        login(phone)
        // Twenty charges of 10 make 200; the purchase below deducts 29.90 from the card, leaving
        // 170.10 on the newest record.
        repeat(20) { backend.addSqk(phone, 10.0) }
        api.getGoodsUrl("100023456740", 3, 1, 1, 0).execute()
        val sqk = open<SqkRecordActivity>()
        // 21 records: the first page shows the 20 newest.
        val first = sqk.rows(R.id.rvRecords, 20)[0]
        assertEquals(listOf("购买商品抵扣", "-29.90", "当前余额：170.10"), listOf(R.id.tv_type, R.id.tv_money, R.id.tv_balance).map { first.text(it) })
        assertEquals(color(R.color.grs_26B837), first.color(R.id.tv_money))
        sqk.loadMore(R.id.refreshLayout)
        // The 21st row is the oldest charge, whose balance is 10 after a single charge of 10.
        val last = sqk.rows(R.id.rvRecords, 21)[20]
        assertEquals(listOf("省钱卡充值", "+10.00", "当前余额：10.00"), listOf(R.id.tv_type, R.id.tv_money, R.id.tv_balance).map { last.text(it) })
        assertEquals(color(R.color.grs_ff751e), last.color(R.id.tv_money))
        // A page past the end fails; once records arrive, the next load-more asks for that page again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // With 21 records and twenty per page, as the first wait shows, page 3 is empty and the
        // load fails with the no-more toast.
        sqk.loadMore(R.id.refreshLayout)
        waitUntil("no more") { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); lastToast() == "没有更多了" }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // 41 records now, so page 3 holds one record and the list grows to 22 rows.
        repeat(20) { backend.addSqk(phone, 10.0) }
        sqk.loadMore(R.id.refreshLayout)
        sqk.rows(R.id.rvRecords, 22)
    }
}
