/*
 * A view holder that looks up each child by id once and caches it in a SparseArray, so later
 * setters on the same row skip findViewById. Every setter gets its view through getView, which
 * casts the view to the type the caller asks for.
 */
package recycler

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    /**
     * The cast is unchecked, so a view of another type fails only where the caller uses it.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T = (views.get(id) ?: itemView.findViewById<View>(id).also { views.put(id, it) }) as T

    fun setText(id: Int, text: CharSequence) {
        getView<TextView>(id).text = text
    }

    fun setTextColor(id: Int, color: Int) {
        getView<TextView>(id).setTextColor(color)
    }

    /** Shows the view, or removes it from the layout. */
    fun setVisible(id: Int, visible: Boolean) {
        getView<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setBackgroundRes(id: Int, resId: Int) {
        getView<View>(id).setBackgroundResource(resId)
    }

    fun setImageResource(id: Int, resId: Int) {
        getView<ImageView>(id).setImageResource(resId)
    }

    fun setOnClickListener(id: Int, listener: View.OnClickListener) {
        getView<View>(id).setOnClickListener(listener)
    }
}
