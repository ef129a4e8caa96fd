/*
 * Tells the preview whether a package was read as a skin, a theme, or neither.
 */
package com.sysano.loader.ui.screens

internal enum class PublishPreviewKind { SKIN, THEME, UNKNOWN }
