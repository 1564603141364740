/*
 * Checks MainActivity's tab host, its index extra, its double-back exit, and what it loads or
 * toasts around the stored user and a freed order. shown() finds the one visible tab fragment by
 * type, because the home tab's pager fragments share the same fragment manager. Every test calls
 * agree() before building the activity.
 */
package com.elvozo.guoransheng

import android.content.Intent
import androidx.fragment.app.Fragment
import app.fragment.IndexFragment
import app.fragment.MyFragment
import app.fragment.SearchPageFragment
import com.elvozo.guoransheng.view.BottomNaView
import fragment.DailyBargainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import api.ApiService
import app.net.ApiClient
import com.elvozo.guoransheng.bean.OrderBean
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import retrofit2.await

/** J2: the main screen's four tabs and the double back that exits. */
class MainTest : AppTest() {
    /**
     * Listed in bottom menu order: item 0 shows IndexFragment and item 3 shows MyFragment.
     */
    private val tabs = listOf(IndexFragment::class, SearchPageFragment::class, DailyBargainFragment::class, MyFragment::class)

    /** The one tab fragment showing now (the home tab's pager pages sit beside the tabs). */
    private fun MainActivity.shown(): Fragment =
        supportFragmentManager.fragments.single { f -> tabs.any { it.isInstance(f) } && f.isAdded && !f.isHidden }

    @Test
    fun bottomTabsSwitchTheirFragments() {
        agree()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.shown() is IndexFragment)
        val nav = main.findViewById<BottomNaView>(R.id.bottomNav)
        val expected = listOf(SearchPageFragment::class, DailyBargainFragment::class, MyFragment::class, IndexFragment::class)
        // Visits items 1, 2 and 3, then back to 0, each paired with the fragment it should show.
        for ((index, type) in listOf(1, 2, 3, 0).zip(expected)) {
            nav.selectedItemId = nav.menu.getItem(index).itemId
            waitUntil("tab $index") { type.isInstance(main.shown()) }
        }
    }

    @Test
    fun aFetchedOrderFreedMeanwhileIsToastedOnResume() {
        agree()
        login()
        val api = ApiClient.createService(ApiService::class.java)
        // The getGoodsUrl call comes first so that the order list the screen fetches is not empty.
        // Removing the sticky event means the wait below can only see one posted by this screen.
        runBlocking { api.getGoodsUrl("100023456704", 3, 0, 0, 0).await() }
        EventBus.getDefault().removeStickyEvent(OrderBean::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = controller.get().findViewById<BottomNaView>(R.id.bottomNav)
        nav.selectedItemId = nav.menu.getItem(1).itemId
        // Opening tab 1 leads to a sticky OrderBean being posted, and the wait holds out for one
        // with code 0.
        waitUntil("latest order") { EventBus.getDefault().getStickyEvent(OrderBean::class.java)?.code == 0 }
        // A friend's help frees the order while the app is in the background.
        val order = EventBus.getDefault().getStickyEvent(OrderBean::class.java).data[0]
        runBlocking { api.updatePdStatus(order.id, order.goods_platform).await() }
        // Pausing and resuming runs onResume again, which must notice the freed order and toast
        // it.
        controller.pause().resume()
        waitUntil("freed toast") { lastToast() == "分享成功，该订单已免拼" }
    }

    @Test
    fun indexExtraPicksTheFirstTab() {
        agree()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("index", 3)).setup().get()
        assertTrue(main.shown() is MyFragment)
    }

    @Test
    fun secondBackWithinTwoSecondsExits() {
        agree()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onBackPressed()
        assertEquals("再按一次退出程序", lastToast())
        assertFalse(main.isFinishing)
        // A real sleep of 2.1 s passes the two-second window, so the next back counts as a first
        // press again; only the third, right after it, exits.
        Thread.sleep(2100)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun launchLoadsTheStoredUser() {
        agree()
        val user = login()
        // Removing the stored user while the login stays lets the launch be seen fetching it
        // again.
        util.SpHelper.remove(app, "user")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("user stored") { util.SpHelper.getObject(app, "user") != null }
        assertEquals(user.data.grs_id, (util.SpHelper.getObject(app, "user") as com.elvozo.guoransheng.bean.UserBean).data.grs_id)
    }
}
