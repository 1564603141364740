/*
 * Shows a vertical, non-looping banner of goods videos loaded page by page from the API, with one
 * shared VideoView moved into whichever page is selected. initView runs inside httpScope: it takes
 * the banner's inner RecyclerView, builds the looping player, loads page 1, hides the loading view
 * and installs the adapter and page listener. Selecting a page calls playVideoAt, which reattaches
 * the player to the matching visible holder and records currentPosition. Near the end of the list,
 * loadGoodsPage appends the next page. The lifecycle callbacks pause, resume and release the same
 * player and preloader.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.adapter.GoodsVideoBannerAdapter
import api.ApiService
import app.net.ApiClient
import net.httpScope
import app.video.PreloadManager
import app.video.RenderViewFactory
import com.blankj.utilcode.util.BarUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.youth.banner.Banner
import com.youth.banner.listener.OnPageChangeListener
import retrofit2.await
import xyz.doikki.videoplayer.player.VideoView

class DouYinGoodsActivity2 : MyBaseActivity() {


    private lateinit var recyclerView: RecyclerView
    private lateinit var videoView: VideoView
    private lateinit var preloadManager: PreloadManager
    /**
     * Index into goodsList of the page now playing; the preload calls in the scroll listener are
     * keyed on it.
     */
    private var currentPosition = 0

    private val goodsList: ArrayList<GoodsListBean.Data> = ArrayList()
    private var pageNum = 1



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dou_yin_goods2)
        BarUtils.transparentStatusBar(this)
        initView()
    }

    private fun initView() {
        httpScope {
            preloadManager = PreloadManager.getInstance(this)
            // The banner wraps a ViewPager2 whose first child is its RecyclerView; playVideoAt
            // searches that RecyclerView's attached children for the selected page.
            recyclerView = findViewById<Banner<GoodsListBean.Data, GoodsVideoBannerAdapter>>(R.id.banner).viewPager2.getChildAt(0) as RecyclerView


            videoView = VideoView(this).apply {
                setLooping(true)
                setRenderViewFactory(RenderViewFactory.create())
            }

            val result = ApiClient.createService(ApiService::class.java).getDouYinGoodsList(pageNum, 20).await()
            // A 201 code stops here, so the loading view stays visible and no adapter is set.
            if (result.code == 201) return@httpScope
            BarUtils.setStatusBarLightMode(this, false)
            findViewById<LinearLayout>(R.id.loading).visibility = View.GONE
            goodsList.addAll(result.data)

            findViewById<Banner<GoodsListBean.Data, GoodsVideoBannerAdapter>>(R.id.banner).apply {
                setAdapter(GoodsVideoBannerAdapter(goodsList))
                addBannerLifecycleObserver(this@DouYinGoodsActivity2)
                setOrientation(Banner.VERTICAL)
                isAutoLoop(false)


                addOnPageChangeListener(object : OnPageChangeListener {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int,
                    ) {
                    }

                    override fun onPageSelected(position: Int) {
                        playVideoAt(position)
                        // Example: with 20 items loaded, the threshold is 15, so selecting
                        // position 16 requests the next page; pageNum is advanced before the
                        // request.
                        if (position > goodsList.size - 5) {
                            pageNum++
                            loadGoodsPage(pageNum, false)
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                        // Preloading resumes only once scrolling settles and stops while dragging
                        // or settling, always around the last played position, not the page being
                        // scrolled to.
                        if (state == ViewPager2.SCROLL_STATE_IDLE) {
                            preloadManager.preload(currentPosition, false)
                        } else {
                            preloadManager.stopPreload(currentPosition, false)
                        }
                    }
                })

                // Posting defers the first play until the banner has laid out its pages, so the
                // RecyclerView has children to match.
                post { playVideoAt(0) }
            }
        }
    }

    private fun loadGoodsPage(page: Int, isShowPop: Boolean) {
        httpScope(pop = isShowPop) {
            val result = ApiClient.createService(ApiService::class.java).getDouYinGoodsList(page, 20).await()
            // Only code 0 appends items; any other code leaves the list unchanged.
            if (result.code == 0) {
                val size = goodsList.size
                goodsList.addAll(result.data)
                // The new items are inserted after the old ones; the banner's first page is its copy of
                // the last item, so the adapter positions start one further on.
                findViewById<Banner<GoodsListBean.Data, GoodsVideoBannerAdapter>>(R.id.banner).adapter.notifyItemRangeInserted(size + 1, result.data.size)
            }
        }
    }

    private fun playVideoAt(position: Int) {

        for (i in 0 until recyclerView.childCount) {
            // Each item view's tag must hold its GoodsVideoViewHolder, or this cast throws.
            val viewHolder = recyclerView.getChildAt(i).tag as GoodsVideoBannerAdapter.GoodsVideoViewHolder
            // If no attached holder matches, nothing plays and currentPosition keeps its old
            // value.
            if (viewHolder.currentPosition == position) {

                viewHolder.backIcon.setOnClickListener {
                    onBackClick(it)
                }

                //如果是列表，则需要每次滑动到指定位置后才进行播放
                val playerUrl = preloadManager.getPlayUrl(goodsList[position].video_url)
                // Releasing first stops the previous video before the new URL is set.
                videoView.release()
                //设置最新的播放链接
                videoView.setUrl(playerUrl)
                //移除之前的播放位置
                videoView.removeViewFromParent()

                // Index 1 places the player above the container's first child and beneath any
                // later children.
                viewHolder.container.addView(videoView, 1)
                //开始播放
                videoView.start()
                currentPosition = position

                break
            }
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Detaches the player only when its parent is a FrameLayout, so it can be added to the next
     * page's container.
     */
    fun VideoView.removeViewFromParent() {
        val parent = parent
        if (parent is FrameLayout) {
            parent.removeView(this)
        }
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
    }

    override fun onResume() {
        super.onResume()
        videoView.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView.release()
        preloadManager.release()
    }

    override fun onBackPressed() {
        // Back closes the activity only when the player does not handle it itself.
        if (!videoView.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
