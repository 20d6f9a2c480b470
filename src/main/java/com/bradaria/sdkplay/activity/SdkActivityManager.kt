/*
 * Tracks the screens that SdkActivity adds in onCreate and removes in onDestroy. finishAllActivity
 * first saves the map, then finishes a copy of the list, so removals from onDestroy can't change
 * the list being walked, and then clears it.
 */
package com.bradaria.sdkplay.activity

import android.app.Activity
import com.bradaria.newsdkplay.services.LocalStorageService

/** Keeps the SDK's open screens; finishAllActivity saves the state and closes them. */
class SdkActivityManager(activity: Activity) {
    private val localStorageService = LocalStorageService(activity)
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun finishAllActivity(map: Map<String, Any?>) {
        localStorageService.saveStateMap(map)
        activities.toList().forEach { it.finish() }
        activities.clear()
    }
}
