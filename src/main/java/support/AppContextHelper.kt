/*
 * Holds a Context that is set by init and stays null until then.
 */
package support

import android.content.Context

object AppContextHelper {
    var context: Context? = null
        private set

    fun init(base: Context?) {
        context = base
    }
}
