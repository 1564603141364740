/*
 * Drives the home screen under Robolectric against the backend and checks what each tap on the
 * home tab, the discover page, the life page and the daily bargain tab starts or shows. Each test
 * builds a fresh MainActivity through main(), which first marks the server's current version as
 * ignored, and then waits for a view to fill before tapping it. Expected values come straight from
 * the same API through runBlocking, so the assertions follow whatever data the backend serves
 * rather than fixed numbers. Started screens are read from Robolectric's queue of started intents:
 * next() removes an entry, while peekNextStartedActivity leaves it for a later read.
 */
package com.elvozo.guoransheng

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.adapter.DiscoverPagerAdapter
import app.net.ApiClient
import com.elvozo.guoransheng.activity.CustomerServiceActivity
import com.elvozo.guoransheng.activity.DouYinGoodsActivity2
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.GoodsSearchActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberPayActivity
import com.elvozo.guoransheng.activity.MemberSubsidyGoodActivity
import com.elvozo.guoransheng.activity.MemberYanXuan
import com.elvozo.guoransheng.activity.MsgActivity
import com.elvozo.guoransheng.activity.OfficialGoodActivity
import com.elvozo.guoransheng.activity.YiYuanActivity
import com.elvozo.guoransheng.bean.BannerBean
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.UserBean
import com.elvozo.guoransheng.fragment.DiscoverPageFragment
import com.elvozo.guoransheng.view.BottomNaView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import fragment.DailyBargainFragment
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import retrofit2.await
import util.SpHelper
import java.util.concurrent.TimeUnit

/** J6-J9: the home tab, its discover page, the life page and the daily bargain tab. */
class HomeTest : AppTest() {
    /**
     * A getter, so every read builds a new service through ApiClient.createService rather than
     * reusing one.
     */
    private val api get() = ApiClient.createService(ApiService::class.java)

    /** The main screen, with the current version's update ignored so no update dialog starts. */
    private fun main(): MainActivity {
        agree()
        // The preference must be written before the activity is set up. runBlocking holds the test
        // thread until checkVersion answers, and the version from that answer is stored under
        // ignore_version.
        SpHelper.putString(app, "ignore_version", runBlocking { api.checkVersion("0").await() }.data.version)
        // setup() takes the activity through create, start and resume, so its fragments and first
        // requests have begun when it returns.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.discover(): DiscoverPageFragment {
        var page: DiscoverPageFragment? = null
        // Fragments are added asynchronously, so the fragment manager is polled. The captured var
        // keeps the last lookup, which is non-null once the wait ends.
        waitUntil("discover page") { page = supportFragmentManager.fragments.filterIsInstance<DiscoverPageFragment>().firstOrNull(); page != null }
        return page!!
    }

    private fun RecyclerView.tap(position: Int) {
        // findViewHolderForAdapterPosition gives null until the row is bound and laid out, so a
        // tap on a list that is still loading waits instead of failing.
        waitUntil("row $position") { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Removes the next started intent from the shadow's queue, so each started screen is checked
     * once.
     */
    private fun FragmentActivity.next(): Intent = shadowOf(this).nextStartedActivity

    /** Runs the pull action and waits until the list it reloads has been told of the answer. */
    private fun RecyclerView.afterChange(pull: () -> Unit) {
        var changed = false
        // Only onChanged is overridden, so the reload must end in notifyDataSetChanged; range
        // notifications leave the flag false. The observer is never unregistered, so each call
        // leaves one more behind.
        adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changed = true }
        })
        pull()
        // Idling the paused main looper lets the work the pull posted begin before the flag is
        // polled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitUntil("list answer") { changed }
        // Lets work posted after the notification run before the caller reads the item count or
        // pulls again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /** Authorises Taobao for the user through the backend's page, and stores the user the server then returns. */
    private fun bindRelation(user: UserBean) {
        // Calls the backend's authorisation page directly with the username as state and closes
        // the response at once, because only the server-side effect matters. This must run before
        // getUserInfo, so that the user stored afterwards already carries the relation.
        OkHttpClient().newCall(Request.Builder().url(backend.url + "api/v1.auth/tb?state=" + user.data.username).build()).execute().close()
        SpHelper.putObject(app, "user", runBlocking { api.getUserInfo().await() })
    }

    /** Shows one banner of this type, taps it, and returns the screen it starts, if any. */
    private fun DiscoverPageFragment.tapBanner(type: Int, content: String = ""): Intent? {
        val banner = requireView().findViewById<Banner<BannerBean.Data, *>>(R.id.banner)
        waitUntil("banner") { banner.visibility == View.VISIBLE }
        // Replaces the server's banners with a single item, so page 0 is this type. Its title is
        // 标题 plus the type, so type 0 gives 标题0, which the first banner assertion reads back.
        banner.setDatas(listOf(BannerBean.Data(type, "标题$type", content, "")))
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child. setDatas posts
        // an adapter update, so the wait also requires no pending updates, because until then the
        // holder at position 0 could still show the old data.
        val pages = banner.viewPager2.getChildAt(0) as RecyclerView
        waitUntil("banner page") { !pages.hasPendingAdapterUpdates() && pages.findViewHolderForAdapterPosition(0) != null }
        pages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Null when the tap starts nothing, either because the route ignores the type or because
        // the answer comes later.
        return shadowOf(requireActivity()).nextStartedActivity
    }

