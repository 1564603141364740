/*
 * Shows a web page inside the fragment. It builds a parameter map, signs it with ApiSigner.sign,
 * and loads a URL whose query string is the signing result, in an AgentWeb view placed into
 * sv_live. agentWeb is lateinit and set only in onActivityCreated, and onDestroyView uses it to
 * tear the web view down.
 */
package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import app.base.BaseFragment
import app.util.ApiSigner
import com.elvozo.guoransheng.R
import com.just.agentweb.AgentWeb

class LifeFragment : BaseFragment() {
    private lateinit var agentWeb: AgentWeb

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_life_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The timestamp is read fresh on each call, so the signing input differs on every load.
        val map = mapOf(
            "machine_code" to "1",
            "distribution_code" to "YOUR_DISTRIBUTION_CODE",
            "timestamp" to System.currentTimeMillis().toString()
        )
        // The result is appended verbatim after the '?' with no further encoding here.
        val result = ApiSigner.sign(
            map
        )

        // The web view fills sv_live in both dimensions.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                view!!.findViewById<ScrollView>(R.id.sv_live),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go("https://tq.jfshou.cn/seller/app/classify?$result")
    }

    override fun onDestroyView() {
        // If onActivityCreated never ran, reading agentWeb here throws
        // UninitializedPropertyAccessException.
        super.onDestroyView()
        // The web view goes with the fragment's view.
        agentWeb.webLifeCycle.onDestroy()
    }

    companion object {
        /**
         * Factory for a new instance with no arguments.
         */
        fun create(): LifeFragment {
            return LifeFragment()
        }
    }
}
