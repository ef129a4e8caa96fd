/*
 * Thrown when a private package or its card fails a content check.
 */
package com.sysano.loader.data.share

class PrivateShareSecurityException(message: String) : SecurityException(message)
