package com.sysano.loader.data.market

import com.sysano.loader.data.network.ListingCompatibility
import com.sysano.loader.data.release.SemanticVersion

/**
 * Refuses, before anything is downloaded, a listing that needs a newer Loader than this one or
 * that names no arm64 build, the only architecture the overlay runs on.
 */
object MarketCompatibilityPolicy {
    fun requireSupported(compatibility: ListingCompatibility?, appVersion: String) {
        // A listing without compatibility data states no limits.
        compatibility ?: return
        // An unreadable minimum version never passes.
        if (!SemanticVersion.isAtLeast(current = appVersion, minimum = compatibility.loaderVersionMin)) {
            throw MarketApplyException("Для этой публикации нужна более новая версия SysaNo Loader")
        }
        if (ARM64 !in compatibility.architectures) {
            throw MarketApplyException("Публикация не поддерживает архитектуру этого устройства")
        }
    }

    private const val ARM64 = "arm64-v8a"
}
