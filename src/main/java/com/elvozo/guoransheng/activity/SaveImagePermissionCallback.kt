/*
 * Completes a save that was put off for a storage permission request. When the permission is
 * granted, it writes the stored drawable to the album as a PNG.
 */
package com.elvozo.guoransheng.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PermissionUtils
import util.ToastUtil

class SaveImagePermissionCallback(
    private val drawble: Drawable
): PermissionUtils.SimpleCallback {
    override fun onGranted() {
        // save2Album answers null when the image could not be written.
        if (ImageUtils.save2Album(ImageUtils.drawable2Bitmap(drawble), Bitmap.CompressFormat.PNG) != null) {
            ToastUtil.show("已保存到相册")
        }
    }

    /**
     * When permission is denied, nothing is saved and no message is shown.
     */
    override fun onDenied() {
    }
}
