/*
 * Reports an API failure with a status, a code and optional request and validation details;
 * extending IOException lets I/O error handlers catch it.
 */
package com.sysano.loader.data.network

import java.io.IOException

class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val requestId: String? = null,
    val validationPath: String? = null,
    val validationMessage: String? = null,
    cause: Throwable? = null,
) : IOException(message, cause)
