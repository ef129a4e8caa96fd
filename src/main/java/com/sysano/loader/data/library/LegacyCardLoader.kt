/*
 * Builds one library card for a listing id by fetching its listing under a shared semaphore. It
 * then merges in the saved entry, if any, and whether the id is liked or published.
 */
package com.sysano.loader.data.library

import com.sysano.loader.data.attempt
import com.sysano.loader.data.network.LibraryEntry
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class LegacyCardLoader(
  private val semaphore: Semaphore,
  private val repository: LibraryRepository,
  private val id: String,
  private val entriesById: Map<String, LibraryEntry>,
  private val likedIds: List<String>,
  private val publishedIds: List<String>,
) {
  suspend operator fun invoke(): LibraryCard? = semaphore.withPermit {
    // A failed fetch or a null listing drops this id, and the loader returns null instead of a
    // card; a cancellation is passed on.
    val listing = attempt { repository.remote.listing(id) }.getOrNull() ?: return@withPermit null
    val entry = entriesById[id]
    val remoteVersion = listing.version
    // The saved entry's version wins over the remote one and becomes part of the card id; listing
    // 7 saved at version 3 gives "listing:7:3".
    val kept = entry?.version ?: remoteVersion
    // applicationCount here is only 0 or 1, set by whether an install time exists.
    LibraryCard(
      id = "listing:${listing.id}:$kept",
      listingId = listing.id,
      listing = listing,
      pinnedVersion = kept,
      availableVersion = remoteVersion,
      availability = "available",
      savedAt = entry?.savedAt.orEmpty(),
      lastAppliedAt = entry?.installedAt,
      applicationCount = if (entry?.installedAt != null) 1 else 0,
      saved = entry != null,
      liked = listing.id in likedIds,
      published = listing.id in publishedIds,
    )
  }
}
