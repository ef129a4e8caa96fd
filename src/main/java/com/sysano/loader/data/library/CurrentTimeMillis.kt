/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package com.sysano.loader.data.library

internal object CurrentTimeMillis : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
