package com.elvozo.guoransheng

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ClipboardUtils
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.GoodsSearchActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberSubsidyGoodActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.UserBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import util.SpHelper
import java.util.concurrent.TimeUnit

/** J4 and J5: what every screen does on resume, the copied goods text and the auth re-check. */
class ClipboardTest : AppTest() {
    private val title = "春秋新款宽松显瘦针织开衫女百搭外套" // goods 652381947201 on Taobao

    private fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun clipboard() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Copies the text in another app, comes back to the screen and waits out the recognition. */
    private fun recognise(screen: ActivityController<*>, text: String) {
        clipboard().setPrimaryClip(ClipData.newPlainText("", text))
        screen.pause().resume()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /** Waits for the popup that holds this view. */
    private fun popup(id: Int): View {
        waitUntil("popup") { shownPopup()?.findViewById<View>(id) != null }
        return shownPopup()!!
    }

    /** The activity started last; the ones before it are dropped. */
    private fun Activity.started(): Intent = generateSequence { shadowOf(this).nextStartedActivity }.toList().first()

    private fun Activity.click(popup: View, id: Int): Intent {
        popup.findViewById<View>(id).performClick()
        return started()
    }

    @Test
    fun copiedGoodsShowTheComparePopupAndOnceCollectedAnHourTheGoodsPopup() {
        agree()
        val phone = newPhone()
        login(phone)
        val main = main()
        recognise(main, "【淘宝】$title https://m.tb.cn/h.5xYz")
        val compare = popup(R.id.tv_collect)
        assertEquals("淘宝比价商品", compare.text(R.id.tv_title))
        assertEquals("淘宝比价订单返现为¥5.94，建议先收藏1小时后购买，可返现为¥11.88", compare.text(R.id.tv_content))
        compare.findViewById<View>(R.id.tv_collect).performClick()
        waitUntil("collected") { lastToast() == "已收藏" }

        backend.backdateCollects(phone, 3_600_000)
        recognise(main, title)
        val goods = popup(R.id.tv_look_goods)
        assertTrue(goods.text(R.id.tv_goods_title).endsWith(title))
        assertEquals("30元", goods.text(R.id.tv_goods_coupon))
        val detail = main.get().click(goods, R.id.tv_look_goods)
        assertEquals(GoodsDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("652381947201", (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)
    }

    @Test
    fun helpCountdownStopsWhenItsScreenCloses() {
        agree()
        val inviter = login()
        login()
        val main = main()
        recognise(main, "快来帮我助力！复制整段文字打开APP即可助力 ￥${inviter.data.grs_id}￥")
        val success = popup(R.id.tv_remain_string)
        main.pause().stop().destroy()
        val shown = success.text(R.id.tv_remain_string)
        // The countdown reads the wall clock, so a running timer would show a new second by now.
        Thread.sleep(1100)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(shown, success.text(R.id.tv_remain_string))
    }

    @Test
    fun eachAnswerCodeLeadsToItsPopup() {
        agree()
        val inviter = login()
        val main = main()
        val screen = main.get()
        // code 0 not yet collected: buying now passes the lower commission on to the detail
        recognise(main, title)
        val item = screen.click(popup(R.id.tv_buy), R.id.tv_buy).getSerializableExtra("item") as GoodsListBean.Data
        assertEquals(5.94f, item.goods_commission)
        // code 199 on another screen, a link to goods not in the catalogue: search its text on its platform
        val other = Robolectric.buildActivity(GoodsSearchActivity::class.java).setup()
        recognise(other, "https://m.tb.cn/h.5xYz 针织开衫")
        val found = popup(R.id.tv_search)
        assertEquals("券30元", found.text(R.id.tv_goods_coupon))
        val search = other.get().click(found, R.id.tv_search)
        assertEquals(GoodsSearchActivity::class.java.name, search.component!!.className)
        assertEquals(1, search.getIntExtra("goods_platform", 0))
        assertEquals("https://m.tb.cn/h.5xYz 针织开衫", search.getStringExtra("text"))
        val results = Robolectric.buildActivity(GoodsSearchActivity::class.java, search).setup()
        waitUntil("search") { results.get().findViewById<RecyclerView>(R.id.goodsRecycler).adapter!!.itemCount == 1 }
        listOf(results, other).forEach { it.pause().stop().destroy() }
        // code 200, a help pass-phrase: another user's helps once a day, and only when logged in
        val phrase = "快来帮我助力！复制整段文字打开APP即可助力 ￥${inviter.data.grs_id}￥"
        login()
        recognise(main, phrase)
        val success = popup(R.id.tv_remain_string)
        val remain = success.text(R.id.tv_remain_string)
        assertTrue(remain.matches(Regex("还剩 \\d\\d:\\d\\d:\\d\\d 到期")))
        waitUntil("a tick") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); success.text(R.id.tv_remain_string) < remain }
        assertEquals(MemberSubsidyGoodActivity::class.java.name, screen.click(success, R.id.tv_buy).component!!.className)
        recognise(main, phrase)
        val fail = popup(R.id.tv_invite)
        assertEquals("今天已经为TA助力过了", fail.text(R.id.tv_content))
        assertEquals(MemberSubsidyGoodActivity::class.java.name, screen.click(fail, R.id.tv_invite).component!!.className)
        SpHelper.putString(app, "token", "expired")
        recognise(main, phrase)
        waitUntil("help refused") { lastToast() == "请先登录" }
        SpHelper.remove(app, "token")
        recognise(main, phrase)
        assertEquals(LoginActivity::class.java.name, screen.click(popup(R.id.tv_ok), R.id.tv_ok).component!!.className)
        // any other answer, and the app's own copies, show nothing
        recognise(main, "今天天气不错")
        waitUntil("answer") { clipboard().primaryClip!!.getItemAt(0).text.isEmpty() }
        ClipboardUtils.copyText(title)
        main.pause().resume()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(title, clipboard().primaryClip!!.getItemAt(0).text)
        assertNull(shownPopup())
    }

    @Test
    fun taobaoAuthPageIsOpenedAndTheReturnRechecksTheUser() {
        agree()
        val user = login()
        val main = main()
        main.get().showTbAuthPopup()
        val page = main.get().click(popup(R.id.tv_auth), R.id.tv_auth)
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.startsWith("https://oauth.taobao.com/authorize?"))
        // the user grants access, and Taobao sends them on to the redirect page
        val state = page.data!!.getQueryParameter("state")
        assertEquals(user.data.username, state)
        get(page.data!!.getQueryParameter("redirect_uri") + "?state=" + state)
        main.pause().resume()
        waitUntil("re-check") { lastToast() == "授权成功" }
        assertTrue((SpHelper.getObject(app, "user") as UserBean).data.relation_id.isNotEmpty())
    }

