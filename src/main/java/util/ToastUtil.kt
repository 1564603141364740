/*
 * Shows a message as a short toast through BaseApplication's context.
 */
package util

import android.widget.Toast
import com.elvozo.baselibrary.base.BaseApplication

object ToastUtil {
    fun show(msg: String) {
        Toast.makeText(BaseApplication.context, msg, Toast.LENGTH_SHORT).show()
    }
}
