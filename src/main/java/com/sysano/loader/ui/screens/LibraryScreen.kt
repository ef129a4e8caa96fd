/*
 * Renders a library catalog from a LibraryCatalogUiState as an adaptive grid, and hands every
 * search, filter, sort, refresh, paging and card action to callbacks on LibraryActions instead of
 * changing state itself. The grid always starts with a full-width header, then shows exactly one
 * body: placeholder skeletons during a first load, an empty or error panel, or one card per item.
 * A load-more row follows whenever a next cursor exists. Each card reads its privacy, like, save,
 * availability and version flags straight from its LibraryCard, and its like and save buttons are
 * disabled while the listing id sits in pendingMutations. Loading is started through ensureLoaded
 * when the screen enters composition; later reloads come only from the header and load-more
 * callbacks.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sysano.loader.R
import com.sysano.loader.data.library.LibraryCard
import com.sysano.loader.data.library.LibrarySection
import com.sysano.loader.data.library.LibrarySort
import com.sysano.loader.ui.LibraryCatalogUiState
import com.sysano.loader.ui.canEditBy
import com.sysano.loader.ui.theme.magenta

/**
 * Stateless screen whose look depends only on state, plus ownerProfileId, which is passed to
 * canEditBy for each card to decide whether the edit button appears; the default is null.
 */
@Composable
fun LibraryScreen(
    state: LibraryCatalogUiState,
    actions: LibraryActions,
    ownerProfileId: String? = null,
) {
    // LaunchedEffect(Unit) runs once each time the screen enters composition, not on
    // recomposition, so ensureLoaded is called again after the screen leaves and returns and must
    // tolerate repeated calls.
    LaunchedEffect(Unit) { actions.ensureLoaded() }
    // Adaptive columns fit as many 172dp-wide columns as the width allows; on a 400dp screen,
    // 368dp remains after padding, and (368 + 12) / (172 + 12) rounds down to 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(172.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // maxLineSpan makes the header fill a whole row whatever column count the adaptive grid
        // picked.
        item(span = { GridItemSpan(maxLineSpan) }) {
            LibraryHeader(
                state = state,
                onSearch = actions.search,
                onSection = actions.selectSection,
                onSort = actions.selectSort,
                onRefresh = actions.refresh,
            )
        }
        // Skeletons appear only while a load runs with nothing to show; a refresh over existing
        // items keeps the old cards and shows progress in the header's refresh button instead.
        if (state.loading && state.items.isEmpty()) {
            // The "library-skeleton-" prefix keeps these keys apart from the card id keys used
            // for real cards. Lazy grids reject duplicate keys.
            items(6, key = { "library-skeleton-$it" }) { LibraryCardSkeleton() }
        } else if (state.items.isEmpty()) {
            // Reached when items are empty and no load is running; the error, if any, is shown
            // here and not in the header, so it never appears twice.
            item(span = { GridItemSpan(maxLineSpan) }) {
                LibraryEmptyState(state.error, actions.refresh)
            }
        } else {
            // id must be unique within state.items, because a repeated key makes the lazy
            // grid throw.
            items(state.items, key = LibraryCard::id) { card ->
                LibraryCardView(
                    card = card,
                    likePending = card.listingId in state.pendingMutations,
                    savePending = card.listingId in state.pendingMutations,
                    canEdit = card.canEditBy(ownerProfileId),
                    onOpen = { actions.open(card) },
                    onEdit = { actions.edit(card) },
                    onShare = { actions.share(card) },
                    onLike = { card.listing?.id?.let(actions.like) },
                    onSave = { card.listing?.id?.let(actions.save) },
                )
            }
        }
        // Placed after whichever body branch ran, so the load-more row can appear below skeletons
        // or the empty panel whenever nextCursor is set.
        if (state.nextCursor != null) {
            item(span = { GridItemSpan(maxLineSpan) }) { LibraryLoadMore(actions, state) }
        }
    }
}

/**
 * Holds no state of its own: every control shows a value from state and reports changes through
 * one of the callbacks, so a control only changes on screen once the caller sends back updated
 * state.
 */
