/*
 * Provides the single app-wide container, whose lazy creation is synchronized so every caller gets
 * the same instance. It also applies the saved locale, sets libsu shell defaults, and gives Coil
 * the container's image loader.
 */
package com.sysano.loader

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.topjohnwu.superuser.Shell
import com.sysano.loader.data.AppContainer
import com.sysano.loader.data.PreferencesRepository
import kotlin.LazyThreadSafetyMode

class SysanoApplication : Application(), ImageLoaderFactory {
    val container: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AppContainer(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(PreferencesRepository.localizedContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        Shell.enableVerboseLogging = BuildConfig.DEBUG
        // The default builder is set here, before any shell is created.
        Shell.setDefaultBuilder(
            Shell.Builder.create()
                .setTimeout(20),
        )
        // Binds the account runtime to the process-wide lifecycle.
        container.accountRuntime.bind(ProcessLifecycleOwner.get().lifecycle)
    }

    override fun newImageLoader(): ImageLoader = container.imageLoader
}
