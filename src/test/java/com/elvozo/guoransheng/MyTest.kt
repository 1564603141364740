/*
 * Checks the My tab of MainActivity for a guest, a logged-in user and a super member, along with
 * its entry links, banner routes, group-buy order panel and customer-service card. openMyTab
 * agrees, builds MainActivity into controller, selects the fourth tab and waits for MyFragment and
 * its banner. Every other helper reads that view or the activities its taps start. nextStarted
 * drains started intents past t7.UpdateActivity, and clickOpens taps a view and returns the class
 * it started. Album answers the "media" authority, so the album save can be checked by the bytes
 * written.
 */
package com.elvozo.guoransheng

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.fragment.MyFragment
import app.net.ApiClient
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.UtilsTransActivity
import com.elvozo.guoransheng.activity.CustomerServiceActivity
import com.elvozo.guoransheng.activity.GoodsCollectActivity
import com.elvozo.guoransheng.activity.IncomeActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberPayActivity
import com.elvozo.guoransheng.activity.MemberSubsidyGoodActivity
import com.elvozo.guoransheng.activity.MsgActivity
import com.elvozo.guoransheng.activity.OrderActivity
import com.elvozo.guoransheng.activity.RedPacketActivity
import com.elvozo.guoransheng.activity.SettingActivity
import com.elvozo.guoransheng.activity.SqkRecordActivity
import com.elvozo.guoransheng.activity.WebActivity
import com.elvozo.guoransheng.view.BottomNaView
import com.youth.banner.Banner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import retrofit2.await
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** J22: the My tab, logged out and logged in, its links, banner and group-buy order panel. */
class MyTest : AppTest() {
    /**
     * Set only by openMyTab, so main and the pause/resume cycle need openMyTab first.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads the activity from the controller on each access.
     */
    private val main get() = controller.get()
    private val api get() = ApiClient.createService(ApiService::class.java)

    /** Opens the main screen and taps the My tab, then waits for the user and the banner. */
    private fun openMyTab(): View {
        agree()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = main.findViewById<BottomNaView>(R.id.bottomNav)
        nav.selectedItemId = nav.menu.getItem(3).itemId
        // The fragment is added after the tab selection, so the test waits for it before
        // requireView.
        waitUntil("my tab") { main.supportFragmentManager.fragments.any { it is MyFragment } }
        val my = main.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
        waitUntil("banner") { my.findViewById<View>(R.id.banner).visibility == View.VISIBLE }
        return my
    }

    /** The next activity started, past the update dialog of the launch check. */
    private fun nextStarted(): Intent = generateSequence { shadowOf(app).nextStartedActivity }
        .first { it.component?.className != t7.UpdateActivity::class.java.name }

    /**
     * If the tap starts nothing, the sequence in nextStarted ends at the first null, and first()
     * throws NoSuchElementException, failing the test.
     */
    private fun View.clickOpens(id: Int): String {
        findViewById<View>(id).performClick()
        return nextStarted().component!!.className
    }

