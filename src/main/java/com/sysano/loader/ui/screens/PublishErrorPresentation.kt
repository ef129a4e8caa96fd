/*
 * Carries a publish error's kind, plus an optional code, detail and request id that each default
 * to null.
 */
package com.sysano.loader.ui.screens

internal data class PublishErrorPresentation(
    val kind: PublishErrorKind,
    val code: String? = null,
    val detail: String? = null,
    val requestId: String? = null,
)
