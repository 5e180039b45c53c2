package com.cytevan.app

import android.app.Application

/**
 * The Application. Prefs, RestClient and the network callbacks reach the app context through
 * App.instance, which is set as soon as the process starts.
 */
class App : Application() {

    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
