/*
 * Publishes the application context through a companion property at startup; reading it before
 * onCreate runs throws.
 */
package com.elvozo.baselibrary.base

import android.app.Application
import android.content.Context

open class BaseApplication : Application() {
    companion object {lateinit var context: Context}
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
