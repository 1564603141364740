/*
 * Reads this package's versionName, or an empty string when it is null.
 */
package util

import android.content.Context

object AppVersionUtils {
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
