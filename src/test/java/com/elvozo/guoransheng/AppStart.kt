/*
 * Runs the app's first launch from start to finish and prints the visible text of each screen. The
 * agreement popup on the splash screen is read and accepted. MainActivity is then built from the
 * intent that the agreement started. Each bottom-navigation tab is selected in turn, with a pause
 * for its requests, before its content is printed.
 */
package com.elvozo.guoransheng

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvozo.guoransheng.activity.StartActivity
import com.elvozo.guoransheng.view.BottomNaView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The README's start command: launches the app from StartActivity under Robolectric, with the
 * backend replacement running, and prints what each screen shows. Not part of `mvn test`.
 */
class AppStart : AppTest() {
    /**
     * Collects the non-blank text of visible TextViews, depth first; a hidden group hides all of
     * its children.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        println("backend replacement: ${backend.url}")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        println("[StartActivity] splash shown")
        // Advances the main looper by two seconds so the splash's delayed work runs; the !! below
        // fails the run if no popup is showing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val agreement = shownPopup()!!
        println("[agreement popup] " + texts(agreement).joinToString(" | ").replace('\n', ' '))
        agreement.findViewById<View>(R.id.tv_agree).performClick()
        val intent = shadowOf(start).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val nav = main.findViewById<BottomNaView>(R.id.bottomNav)
        for (i in 0 until nav.menu.size()) {
            nav.selectedItemId = nav.menu.getItem(i).itemId
            // lets the tab's requests come back
            repeat(10) { waitUntil { true }; Thread.sleep(100) }
            val content = main.findViewById<View>(R.id.fl_content)
            println("[MainActivity tab ${i + 1}: ${nav.menu.getItem(i).title}] " + texts(content).take(30).joinToString(" | "))
        }
    }
}
