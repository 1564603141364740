package net

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.elvozo.baselibrary.base.BaseActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.ToastUtil

private val networkError: (Throwable) -> Unit = { ToastUtil.show("网络异常，请稍后重试") }

/**
 * Runs a request block on the main thread in the owner's lifecycle scope (up to its first
 * suspension at once), with the loading dialog while it runs when isShowPop is true. A failure
 * goes to onError; a null onError drops it.
 */
fun <T : LifecycleOwner> T.httpScope(
    block: suspend T.() -> Unit,
    isShowPop: Boolean = true,
    onError: ((Throwable) -> Unit)? = networkError
): Job {
    val owner = this
    val loading = (owner as? BaseActivity) ?: ((owner as? Fragment)?.activity as? BaseActivity)
    return lifecycleScope.launch {
        try {
            if (isShowPop) loading?.showLoadingDialog()
            owner.block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("httpScope", "request failed", e)
            onError?.invoke(e)
        } finally {
            if (isShowPop) loading?.dismissLoadingDialog()
        }
    }
}

/** The same, with the block as a trailing lambda. */
fun <T : LifecycleOwner> T.httpScope(pop: Boolean = true, block: suspend T.() -> Unit): Job =
    httpScope(block, pop)

/** The same, for an owner passed in. */
@JvmName("httpScopeOf")
fun <T : LifecycleOwner> httpScope(
    activity: T,
    block: suspend T.() -> Unit,
    isShowPop: Boolean = true,
    onError: ((Throwable) -> Unit)? = networkError
): Job = activity.httpScope(block, isShowPop, onError)
