/*
 * Checks the collected-goods screen against the backend replacement: paging, refresh, opening a
 * detail, and the empty view. Goods are collected through the API before the screen opens, so its
 * first load already sees them. Each load is detected by polling, through waitUntil, either the
 * adapter's item count or the visibility of the empty view.
 */
package com.elvozo.guoransheng

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import app.net.ApiClient
import com.elvozo.guoransheng.activity.GoodsCollectActivity
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import retrofit2.await
import java.util.concurrent.TimeUnit

/** J18: the collected goods, a page of 20 at a time, each opening its detail. */
class CollectTest : AppTest() {
    private fun open(): GoodsCollectActivity =
        Robolectric.buildActivity(GoodsCollectActivity::class.java, Intent(app, GoodsCollectActivity::class.java)).setup().get()

    private fun GoodsCollectActivity.rows() = findViewById<RecyclerView>(R.id.rvGoodsList).adapter!!.itemCount

    @Test
    fun collectedGoodsPageRefreshAndOpenTheirDetail() {
        login()
        val api = ApiClient.createService(ApiService::class.java)
        // Fetching 21 goods makes the list span two pages of 20, so the count goes from 20 to 21
        // after load more.
        val goods = runBlocking { api.searchGoods(1, 21, "", 0, 0, 0).await().data }
        goods.forEach { runBlocking { api.collectGoods(Gson().toJson(it), 1).await() } }
        val collect = open()
        waitUntil("first page") { collect.rows() == 20 }
        val refresh = collect.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoLoadMore()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil("second page") { collect.rows() == 21 }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        refresh.autoRefresh()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // A refresh reloads only the first page, so the count drops back from 21 to 20.
        waitUntil("refreshed") { collect.rows() == 20 }
        // The detail assert below expects the goods collected last to be in this top row, so the
        // list is newest first.
        collect.findViewById<RecyclerView>(R.id.rvGoodsList).getChildAt(0).performClick()
        waitUntil("detail") { shadowOf(collect).peekNextStartedActivity() != null }
        val detail = shadowOf(collect).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(goods.last().goods_id, (detail.getSerializableExtra("item") as GoodsListBean.Data).goods_id)
    }

    @Test
    fun noCollectedGoodsShowsTheEmptyView() {
        login()
        val collect = open()
        // A freshly logged-in user has collected nothing, so the empty view shows and the list has
        // no rows.
        waitUntil("empty") { collect.findViewById<View>(R.id.llEmpty).visibility == View.VISIBLE }
        assertEquals(0, collect.rows())
    }
}
