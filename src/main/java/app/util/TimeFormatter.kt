package app.util

object TimeFormatter {
    /** A countdown as HH:mm:ss. */
    fun format(millis: Long): String {
        val seconds = millis / 1000
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }
}
