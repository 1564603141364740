package kotlinx.android.synthetic.main.fragment_official_good

import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.guoransheng.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

// The views of fragment_official_good that the app reads by their ids, in place of the removed Kotlin synthetics.
val Fragment.refreshLayout: SmartRefreshLayout get() = requireView().findViewById(R.id.refreshLayout)
val Fragment.goodsList: RecyclerView get() = requireView().findViewById(R.id.goodsList)
val Fragment.layout_empty: LinearLayout get() = requireView().findViewById(R.id.layout_empty)
