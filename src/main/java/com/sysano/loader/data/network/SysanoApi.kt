package com.sysano.loader.data.network

import kotlin.text.Regex

/**
 * Only the first issue is used, and any failed check returns null rather than an unfiltered issue.
 */
private fun ApiErrorBody?.safeValidationIssue(): SafeValidationIssue? {
    val issue = this?.details?.issues?.firstOrNull() ?: return null
    val safePath = issue.path
        .takeIf { it.length in 1..160 }
        ?.takeIf { path -> SAFE_VALIDATION_PATH.matches(path) }
        ?: return null
    val safeMessage = issue.message
        .trim()
        .takeIf { it.length in 1..180 }
        ?.takeUnless { message ->
            // Reject control characters other than tab, newline and carriage return
            message.any { it != '\t' && it != '\n' && it != '\r' && (it < ' ' || it == '\u007f') }
        }
        ?: return null
    return SafeValidationIssue(
        path = safePath,
        message = safeMessage,
    )
}

/**
 * Must match the whole string: "privacy.fields[0]" passes, "a b" fails.
 */
private val SAFE_VALIDATION_PATH = Regex("""^[A-Za-z0-9_.\[\]-]+$""")
