package app.video

import android.content.Context
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Downloads the videos of the pages next to the one playing into the cache, so that a page's
 * video plays from a local file once it is there. Pages register their urls as they bind.
 */
class PreloadManager private constructor(context: Context) {
    private val cacheDir = File(context.cacheDir, "video").apply { mkdirs() }
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val urls = HashMap<Int, String>()
    private val running = HashMap<Int, Future<*>>()

    /** Remembers the video of a page. */
    @Synchronized
    fun preload(url: String, position: Int) {
        urls[position] = url
    }

    /** Starts downloading the next pages after position (before it when isReverse). */
    @Synchronized
    fun preload(position: Int, isReverse: Boolean) {
        for (step in 1..PRELOAD_COUNT) {
            val next = if (isReverse) position - step else position + step
            val url = urls[next] ?: continue
            if (running[next]?.isDone == false || cacheFile(url).exists()) continue
            running[next] = executor.submit { download(url) }
        }
    }

    /** Stops the downloads that preload(position, isReverse) started. */
    @Synchronized
    fun stopPreload(position: Int, isReverse: Boolean) {
        for (step in 1..PRELOAD_COUNT) {
            running.remove(if (isReverse) position - step else position + step)?.cancel(true)
        }
    }

    /** The cached file when the whole video is there, else the url itself. */
    fun getPlayUrl(url: String): String = cacheFile(url).let { if (it.exists()) it.absolutePath else url }

    @Synchronized
    fun release() {
        executor.shutdownNow()
        urls.clear()
        running.clear()
        instance = null
    }

    private fun cacheFile(url: String) = File(cacheDir, url.hashCode().toString(16))

    private fun download(url: String) {
        val part = File(cacheDir, cacheFile(url).name + ".part")
        try {
            URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!Thread.currentThread().isInterrupted) part.renameTo(cacheFile(url))
        } catch (e: Exception) {
            part.delete()
        }
    }

    companion object {
        private const val PRELOAD_COUNT = 2
        private var instance: PreloadManager? = null

        @Synchronized
        fun getInstance(context: Context): PreloadManager =
            instance ?: PreloadManager(context.applicationContext).also { instance = it }
    }
}
