/*
 * Drives the goods detail screen under Robolectric against the test backend, checking what it
 * shows and which screen or link each tap starts. Helpers build a detail from an item fetched
 * through the same API the app uses, or from a link resolved through the manifest; a detail opened
 * with an item is returned only after its similar-goods list is visible. user() makes and stores a
 * fresh account with chosen membership, savings-card balance and platform authorisation. Tests
 * that start as guests call it midway and then deliver the login result to the open detail, which
 * is how the resume-after-login paths are reached.
 */
package com.elvozo.guoransheng

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.net.ApiClient
import com.blankj.utilcode.util.ClipboardUtils
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.GoodsRankActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberPayActivity
import com.elvozo.guoransheng.activity.WebActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.UserBean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import retrofit2.await
import java.util.concurrent.TimeUnit

/** J17: the goods detail, opened with an item or a link, and buying from it. */
class GoodsDetailTest : AppTest() {
    /**
     * Blocks on the detail request and takes its first entry, so an empty answer fails here with
     * an index error rather than inside a test.
     */
    private fun goods(id: String, platform: Int): GoodsListBean.Data = runBlocking {
        ApiClient.createService(ApiService::class.java).getGoodsDetailById(id, platform).await().data[0]
    }

    private fun open(id: String, platform: Int, tag: String? = null): GoodsDetailActivity {
        // The fetched bean goes in as the "item" extra, the same key the similar-goods test later
        // reads back from the started intent.
        val intent = Intent(app, GoodsDetailActivity::class.java).putExtra("item", goods(id, platform))
        // Without a tag the extra is absent, and buyButtonsFollowTheActivityTag expects that case
        // to behave like the plain tags.
        if (tag != null) intent.putExtra("activityTag", tag)
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // click helpers can act on its views at once.
        val detail = Robolectric.buildActivity(GoodsDetailActivity::class.java, intent).setup().get()
        // Returning only once the similar-goods container is visible keeps later checks of
        // tv_total and similarCount from racing that request.
        waitUntil("similar goods") { detail.findViewById<View>(R.id.ll).visibility == View.VISIBLE }
        return detail
    }

    /** A new user logged in, made a member, given card balance and authorised as asked, stored afresh. */
    private fun user(memberDays: Int = 0, sqk: Double = 0.0, tb: Boolean = true, pdd: Boolean = true) {
        val phone = newPhone()
        val name = login(phone).data.username
        if (memberDays > 0) backend.makeMember(phone, memberDays)
        if (sqk > 0) backend.addSqk(phone, sqk)
        // The authorisation endpoints take the username as state, so they need the name from the
        // first login and must run before the second one, which picks these changes up.
        if (tb) get("api/v1.auth/tb?state=$name")
        if (pdd) get("api/v1.auth/pdd?state=$name")
        login(phone)
    }

