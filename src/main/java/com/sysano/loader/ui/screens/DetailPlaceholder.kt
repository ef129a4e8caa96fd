/*
 * Three mutually exclusive display states for a detail screen: loading, not found, and content.
 */
package com.sysano.loader.ui.screens

internal enum class DetailPlaceholder {
    LOADING,
    NOT_FOUND,
    CONTENT
}
