/*
 * Builds a search entry page. The top spacer takes the status bar height. The message icon opens
 * login or messages depending on a saved token, and tapping the input opens the goods search
 * screen. Hot words are fetched once: the first one fills the hint, and each becomes a clickable
 * keyword chip. All setup runs from onActivityCreated, after the layout is inflated.
 */
package app.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.net.ApiClient
import net.httpScope
import com.blankj.utilcode.util.ViewUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.activity.GoodsSearchActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MsgActivity
import com.elvozo.guoransheng.bean.HotWordListBean
import api.ApiService
import kotlinx.android.synthetic.main.fragment_search_page.*
import retrofit2.await
import app.base.BaseFragment
import util.SpHelper

/**直接跳转到搜索页面*/
class SearchPageFragment : BaseFragment() {

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    private fun initView() {
        // The spacer gets exactly the status bar height, so the content below starts under the
        // status bar.
        layout_top.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            BarUtils.getStatusBarHeight()
        )
        // The token is read only once, during view setup, so signing in later doesn't change where
        // the icon leads until the view is built again.
        val token = SpHelper.getString(requireContext(), "token")
        if (TextUtils.isEmpty(token)) {
            img_msg.setOnClickListener {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        } else {
            img_msg.setOnClickListener {
                startActivity(Intent(requireContext(), MsgActivity::class.java))
            }
        }
        et_input_keywords.setOnClickListener {
            startActivity(Intent(requireContext(), GoodsSearchActivity::class.java))
        }
        // The views change only when the code is 0 and the data is not empty; otherwise the hint
        // and the chips stay as laid out.
        httpScope({

            val keywordBean = ApiClient.createService(ApiService::class.java)
                .getHotWords().await()
            if (keywordBean.code == 0) {
                if (keywordBean.data.isNotEmpty()) {

                    // The first hot word becomes the input's hint text.
                    tv_hot_keyword.text = keywordBean.data[0].words
                    refreshDiscoverWord(keywordBean.data)
                }
            }

        }, false)
    }

    /**
     * Adds one chip per word to fl_keywords without removing existing children, so each call
     * appends.
     */
    private fun refreshDiscoverWord(list: List<HotWordListBean.Data>) {
        for (item in list) {
            // The cast requires the root of item_search_page_flow_keyword to be a TextView.
            val view = ViewUtils.layoutId2View(R.layout.item_search_page_flow_keyword)
            (view as TextView).text = item.words
            view.height =SizeUtils.dp2px(35f)
            view.setOnClickListener {
                val intent = Intent(requireContext(), GoodsSearchActivity::class.java)
                // The tapped chip's own text is passed as "jumpHint" to the search screen.
                intent.putExtra("jumpHint", (it as TextView).text)
                startActivity(intent)
            }
            fl_keywords.addView(view)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
