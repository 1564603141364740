// Stand-in for the app-update library: the update dialog, shown as an Activity with the custom layout.
package t7

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.elvozo.guoransheng.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class UpdateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(b_2.uiConfig.customLayoutId, null)
        setContentView(view)
        view.findViewById<TextView>(R.id.tv_update_title).text = b_2.title
        view.findViewById<TextView>(R.id.tv_update_content).text = b_2.content
        val cancel = view.findViewById<View>(R.id.btn_update_cancel)
        if (b_2.updateConfig.g()) cancel.visibility = View.GONE else cancel.setOnClickListener { finish() }
        view.findViewById<View>(R.id.btn_update_sure).setOnClickListener { download() }
        b_2.onInitUiListener?.a(view, b_2.updateConfig, b_2.uiConfig)
    }

    /** Downloads the apk into the cache dir, reporting to the download listener on the main thread. */
    private fun download() {
        val listener = b_2.downloadListener
        val apkUrl = b_2.apkUrl
        listener?.onStart()
        Thread {
            try {
                val connection = URL(apkUrl).openConnection() as HttpURLConnection
                val total = connection.contentLength
                connection.inputStream.use { input ->
                    File(cacheDir, "update.apk").outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        var percent = -1
                        while (true) {
                            val n = input.read(buffer)
                            if (n == -1) break
                            output.write(buffer, 0, n)
                            done += n
                            val now = if (total > 0) (done * 100 / total).toInt() else 0
                            if (now != percent) {
                                percent = now
                                runOnUiThread { listener?.b(now) }
                            }
                        }
                    }
                }
                // The stub only saves the apk as update.apk in the cache dir and reports it
                // finished; the real update library goes on to open the system installer for the
                // downloaded apk.
                runOnUiThread { listener?.a() }
            } catch (e: Exception) {
                runOnUiThread { listener?.onError(e) }
            }
        }.start()
    }
}
