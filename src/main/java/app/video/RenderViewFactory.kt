package app.video

import android.content.Context
import xyz.doikki.videoplayer.player.VideoView
import xyz.doikki.videoplayer.render.IRenderView
import xyz.doikki.videoplayer.render.TextureRenderView

/** Texture render views that fill the page, cropping the video rather than letterboxing it. */
class RenderViewFactory : xyz.doikki.videoplayer.render.RenderViewFactory() {
    override fun createRenderView(context: Context): IRenderView = TextureRenderView(context).apply {
        setScaleType(VideoView.SCREEN_SCALE_CENTER_CROP)
    }

    companion object {
        fun create(): RenderViewFactory = RenderViewFactory()
    }
}
