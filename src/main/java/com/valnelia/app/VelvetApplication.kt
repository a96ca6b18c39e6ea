/*
 * Creates a random token for each process and, in onCreate, sets up language, engagement,
 * notification channels and content, in that order.
 */
package com.valnelia.app

import android.app.Application
import java.util.UUID

class VelvetApplication : Application() {
    // Fresh for every process start
    val processToken: String = UUID.randomUUID().toString()

    override fun onCreate() {
        super.onCreate()
        AppLanguage.initialize(this)
        EngagementStore.initialize(this)
        NotificationCenter.channels(this)
        HuntContent.initialize(this)
    }
}
