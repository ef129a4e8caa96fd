package com.sysano.loader.data.library

import com.sysano.loader.data.attempt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class HydrateRemoteCard(
  private val semaphore: Semaphore,
  private val card: LibraryCard,
  private val repository: LibraryRepository,
) {
  /**
   * Holds a permit from the shared gate during the fetch; any failure but cancellation leaves the
   * listing null.
   */
  suspend operator fun invoke(scope: CoroutineScope): LibraryCard = semaphore.withPermit {
    val listing = attempt { repository.remote.listing(card.listingId!!) }.getOrNull()
    card.copy(listing = listing)
  }
}
