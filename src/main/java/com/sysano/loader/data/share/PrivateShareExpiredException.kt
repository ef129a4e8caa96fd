/*
 * Exception with a fixed, user-facing Russian message asking the user to reopen the original link.
 */
package com.sysano.loader.data.share

class PrivateShareExpiredException : Exception(
    "Одноразовое разрешение уже истекает. Откройте исходную ссылку заново",
)
