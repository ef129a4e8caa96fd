/*
 * Resolves the release channel for a launch; when the bundled tester overlay is on, the saved
 * channel is never read and stable is used.
 */
package com.sysano.loader.launch

/**
 * Tester overlay делает запуск эффективно stable, не перезаписывая сохранённый выбор пользователя.
 */
object LaunchReleaseChannelPolicy {
    const val STABLE = "stable"
    const val BETA = "beta"

    /**
     * Any saved value other than beta, or any build that is not a tester build, yields stable.
     */
    fun effectiveChannel(savedChannel: String, testerBuild: Boolean): String =
        if (testerBuild && savedChannel == BETA) BETA else STABLE

    suspend fun savedChannelForLaunch(
        bundledTesterOverlayEnabled: Boolean,
        readSavedChannel: suspend () -> String,
    ): String {
        if (bundledTesterOverlayEnabled) {
            return STABLE
        }
        return readSavedChannel()
    }
}
