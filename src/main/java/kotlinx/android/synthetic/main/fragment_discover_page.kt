/*
 * Extension properties on Fragment that look up fragment_discover_page views through requireView
 * on every read. They work only while the fragment has a view, from onCreateView returning one
 * until onDestroyView; outside that window requireView throws an IllegalStateException.
 */
package kotlinx.android.synthetic.main.fragment_discover_page

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BannerImageAdapter
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.bean.BannerBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner

// The views of fragment_discover_page that the app reads by their ids, in place of the removed Kotlin synthetics.
val Fragment.refreshLayout: SmartRefreshLayout get() = requireView().findViewById(R.id.refreshLayout)
val Fragment.rvFun: RecyclerView get() = requireView().findViewById(R.id.rvFun)
/**
 * The type arguments are erased at runtime, so the cast checks only for Banner. Callers must give
 * it BannerBean.Data items and a BannerImageAdapter themselves.
 */
val Fragment.banner: Banner<BannerBean.Data, BannerImageAdapter> get() = requireView().findViewById(R.id.banner)
val Fragment.memberSubsidyLayout: LinearLayout get() = requireView().findViewById(R.id.memberSubsidyLayout)
/**
 * The four goods slots are paired by their number: iv_goods_picN goes with tvGoodsPriceN, for N
 * from 1 to 4.
 */
val Fragment.iv_goods_pic1: ImageView get() = requireView().findViewById(R.id.iv_goods_pic1)
val Fragment.tvGoodsPrice1: TextView get() = requireView().findViewById(R.id.tvGoodsPrice1)
val Fragment.iv_goods_pic2: ImageView get() = requireView().findViewById(R.id.iv_goods_pic2)
val Fragment.tvGoodsPrice2: TextView get() = requireView().findViewById(R.id.tvGoodsPrice2)
val Fragment.iv_goods_pic3: ImageView get() = requireView().findViewById(R.id.iv_goods_pic3)
val Fragment.tvGoodsPrice3: TextView get() = requireView().findViewById(R.id.tvGoodsPrice3)
val Fragment.iv_goods_pic4: ImageView get() = requireView().findViewById(R.id.iv_goods_pic4)
val Fragment.tvGoodsPrice4: TextView get() = requireView().findViewById(R.id.tvGoodsPrice4)
val Fragment.yanXuanIcon: ImageView get() = requireView().findViewById(R.id.yanXuanIcon)
val Fragment.yanXuanMoreLayout: LinearLayout get() = requireView().findViewById(R.id.yanXuanMoreLayout)
/**
 * rvSuper and rvToday are separate lists in the same layout, each found by its own id on every
 * read.
 */
val Fragment.rvSuper: RecyclerView get() = requireView().findViewById(R.id.rvSuper)
val Fragment.rvToday: RecyclerView get() = requireView().findViewById(R.id.rvToday)
