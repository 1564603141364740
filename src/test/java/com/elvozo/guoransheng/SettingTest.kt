/*
 * Covers the settings screen, the web page that the agreement links open, the avatar upload,
 * logging out, and account cancellation. Each test logs in, opens SettingActivity through
 * Robolectric, clicks views on its decor view, and checks the intents started, the values in
 * SpHelper, or the backend state. Intents that settings starts are either only inspected or handed
 * to Robolectric to build the next activity, as with WebActivity and CancelActivity.
 */
package com.elvozo.guoransheng

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import api.ApiService
import app.net.ApiClient
import com.elvozo.guoransheng.activity.CancelActivity
import com.elvozo.guoransheng.activity.SettingActivity
import com.elvozo.guoransheng.activity.WebActivity
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.await
import util.SpHelper

/** J23: the settings and the account deletion; J24: the web page the agreements open. */
class SettingTest : AppTest() {
    private fun openSettings(): SettingActivity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun settingsShowTheUserAndOpenTheAgreementsInWebPages() {
        val user = login()
        val setting = openSettings()
        val screen = setting.window.decorView
        assertEquals(user.data.nickname, screen.text(R.id.tv_nickname))
        assertEquals(user.data.username, screen.text(R.id.tv_username))
        assertEquals("版本号 v2.1.0", screen.text(R.id.tv_app_version))
        screen.click(R.id.ll_privacy_policy)
        assertEquals("隐私政策", shadowOf(setting).nextStartedActivity.getStringExtra("title"))
        screen.click(R.id.ll_user_agreement)
        val intent = shadowOf(setting).nextStartedActivity
        assertEquals(ApiClient.baseUrl + "api/v1.privacy/user.html", intent.getStringExtra("url"))

        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("用户协议", web.window.decorView.text(R.id.titleText))
        // The page is a WebView added as the first child of webContainer, not one declared in the
        // layout.
        val page = web.findViewById<ViewGroup>(R.id.webContainer).getChildAt(0) as WebView
        assertEquals(intent.getStringExtra("url"), shadowOf(page).lastLoadedUrl)
        // A link followed inside the page (the shadow WebView keeps no history of its own).
        shadowOf(page).pushEntryToHistory(intent.getStringExtra("url"))
        shadowOf(page).pushEntryToHistory(ApiClient.baseUrl + "api/v1.privacy/index.html")
        web.onBackPressed()
        // With two history entries, the first back press goes back inside the page and leaves the
        // activity open.
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertFalse(web.isFinishing)
        web.onBackPressed()
        // The second back press finishes the activity.
        assertTrue(web.isFinishing)
    }

    @Test
    fun pickedAvatarIsUploaded() {
        login()
        val setting = openSettings()
        // Makes Robolectric check that each started activity can be resolved, so opening the
        // picker fails the test if nothing matches its intent.
        shadowOf(app).checkActivities(true)
        setting.window.decorView.click(R.id.iv_avatar)
        assertEquals(PictureSelectorWeChatStyleActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        // The picker hands its compressed picture back to the listener it was given.
        PictureSelectionConfig.listener.onResult(listOf(LocalMedia().apply { isCompressed = true; compressPath = "/cache/avatar.jpg" }))
        val api = ApiClient.createService(ApiService::class.java)
        // The compressPath handed to the listener is the value the server ends up storing as the
        // avatar.
        waitUntil("avatar stored") { runBlocking { api.getUserInfo().await() }.data.avatar == "/cache/avatar.jpg" }
    }

    @Test
    fun logOutClearsTokenAndUser() {
        login()
        val setting = openSettings()
        setting.window.decorView.click(R.id.ll_logout)
        shownPopup()!!.click(R.id.tv_exit)
        // Confirming tv_exit removes both the token and the stored user, and closes settings.
        assertNull(SpHelper.getString(app, "token"))
        assertNull(SpHelper.getObject(app, "user"))
        assertTrue(setting.isFinishing)
    }

    @Test
    fun cancellingTheAccountNeedsTheAgreementAndClosesSettings() {
        val phone = newPhone()
        login(phone)
        backend.addBalance(phone, 12.5)
        backend.addSqk(phone, 3.0)
        backend.addRedPacket(phone, 5.0)
        val setting = openSettings()
        val link = setting.findViewById<TextView>(R.id.tv_cancel_account)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        val cancel = Robolectric.buildActivity(CancelActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
        val screen = cancel.window.decorView
        waitUntil("balances") { screen.text(R.id.tv_balance) == "12.5" }
        assertEquals("3.0", screen.text(R.id.tv_sqk_balance))
        assertEquals("5.0", screen.text(R.id.tv_red_packet_balance))
        screen.click(R.id.tv_agreement)
        val agreement = shadowOf(cancel).nextStartedActivity
        assertEquals("果然省账号注销协议", agreement.getStringExtra("title"))
        assertEquals(ApiClient.baseUrl + "api/v1.privacy/userCancel", agreement.getStringExtra("url"))

        screen.click(R.id.tv_confirm)
        // Without the box ticked, no confirmation popup opens.
        assertNull(shownPopup())
        cancel.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        screen.click(R.id.tv_confirm)
        val token = SpHelper.getString(app, "token")!!
        // The token is removed after the popup opens but before it is confirmed, so the cancel
        // request goes out without it.
        SpHelper.remove(app, "token")
        shownPopup()!!.click(R.id.tv_cancel)
        waitUntil("refused") { lastToast() == "请先登录" }
        assertFalse(cancel.isFinishing)
        SpHelper.putString(app, "token", token)
        shownPopup()!!.click(R.id.tv_cancel)
        waitUntil("cancelled") { cancel.isFinishing }
        assertEquals("账号已注销", lastToast())
        assertNull(SpHelper.getString(app, "token"))
        assertNull(SpHelper.getObject(app, "user"))
        assertTrue(setting.isFinishing)
    }
}
