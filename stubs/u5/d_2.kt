// Stand-in for the app-update library (called by its obfuscated names): UpdateDownloadListener.
// b = progress in percent, a = finished.
package u5

interface d_2 {
    fun onStart()

    fun b(progress: Int)

    fun onError(e: Throwable)

    fun a()
}
