/*
 * Events for the UI: recreating for a locale change, opening a URI, or sharing text.
 */
package com.sysano.loader.ui

sealed interface AppEvent {
    data object RecreateForLocale : AppEvent

    data class OpenUri(val uri: String) : AppEvent

    data class ShareText(val title: String, val text: String) : AppEvent
}
