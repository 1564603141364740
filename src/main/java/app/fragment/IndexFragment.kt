/*
 * Builds the home screen: it inflates the layout, sizes a status-bar spacer, makes the search
 * field and two icons open other activities, links a ViewPager2 to a TabLayout, and fetches a hot
 * word for the search text. initView runs from onActivityCreated, after onCreateView has produced
 * the view that every view!! call depends on. configureTab gives each tab a custom view when the
 * mediator attaches. The page-change callback then restyles every tab on selection, so both must
 * find tv_title and iv_bellow in item_page_tab.
 */
package app.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.adapter.DiscoverPagerAdapter
import api.ApiService
import app.base.BaseFragment
import app.net.ApiClient
import net.httpScope
import com.blankj.utilcode.util.BarUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.activity.CustomerServiceActivity
import com.elvozo.guoransheng.activity.GoodsSearchActivity
import com.elvozo.guoransheng.activity.MsgActivity
import com.elvozo.guoransheng.bean.HotWordListBean
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import retrofit2.await

class IndexFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_index, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here rather than in onCreate because initView reads child views through view!!,
        // which is only non-null once onCreateView has returned.
        initView()
    }

    private fun initView() {
        // Full width, as tall as the status bar.
        view!!.findViewById<LinearLayout>(R.id.ll_status).layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BarUtils.getStatusBarHeight())

        // A click on the search field opens GoodsSearchActivity instead of taking input in place.
        view!!.findViewById<EditText>(R.id.edt_search).setOnClickListener { onSearchClick(it) }

        view!!.findViewById<ImageView>(R.id.iv_msg).setOnClickListener { onMessageClick(it) }

        view!!.findViewById<ImageView>(R.id.iv_online).setOnClickListener { onServiceClick(it) }

        view!!.findViewById<ViewPager2>(R.id.view_pager).apply {
            // This title list and the one in configureTab must match index by index.
            adapter = DiscoverPagerAdapter(
                requireActivity(),
                arrayListOf("果然省")
            )
        }


        // Bold the title of the selected tab
        view!!.findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Walks every tab, not just the new one, so the previously selected tab loses its
                // bold. If this fires before the mediator attaches, tabCount is 0 and the loop
                // does nothing.
                for (i in 0 until view!!.findViewById<TabLayout>(R.id.tab_layout).tabCount) {
                    val tvTitle =
                        view!!.findViewById<TabLayout>(R.id.tab_layout).getTabAt(i)!!.customView!!
                            .findViewById<TextView>(R.id.tv_title)
                    val ivBellow =
                        view!!.findViewById<TabLayout>(R.id.tab_layout).getTabAt(i)!!.customView!!
                            .findViewById<ImageView>(R.id.iv_bellow)

                    // With one tab and position 0, i is 0 and that title is drawn bold.
                    if (i == position) {
                        tvTitle.paint.isFakeBoldText = true
                        ivBellow.visibility = View.INVISIBLE
                    } else {
                        tvTitle.paint.isFakeBoldText = false
                        ivBellow.visibility = View.INVISIBLE
                    }
                }
            }
        })
        view!!.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(0)

        // The two true flags are autoRefresh, which rebuilds the tabs when adapter data changes,
        // and smoothScroll, which animates page changes on a tab click. attach() runs
        // configureTab's strategy once per page.
        TabLayoutMediator(
            view!!.findViewById<TabLayout>(R.id.tab_layout),
            view!!.findViewById<ViewPager2>(R.id.view_pager),
            true,
            true,
            configureTab()
        ).attach()

        // The first hot word goes into tv_search only when code is 0 and data is non-empty.
        // Otherwise the text is left as it was.
        httpScope({
            val result: HotWordListBean =
                ApiClient.createService(ApiService::class.java).getHotWords().await()
            if (result.code == 0) {
                if (result.data.isNotEmpty()) {
                    view!!.findViewById<TextView>(R.id.tv_search).apply {
                        this.text = result.data[0].words
                    }

                }
            }
        }, false)
    }

    private fun onSearchClick(view: View?) {
        startActivity(Intent(requireContext(), GoodsSearchActivity::class.java))
    }

    private fun onMessageClick(view: View?) {
        startActivity(Intent(requireContext(), MsgActivity::class.java))
    }

    private fun onServiceClick(view: View?) {
        startActivity(
            Intent(
                requireContext(),
                CustomerServiceActivity::class.java
            )
        )
    }

    /**
     * Returns a strategy that the mediator calls per page. The tab layout is inflated with a null
     * parent, so its root layout params are not applied.
     */
    private fun configureTab() =
        TabLayoutMediator.TabConfigurationStrategy { tab, position: Int ->
            val view = LayoutInflater.from(requireContext()).inflate(
                R.layout.item_page_tab, null
            )
            val tvTitle: TextView = view.findViewById(R.id.tv_title)
            val ivBellow: ImageView = view.findViewById(R.id.iv_bellow)
            // The title is indexed by position into a one-element list, so any position other than
            // 0 would throw IndexOutOfBoundsException.
            tvTitle.text = arrayListOf("果然省")[position]
            // Tab 0 starts bold because the pager opens on item 0. This matches what
            // onPageSelected does for position 0.
            if (position == 0) {
                tvTitle.paint.isFakeBoldText = true
                ivBellow.visibility = View.INVISIBLE
            } else {
                tvTitle.paint.isFakeBoldText = false
                ivBellow.visibility = View.INVISIBLE
            }
            // The onPageSelected loop later reads this view back through customView!!.
            tab.customView = view
        }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
