// Stand-in for the app-update library (called by its obfuscated names): the update config. Only
// force changes what the stand-in does; the other flags are accepted and ignored.
package v5

class b_2 {
    private var force = false

    /** Force update: the dialog cannot be cancelled. */
    fun p(force: Boolean) {
        this.force = force
    }

    /** Notification icon. */
    fun r(notifyImgRes: Int) {}

    fun o(flag: Boolean) {}

    fun q(flag: Boolean) {}

    fun s(flag: Boolean) {}

    fun g(): Boolean = force
}