    @Test
    fun pinduoduoAuthAndTheRecheckOutcomes() {
        agree()
        login()
        val main = main()
        val screen = main.get()
        // no Pinduoduo app: asked to install it, and the return finds no auth
        screen.showPddAuthPopup()
        popup(R.id.tv_auth).findViewById<View>(R.id.tv_auth).performClick()
        waitUntil("install hint") { lastToast() == "请先安装拼多多APP" }
        main.pause().resume()
        waitUntil("re-check") { lastToast() == "授权失败" }
        // a Taobao return with no relation bound fails too
        ShadowToast.reset()
        screen.showTbAuthPopup()
        screen.click(popup(R.id.tv_auth), R.id.tv_auth)
        main.pause().resume()
        waitUntil("re-check") { lastToast() == "授权失败" }
        // with the app, its auth page opens; granting it is found on return
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.xunmeng.pinduoduo"
            applicationInfo = ApplicationInfo().apply { packageName = "com.xunmeng.pinduoduo" }
        })
        screen.showPddAuthPopup()
        popup(R.id.tv_auth).findViewById<View>(R.id.tv_auth).performClick()
        var page: Uri? = null
        waitUntil("auth page") { page = shadowOf(screen).nextStartedActivity?.data; page != null }
        get(page.toString())
        main.pause().resume()
        waitUntil("re-check") { lastToast() == "授权成功" }
        assertEquals(1, (SpHelper.getObject(app, "user") as UserBean).data.pdd_auth)
    }

    private fun get(url: String) =
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().close()
}
