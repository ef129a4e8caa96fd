/*
 * Five categories used to classify a publish failure, ending with GENERIC.
 */
package com.sysano.loader.ui.screens

internal enum class PublishErrorKind {
    VALIDATION,
    RATE_LIMIT,
    SESSION,
    NETWORK,
    GENERIC
}
