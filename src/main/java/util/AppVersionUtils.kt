package util

import android.content.Context
import lib.base.core.util.DensityUtils

object AppVersionUtils {
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun dp2px(context: Context, dp: Float): Int = DensityUtils.dp2px(context, dp)
}
