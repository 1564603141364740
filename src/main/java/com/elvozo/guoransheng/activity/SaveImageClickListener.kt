/*
 * Saves the given drawable to the photo album as a PNG when the view is clicked. If storage
 * permission is missing, it requests the permission and hands the saving to
 * SaveImagePermissionCallback.
 */
package com.elvozo.guoransheng.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PermissionUtils
import util.ToastUtil

class SaveImageClickListener(
    private val drawable: Drawable
): View.OnClickListener {
    override fun onClick(view: View?) {
        if (PermissionUtils.isGranted("STORAGE")) {
            // save2Album answers null when the image could not be written.
            if (ImageUtils.save2Album(
                ImageUtils.drawable2Bitmap(drawable),
                Bitmap.CompressFormat.PNG
            ) != null) ToastUtil.show("已保存到相册")
        } else {
            // Nothing is saved in this branch; the callback performs the save after permission is
            // granted.
            PermissionUtils.permission("STORAGE")
                .callback(SaveImagePermissionCallback(drawable))
                .request()
        }
    }
}
