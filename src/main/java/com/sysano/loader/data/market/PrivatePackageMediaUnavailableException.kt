/*
 * Exception for a private theme with images that the server did not return; being an
 * IllegalArgumentException, handlers of that type also catch it.
 */
package com.sysano.loader.data.market

class PrivatePackageMediaUnavailableException : IllegalArgumentException(
    "Эта личная тема содержит изображения, но сервер не выдал их вместе с одноразовым пакетом",
)