    @Test
    fun guestEntriesLeadToLoginExceptCustomerService() {
        val my = openMyTab()
        assertEquals(View.VISIBLE, my.findViewById<View>(R.id.ll_login).visibility)
        assertEquals(View.GONE, my.findViewById<View>(R.id.cl_user_info).visibility)
        // A guest sees a total of 0.00.
        assertEquals("0.00元", my.text(R.id.tv_coupon_total))
        // Every listed entry sends a guest to login. Customer service, checked next, is the one
        // that does not.
        for (id in listOf(R.id.iv_msg, R.id.ll_setting, R.id.iv_avatar, R.id.ll_login, R.id.ll_member_pay, R.id.tv_income,
            R.id.iv_income, R.id.ll_order, R.id.ll_red_packet, R.id.ll_collect)) {
            assertEquals(LoginActivity::class.java.name, my.clickOpens(id))
        }
        assertEquals(CustomerServiceActivity::class.java.name, my.clickOpens(R.id.ll_customer_service))
        // For a guest, the membership banner page also leads to login.
        tapBanner(my, "开通会员")
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun memberSeesTheAccountAndItsLinks() {
        // login returns the stored user, whose nickname and grs_id the tab must show.
        val user = login()
        val my = openMyTab()
        assertEquals(View.GONE, my.findViewById<View>(R.id.ll_login).visibility)
        assertEquals(user.data.nickname, my.text(R.id.tv_nickname))
        assertEquals("优享号：" + user.data.grs_id, my.text(R.id.tv_grs_id))
        // A user not made a member by the backend shows the ordinary level.
        assertEquals("普通会员", my.text(R.id.tv_member_level))
        val links = mapOf(
            R.id.iv_msg to MsgActivity::class, R.id.ll_setting to SettingActivity::class, R.id.ll_member_pay to MemberPayActivity::class,
            R.id.tv_income to IncomeActivity::class, R.id.iv_income to IncomeActivity::class, R.id.ll_order to OrderActivity::class,
            R.id.ll_red_packet to RedPacketActivity::class, R.id.ll_collect to GoodsCollectActivity::class,
            R.id.ll_customer_service to CustomerServiceActivity::class, R.id.tv_sqk_record to SqkRecordActivity::class
        )
        // Each entry must start exactly its mapped activity; another class or nothing started
        // fails the assertion.
        for ((id, type) in links) assertEquals(type.java.name, my.clickOpens(id))
    }

    @Test
    fun superMemberShowsExpiryBalanceAndTotals() {
        val phone = newPhone()
        login(phone)
        // makeMember with 30, a savings-card charge of 12.5, and one purchase whose order is set
        // to status 4 give the super-member card its figures.
        backend.makeMember(phone, 30)
        backend.addSqk(phone, 12.5)
        runBlocking {
            api.getGoodsUrl("100023456704", 3, 0, 0, 0).await()
            backend.setOrderStatus(api.getOrderList(1, 10, "").await().data[0].id, 4)
        }
        val my = openMyTab()
        // The super-member card replaces the normal one once the user has been read.
        waitUntil("super member") { my.findViewById<View>(R.id.cl_super_member).visibility == View.VISIBLE }
        assertEquals(View.GONE, my.findViewById<View>(R.id.cl_normal_member).visibility)
        assertEquals("超级会员", my.text(R.id.tv_member_level))
        val user = util.SpHelper.getObject(app, "user") as com.elvozo.guoransheng.bean.UserBean
        // member_time is in seconds; times 1000 gives the milliseconds Date takes, formatted in
        // the default locale.
        val expiry = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(user.data.member_time * 1000))
        assertEquals("超级会员至 $expiry", my.text(R.id.tv_member_expire))
        // The savings-card balance shows two decimals and no unit.
        assertEquals("12.50", my.text(R.id.tv_member_sqk_balance))
        assertEquals("50.00元", my.text(R.id.tv_coupon_total))
        assertEquals("22.92元", my.text(R.id.tv_commission_total))
        assertEquals(MemberPayActivity::class.java.name, my.clickOpens(R.id.cl_super_member))
        assertEquals(SqkRecordActivity::class.java.name, my.clickOpens(R.id.tv_member_sqk_record))
    }

    /** Taps the banner page with this title (again if a later banner answer reset the pager first). */
    private fun tapBanner(my: View, title: String) {
        val banner = my.findViewById<Banner<*, *>>(R.id.banner)
        val list = banner.viewPager2.getChildAt(0) as RecyclerView
        var page: View? = null
        waitUntil("banner $title") {
            val adapter = banner.adapter as app.adapter.BannerImageAdapter
            // Adapter positions are the real data index plus one, so a title at real index 0 sits
            // at position 1.
            val item = (0 until adapter.realCount).first { adapter.getData(it).title == title } + 1
            // Jumps without animation, then idles so the page gets a view holder.
            banner.setCurrentItem(item, false)
            ShadowLooper.idleMainLooper()
            page = list.findViewHolderForAdapterPosition(item)?.itemView
            // Passes only when the holder exists and the banner is still on that item. A reset by
            // a later banner answer makes waitUntil run the lambda again.
            page != null && banner.currentItem == item
        }
        page!!.performClick()
    }

    @Test
    fun bannerRoutesByItsType() {
        login()
        val my = openMyTab()
        tapBanner(my, "开通会员")
        assertEquals(MemberPayActivity::class.java.name, nextStarted().component!!.className)
        tapBanner(my, "签到神单")
        val web = nextStarted()
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The web route passes the full URL, built from ApiClient.baseUrl and the sign-in path, as
        // the "url" extra.
        assertEquals(ApiClient.baseUrl + "api/v1.h5/signRepack", web.getStringExtra("url"))
        tapBanner(my, "天猫超市")
        // This banner type starts no activity; it shows a popup holding tv_auth.
        assertNotNull(shownPopup()!!.findViewById<View>(R.id.tv_auth))
    }

