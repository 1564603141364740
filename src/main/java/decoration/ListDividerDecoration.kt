/*
 * getItemOffsets reserves dividerSize px after each qualifying child: on the right in a horizontal
 * LinearLayoutManager, at the bottom otherwise. onDraw paints a rectangle of the same size into
 * that gap, so both methods must use the same hasDivider and isHorizontal tests.
 */
package decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.guoransheng.R

/**
 * A divider of dividerSize px in dividerColor after the rows of a list, across the list's own
 * direction. type 0 leaves the last row without one; 1 gives every row one.
 */
class ListDividerDecoration(
    context: Context,
    private val type: Int,
    private val dividerSize: Int = 1,
    @ColorRes dividerColor: Int = R.color.windowBackground
) : RecyclerView.ItemDecoration() {
    /**
     * The colour is resolved once, at construction.
     */
    private val paint = Paint().apply { color = ContextCompat.getColor(context, dividerColor) }

    /**
     * With type 0 and 5 items, positions 0 to 3 get a divider and position 4 does not. With no
     * adapter, the count is 0 and only type 1 draws anything.
     */
    private fun hasDivider(view: View, parent: RecyclerView): Boolean =
        type == 1 || parent.getChildAdapterPosition(view) < (parent.adapter?.itemCount ?: 0) - 1

    /**
     * A layout manager that is not a LinearLayoutManager, or no layout manager at all, counts as
     * vertical.
     */
    private fun isHorizontal(parent: RecyclerView): Boolean =
        (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(view, parent)) return
        if (isHorizontal(parent)) outRect.right = dividerSize else outRect.bottom = dividerSize
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            if (isHorizontal(parent)) {
                c.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + dividerSize).toFloat(), child.bottom.toFloat(), paint)
            } else {
                // Drawn across the child's width just below its bottom edge, inside the bottom
                // offset that getItemOffsets reserved.
                c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + dividerSize).toFloat(), paint)
            }
        }
    }
}
