/*
 * Gives ViewPager2 one page per title in the list: the title "果然省" gets a DiscoverPageFragment,
 * and every other title gets a LifeFragment.
 */
package app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.fragment.LifeFragment
import com.elvozo.guoransheng.fragment.DiscoverPageFragment

class DiscoverPagerAdapter(fa: FragmentActivity, private val list: List<String>) : FragmentStateAdapter(fa) {
    override fun getItemCount(): Int {
        return list.size
    }

    override fun createFragment(position: Int): Fragment {
        // Only an exact text match picks the discover page.
        return if (list[position] == "果然省")
            DiscoverPageFragment.newInstance()
        else
            LifeFragment.create()
    }
}
