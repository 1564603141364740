/*
 * Turns a fixed list of goods types into ViewPager2 pages, creating a MemberYanXuanGoodFragment
 * from the entry at each requested position; the page count is the list size.
 */
package app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.elvozo.guoransheng.bean.GoodsType
import app.fragment.MemberYanXuanGoodFragment

class GoodsTypePagerAdapter(fa: FragmentActivity, private val items: List<GoodsType.Data>) :
    FragmentStateAdapter(fa) {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun createFragment(position: Int): Fragment {
        return MemberYanXuanGoodFragment.newInstance(items[position])
    }
}
