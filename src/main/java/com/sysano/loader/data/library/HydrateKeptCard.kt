/*
 * Returns the given card unchanged and ignores the scope, for cards that need no fetch.
 */
package com.sysano.loader.data.library

import kotlinx.coroutines.CoroutineScope

internal class HydrateKeptCard(private val card: LibraryCard) {
  suspend operator fun invoke(scope: CoroutineScope): LibraryCard = card
}
