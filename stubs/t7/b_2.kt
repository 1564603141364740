// Stand-in for the app-update library (called by its obfuscated names): i = init, c = instance,
// a/p/o = apk url/title/content, l/n = ui/update config, j/k = listeners, m = show UpdateActivity.
package t7

import android.content.Context
import android.content.Intent
import u5.c_2
import u5.d_2

object b_2 {
    private lateinit var context: Context
    internal var apkUrl = ""
    internal var title = ""
    internal var content = ""
    internal var uiConfig = v5.a_2()
    internal var updateConfig = v5.b_2()
    internal var onInitUiListener: c_2? = null
    internal var downloadListener: d_2? = null

    fun i(context: Context) {
        this.context = context.applicationContext
    }

    fun c() = this

    fun a(apkUrl: String) = apply { this.apkUrl = apkUrl }

    fun p(title: String) = apply { this.title = title }

    fun o(content: String) = apply { this.content = content }

    fun l(uiConfig: v5.a_2) = apply { this.uiConfig = uiConfig }

    fun n(updateConfig: v5.b_2) = apply { this.updateConfig = updateConfig }

    fun j(listener: c_2) = apply { onInitUiListener = listener }

    fun k(listener: d_2) = apply { downloadListener = listener }

    fun m() {
        context.startActivity(Intent(context, UpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
