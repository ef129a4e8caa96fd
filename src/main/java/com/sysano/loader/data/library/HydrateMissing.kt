/*
 * Fills in missing listings for a list of cards concurrently, and the results keep the input
 * order. Only cards that have a listing id but no listing are fetched; all other cards pass
 * through unchanged.
 */
package com.sysano.loader.data.library

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal class HydrateMissing(
  private val cards: List<LibraryCard>,
  private val repository: LibraryRepository,
) {
  suspend operator fun invoke(): List<LibraryCard> = coroutineScope {
    // At most four listings are fetched at the same time.
    val gate = Semaphore(4)
    cards.map { card ->
      if (card.listing != null || card.listingId == null) {
        async { HydrateKeptCard(card)(this) }
      } else {
        async { HydrateRemoteCard(gate, card, repository)(this) }
      }
    }.awaitAll()
  }
}
