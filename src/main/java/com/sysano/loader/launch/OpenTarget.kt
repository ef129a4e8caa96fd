/*
 * Models the three kinds of openable link; the toString overrides keep share ids, secrets and
 * receipts out of printed strings.
 */
package com.sysano.loader.launch

sealed interface OpenTarget {
    data class PrivateShare(val shareId: String, val secret: String) : OpenTarget {
        /**
         * Replaces the data-class default, which would print both fields.
         */
        override fun toString(): String = "PrivateShare(shareId=<redacted>, secret=<redacted>)"
    }

    data class PublicListing(val listingId: String) : OpenTarget

    data class Receipt(val value: String) : OpenTarget {
        override fun toString(): String = "Receipt(value=<redacted>)"
    }
}
