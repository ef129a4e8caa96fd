/*
 * Supplies ViewModelProvider with AppViewModel instances built from the given Application and
 * AppContainer.
 */
package com.sysano.loader.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sysano.loader.data.AppContainer

class AppViewModelFactory(
    private val application: Application,
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never consulted, so every request gets a new AppViewModel sharing the same
        // container.
        return AppViewModel(application, container) as T
    }
}
