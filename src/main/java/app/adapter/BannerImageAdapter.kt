/*
 * Shows each banner entry as a full-size, center-cropped ImageView whose picture Coil loads
 * asynchronously from the entry's image field, with rounded corners. onCreateHolder builds the
 * view and records the parent's context. onBindView later needs that context to work out the
 * corner radius, so binding depends on a holder having been created first.
 */
package app.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.guoransheng.bean.BannerBean
import com.youth.banner.adapter.BannerAdapter
import lib.base.core.util.DensityUtils

class BannerImageAdapter(bannerList: List<BannerBean.Data>) :
    BannerAdapter<BannerBean.Data, BannerImageAdapter.BannerImageViewHolder>(bannerList) {

    inner class BannerImageViewHolder(val imageView: ImageView) :
        RecyclerView.ViewHolder(imageView)

    private lateinit var context: Context
    /**
     * Holders are built in code, with no layout file. MATCH_PARENT on both axes makes the image
     * fill the whole banner page.
     */
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerImageViewHolder {
        context = parent.context
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return BannerImageViewHolder(imageView)
    }

    override fun onBindView(
        holder: BannerImageViewHolder?,
        data: BannerBean.Data,
        position: Int,
        size: Int
    ) {
        val imageView = holder!!.imageView
        // Corner radius in pixels, from 5 dp through DensityUtils.dp2px; the same value goes to
        // all four corners below.
        val corner = DensityUtils.dp2px(context, 5f)
        // enqueue an image request with rounded corners
        val imageLoader = coil.Coil.imageLoader(imageView.context)
        val builder = coil.request.ImageRequest.Builder(imageView.context).data(data.image).target(imageView)
        builder.transformations(
            coil.transform.RoundedCornersTransformation(
                corner.toFloat(),
                corner.toFloat(),
                corner.toFloat(),
                corner.toFloat()
            )
        )
        imageLoader.enqueue(builder.build())
    }
}
