/*
 * Installs Timber's debug tree at app start so that later Timber calls reach logcat.
 */
package com.velnomex.android

import android.app.Application
import timber.log.Timber

class VirtualCameraApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        Timber.d("Virtual Camera App initialized")
    }
}
