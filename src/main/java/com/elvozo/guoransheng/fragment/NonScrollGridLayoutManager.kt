/*
 * Two-column grid layout manager that refuses vertical scrolling, so its list never scrolls by
 * itself.
 */
package com.elvozo.guoransheng.fragment

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class NonScrollGridLayoutManager(context: Context) : GridLayoutManager(context, 2) {
    override fun canScrollVertically(): Boolean {
        return false
    }
}
