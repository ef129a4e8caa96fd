/*
 * Holds the preview counts; skin fields stay at their defaults for themes, and theme fields stay
 * at theirs for skins.
 */
package com.sysano.loader.ui.screens

internal data class PublishPreviewMeta(
    val kind: PublishPreviewKind,
    val skinCount: Int? = null,
    val stickerCount: Int = 0,
    val shieldCount: Int = 0,
    val charmCount: Int = 0,
    val hasBackground: Boolean = false,
    val tabImageCount: Int = 0,
)
