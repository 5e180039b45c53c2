/*
 * The system's part in starting the app, on the Robolectric host: as a device does when it binds the application,
 * the content providers that the app's manifest declares are created and registered just before the Application's
 * onCreate, which Robolectric leaves out. Picasso's provider is one: Picasso.get() needs it. A shadow of
 * Instrumentation (listed in src/test/resources/robolectric.properties), so it serves every run: tests and the start.
 */
package com.cytevan.host

import android.app.Application
import android.app.Instrumentation
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowInstrumentation

@Implements(Instrumentation::class)
class ShadowHostInstrumentation : ShadowInstrumentation() {

    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        for (info in declared.orEmpty()) {
            val provider = app.classLoader.loadClass(info.name).getDeclaredConstructor().newInstance() as ContentProvider
            provider.attachInfo(app, info)
            info.authority.split(';').forEach { ShadowContentResolver.registerProviderInternal(it, provider) }
        }
        app.onCreate()
    }
}