    @Test
    fun indexOpensSearchMessagesServiceAndShowsHotWord() {
        val main = main()
        val index = main.findViewById<View>(R.id.fl_content)
        // The first hot word from the API is what the search hint should show once the index tab
        // has loaded it.
        val hot = runBlocking { api.getHotWords().await() }.data[0].words
        waitUntil("hot word") { index.text(R.id.tv_search) == hot }
        // Each tap is checked at once: these three starts happen on the click itself, with no
        // network wait.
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
        // Waiting on the fourth price and then checking the first confirms that the strip maps
        // list order to slots 1 to 4. Prices use two decimals, so 9.9 shows as ¥9.90.
        waitUntil("member strip") { page.text(R.id.tvGoodsPrice4) == "¥%.2f".format(member[3].finish_price) }
        assertEquals("¥%.2f".format(member[0].finish_price), page.text(R.id.tvGoodsPrice1))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.banner).visibility)
        val superList = page.findViewById<RecyclerView>(R.id.rvSuper)
        // The tapped second item must match the second entry of page 1 (size 10, category 0) from
        // getSuperSubsidyGoods.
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
        // Goods from the today list carry no activity tag, unlike the super list.
        assertNull(todayDetail.getStringExtra("activityTag"))
        val refresh = page.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // The expected count after one more page: if page 2 holds 15 goods, 20 + 15 = 35.
        val total = 20 + runBlocking { api.getTodayWorthBuyGoods(2, 20).await() }.data.size
        today.afterChange { refresh.autoLoadMore() }
        assertEquals(total, today.adapter!!.itemCount)
        // The load for page 3 still notifies the adapter but adds nothing, so the count stays at
        // the total.
        today.afterChange { refresh.autoLoadMore() }
        assertEquals(total, today.adapter!!.itemCount)
        // After that empty page, autoLoadMore returns false. The refresh afterwards resets the
        // list to page 1's 20 rows.
        assertFalse("page 3 failed: no more to load", refresh.autoLoadMore())
        today.afterChange { refresh.autoRefresh() }
        assertEquals(20, today.adapter!!.itemCount)
    }

    @Test
    fun shortcutGridNeedsLoginAndTheTaobaoRelation() {
        val guest = main()
        val guestGrid = guest.discover().requireView().findViewById<RecyclerView>(R.id.rvFun)
        // As a guest, shortcut 3 opens its screen directly, while shortcut 1 goes to login.
        guestGrid.tap(3)
        assertEquals(DouYinGoodsActivity2::class.java.name, guest.next().component!!.className)
        guestGrid.tap(1)
        assertEquals(LoginActivity::class.java.name, guest.next().component!!.className)

        // login() runs before main(), so the new screen reads the logged-in user at launch.
        val user = login()
        val main = main()
        val grid = main.discover().requireView().findViewById<RecyclerView>(R.id.rvFun)
        // Tap 2 is repeated because the grid acts only once the activity URLs have loaded. Without
        // the relation, the tap then shows the auth popup instead of opening a page.
        waitUntil("urls, then the auth popup") { grid.tap(2); shownPopup()?.findViewById<View>(R.id.tv_auth) != null }
        grid.tap(0)
        // Shortcut 0 starts nothing for this user. peek leaves the queue as it is for the next
        // check.
        assertNull(shadowOf(main).peekNextStartedActivity())
        grid.tap(4)
        val life = main.next()
        assertEquals("生活馆", life.getStringExtra("title"))
        // The life page URL carries the username as machine_code, with & on both sides.
        assertTrue(life.getStringExtra("url")!!.contains("&machine_code=${user.data.username}&"))

        bindRelation(user)
        val related = main()
        val relatedGrid = related.discover().requireView().findViewById<RecyclerView>(R.id.rvFun)
        val urls = runBlocking { api.getActivityList().await() }.data
        // With the relation bound, shortcut 1 opens urls[1] and shortcut 2 opens urls[2] through
        // ACTION_VIEW. peek polls without removing anything, so next() below still gets the
        // intent.
        waitUntil("urls") { relatedGrid.tap(1); shadowOf(related).peekNextStartedActivity() != null }
        val tmall = related.next()
        assertEquals(Intent.ACTION_VIEW, tmall.action)
        assertEquals(urls[1].url, tmall.dataString)
        relatedGrid.tap(2)
        assertEquals(urls[2].url, related.next().dataString)
    }

    @Test
    fun bannerRoutesByType() {
        val guest = main().discover()
        // Type 0 opens a page titled with the banner's own title.
        assertEquals("标题0", guest.tapBanner(0, "http://x")!!.getStringExtra("title"))
        for (type in listOf(1, 2, 3, 5, 12)) assertEquals(LoginActivity::class.java.name, guest.tapBanner(type)!!.component!!.className)
        val screens = mapOf(4 to DouYinGoodsActivity2::class, 6 to MemberSubsidyGoodActivity::class, 7 to OfficialGoodActivity::class,
            8 to MemberYanXuan::class, 10 to YiYuanActivity::class)
        for ((type, screen) in screens) assertEquals(screen.java.name, guest.tapBanner(type)!!.component!!.className)
        val sign = guest.tapBanner(9)!!
        assertEquals("签到神单", sign.getStringExtra("title"))
        assertEquals(ApiClient.baseUrl + "api/v1.h5/signRepack", sign.getStringExtra("url"))
        assertNull(guest.tapBanner(13))
        // Type 11 looks up the goods id in content; an unknown id ends in a toast and starts no
        // screen.
        guest.tapBanner(11, "nothing")
        waitUntil("toast") { lastToast() == "商品不存在" }
        // The backend answers once the tap is back: a fast answer would start the detail inside it.
        synchronized(backend) { assertNull(guest.tapBanner(11, "652381947228")) }
        // The detail starts only after the backend answers, so it is polled with peek and then
        // taken.
        waitUntil("detail") { shadowOf(guest.requireActivity()).peekNextStartedActivity() != null }
        val detail = shadowOf(guest.requireActivity()).nextStartedActivity
        assertEquals("652381947228", (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)

        // A logged-in user with the relation gets different routes: 12 opens payment, 5 opens the
        // life page and 1 starts nothing.
        bindRelation(login())
        val user = main().discover()
        assertEquals(MemberPayActivity::class.java.name, user.tapBanner(12)!!.component!!.className)
        assertEquals("生活馆", user.tapBanner(5)!!.getStringExtra("title"))
        assertNull(user.tapBanner(1))
        val urls = runBlocking { api.getActivityList().await() }.data
        // Type 3 maps to urls[2] and type 2 to urls[1]. Taps made before the URLs load start
        // nothing, hence the repeated tap.
        waitUntil("urls") { user.tapBanner(3)?.dataString == urls[2].url }
        assertEquals(urls[1].url, user.tapBanner(2)!!.dataString)
    }

    @Test
    fun lifePageLoadsTheSignedUrl() {
        val main = main()
        // createFragment builds the life page for position 0 directly, without the discover tabs.
        // commitNow makes its view exist when the call returns.
        val life = DiscoverPagerAdapter(main, listOf("生活馆")).createFragment(0)
        main.supportFragmentManager.beginTransaction().add(R.id.fl_content, life).commitNow()
        // The WebView is the first child of sv_live and has no id of its own, so it is found by
        // position.
        val web = life.requireView().findViewById<android.view.ViewGroup>(R.id.sv_live).getChildAt(0) as WebView
        val url = shadowOf(web).lastLoadedUrl
        // With no user logged in, the expected prefix carries machine_code=1. The timestamp after
        // the prefix varies, so only the prefix is compared, and the URL itself is the failure
        // message.
        assertTrue(url, url.startsWith("https://tq.jfshou.cn/seller/app/classify?distribution_code=YOUR_DISTRIBUTION_CODE&machine_code=1&timestamp="))
    }

    @Test
    fun dailyBargainTabListsOneYuanGoods() {
        val main = main()
        val nav = main.findViewById<BottomNaView>(R.id.bottomNav)
        // Selecting the third menu item shows the daily bargain tab. Its fragment is created
        // lazily, so the wait needs both the fragment and its view.
        nav.selectedItemId = nav.menu.getItem(2).itemId
        var tab: DailyBargainFragment? = null
        waitUntil("tab") { tab = main.supportFragmentManager.fragments.filterIsInstance<DailyBargainFragment>().firstOrNull(); tab?.view != null }
        val rows = tab!!.requireView().findViewById<RecyclerView>(R.id.rv_goods)
        val goods = runBlocking { api.yiYuanGoodsList(1, 20).await() }.data
        // The row count must equal page 1 of size 20 from yiYuanGoodsList, and once rows exist the
        // empty view stays gone.
        waitUntil("rows") { rows.adapter!!.itemCount == goods.size }
        rows.tap(0)
        val detail = main.next()
        assertEquals("1元秒杀", detail.getStringExtra("activityTag"))
        assertEquals(goods[0].goods_id, (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)
        assertEquals(View.GONE, tab!!.requireView().findViewById<View>(R.id.ll_empty).visibility)
    }
}
