package com.elvozo.guoransheng

import com.elvozo.guoransheng.plugins.BuglyPlugin
import com.tencent.bugly.crashreport.CrashReport
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * J31: a Flutter host's calls on the plug-in's channel reach Bugly's CrashReport. The test has a
 * Robolectric sandbox of its own (a different instrumentation config), so Bugly, which keeps its
 * state in statics, is first initialised here by the plug-in's "init" (with its debug log on).
 */
@Config(instrumentedPackages = ["com.elvozo.guoransheng.plugins"])
class BuglyPluginTest : AppTest() {
    /** The replies the plug-in sent, in order. */
    private val replies = mutableListOf<String>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { replies += "success" }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { replies += "error" }
        override fun notImplemented() { replies += "notImplemented" }
    }

    @Test
    fun initAndReportReachCrashReport() {
        val messenger = BinaryMessenger()
        BuglyPlugin(app).onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        val channel = "com.elvozo.guoransheng.plugins/bugly"
        messenger.send(channel, MethodCall("init", mapOf("userId" to "u100")), result)
        assertEquals("u100", CrashReport.getUserId())
        messenger.send(channel, MethodCall("report", mapOf("message" to "dart failure")), result)
        // Bugly records the caught throwable as a JAVA_CATCH crash and logs its stack.
        waitUntil("crash record") {
            ShadowLog.getLogsForTag("CrashReport").any { it.msg.contains("java.lang.Throwable: dart failure") }
        }
        messenger.send(channel, MethodCall("upload", emptyMap()), result)
        assertEquals(listOf("success", "success", "notImplemented"), replies)
    }
}
