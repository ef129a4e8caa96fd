/*
 * Function value that always returns null in place of a library card.
 */
package com.sysano.loader.data.library

internal object NullValue : () -> LibraryCard? {
  override fun invoke(): LibraryCard? = null
}