@Composable internal fun LibraryHeader(state: LibraryCatalogUiState, onSearch: (String) -> Unit, onSection: (LibrarySection) -> Unit, onSort: (LibrarySort) -> Unit, onRefresh: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(stringResource(R.string.library_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.library_subtitle), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Refresh is disabled during any load, which blocks stacked reloads from repeated
            // taps.
            IconButton(onClick = onRefresh, enabled = !state.loading) {
                // The spinner replaces the icon only when items are already listed, because with
                // an empty list the skeleton cards already show progress.
                if (state.loading && state.items.isNotEmpty()) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.Rounded.Refresh, stringResource(R.string.library_refresh))
            }
        }
        // The field is controlled by state.query.search, and onSearch receives the whole new text
        // on each keystroke, so typed text only sticks if the caller writes it back into the
        // query.
        OutlinedTextField(
            state.query.search,
            onSearch,
            Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(17.dp),
            placeholder = { Text(stringResource(R.string.library_search)) },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = {
                if (state.query.search.isNotEmpty()) {
                    // Clearing sends an empty string through the same onSearch path as typing; the
                    // clear icon is only composed while the query is non-empty.
                    IconButton(onClick = { onSearch("") }) { Icon(Icons.Rounded.Close, null) }
                }
            },
        )
        // One chip per LibrarySection entry, keyed by enum name so keys stay unique; the selected
        // chip is the one equal to state.query.section, and tapping an already selected chip still
        // calls onSection with the same value.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(LibrarySection.entries, key = LibrarySection::name) { section ->
                FilterChip(state.query.section == section, { onSection(section) }, label = { Text(stringResource(section.labelResource())) }, shape = RoundedCornerShape(11.dp))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            SortMenu(state.query.sort, onSort)
            Spacer(Modifier.weight(1f))
            // Marks data that came from a cache so the user knows the list may be stale; nothing
            // is shown otherwise.
            if (state.fromCache) {
                Icon(Icons.Rounded.CloudOff, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.library_cached), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // With no items the empty state shows the error instead.
        state.error?.takeIf { state.items.isNotEmpty() }?.let {
            // The AUTH_REQUIRED code is swapped for a localized message; any other error string is
            // shown as given.
            Text(
                if (it == "AUTH_REQUIRED") stringResource(R.string.library_auth_required) else it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * The open/closed flag is local remembered state, so it survives recomposition but resets if the
 * menu leaves composition.
 */
@Composable private fun SortMenu(selected: LibrarySort, onSort: (LibrarySort) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The button label always shows the currently selected sort.
        FilledTonalButton(onClick = { expanded = true }) {
            Icon(Icons.AutoMirrored.Rounded.Sort, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(selected.labelResource()))
        }
        // Dismissing by tapping outside only closes the menu; picking an item closes it first and
        // then calls onSort, even when that sort is already selected.
        DropdownMenu(expanded, { expanded = false }) {
            LibrarySort.entries.forEach { sort ->
                DropdownMenuItem({ Text(stringResource(sort.labelResource())) }, { expanded = false; onSort(sort) })
            }
        }
    }
}

/**
 * Pure presentation of one card; it decides which buttons are enabled but never mutates the card,
 * leaving every effect to the callbacks.
 */
@Composable internal fun LibraryCardView(
    card: LibraryCard,
    likePending: Boolean,
    savePending: Boolean,
    canEdit: Boolean,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onShare: () -> Unit,
    onLike: () -> Unit,
    onSave: () -> Unit,
) {
    val listing = card.listing
    // A card with no listing cannot be opened, since clickable is disabled when listing is null.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(enabled = listing != null, onClick = onOpen),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        border = null,
        tonalElevation = 1.dp,
    ) {
        Column {
            // The 1.48 ratio makes a 172dp-wide card about 116dp tall in its image area; only the
            // top corners are clipped so the image follows the card's rounded top.
            Box(Modifier.fillMaxWidth().aspectRatio(1.48f).clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                // The thumbnail is preferred and the full cover URL is the fallback; with neither,
                // the gradient placeholder below is drawn.
                val imageUrl = listing?.media?.cover?.thumbnailUrl ?: listing?.media?.cover?.url
                if (imageUrl != null) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = listing?.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(magenta.copy(alpha = .20f), MaterialTheme.colorScheme.surfaceVariant))))
                }
                // Badge over the image showing lock or globe by privateItem, reusing the section
                // label strings for its text.
                Surface(Modifier.align(Alignment.TopStart).padding(12.dp), shape = RoundedCornerShape(9.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = .88f)) {
                    Row(Modifier.padding(horizontal = 8.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (card.privateItem) Icons.Rounded.Lock else Icons.Rounded.Public, null, Modifier.size(13.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(stringResource(if (card.privateItem) R.string.library_section_private else R.string.library_section_published), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Column(Modifier.padding(start = 14.dp, top = 13.dp, end = 14.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Falls back to listingId, then to an empty string, so a card without listing data
                // still has a title line.
                Text(listing?.title ?: card.listingId.orEmpty(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Prefers the @username form and uses displayName only when username is null; the
                // whole line is skipped without author data.
                listing?.author?.let { author ->
                    Text(author.username?.let { "@$it" } ?: author.displayName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                CardStatus(card)
                // Blank notes, including whitespace-only ones, are hidden rather than shown as an
                // empty line.
                card.note.takeIf { !it.isBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .72f)) {
                    Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Smartphone, null, Modifier.size(15.dp))
                        Spacer(Modifier.width(5.dp))
                        Text(libraryCardSummary(card), style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Shown only when canEdit was granted by the caller; the button calls onEdit and
                // never checks ownership itself.
                if (canEdit) {
                    FilledTonalButton(onClick = onEdit, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), shape = RoundedCornerShape(12.dp)) {
                        Icon(Icons.Rounded.Edit, stringResource(R.string.edit_listing_title), Modifier.size(18.dp))
                        Spacer(Modifier.width(7.dp))
                        Text(stringResource(R.string.edit_listing_title), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    // Sharing needs listing data and a non-private item; like and save below add
                    // the same checks.
                    val canShare = listing != null && card.privateItem.not()
                    IconButton(onShare, enabled = canShare, modifier = Modifier.weight(1f).heightIn(min = 44.dp)) { Icon(Icons.Rounded.Share, stringResource(R.string.action_share)) }
                    // While a like is pending the button is disabled and dimmed to 55% opacity, so
                    // the same change cannot be sent twice; save works the same way.
                    IconButton(onLike, enabled = listing != null && card.privateItem.not() && !likePending, modifier = Modifier.weight(1f).heightIn(min = 44.dp).alpha(if (likePending) .55f else 1f)) { libraryLikeContent(card) }
                    IconButton(onSave, enabled = listing != null && card.privateItem.not() && !savePending, modifier = Modifier.weight(1f).heightIn(min = 44.dp).alpha(if (savePending) .55f else 1f)) { librarySaveContent(card) }
                }
            }
        }
    }
}

/**
 * Checks run in order: revoked or blocked beats deleted, which beats an update notice; so a
 * revoked card with a newer version still reads as revoked.
 */
@Composable private fun CardStatus(card: LibraryCard) {
    // A version only counts as an update when strictly newer than the pinned one: pinned 3 with
    // available 3 gives null and the available label, while available 4 gives the update label; a
    // null availableVersion also gives null.
    val version = card.availableVersion?.takeIf { it > card.pinnedVersion }
    val (text, color) = when {
        card.availability == "revoked" || card.availability == "blocked" -> stringResource(R.string.library_revoked) to MaterialTheme.colorScheme.error
        card.availability == "deleted_by_author" || card.availability == "deleted" -> stringResource(R.string.library_deleted_author) to magenta
        version != null -> stringResource(R.string.library_update_available) to magenta
        else -> stringResource(R.string.library_available) to magenta
    }
    Text(text, style = MaterialTheme.typography.labelMedium, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * The title is the localized auth message, the raw error, or the plain empty title, in that order.
 */
@Composable internal fun LibraryEmptyState(error: String?, onRefresh: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 52.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            error?.let { if (it == "AUTH_REQUIRED") stringResource(R.string.library_auth_required) else it } ?: stringResource(R.string.library_empty_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The explanatory body only appears when there is no error; the refresh button below is
        // always shown.
        if (error == null) Text(stringResource(R.string.library_empty_body), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        FilledTonalButton(onRefresh) { Text(stringResource(R.string.library_refresh)) }
    }
}

/**
 * Placeholder card with no data; its image block uses 16:9 instead of the real cards' 1.48 ratio.
 */
@Composable internal fun LibraryCardSkeleton() {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface) {
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(MaterialTheme.colorScheme.surfaceVariant))
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Four bars: the first is taller at 18dp to look like a title, and the last is 58%
                // wide to look like a short final line.
                repeat(4) { Box(Modifier.fillMaxWidth(if (it == 3) .58f else 1f).height(if (it == 0) 18.dp else 12.dp).clip(RoundedCornerShape(4.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) }
            }
        }
    }
}

/**
 * An exhaustive when over the enum means adding a LibrarySection entry fails to compile until it
 * gets a label here.
 */
private fun LibrarySection.labelResource(): Int = when (this) {
    LibrarySection.ALL -> R.string.library_section_all
    LibrarySection.SAVED -> R.string.library_section_saved
    LibrarySection.LIKED -> R.string.library_section_liked
    LibrarySection.PUBLISHED -> R.string.library_section_published
    LibrarySection.PRIVATE -> R.string.library_section_private
    LibrarySection.RECENT -> R.string.library_section_recent
    LibrarySection.UPDATES -> R.string.library_section_updates
    LibrarySection.ATTENTION -> R.string.library_section_attention
}

/**
 * Exhaustive like the section mapping, so a new LibrarySort entry needs a label here before the
 * code compiles.
 */
private fun LibrarySort.labelResource(): Int = when (this) {
    LibrarySort.RECENT -> R.string.library_sort_recent
    LibrarySort.UPDATED -> R.string.library_sort_updated
    LibrarySort.NAME -> R.string.library_sort_name
    LibrarySort.USED -> R.string.library_sort_used
}

/**
 * Loads the next page; the button turns into a spinner while that page is on its way.
 */
@Composable private fun LibraryLoadMore(actions: LibraryActions, state: LibraryCatalogUiState) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        // The button is removed while loadingMore is true, so a second tap cannot start another
        // page request until the first one ends.
        if (state.loadingMore) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        else FilledTonalButton(actions.loadMore) { Text(stringResource(R.string.library_load_more)) }
    }
}

/**
 * The kind of the item and how often it was applied, e.g. "Скины · Применений: 3".
 */
@Composable private fun libraryCardSummary(card: LibraryCard): String {
    // Privacy wins over listing type; listing type "theme" selects the theme label, and any other
    // type, or no listing, falls back to skin.
    val kind = when {
        card.privateItem -> R.string.library_type_private
        card.listing?.type == "theme" -> R.string.library_type_theme
        else -> R.string.library_type_skin
    }
    // applicationCount is passed as a format argument to the applications string, and the result
    // is joined to the kind label with a middle dot.
    return stringResource(kind) + " · " + stringResource(R.string.library_applications, card.applicationCount)
}

/**
 * The content description names the action the tap will take, so a liked card is described as
 * unlike rather than like.
 */
@Composable private fun libraryLikeContent(card: LibraryCard) {
    Icon(
        if (card.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
        stringResource(if (card.liked) R.string.library_unlike else R.string.library_like),
        tint = if (card.liked) magenta else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * As with likes, a saved card is described with the remove string and an unsaved one with the save
 * string, and only saved cards get the magenta tint.
 */
@Composable private fun librarySaveContent(card: LibraryCard) {
    Icon(
        if (card.saved) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
        stringResource(if (card.saved) R.string.library_remove else R.string.library_save),
        tint = if (card.saved) magenta else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
