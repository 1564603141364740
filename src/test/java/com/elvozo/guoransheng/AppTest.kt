package com.elvozo.guoransheng

import android.os.Looper
import android.view.View
import android.widget.TextView
import api.ApiService
import app.net.ApiClient
import backend.GrsBackend
import com.elvozo.baselibrary.base.BaseApplication
import com.elvozo.guoransheng.bean.UserBean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import com.blankj.utilcode.util.UtilsFileProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.await
import util.SpHelper

/**
 * Runs the app under Robolectric against the backend replacement in stubs/, started once on a
 * free port of this machine; ApiClient reaches it through the grs.api.url setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication

    @Before
    fun startBackend() {
        // Set on each test: a test class with a sandbox of its own starts a backend of its own.
        System.setProperty("grs.api.url", backend.url)
        // Bugly, once the consent starts it, hands uncaught exceptions on to the handler it found and
        // ends the process if there is none: here they are printed, as a plain JVM does.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        }
        // A process start creates utilcode's provider, which gives utilcode this Application.
        Robolectric.setupContentProvider(UtilsFileProvider::class.java)
    }

    /** Runs the main looper, and waits for the network, until the condition holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The consent given on a first launch, as StartActivity stores it. */
    fun agree() = SpHelper.putBoolean(app, "is_pop_agreement", true)

    /** Logs a new user in through the backend's SMS login and stores it as LoginCodeActivity does. */
    fun login(phone: String = newPhone()): UserBean = runBlocking {
        val api = ApiClient.createService(ApiService::class.java)
        okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(ApiClient.baseUrl + "sms/send")
                .post(okhttp3.FormBody.Builder().add("zone", "86").add("phone", phone).build()).build()
        ).execute().close()
        val user = api.login(null, null, null, phone, 0, null, backend.smsCode(phone)!!).await()
        SpHelper.putObject(app, "user", user)
        SpHelper.putString(app, "token", user.data.token)
        user
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The popup window the activity shows now, if any. */
    fun shownPopup(): View? =
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    companion object {
        private var phones = 13800000000L + (System.nanoTime() % 1000000) * 100

        @Synchronized
        fun newPhone(): String = (phones++).toString()

        val backend: GrsBackend by lazy {
            GrsBackend.start()
        }
    }
}
