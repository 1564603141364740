/*
 * Whenever the ViewPager2 selects a page, this restyles the custom tab views built by
 * SecKillGoodActivity's mediator. The tab at the selected position shows its selected status view
 * and highlight color, and every other tab returns to the unselected style.
 */
package com.elvozo.guoransheng.activity

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.elvozo.guoransheng.R
import com.google.android.material.tabs.TabLayout

class TabPageChangeListener(private val activity: SecKillGoodActivity) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        val tabCount = activity.findViewById<TabLayout>(R.id.tab_layout).tabCount
        if (tabCount > 0) {
            var index = 0
            // index is incremented inside the check, so index - 1 in the body runs from 0 to
            // tabCount - 1; with three tabs it takes 0, 1 and 2. When a page is selected before
            // any tabs exist, tabCount is 0 and nothing is touched.
            while (index++ < tabCount) {
                val tabItemView = activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(index - 1)!!.customView!!

                val tvTime = tabItemView.findViewById<TextView>(R.id.tv_time)
                val tvStatus = tabItemView.findViewById<TextView>(R.id.tv_status)
                val tvStatusSelect = tabItemView.findViewById<TextView>(R.id.tv_status_select)

                if (index - 1 == position) {
                    tvStatus.visibility = View.GONE
                    tvStatusSelect.visibility = View.VISIBLE
                    tvTime.setTextColor(ContextCompat.getColor(activity, R.color.grs_F43B3C))
                } else {
                    tvStatus.visibility = View.VISIBLE
                    tvStatusSelect.visibility = View.GONE
                    tvTime.setTextColor(ContextCompat.getColor(activity, R.color.grs_121212))
                }
            }
        }
    }
}
