// Stand-in for the app-update library (called by its obfuscated names): the UI config.
package v5

class a_2 {
    var customLayoutId = 0

    /** UI type; the stand-in always shows the custom layout. */
    fun v(uiType: String) {}

    fun u(layoutId: Int) {
        customLayoutId = layoutId
    }
}
