/*
 * Binds each FunBean to an index_fun_item row, putting its title in tv_title and loading
 * item.image into iv_pic with Coil.
 */
package com.elvozo.guoransheng.fragment

import android.content.Context
import android.widget.ImageView
import coil.load
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.bean.FunBean
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder

class FunAdapter(
    context: Context,
    data: ArrayList<FunBean>
) : BaseRecyclerAdapter<FunBean>(context, data, R.layout.index_fun_item) {

    override fun convert(helper: BaseViewHolder, item: FunBean, position: Int) {

        helper.setText(R.id.tv_title, item.title)
        val ivPic = helper.getView<ImageView>(R.id.iv_pic)
        ivPic.load(item.image)
    }
}
