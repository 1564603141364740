package app.res

import com.elvozo.guoransheng.R

object StyleableIds {
    /** RoundImageView's attributes in the order it reads them: radius, bottomLeft, topLeft, bottomRight, topRight. */
    @JvmField
    val RoundImageView = intArrayOf(R.attr.radius, R.attr.bottomLeftRadius, R.attr.topLeftRadius, R.attr.bottomRightRadius, R.attr.topRightRadius)
}
