/*
 * Exercises the search tab of MainActivity and GoodsSearchActivity: hot-word chips, a passed-in
 * jump hint, suggestions while typing, search history and how it persists, the platform, sort and
 * coupon filters, and the login-then-authorise path after an empty result. A search is started by
 * clicking a view, and search then waits for both loading layouts to go before rows are read.
 * Results are checked against a direct searchGoods call with the same filters, cut to the number
 * of rows laid out.
 */
package com.elvozo.guoransheng

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.net.ApiClient
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.GoodsSearchActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MsgActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.view.BottomNaView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import retrofit2.await
import util.SpHelper
import java.util.concurrent.TimeUnit

/** J15 and J16: the search tab and the goods search screen. */
class SearchTest : AppTest() {
    /**
     * The default empty Intent carries no jumpHint, so the screen opens with an empty search box.
     */
    private fun open(intent: Intent = Intent()): ActivityController<GoodsSearchActivity> =
        Robolectric.buildActivity(GoodsSearchActivity::class.java, intent).setup()

    private val Activity.edit get() = findViewById<EditText>(R.id.searchEdit)

    /** Clicks the view and waits until the search it starts has its answer shown. */
    private fun Activity.search(id: Int) = search(findViewById<View>(id))

    private fun Activity.search(view: View) {
        view.performClick()
        // If neither loading layout was ever shown, this wait passes at once. The extra 100 ms
        // idle that follows is what lets the results be laid out before rows are read.
        waitUntil("results") { listOf(R.id.loadingLayout, R.id.resultLoadingLayout).all { findViewById<View>(it).visibility == View.GONE } }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    /** The result rows laid out now. */
    private fun Activity.rows(): List<View> = findViewById<RecyclerView>(R.id.goodsRecycler).let { list ->
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The goods titles of those rows, after their platform tag. */
    private fun Activity.titles() = rows().map { it.text(R.id.tv_goods_title).substringAfterLast(">") }

    /** What the server answers to these filters, cut to the rows shown. */
    private fun Activity.expected(keyword: String, platform: Int, sort: Int, coupon: Int) = runBlocking {
        // Page 1 with 20 items, awaited inside runBlocking so the test gets the server's answer
        // synchronously.
        ApiClient.createService(ApiService::class.java).searchGoods(1, 20, keyword, platform, sort, coupon).await()
    }.data.map { it.goods_title }.take(rows().size)

    private fun Activity.history(): List<String> = findViewById<ViewGroup>(R.id.historyFlow).let { flow ->
        (0 until flow.childCount).map { (flow.getChildAt(it) as? TextView)?.text?.toString() ?: "arrow" }
    }

    @Test
    fun searchTabChipsOpenTheSearchAndItsMessageIconNeedsLogin() {
        agree()
        for (loggedIn in listOf(false, true)) {
            if (loggedIn) login()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val nav = main.findViewById<BottomNaView>(R.id.bottomNav)
            nav.selectedItemId = nav.menu.getItem(1).itemId
            // A missing fl_keywords counts as zero chips, so the wait keeps going until the tab's
            // view exists.
            waitUntil("hot words") { (main.findViewById<ViewGroup>(R.id.fl_keywords)?.childCount ?: 0) > 0 }
            val chips = main.findViewById<ViewGroup>(R.id.fl_keywords)
            assertEquals((chips.getChildAt(0) as TextView).text, main.findViewById<TextView>(R.id.tv_hot_keyword).text)
            chips.getChildAt(1).performClick()
            val search = shadowOf(main).nextStartedActivity
            assertEquals(GoodsSearchActivity::class.java.name, search.component!!.className)
            assertEquals((chips.getChildAt(1) as TextView).text.toString(), search.getStringExtra("jumpHint"))
            main.findViewById<View>(R.id.img_msg).performClick()
            val target = if (loggedIn) MsgActivity::class.java else LoginActivity::class.java
            assertEquals(target.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun jumpHintIsSearchedAndARowOpensTheDetail() {
        // The hint is put into the box and searched at once, so every title shown contains it.
        val search = open(Intent().putExtra("jumpHint", "开衫")).get()
        waitUntil("results") { search.rows().isNotEmpty() }
        assertEquals("开衫", search.edit.text.toString())
        assertTrue(search.titles().all { "开衫" in it })
        search.rows()[0].performClick()
        val detail = shadowOf(search).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(search.titles()[0], (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_title)
    }

    @Test
    fun emptyBoxSearchesTheHintAndTypingSuggestsWords() {
        val search = open().get()
        waitUntil("hot words") { search.findViewById<ViewGroup>(R.id.hotFlow).childCount > 0 }
        val hint = (search.findViewById<ViewGroup>(R.id.hotFlow).getChildAt(0) as TextView).text.toString()
        // The first hot word becomes the box's hint, and searching with an empty box uses it and
        // records it as the only history entry.
        assertEquals(hint, search.edit.hint.toString())
        search.search(R.id.searchButton)
        assertEquals(hint, search.edit.text.toString())
        assertEquals(listOf(hint), search.history())
        val hot = search.findViewById<ViewGroup>(R.id.hotFlow).getChildAt(1) as TextView
        search.search(hot)
        assertEquals(hot.text.toString(), search.edit.text.toString())

        search.edit.requestFocus()
        search.edit.setText("牛仔")
        // The suggestion panel appears as soon as text is set. Its entries arrive later, so the
        // wait is for the first one to contain the typed word.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.suggestionLayout).visibility)
        val words = search.findViewById<RecyclerView>(R.id.suggestionRecycler)
        waitUntil("suggestions") {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            words.childCount > 0 && "牛仔" in words.getChildAt(0).text(R.id.tv_content)
        }
        val word = words.getChildAt(0).text(R.id.tv_content)
        words.getChildAt(0).performClick()
        waitUntil("results") { search.rows().isNotEmpty() && search.edit.text.toString() == word }
    }

    @Test
    fun historyKeepsFifteenNewestFirstFoldsToSevenAndIsSaved() {
        val words = listOf("女装", "男装", "内衣", "美妆", "配饰", "鞋品", "箱包", "儿童", "母婴", "居家", "美食", "数码", "家电", "车品", "文体")
        // Stored oldest first under historyRecordList; the screen shows them newest first.
        SpHelper.putObject(app, "historyRecordList", ArrayList(words))
        var screen = open()
        val search = screen.get()
        // Folded, only the newest seven show, followed by the arrow.
        assertEquals(words.reversed().take(7) + "arrow", search.history())
        search.edit.setText("内衣")
        search.search(R.id.searchButton)
        search.edit.setText("开衫")
        search.search(R.id.searchButton)
        // Searching 内衣 again moves it to the front instead of adding a duplicate, and 开衫 goes in
        // front of it. That leaves 16 words, so the oldest, 女装, drops off and the list stays at
        // 15: the 14 remaining words after removing 内衣 are cut to 13.
        val newest = listOf("开衫", "内衣") + (words.reversed() - "内衣").take(13)
        assertEquals(newest.take(7) + "arrow", search.history())
        // Child 7 is the arrow, and clicking it unfolds all 15 words.
        search.findViewById<ViewGroup>(R.id.historyFlow).getChildAt(7).performClick()
        assertEquals(newest + "arrow", search.history())
        screen.pause().stop().destroy()

        screen = open()
        // A new screen shows the saved list folded again.
        assertEquals(newest.take(7) + "arrow", screen.get().history())
        screen.get().findViewById<View>(R.id.clearHistoryIcon).performClick()
        assertEquals(emptyList<String>(), screen.get().history())
        screen.pause().stop().destroy()
        // Clearing is saved too, so a fresh screen has no history.
        assertEquals(emptyList<String>(), open().get().history())
    }

    @Test
    fun platformSortAndCouponFiltersReachTheServer() {
        val search = open(Intent().putExtra("jumpHint", "女")).get()
        waitUntil("results") { search.rows().isNotEmpty() }
        // The defaults are platform 1, sort 0 and no coupon.
        assertEquals(search.expected("女", 1, 0, 0), search.titles())
        search.search(R.id.sortSalesLayout)
        assertEquals(search.expected("女", 1, 1, 0), search.titles())
        search.search(R.id.sortPriceLayout)
        assertEquals(search.expected("女", 1, 2, 0), search.titles())
        // Each filter adds to the previous ones: sales sets sort 1, price sets sort 2, and the
        // coupon toggle sets coupon 1 and ticks the box.
        search.search(R.id.couponToggleLayout)
        assertTrue(search.findViewById<CheckBox>(R.id.couponCheckBox).isChecked)
        assertEquals(search.expected("女", 1, 2, 1), search.titles())
        // a second page, empty here, keeps the first
        val first = search.titles()
        search.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore()
        // The wait below is already true before page 2 answers, so this 2-second idle is what lets
        // an empty second page arrive before the titles are compared.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitUntil("page 2") { search.titles() == first }
        search.edit.setText("男")
        search.search(R.id.platformJdLayout)
        assertTrue(search.titles().isNotEmpty())
        // Switching to platform 3 with a new keyword keeps sort 2 and coupon 1.
        assertEquals(search.expected("男", 3, 2, 1), search.titles())
    }

    @Test
    fun emptyPinduoduoResultLeadsToLoginAndAuthThenSearchesAgain() {
        agree()
        // The shadow package manager gets this package, so the app finds it installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.xunmeng.pinduoduo"
            applicationInfo = ApplicationInfo().apply { packageName = "com.xunmeng.pinduoduo" }
        })
        val screen = open(Intent().putExtra("jumpHint", "纯棉"))
        val search = screen.get()
        search.search(R.id.platformPddLayout)
        waitUntil("empty result") { search.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
        waitUntil("auth popup") { shownPopup()?.findViewById<View>(R.id.tv_auth) != null }
        shownPopup()!!.findViewById<View>(R.id.tv_auth).performClick()
        val loginIntent = shadowOf(search).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, loginIntent.intent.component!!.className)
        // The login is started for a result with request code 100, and the test feeds RESULT_OK
        // back after logging in.
        assertEquals(100, loginIntent.requestCode)

        login()
        shadowOf(search).receiveResult(loginIntent.intent, Activity.RESULT_OK, Intent())
        var page: android.net.Uri? = null
        // nextStartedActivity hands back one intent per call, so the loop keeps taking them until
        // one carries the authorisation page as its data.
        waitUntil("auth page") { page = shadowOf(search).nextStartedActivity?.data; page != null }
        // Fetching that page over HTTP does on the backend what opening it in a browser would do.
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(page.toString()).build()).execute().close()
        // The backend answers once onResume is done: the search reads the flag that the answer clears.
        synchronized(backend) { screen.pause().resume() }
        // After the success toast, the search runs again on platform 2 and matches the server's
        // answer.
        waitUntil("search again") { ShadowToast.showedToast("授权成功") && search.rows().isNotEmpty() }
        assertEquals(search.expected("纯棉", 2, 0, 0), search.titles())
    }
}
