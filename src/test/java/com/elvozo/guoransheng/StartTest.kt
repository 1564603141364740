/*
 * Checks StartActivity, the splash screen. On a first launch it shows the agreement popup:
 * agreeing saves is_pop_agreement and opens MainActivity, while rejecting finishes without
 * starting anything. The popup's two links open WebActivity pages for the policies. Tapping the
 * splash before agreeing still asks for consent. Splash goods that do not exist lead on to the
 * main screen. A later launch moves on by itself after two seconds. Tests that need consent
 * already given call agree() before launching.
 */
package com.elvozo.guoransheng

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.elvozo.guoransheng.activity.StartActivity
import com.elvozo.guoransheng.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import util.SpHelper
import java.util.concurrent.TimeUnit

/** J1: the splash, the agreement on a first launch, and the way on to the main screen. */
class StartTest : AppTest() {
    private fun launchAndWait(): StartActivity {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Two idle seconds let the splash's delayed step run, so the agreement popup is up when
        // this returns.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        return start
    }

    @Test
    fun firstLaunchAgreementLeadsToMainScreen() {
        val start = launchAndWait()
        shownPopup()!!.findViewById<TextView>(R.id.tv_agree).performClick()
        assertTrue(SpHelper.getBoolean(app, "is_pop_agreement"))
        assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
        assertTrue(start.isFinishing)
    }

    @Test
    fun rejectingTheAgreementClosesTheApp() {
        val start = launchAndWait()
        shownPopup()!!.findViewById<TextView>(R.id.tv_reject).performClick()
        assertTrue(start.isFinishing)
        assertNull(shadowOf(start).nextStartedActivity)
        assertTrue(!SpHelper.getBoolean(app, "is_pop_agreement"))
    }

    @Test
    fun agreementLinksOpenThePolicyPages() {
        val start = launchAndWait()
        val content = shownPopup()!!.findViewById<TextView>(R.id.tv_content)
        val text = content.text as Spanned
        // The links are sorted by where they start, so their onClick calls run in text order; the
        // user and privacy intents are then taken in the order nextStartedActivity hands them
        // back.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        links.forEach { it.onClick(content) }
        val user = shadowOf(start).nextStartedActivity
        val privacy = shadowOf(start).nextStartedActivity
        assertEquals(WebActivity::class.java.name, privacy.component!!.className)
        assertEquals("隐私政策", privacy.getStringExtra("title"))
        assertTrue(privacy.getStringExtra("url")!!.endsWith("api/v1.privacy/index.html"))
        assertEquals("用户协议", user.getStringExtra("title"))
        assertTrue(user.getStringExtra("url")!!.endsWith("api/v1.privacy/user.html"))
    }

    /** Taps the splash image once its start page has arrived. */
    private fun tapSplash(start: StartActivity) {
        // The splash image only gets a click listener once the start page has arrived, so waiting
        // for the listener makes sure the tap has an effect.
        waitUntil("start page") { start.findViewById<View>(R.id.iv_start).hasOnClickListeners() }
        start.findViewById<View>(R.id.iv_start).performClick()
    }

    @Test
    fun tappingTheSplashBeforeConsentStillAsksForIt() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        tapSplash(start)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // A tap before consent starts nothing, and the agreement popup still decides where the app
        // goes next.
        assertNull(shadowOf(start).nextStartedActivity)
        shownPopup()!!.findViewById<TextView>(R.id.tv_agree).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
    }

    @Test
    fun splashGoodsThatDoNotExistGoOnToTheMainScreen() {
        agree()
        backend.setStartPage(11, "没有这件商品")
        try {
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            tapSplash(start)
            waitUntil("not found") { lastToast() == "商品不存在" }
            assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
            assertTrue(start.isFinishing)
        } finally {
            // Runs in finally, so the start page is reset even when an assertion above fails.
            backend.setStartPage(8, "")
        }
    }

    @Test
    fun laterLaunchGoesToMainScreenAfterTwoSeconds() {
        agree()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // At 1900 ms nothing has started yet.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(start).nextStartedActivity)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // By 2100 ms MainActivity has started, and because consent was given no popup was shown.
        assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
        assertTrue(start.isFinishing)
        assertNull(shownPopup())
    }
}
