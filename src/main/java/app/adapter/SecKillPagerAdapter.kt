/*
 * Maps each SecKillTimeBean.Data entry in a fixed list to one ViewPager2 page, creating a
 * MemberSubsidyGoodFragment from the entry at the requested position; the page count equals the
 * list size.
 */
package app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.elvozo.guoransheng.bean.SecKillTimeBean
import app.fragment.MemberSubsidyGoodFragment

class SecKillPagerAdapter(fa: FragmentActivity, private val items: List<SecKillTimeBean.Data>) :
    FragmentStateAdapter(fa) {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun createFragment(position: Int): Fragment {
        return MemberSubsidyGoodFragment.newInstance(items[position])
    }
}
