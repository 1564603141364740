package kotlinx.android.synthetic.main.fragment_search_page

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elvozo.guoransheng.R
import com.nex3z.flowlayout.FlowLayout

// The views of fragment_search_page that the app reads by their ids, in place of the removed Kotlin synthetics.
val Fragment.layout_top: LinearLayout get() = requireView().findViewById(R.id.layout_top)
val Fragment.img_msg: ImageView get() = requireView().findViewById(R.id.img_msg)
val Fragment.et_input_keywords: EditText get() = requireView().findViewById(R.id.et_input_keywords)
val Fragment.tv_hot_keyword: TextView get() = requireView().findViewById(R.id.tv_hot_keyword)
val Fragment.fl_keywords: FlowLayout get() = requireView().findViewById(R.id.fl_keywords)
