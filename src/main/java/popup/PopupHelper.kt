/*
 * A PopupWindow that darkens the activity window while it is shown, with a builder that inflates
 * its layout and sets its flags. showAtLocation places the popup first and then lowers the window
 * alpha to 1 - dimAmount. dismiss puts the alpha back to 1 only while the popup is still showing,
 * so a second dismiss leaves the alpha alone. Both paths go through setWindowAlpha.
 */
package popup

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * A PopupWindow that dims the activity window by dimAmount while it is showing.
 */
class PopupHelper(private val activity: Activity, contentView: View, width: Int, height: Int,
                  private val dimAmount: Float) : PopupWindow(contentView, width, height) {

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        // For example, dimAmount 0.4 gives alpha 0.6, and the builder's default of 0 leaves the
        // window as it is.
        setWindowAlpha(1f - dimAmount)
    }

    // Outside touches and the back key also end here, so the dim is always restored.
    override fun dismiss() {
        if (isShowing) setWindowAlpha(1f)
        super.dismiss()
    }

    private fun setWindowAlpha(alpha: Float) {
        val params = activity.window.attributes
        params.alpha = alpha
        // The attributes must be assigned back to the window for the new alpha to take effect.
        activity.window.attributes = params
    }

    class PopupBuilder(private val activity: Activity) {
        private var layoutResId = 0
        private var dimAmount = 0f
        private var width = ViewGroup.LayoutParams.WRAP_CONTENT
        private var height = ViewGroup.LayoutParams.WRAP_CONTENT
        private var outsideTouchable = false
        private var focusable = false
        /**
         * PopupWindow treats -1 as its default animation, so the popup animates normally unless
         * animationStyle() is called.
         */
        private var animationStyle = -1
        private var viewListener: ((View, Int, PopupWindow) -> Unit)? = null

        fun layout(layoutResId: Int): PopupBuilder = apply { this.layoutResId = layoutResId }

        fun dimAmount(amount: Float): PopupBuilder = apply { dimAmount = amount }

        fun size(width: Int, height: Int): PopupBuilder = apply {
            this.width = width
            this.height = height
        }

        fun outsideTouchable(touchable: Boolean): PopupBuilder = apply { outsideTouchable = touchable }

        fun focusable(focusable: Boolean): PopupBuilder = apply { this.focusable = focusable }

        fun animationStyle(animationStyle: Int): PopupBuilder = apply { this.animationStyle = animationStyle }

        fun onInflate(listener: (View, Int, PopupWindow) -> Unit): PopupBuilder = apply { viewListener = listener }

        fun build(): PopupHelper {
            // The layout is inflated with no parent, so the popup's size comes from size() and not
            // from the root's layout params; layout() must be called before build().
            val view = LayoutInflater.from(activity).inflate(layoutResId, null)
            val popup = PopupHelper(activity, view, width, height, dimAmount)
            popup.isOutsideTouchable = outsideTouchable
            popup.isFocusable = focusable
            popup.animationStyle = animationStyle
            // The listener runs after the flags are set, so it receives a finished popup and can,
            // for example, wire buttons in the view to dismiss it.
            viewListener?.invoke(view, layoutResId, popup)
            return popup
        }
    }
}
