/*
 * Vertical linear layout manager that refuses vertical scrolling, so its list never scrolls by
 * itself.
 */
package com.elvozo.guoransheng.fragment

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class NonScrollLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean {
        return false
    }
}
