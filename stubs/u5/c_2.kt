// Stand-in for the app-update library (called by its obfuscated names): OnInitUiListener, called
// with the inflated update dialog view.
package u5

import android.view.View

interface c_2 {
    fun a(view: View?, updateConfig: v5.b_2, uiConfig: v5.a_2)
}
