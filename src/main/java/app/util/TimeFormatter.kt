/*
 * Formats a millisecond countdown as hours, minutes and seconds, and gives today's last
 * millisecond in local time.
 */
package app.util

import java.util.Calendar

object TimeFormatter {
    /** A countdown as HH:mm:ss. */
    fun format(millis: Long): String {
        val seconds = millis / 1000
        // Hours are not capped at 24: 90061000 ms is 90061 s, which gives 25:01:01.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    /** The last millisecond of today. */
    fun endTime(): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }.timeInMillis
}
