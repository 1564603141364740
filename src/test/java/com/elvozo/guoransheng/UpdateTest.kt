/*
 * Tests the update dialog from the launch check and from the settings' version check, against the
 * shared backend whose latest version each test may change. awaitDialog polls the activities the
 * app started until the update library's UpdateActivity intent appears, then builds that activity
 * from it so its views can be clicked and read.
 */
package com.elvozo.guoransheng

import android.content.Intent
import android.view.View
import com.elvozo.guoransheng.activity.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import t7.UpdateActivity
import util.SpHelper
import java.io.File
import java.util.zip.ZipFile

/** J3: the update dialog of the launch check and of the settings' version check. */
class UpdateTest : AppTest() {
    /**
     * The backend lives in the companion and is shared by the class's tests, so its latest version
     * goes back to 2.2.0 after each one.
     */
    @After
    fun latestVersionBack() = backend.setLatestVersion("2.2.0")

    /**
     * nextStartedActivity takes the intent off the queue, so an intent for any other activity is
     * dropped and null means none has started yet.
     */
    private fun updateStarted(): Intent? = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == UpdateActivity::class.java.name }

    /**
     * The consent must be stored before setup, since MainActivity's setup runs the launch check.
     */
    private fun launchMain() {
        agree()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The update dialog the update library was asked to show, opened as the library opens it. */
    private fun awaitDialog(): UpdateActivity {
        var intent: Intent? = null
        // The intent is kept from inside the loop because updateStarted consumes it and a second
        // call would return null.
        waitUntil("update dialog") { intent = updateStarted(); intent != null }
        return Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
    }

    @Test
    fun launchCheckShowsTheDialogAndDownloadsTheApk() {
        launchMain()
        val dialog = awaitDialog().window.decorView
        assertEquals("最新版本：2.2.0", dialog.text(R.id.tv_version))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_ignore_version).visibility)
        dialog.findViewById<View>(R.id.btn_update_sure).performClick()
        assertEquals("开始下载", lastToast())
        val apk = File(app.cacheDir, "update.apk")
        waitUntil("apk") {
            // The apk is still being written while this runs, and a partial file is no valid zip,
            // so runCatching turns that into a retry.
            runCatching { ZipFile(apk).use { it.getInputStream(it.getEntry("assets/version.txt")).reader().readText() } }.getOrNull() == "2.2.0"
        }
    }

    @Test
    fun ignoredVersionKeepsTheNextLaunchQuietUntilANewerOne() {
        launchMain()
        val dialog = awaitDialog()
        dialog.findViewById<View>(R.id.tv_ignore_version).performClick()
        assertEquals("2.2.0", SpHelper.getString(app, "ignore_version"))
        assertTrue(dialog.isFinishing)

        launchMain()
        Thread.sleep(500)
        // The sleep gives the check's request time to answer, and waitUntil with a true condition
        // idles the main looper once, so a dialog would have been started by now.
        waitUntil { true }
        assertNull(updateStarted())
        backend.setLatestVersion("2.3.0")
        launchMain()
        waitUntil("newer version") { updateStarted() != null }
    }

    @Test
    fun settingsCheckForcedUpdateLatestAndDownloadError() {
        login()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val version = setting.findViewById<View>(R.id.tv_app_version)
        backend.setLatestVersion("2.1.0")
        version.performClick()
        waitUntil("latest") { lastToast() == "已是最新版本" }

        // With force 1, both the ignore and cancel buttons are hidden.
        backend.setLatestVersion("2.2.0", force = 1)
        version.performClick()
        val dialog = awaitDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_ignore_version).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_update_cancel).visibility)
        // The server moves on before the download starts, so the offered apk is gone.
        backend.setLatestVersion("2.3.0")
        dialog.findViewById<View>(R.id.btn_update_sure).performClick()
        waitUntil("download error") { lastToast()!!.endsWith("app-2.2.0.apk") }
    }
}
