package util

import android.app.Activity

/** The activities alive now, in the order they were created. */
object ActivityTracker {
    val activities = mutableListOf<Activity>()

    fun register(activity: Activity) {
        activities.add(activity)
    }

    fun unregister(activity: Activity) {
        activities.remove(activity)
    }
}
