/*
 * Displays a list of image URLs as banner pages, one ImageView per page, each filled through Coil.
 * The views are built in code and stretched to the size of the banner.
 */
package app.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.youth.banner.adapter.BannerAdapter

class ImageBannerAdapter(imageList:List<String>):BannerAdapter<String,ImageBannerAdapter.ImageViewHolder>(imageList) {

    inner class ImageViewHolder(val imageView:ImageView):RecyclerView.ViewHolder(imageView)
    private lateinit var context: Context
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        context = parent.context
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // FIT_XY scales the width and height independently. An image whose aspect ratio differs
        // from the banner's is therefore stretched, not cropped.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        return ImageViewHolder(imageView)
    }

    override fun onBindView(holder: ImageViewHolder?, data: String, position: Int, size: Int) {
        // Each string is passed to Coil unchanged as the request data.
        val imageUrl = data
        val imageView = holder!!.imageView
        // enqueue an image request that loads the url into the view
        val imageLoader = coil.Coil.imageLoader(imageView.context)
        val request = coil.request.ImageRequest.Builder(imageView.context).data(imageUrl).target(imageView).build()
        imageLoader.enqueue(request)
    }

}