    /**
     * The response is closed unread; only the effect on the backend matters.
     */
    private fun get(path: String) =
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(ApiClient.baseUrl + path).build()).execute().close()

    /** Opens a link as the system does: the activity that the manifest declares for it. */
    @Suppress("UNCHECKED_CAST")
    private fun openLink(link: String): Activity = Intent(Intent.ACTION_VIEW, Uri.parse(link)).let {
        // resolveActivity gives null when no declared activity matches the link, and the !! then
        // fails the test right here.
        val target = app.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name
        // The cast from the resolved name is unchecked, hence the suppression; the link intent
        // becomes the activity's own intent, so its query is what the screen parses.
        Robolectric.buildActivity(Class.forName(target) as Class<Activity>, it).setup().get()
    }

    private fun Activity.text(id: Int) = window.decorView.text(id)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Robolectric removes the intent it returns, so consecutive calls yield the started activities
     * in order and never the same one twice.
     */
    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Counts adapter items, not laid-out rows, so the result does not depend on how much of the
     * list fits on screen.
     */
    private fun Activity.similarCount() = findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount

    @Test
    fun itemShowsGoodsSimilarGoodsAndRank() {
        val detail = open("652381947201", 1, "官方补贴")
        assertEquals("1", detail.text(R.id.tv_current))
        assertEquals("1", detail.text(R.id.tv_total))
        assertTrue(detail.text(R.id.tv_title2).endsWith("春秋新款宽松显瘦针织开衫女百搭外套"))
        assertEquals("淘宝参考价", detail.text(R.id.tv_platform))
        assertEquals("¥129.00", detail.text(R.id.tv_goods_price_1))
        assertEquals("92.00", detail.text(R.id.tv_goods_price_2))
        assertEquals("木槿衣橱旗舰店", detail.text(R.id.tv_shop_name))
        assertEquals("复制口令", detail.text(R.id.tv_code))
        assertEquals("¥7.00", detail.text(R.id.tv_sqk_balance))
        assertEquals("去开通", detail.text(R.id.tv_member_tag))
        assertEquals(1, detail.similarCount())
        // The rank row arrives separately from the similar list, so it is awaited even though
        // open() already waited.
        waitUntil("rank") { detail.shown(R.id.ll_rank) }
        assertEquals("女装热销榜", detail.text(R.id.tv_rank_tag))
        detail.click(R.id.ll_rank)
        val rank = detail.started()
        assertEquals(GoodsRankActivity::class.java.name, rank.component!!.className)
        assertEquals(1, rank.getIntExtra("subdivisionId", 0))
        assertEquals("女装热销榜", rank.getStringExtra("subdivisionName"))
        // The first similar row must open another detail for id 652381947202, not the goods
        // already shown.
        detail.findViewById<RecyclerView>(R.id.rv).getChildAt(0).performClick()
        val similar = detail.started()
        assertEquals(GoodsDetailActivity::class.java.name, similar.component!!.className)
        assertEquals("652381947202", (similar.getSerializableExtra("item") as GoodsListBean.Data).goods_id)
    }

    @Test
    fun linkLoadsTheGoodsAndBackGoesHome() {
        // With no item extra the screen must fetch the goods itself from goods_id and
        // goods_platform; the platform label is the first sign the answer arrived.
        val detail = openLink("grs://goods?goods_id=38211546703&goods_platform=2")
        waitUntil("goods") { detail.text(R.id.tv_platform) == "拼多多参考价" }
        assertEquals("分享", detail.text(R.id.tv_code))
        assertTrue(!detail.shown(R.id.ll_rank))
        // Back on a detail opened from a link starts MainActivity and finishes the detail, rather
        // than only finishing.
        detail.click(R.id.iv_back)
        assertEquals(MainActivity::class.java.name, detail.started().component!!.className)
        assertTrue(detail.isFinishing)

        // An id the backend lacks yields its toast only after the request, hence the wait.
        openLink("grs://goods?goods_id=1&goods_platform=2")
        waitUntil("not found") { lastToast() == "商品不存在" }
        // Without goods_platform the toast is already shown when setup() returns, so it is checked
        // without waiting.
        openLink("grs://goods?goods_id=1")
        assertEquals("参数错误", lastToast())
    }

    @Test
    fun collectNeedsLoginThenTogglesAndLoginRefreshesOnce() {
        val detail = open("652381947201", 1)
        // As a guest the collect tap starts login for a result with request code 200 instead of
        // collecting.
        detail.click(R.id.iv_collect)
        val login = shadowOf(detail).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(200, login.requestCode)
        // The account exists only after the login screen was requested, so the result below is
        // what brings the new user to the detail.
        user(memberDays = 30)
        val rv = detail.findViewById<RecyclerView>(R.id.rv)
        var answered = false
        // The backend answers only once the rebuilt list is watched: a fast answer resumes the request at once.
        synchronized(backend) {
            // Cleared so that the rebuilt page's collect status, which may answer last, is seen.
            detail.findViewById<TextView>(R.id.tv_collect).text = ""
            shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK, null)
            assertEquals("已开通", detail.text(R.id.tv_member_tag))
            rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() { answered = true }
            })
        }
        waitUntil("similar goods again") { answered }
        waitUntil("collect status again") { detail.text(R.id.tv_collect) == "收藏" }
        // After the refresh the list still holds one item and one decoration, so reloading neither
        // duplicates rows nor stacks decorations.
        assertEquals(1, detail.similarCount())
        assertEquals(1, rv.itemDecorationCount)
        detail.click(R.id.iv_collect)
        waitUntil("collected") { detail.text(R.id.tv_collect) == "已收藏" }
        assertEquals("已收藏", lastToast())
        // A second detail for the same goods reads the collected state back from the server; its
        // tap then removes it.
        val again = open("652381947201", 1)
        waitUntil("status") { again.text(R.id.tv_collect) == "已收藏" }
        again.click(R.id.iv_collect)
        waitUntil("not collected") { again.text(R.id.tv_collect) == "收藏" }
        assertEquals("已取消收藏", lastToast())
    }

    @Test
    fun shareCopiesThePassPhraseForTaobaoGoods() {
        user()
        val taobao = open("652381947201", 1)
        taobao.click(R.id.iv_share)
        waitUntil("copied") { lastToast() == "口令已复制" }
        // The clipboard must hold exactly the tkl field of the bean as fetched again from the API.
        assertEquals(goods("652381947201", 1).tkl, ClipboardUtils.getText().toString())
        val pdd = open("38211546703", 2)
        pdd.click(R.id.iv_share)
        // Sharing platform 2 goods starts no activity; null means nothing was queued.
        assertNull(shadowOf(pdd).nextStartedActivity)
    }

    @Test
    fun buyButtonsFollowTheActivityTag() {
        // Each pair is a tag and whether only the first buy button shows; with false, the second
        // and third show instead.
        for ((tag, first) in listOf(null to false, "抖音好物" to false, "官方补贴" to false, "会员严选" to true, "会员补贴" to true)) {
            val detail = open("652381947201", 1, tag)
            // tag.toString() turns the null tag into "null" so a failure names its case.
            assertEquals(tag.toString(), first, detail.shown(R.id.ll_buy_first))
            assertEquals(tag.toString(), !first, detail.shown(R.id.ll_buy_second))
            assertEquals(tag.toString(), !first, detail.shown(R.id.ll_buy_third))
            if (first) assertEquals("立即下单", detail.text(R.id.tv_pay_first))
        }
        // Opened as a guest, so the savings-card balance asks for login instead of showing an
        // amount.
        val yanXuan = open("652381947201", 1, "会员严选")
        assertEquals("省钱卡余额", yanXuan.text(R.id.tv_sqk_title))
        assertEquals("登录后查看", yanXuan.text(R.id.tv_sqk_balance))
        val subsidy = open("652381947201", 1, "会员补贴")
        assertEquals("红包补贴", subsidy.text(R.id.tv_sqk_title))
        assertTrue(!subsidy.shown(R.id.ll_sqk_card))
    }

    @Test
    fun memberRowForGuestMemberAndEndingMember() {
        val guest = open("652381947201", 1)
        guest.click(R.id.ll_member)
        assertEquals(LoginActivity::class.java.name, guest.started().component!!.className)
        user(memberDays = 30)
        val member = open("652381947201", 1)
        assertEquals("已开通", member.text(R.id.tv_member_tag))
        member.click(R.id.ll_member)
        assertEquals(MemberPayActivity::class.java.name, member.started().component!!.className)
        // A 3-day membership must show a different label than the 30-day one.
        user(memberDays = 3)
        assertEquals("去续费", open("652381947201", 1).text(R.id.tv_member_tag))
    }

    @Test
    fun guestTappingTheGroupTickerLogsInAndResumesThePurchase() {
        val detail = open("652381947201", 1, "官方补贴")
        assertTrue(detail.text(R.id.tv_content1).endsWith("，已拼单成功"))
        // The ticker tap starts login for a result, here with request code 100.
        detail.click(R.id.tv_pd1)
        val login = shadowOf(detail).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(100, login.requestCode)
        user(memberDays = 30)
        // Delivering RESULT_OK resumes the purchase: a VIEW intent for the taobao item page with
        // the pid and the coupon flag.
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK, null)
        waitUntil("taobao opened") { shadowOf(detail).peekNextStartedActivity().action == Intent.ACTION_VIEW }
        val open = detail.started()
        // The pid comes from the backend, so only the prefix with the item id and the suffix are
        // checked.
        assertTrue(open.dataString!!.startsWith("https://item.taobao.com/item.htm?id=652381947201&pid="))
        assertTrue(open.dataString!!.endsWith("&coupon=1"))
    }

    @Test
    fun guestTappingTheOriginalPriceLogsInAndBuysWithoutTheCoupon() {
        val detail = open("652381947201", 1, "官方补贴")
        detail.click(R.id.ll_buy_second)
        val login = shadowOf(detail).nextStartedActivityForResult
        user(memberDays = 30)
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK, null)
        // peekNextStartedActivity leaves the intent queued so started() below can take it.
        waitUntil("taobao opened") { shadowOf(detail).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertTrue(!detail.started().dataString!!.endsWith("&coupon=1"))
    }

    @Test
    fun nonMemberSeesTheGroupHintThenBuysPerPlatform() {
        user()
        val taobao = open("652381947201", 1, "官方补贴")
        taobao.click(R.id.ll_buy_second)
        // A non-member first sees the group hint popup with the subsidy amount.
        waitUntil("hint") { shownPopup() != null }
        assertEquals("拼成补贴¥7.00", shownPopup()!!.text(R.id.tv_pd_suc_bu_tie))
        // Advancing the main looper one second lets the delayed step run that closes the hint and
        // opens the item page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil("taobao opened") { shadowOf(taobao).peekNextStartedActivity() != null }
        assertTrue(!taobao.started().dataString!!.endsWith("&coupon=1"))
        assertNull(shownPopup())

        val pdd = open("38211546703", 2)
        pdd.click(R.id.ll_buy_third)
        // Platform 2 goods open in WebActivity titled "拼多多" rather than by a VIEW intent; platform
        // 3 does the same with "京东".
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil("pdd opened") { shadowOf(pdd).peekNextStartedActivity() != null }
        val web = pdd.started()
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("拼多多", web.getStringExtra("title"))

        val jd = open("100023456704", 3)
        jd.click(R.id.ll_buy_third)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil("jd opened") { shadowOf(jd).peekNextStartedActivity() != null }
        assertEquals("京东", jd.started().getStringExtra("title"))
    }

    @Test
    fun missingAuthorisationShowsTheAuthPopups() {
        user(memberDays = 30, tb = false, pdd = false)
        val taobao = open("652381947201", 1)
        taobao.click(R.id.ll_buy_third)
        // Each platform's buy tap shows an authorisation popup instead of buying, and nothing is
        // started for platform 2.
        waitUntil("tb auth") { shownPopup()?.findViewById<View>(R.id.tv_auth) != null }
        val pdd = open("38211546703", 2)
        pdd.click(R.id.ll_buy_third)
        waitUntil("pdd auth") { shownPopup()?.findViewById<View>(R.id.tv_auth) != null }
        assertNull(shadowOf(pdd).nextStartedActivity)
    }

    @Test
    fun memberSubsidyAsksNonMembersToOpenMembership() {
        user()
        val detail = open("652381947201", 1, "会员补贴")
        // A non-member tapping the first button under "会员补贴" gets a popup offering membership with
        // a countdown.
        detail.click(R.id.ll_buy_first)
        waitUntil("hint") { shownPopup()?.findViewById<View>(R.id.iv_open_member) != null }
        // Ten milliseconds of looper time moves the countdown before its fields are read: the hour
        // must lie in 0..23 and the milliseconds take three digits.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        val hint = shownPopup()!!
        assertTrue(hint.text(R.id.tv_hour).toInt() in 0..23)
        assertEquals(3, hint.text(R.id.tv_millisecond).length)
        hint.findViewById<View>(R.id.iv_open_member).performClick()
        assertEquals(MemberPayActivity::class.java.name, detail.started().component!!.className)
        assertNull(shownPopup())
        // Only MemberPayActivity was started; the tap does not also carry on with the purchase.
        assertNull(shadowOf(detail).nextStartedActivity)
    }

    /**
     * Taps the first buy button and returns the payment popup once its pay button exists.
     */
    private fun payPopup(detail: Activity): View {
        detail.click(R.id.ll_buy_first)
        waitUntil("pay popup") { shownPopup()?.findViewById<View>(R.id.tv_pay_money) != null }
        return shownPopup()!!
    }

    private fun pay(detail: Activity, popup: View): String {
        popup.findViewById<View>(R.id.tv_pay_money).performClick()
        waitUntil("taobao opened") { shadowOf(detail).peekNextStartedActivity() != null }
        return detail.started().dataString!!
    }

    /**
     * Reads the card balance from the server, not from the stored user.
     */
    private fun cardBalance() = runBlocking { ApiClient.createService(ApiService::class.java).getUserBalance().await().data.sqk_balance }

    @Test
    fun yanXuanPaysWithThePlainOrTheSavingsCardPopup() {
        user(memberDays = 30)
        val plain = open("652381947201", 1, "会员严选")
        val popup = payPopup(plain)
        // Without card balance the popup has no card checkbox and charges the full ¥99.00.
        assertNull(popup.findViewById<View>(R.id.cb_sqk))
        assertEquals("支付¥99.00购买", popup.text(R.id.tv_pay_money))
        assertTrue(pay(plain, popup).endsWith("&coupon=1"))

        user(memberDays = 30, sqk = 20.0)
        val cardDetail = open("652381947201", 1, "会员严选")
        val card = payPopup(cardDetail)
        assertEquals("¥20.00", card.text(R.id.tv_sqk_balance))
        // With ¥20.00 on the card the box starts checked and the price drops by the balance: 99.00
        // - 20.00 = 79.00; unchecking restores 99.00.
        assertTrue(card.findViewById<CheckBox>(R.id.cb_sqk).isChecked)
        assertEquals("支付¥79.00购买", card.text(R.id.tv_pay_money))
        card.findViewById<View>(R.id.cb_sqk).performClick()
        assertEquals("支付¥99.00购买", card.text(R.id.tv_pay_money))
        assertTrue(card.findViewById<View>(R.id.ll_bottom2).visibility == View.VISIBLE)
        // Paying with the box unchecked leaves the balance at 20.
        pay(cardDetail, card)
        assertEquals(20.0, cardBalance(), 0.001)

        // A new detail starts with the box checked again, so this payment spends all 20 and the
        // balance reaches 0.
        val used = open("652381947201", 1, "会员严选")
        pay(used, payPopup(used))
        assertEquals(0.0, cardBalance(), 0.001)
        // The stored user is updated some time after the payment, hence the wait.
        waitUntil("stored user refreshed") { (util.SpHelper.getObject(app, "user") as UserBean).data.sqk_balance == 0.0 }
    }
}
