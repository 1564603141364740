package app.imageload

import coil.size.Size
import k1.i_2
import k1.j_2

interface ImageFetcher  {

    /**
     * Suspends until the fetch for params.source at params.size completes.
     */
    suspend fun fetch(params: FetchParams): j_2

    /**
     * The common parameters passed to [ImageFetcher] functions.
     */
    interface FetchParams {

        val source: i_2

        val size: Size
    }
}
