/*
 * Lists the reasons a listing edit is rejected by validation.
 */
package com.sysano.loader.ui

enum class ListingEditValidationCode {
    NO_LISTING,
    THEME_MEDIA_LOCKED,
    TITLE_REQUIRED,
    TITLE_TOO_LONG,
    DESCRIPTION_REQUIRED,
    DESCRIPTION_TOO_LONG,
    TOO_MANY_TAGS,
    INVALID_TAG,
}
