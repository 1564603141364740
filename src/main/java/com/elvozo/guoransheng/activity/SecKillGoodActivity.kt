/*
 * Builds the flash-sale screen by making the status bar transparent, moving the toolbar below it,
 * and loading data in three separate requests. The first request fetches the time slots and hands
 * them to a SecKillPagerAdapter on the ViewPager2. It then picks the starting slot and attaches a
 * TabLayoutMediator whose custom tab views show each slot's time and status. The selected-tab
 * styling applied when the tabs are created is repeated on every later page change by
 * TabPageChangeListener, which reads the same tab views. The other two requests each fill a pair
 * of image and price views from a two-item goods list.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.elvozo.guoransheng.R
import app.adapter.SecKillPagerAdapter
import api.ApiService
import com.elvozo.guoransheng.base.MyBaseActivity
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.net.ApiClient
import net.httpScope
import util.ToastUtil
import retrofit2.await

class SecKillGoodActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sec_kill_good)

        // The status bar is transparent, so content draws under it. With light mode turned off,
        // the bar's icons keep their light style over that content.
        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, false)
        initView()
    }

    private fun initView() {

        findViewById<Toolbar>(R.id.toolbar).apply {

            // The cast needs the toolbar's parent to be a CollapsingToolbarLayout. The top margin
            // equal to the status bar height keeps the toolbar out from under the transparent bar,
            // and reassigning layoutParams applies the change.
            val toolbarParam = findViewById<Toolbar>(R.id.toolbar).layoutParams as CollapsingToolbarLayout.LayoutParams
            toolbarParam.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0)
            layoutParams = toolbarParam
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // The pager, the callback and the tabs are all set up inside this block, so they exist
        // only after a successful response.
        httpScope(
                activity = this
                , block = {

            val result = ApiClient.createService(ApiService::class.java).getSecKillTime()
                    .await()

            if (result.code != 0) {
                ToastUtil.show(result.msg)
                // When the code is non-zero, the message is passed to ToastUtil.show and the block
                // ends here. The pager keeps no adapter and no tabs are attached.
                return@httpScope
            }

            val secKillTime = result.data

            findViewById<ViewPager2>(R.id.view_pager).adapter = SecKillPagerAdapter(this, secKillTime)
            findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(TabPageChangeListener(this))

            secKillTime.forEachIndexed { index, secKillTimeBean ->

                if (secKillTimeBean.status == "疯抢中") {

                    // Every slot whose status equals the literal above moves the pager, so with
                    // several matches the last one wins. For statuses [other, match, other] the
                    // pager opens at index 1. With no match it stays at page 0. This runs before
                    // attach so the tab callback below sees the chosen slot.
                    findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(index)
                }
            }
            TabLayoutMediator(findViewById<TabLayout>(R.id.tab_layout), findViewById(R.id.view_pager), true, true) { tab, position ->

                val tabItemView = LayoutInflater.from(this).inflate(R.layout.item_page_sec_kill_tab, null)

                // Each tab view holds two status TextViews. Only one of them is visible at a time,
                // depending on whether the tab is selected.
                val tvTime = tabItemView.findViewById<TextView>(R.id.tv_time)
                val tvStatus = tabItemView.findViewById<TextView>(R.id.tv_status)
                val tvStatusSelect = tabItemView.findViewById<TextView>(R.id.tv_status_select)

                tvTime.text = secKillTime[position].time
                tvStatus.text = secKillTime[position].status
                tvStatusSelect.text = secKillTime[position].status

                // This compares the tab against the pager's current item at the moment the tab is
                // created, which is the slot chosen above. The branches must stay identical to
                // those in TabPageChangeListener, or the styling will change on the first swipe.
                if (findViewById<ViewPager2>(R.id.view_pager).currentItem == position) {
                    tvStatus.visibility = View.GONE
                    tvStatusSelect.visibility = View.VISIBLE
                    tvTime.setTextColor(ContextCompat.getColor(this, R.color.grs_F43B3C))
                } else {
                    tvStatus.visibility = View.VISIBLE
                    tvStatusSelect.visibility = View.GONE
                    tvTime.setTextColor(ContextCompat.getColor(this, R.color.grs_121212))
                }
                // TabPageChangeListener dereferences this custom view with !!, so every tab must
                // be given one here.
                tab.customView = tabItemView
            }.attach()
        }
        )

        findViewById<ConstraintLayout>(R.id.cl_zero_buy).setOnClickListener {

            startActivity(Intent(this, ZeroBuyActivity::class.java))
        }

        findViewById<ConstraintLayout>(R.id.cl_super_subsidy).setOnClickListener {
            startActivity(Intent(this, SuperSubsidyActivity::class.java))

        }
        // The two goods requests are started independently and may finish in either order. Each
        // one writes only to its own image and price views.
        superSubsidyGoodsList(true)

        yiYuanGoodsList(true)

    }

    /**
     * This requests the goods list with the arguments 1 and 2. A non-zero code, or a list without
     * exactly two items, leaves iv_pic1/iv_pic2 and tv_price1/tv_price2 as they were. Prices are
     * formatted to two decimals, so 12.5 is shown as ¥12.50.
     */
    private fun yiYuanGoodsList(isShowPop: Boolean) {
        httpScope(
                activity = this
                , block = {

            val result = ApiClient.createService(ApiService::class.java).yiYuanGoodsList(
                    1
                    , 2
            )
                    .await()


            if (result.code != 0)
                return@httpScope

            if (result.data.size != 2)
                return@httpScope

            ImageRequest.Builder(findViewById<ImageView>(R.id.iv_pic1).context)
                    .data(result.data[0].goods_pic)
                    .target(findViewById<ImageView>(R.id.iv_pic1))
                    .transformations(
                            RoundedCornersTransformation(
                                    SizeUtils.dp2px(5f).toFloat()
                            )
                    )
                    .build().apply {

                        // enqueue returns at once. The image arrives later, with corners rounded
                        // by 5dp converted to pixels.
                        Coil.imageLoader(findViewById<ImageView>(R.id.iv_pic1).context).enqueue(this)
                    }

            ImageRequest.Builder(findViewById<ImageView>(R.id.iv_pic2).context)
                    .data(result.data[1].goods_pic)
                    .target(findViewById<ImageView>(R.id.iv_pic2))
                    .transformations(
                            RoundedCornersTransformation(
                                    SizeUtils.dp2px(5f).toFloat()
                            )
                    )
                    .build().apply {

                        Coil.imageLoader(findViewById<ImageView>(R.id.iv_pic2).context).enqueue(this)
                    }

            findViewById<TextView>(R.id.tv_price1).text = String.format("¥%.2f", result.data[0].goods_price)
            findViewById<TextView>(R.id.tv_price2).text = String.format("¥%.2f", result.data[1].goods_price)


        }
                , isShowPop = isShowPop
        )
    }

    /**
     * This method has the same shape as yiYuanGoodsList but fills iv_pic3/iv_pic4 and
     * tv_price3/tv_price4 from the super-subsidy list. A non-zero code or a list size other than
     * two leaves those views untouched.
     */
    private fun superSubsidyGoodsList(isShowPop: Boolean) {
        httpScope(
                activity = this
                , block = {

            val result = ApiClient.createService(ApiService::class.java).getSuperSubsidyGoodsList(
                    1
                    , 2
            )
                    .await()


            if (result.code != 0)
                return@httpScope

            if (result.data.size != 2)
                return@httpScope

            ImageRequest.Builder(findViewById<ImageView>(R.id.iv_pic3).context)
                    .data(result.data[0].goods_pic)
                    .target(findViewById<ImageView>(R.id.iv_pic3))
                    .transformations(
                            RoundedCornersTransformation(
                                    SizeUtils.dp2px(5f).toFloat()
                            )
                    )
                    .build().apply {

                        Coil.imageLoader(findViewById<ImageView>(R.id.iv_pic3).context).enqueue(this)
                    }

            ImageRequest.Builder(findViewById<ImageView>(R.id.iv_pic4).context)
                    .data(result.data[1].goods_pic)
                    .target(findViewById<ImageView>(R.id.iv_pic4))
                    .transformations(
                            RoundedCornersTransformation(
                                    SizeUtils.dp2px(5f).toFloat()
                            )
                    )
                    .build().apply {

                        Coil.imageLoader(findViewById<ImageView>(R.id.iv_pic4).context).enqueue(this)
                    }

            findViewById<TextView>(R.id.tv_price3).text = String.format("¥%.2f", result.data[0].goods_price)
            findViewById<TextView>(R.id.tv_price4).text = String.format("¥%.2f", result.data[1].goods_price)


        }
                , isShowPop = isShowPop
        )
    }
}
