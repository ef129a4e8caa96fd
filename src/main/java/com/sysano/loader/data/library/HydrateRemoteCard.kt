package com.sysano.loader.data.library

import java.util.concurrent.CancellationException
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
    val listing = runCatching { repository.remote.listing(card.listingId!!) }
      .onFailure { if (it is CancellationException) throw it }
      .getOrNull()
    card.copy(listing = listing)
  }
}
