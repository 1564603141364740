package app.imageload

import coil.size.Size
import coil.request.ImageRequest
import coil.request.ImageResult

interface ImageFetcher  {

    /**
     * Suspends until the fetch for params.source at params.size completes.
     */
    suspend fun fetch(params: FetchParams): ImageResult

    /**
     * The common parameters passed to [ImageFetcher] functions.
     */
    interface FetchParams {

        val source: ImageRequest

        val size: Size
    }
}
