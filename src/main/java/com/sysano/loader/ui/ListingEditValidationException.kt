/*
 * Wraps a validation code and an optional item index; its message is the code's name.
 */
package com.sysano.loader.ui

class ListingEditValidationException(
    val code: ListingEditValidationCode,
    val itemIndex: Int? = null,
) : IllegalArgumentException(code.name)