    @Test
    fun groupBuyOrderPanelCountsDownAndShares() {
        login()
        // Places an order so the group-buy panel has one to show.
        runBlocking { api.getGoodsUrl("100023456704", 3, 0, 0, 0).await() }
        val my = openMyTab()
        waitUntil("order panel") { my.findViewById<View>(R.id.rl_pd_order).visibility == View.VISIBLE }
        waitUntil("countdown shown") { my.text(R.id.tv_countdown).isNotEmpty() }
        val first = my.text(R.id.tv_countdown)
        // The tab switches of the launch each fetch the order; a later answer restarts the countdown.
        waitUntil("countdown ticks") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); my.text(R.id.tv_countdown) != first }
        my.findViewById<View>(R.id.tv_share).performClick()
        // The share marks the order at once; the latest-order answer then has no order left to share.
        waitUntil("order marked") { runBlocking { api.latelyOrder().await() }.code != 0 }
        // The test relies on this pause and resume to bring up the freed-order toast awaited
        // below.
        controller.pause().resume()
        waitUntil("freed toast") { lastToast() == "分享成功，该订单已免拼" }
        my.findViewById<View>(R.id.tv_more_goods).performClick()
        // The more-goods link starts the subsidy goods screen.
        assertEquals(MemberSubsidyGoodActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun messagesOpenFromTheTabAndGoBack() {
        login()
        openMyTab().findViewById<View>(R.id.iv_msg).performClick()
        val intent = nextStarted()
        assertEquals(MsgActivity::class.java.name, intent.component!!.className)
        val msg = Robolectric.buildActivity(MsgActivity::class.java, intent).setup().get()
        msg.findViewById<View>(R.id.iv_back).performClick()
        // The back icon finishes the message screen.
        assertTrue(msg.isFinishing)
    }

    @Test
    fun customerServiceShowsTheQrCardCopiesAndSaves() {
        // Customer service needs no login, so the guest tab is enough.
        openMyTab().findViewById<View>(R.id.ll_customer_service).performClick()
        val service = Robolectric.buildActivity(CustomerServiceActivity::class.java, nextStarted()).setup().get()
        val card = service.window.decorView
        // The card loads asynchronously, so the test waits for the WeChat number before checking
        // the rest.
        waitUntil("card") { card.text(R.id.tv_wechatNo) == "微信号：kefu_helper01" }
        assertEquals("省钱小助手", card.text(R.id.tv_nickname))
        card.findViewById<View>(R.id.tv_copyWechat).performClick()
        // The copy puts the bare number, without the label, on the clipboard.
        assertEquals("kefu_helper01", ClipboardUtils.getText().toString())
        assertEquals("已复制微信号", lastToast())
        // Saving asks for the storage permission first; once granted, the picture goes to the album.
        waitUntil("qr loaded") { card.findViewById<ImageView>(R.id.iv_temp).drawable != null }
        card.findViewById<View>(R.id.ll_saveImage).performClick()
        // utilcode asks for the permission through UtilsTransActivity, built here from the intent
        // the save started.
        val ask = Robolectric.buildActivity(UtilsTransActivity::class.java, nextStarted()).setup().get()
        val storage = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app).grantPermissions(*storage)
        val picture = ByteArrayOutputStream()
        Robolectric.setupContentProvider(Album::class.java, "media")
        shadowOf(app.contentResolver).registerOutputStream(Album.picture, picture)
        shadowOf(app.contentResolver).registerInputStreamSupplier(Album.picture) { picture.toByteArray().inputStream() }
        // The grant is delivered by hand with request code 1 and two results of 0, which is
        // PackageManager.PERMISSION_GRANTED.
        ask.onRequestPermissionsResult(1, storage, intArrayOf(0, 0))
        assertEquals("已保存到相册", lastToast())
        // Non-empty bytes in the buffer show the picture was written through the resolver.
        assertTrue(picture.size() > 0)
    }

    /**
     * The album for utilcode's save: Robolectric's own media store refuses the generic image type it
     * gives. The saved picture reads back through the resolver, as from a real album.
     */
    class Album : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each insert returns the same picture Uri, so the save writes into the stream registered
         * for it.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = picture
        /**
         * update reports one row changed, query returns no cursor, and delete reports none
         * removed.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null

        companion object {
            /**
             * Its authority, media, is the one the test registers this provider under.
             */
            val picture: Uri = Uri.parse("content://media/external/images/media/1")
        }
    }
}
