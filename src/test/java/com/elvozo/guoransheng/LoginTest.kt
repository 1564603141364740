/*
 * Walks through the login screens under Robolectric against the backend: the choice screen, phone
 * entry, SMS code entry and inviter binding. Screens never launch each other here; each test takes
 * the intent one screen started, builds the next screen from it and hands results back with
 * receiveResult. phoneAndCode carries the shared phone-then-code path, reading the real SMS code
 * from the backend, and storedUser reads what a successful login left in SpHelper. The login
 * buttons act only after the agreement is ticked, which checkedLogin does first.
 */
package com.elvozo.guoransheng

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import api.ApiService
import app.net.ApiClient
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.LoginCodeActivity
import com.elvozo.guoransheng.activity.LoginInviteActivity
import com.elvozo.guoransheng.activity.LoginPhoneActivity
import com.elvozo.guoransheng.activity.StartActivity
import com.elvozo.guoransheng.activity.WebActivity
import com.elvozo.guoransheng.bean.UserBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import util.SpHelper
import java.util.concurrent.TimeUnit

/** J19-J21: the login choice, phone and SMS code login (also with WeChat data), binding an inviter. */
class LoginTest : AppTest() {
    /** A first launch whose agreement is accepted: StartActivity stores it and starts the SDKs (MobSDK too). */
    private fun consent() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The agreement popup appears only after the main looper runs, so two seconds are idled
        // before tapping agree. The intent StartActivity then starts is taken, so it does not stay
        // queued.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        shownPopup()!!.findViewById<TextView>(R.id.tv_agree).performClick()
        shadowOf(start).nextStartedActivity
    }

    private fun checkedLogin(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Without this tick, both login buttons only show the tip.
        login.findViewById<View>(R.id.agreementLayout).performClick()
        return login
    }

    private fun Activity.started(type: Class<*>): Intent =
        shadowOf(this).nextStartedActivityForResult.intent.also { assertEquals(type.name, it.component!!.className) }

    /**
     * setText fires the field's text watchers, which is how the screens enable buttons or react to
     * a full code.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Goes from the phone screen through the code screen; returns both, the code screen finished. */
    private fun phoneAndCode(phoneIntent: Intent, phone: String): Pair<LoginPhoneActivity, LoginCodeActivity> {
        val phoneScreen = Robolectric.buildActivity(LoginPhoneActivity::class.java, phoneIntent).setup().get()
        phoneScreen.type(R.id.etAccount, phone)
        phoneScreen.findViewById<View>(R.id.tvGetCode).performClick()
        val codeIntent = phoneScreen.started(LoginCodeActivity::class.java)
        assertEquals(phone, codeIntent.getStringExtra("phone"))
        val code = Robolectric.buildActivity(LoginCodeActivity::class.java, codeIntent).setup().get()
        assertEquals("短信已发送至 $phone", code.window.decorView.text(R.id.tv17))
        // The code screen requests an SMS when it opens; smsCode(phone) stays null until the
        // backend has sent one.
        waitUntil("sms") { backend.smsCode(phone) != null }
        // Typing the full code is enough to log in, with no button pressed. The screen finishes
        // with RESULT_OK once the server accepts the code.
        code.type(R.id.etCode, backend.smsCode(phone)!!)
        waitUntil("login") { code.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(code).resultCode)
        // Robolectric does not pass results between separately built activities, so the code
        // screen's result is delivered by hand, after which the phone screen must finish too.
        shadowOf(phoneScreen).receiveResult(codeIntent, Activity.RESULT_OK, null)
        assertTrue(phoneScreen.isFinishing)
        return phoneScreen to code
    }

    /**
     * Fails with a cast error if no user was stored.
     */
    private fun storedUser() = SpHelper.getObject(app, "user") as UserBean

    @Test
    fun phoneLoginStoresTheUserAndReportsOk() {
        val login = checkedLogin()
        login.findViewById<View>(R.id.phoneLogin).performClick()
        val phoneIntent = login.started(LoginPhoneActivity::class.java)
        val phone = newPhone()
        val (phoneScreen, _) = phoneAndCode(phoneIntent, phone)
        // The phone screen's result is delivered to the choice screen the same way, and the choice
        // screen then finishes with RESULT_OK itself.
        shadowOf(login).receiveResult(phoneIntent, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(Activity.RESULT_OK, shadowOf(phoneScreen).resultCode)
        assertEquals(SpHelper.getString(app, "token"), storedUser().data.token)
        // A new phone user is named 用户 plus the phone's last four digits, so 13800001234 gives
        // 用户1234.
        assertEquals("用户" + phone.takeLast(4), storedUser().data.nickname)
    }

    @Test
    fun wechatLoginBindsAPhoneOnceThenLogsInDirectly() {
        // consent() runs first because the WeChat login depends on the SDKs that StartActivity
        // starts.
        consent()
        val first = checkedLogin()
        first.findViewById<View>(R.id.wechatLogin).performClick()
        // The stand-in WeChat user has no phone yet (201): its data goes on to phone login.
        waitUntil("phone screen") {
            // The phone screen starts only after the WeChat answer arrives, so the queue is peeked
            // until it does, then taken.
            shadowOf(first).peekNextStartedActivityForResult()?.intent?.component?.className == LoginPhoneActivity::class.java.name
        }
        val phoneIntent = first.started(LoginPhoneActivity::class.java)
        // The WeChat data travels as a serializable map and must reach the code screen unchanged,
        // so the account ends up linked by its unionid.
        val wx = phoneIntent.getSerializableExtra("wx") as HashMap<*, *>
        val phone = newPhone()
        val (_, code) = phoneAndCode(phoneIntent, phone)
        assertEquals(wx, code.intent.getSerializableExtra("wx"))
        assertEquals(wx["unionid"], storedUser().data.unionid)
        assertEquals("WeChat user", storedUser().data.nickname)

        // Clearing the stored user and token logs out locally without touching the backend, where
        // this WeChat user now has a phone.
        SpHelper.remove(app, "user")
        SpHelper.remove(app, "token")
        val second = checkedLogin()
        second.findViewById<View>(R.id.wechatLogin).performClick()
        // This time no phone screen opens; the choice screen itself finishes with RESULT_OK.
        waitUntil("wechat login") { second.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
        assertEquals(wx["unionid"], storedUser().data.unionid)
        assertEquals(SpHelper.getString(app, "token"), storedUser().data.token)
    }

    @Test
    fun loginNeedsTheAgreementAndLinksOpenIt() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val tip = login.findViewById<View>(R.id.agreementTip)
        login.findViewById<View>(R.id.wechatLogin).performClick()
        login.findViewById<View>(R.id.phoneLogin).performClick()
        assertEquals(View.VISIBLE, tip.visibility)
        // Neither tap may start anything while the agreement is unticked.
        assertNull(shadowOf(login).nextStartedActivity)
        login.findViewById<View>(R.id.agreementLayout).performClick()
        assertEquals(View.GONE, tip.visibility)

        login.findViewById<View>(R.id.userAgreement).performClick()
        login.findViewById<View>(R.id.privacyPolicy).performClick()
        // The shadow returns the most recently started intent first, so the privacy policy, tapped
        // second, is taken before the user agreement.
        val privacy = shadowOf(login).nextStartedActivity
        val user = shadowOf(login).nextStartedActivity
        assertEquals(WebActivity::class.java.name, user.component!!.className)
        assertEquals("用户协议", user.getStringExtra("title"))
        assertEquals(ApiClient.baseUrl + "api/v1.privacy/user.html", user.getStringExtra("url"))
        assertEquals("隐私政策", privacy.getStringExtra("title"))
        assertEquals(ApiClient.baseUrl + "api/v1.privacy/index.html", privacy.getStringExtra("url"))
    }

    @Test
    fun phoneNumberMustBeElevenDigitsOfAMobile() {
        val screen = Robolectric.buildActivity(LoginPhoneActivity::class.java).setup().get()
        val button = screen.findViewById<TextView>(R.id.tvGetCode)
        // The button starts unclickable and stays so with ten digits; eleven digits make it
        // clickable and dark.
        assertFalse(button.isClickable)
        screen.type(R.id.etAccount, "1380000000")
        assertFalse(button.isClickable)
        screen.type(R.id.etAccount, "12345678901")
        assertTrue(button.isClickable)
        assertEquals(app.getColor(R.color.grs_121212), button.currentTextColor)
        // Being clickable depends only on length; the number's format is checked on tap. This
        // number fails that check, so a toast appears and nothing starts.
        button.performClick()
        assertEquals("手机号不符合格式", lastToast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun wrongCodeShowsTheServerMessageAndResendWaitsSixtySeconds() {
        val phone = newPhone()
        val intent = Intent(app, LoginCodeActivity::class.java).putExtra("phone", phone)
        val code = Robolectric.buildActivity(LoginCodeActivity::class.java, intent).setup().get()
        val button = code.findViewById<TextView>(R.id.tvGetCode)
        // Opening the code screen sends the first SMS and starts the resend countdown.
        waitUntil("sms") { backend.smsCode(phone) != null }
        // A wrong code brings the server's message as a toast, and the screen stays open.
        code.type(R.id.etCode, "0000")
        waitUntil("answer") { lastToast() == "验证码错误" }
        assertFalse(code.isFinishing)

        // The first code is spent here, so the resent one shows up as a new code.
        ApiClient.createService(ApiService::class.java).login(null, null, null, phone, 0, null, backend.smsCode(phone)!!).execute()
        // Thirty seconds into the sixty-second countdown, the button is still counting, and a tap
        // now must send nothing.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertTrue(button.text.startsWith("重新获取 "))
        button.performClick()
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals("重新获取", button.text.toString())
        // At sixty seconds the countdown has ended. A null code here shows that the tap during the
        // countdown sent no SMS.
        assertNull(backend.smsCode(phone))
        button.performClick()
        // A tap after the countdown restarts it at 60s and sends a second code, which logs in.
        assertEquals("重新获取 60s", button.text.toString())
        waitUntil("second sms") { backend.smsCode(phone) != null }
        code.type(R.id.etCode, backend.smsCode(phone)!!)
        waitUntil("login") { code.isFinishing }
    }

    @Test
    fun inviterIdOfSixOrMoreCharactersBinds() {
        // The user from the first login() is the inviter; binding happens in the session that the
        // second login() leaves current.
        val parent = login()
        login()
        val invite = Robolectric.buildActivity(LoginInviteActivity::class.java).setup().get()
        val bind = invite.findViewById<TextView>(R.id.tvConfirmlBind)
        // Five characters keep the button unclickable. Six or more enable it, as with the
        // seven-character id below, which the server rejects.
        invite.type(R.id.etAccount, parent.data.grs_id.take(5))
        assertFalse(bind.isClickable)
        invite.type(R.id.etAccount, "ZZZZZZ1")
        bind.performClick()
        waitUntil("answer") { lastToast() == "邀请人不存在" }
        assertFalse(invite.isFinishing)
        invite.type(R.id.etAccount, parent.data.grs_id)
        assertTrue(bind.isClickable)
        bind.performClick()
        // Binding finishes the screen with a success toast, and takeMeIn below skips binding and
        // finishes at once.
        waitUntil("bound") { invite.isFinishing }
        assertEquals("绑定成功", lastToast())

        val skip = Robolectric.buildActivity(LoginInviteActivity::class.java).setup().get()
        skip.findViewById<View>(R.id.takeMeIn).performClick()
        assertTrue(skip.isFinishing)
    }
}
