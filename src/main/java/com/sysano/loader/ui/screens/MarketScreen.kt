/*
 * Renders the market tab: a search header, type chips, a sort menu, a paged list of listing cards
 * and a filter dialog. MarketScreen collects the view model's market state and binds its methods
 * into one MarketActions, and MarketContent draws only from that state and reports taps through
 * those actions. Search text, type and sort go straight to the view model. The filter dialog
 * instead works on state.draftQuery: each chip builds a changed copy with toggle, withItem or
 * withPresence and sends it through draft. Only applyFilters turns that draft into the shown
 * query.
 */
package com.sysano.loader.ui.screens

import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.sysano.loader.ui.AppViewModel
import com.sysano.loader.ui.marketSearchAction
import com.sysano.loader.ui.ProfileUiState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sysano.loader.R
import com.sysano.loader.data.market.MarketQuery
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.ui.MarketUiState
import com.sysano.loader.ui.components.EmptyState
import com.sysano.loader.ui.components.ErrorBanner
import com.sysano.loader.ui.components.LoadingRow
import com.sysano.loader.ui.rarityLabelResource
import com.sysano.loader.ui.theme.magenta

/** The sort keys MarketRepository sends, with their labels. */
private val MarketSorts = listOf(
    "recommended" to R.string.market_sort_recommended,
    "new" to R.string.market_sort_new,
    "popular" to R.string.market_sort_popular,
    "applied" to R.string.market_sort_applied,
    "saved" to R.string.market_sort_saved,
    "liked" to R.string.market_sort_liked,
    "skinsAsc" to R.string.market_sort_skins_asc,
    "skinsDesc" to R.string.market_sort_skins_desc,
)

/**
 * The market's callbacks. The filter dialog edits a draft (draft) that only apply turns into the
 * shown query.
 */
internal class MarketActions(
    val search: (String) -> Unit,
    val selectType: (String?) -> Unit,
    val selectSort: (String) -> Unit,
    val refresh: () -> Unit,
    val loadMore: () -> Unit,
    val open: (MarketListing) -> Unit,
    val draft: (MarketQuery) -> Unit,
    val applyFilters: () -> Unit,
    val resetFilters: () -> Unit,
    val suggest: (kind: String, query: String) -> Unit,
)

@Composable
internal fun MarketContent(state: MarketUiState, actions: MarketActions) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation, unlike
    // the plain remember in the sort menu.
    var filtersOpen by rememberSaveable { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header only requests the dialog; filtersOpen is owned here, and the dialog clears it
        // through its onClose.
        item { MarketHeader(state, actions) { filtersOpen = true } }
        // The offline note sits above whatever follows, including cards served from the cache.
        if (state.offline) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.CloudOff, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.market_offline_cache), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Progress replaces the list only on a first load; a reload keeps the shown cards.
        if (state.loading && state.listings.isEmpty()) {
            item { LoadingRow() }
        } else if (state.listings.isEmpty()) {
            item {
                // An error with no cards gets a full empty state with a retry action. When cards
                // exist, the same error becomes a banner above them instead.
                if (state.error != null) {
                    EmptyState(stringResource(R.string.market_load_failed), state.error, action = actions.refresh)
                } else {
                    // The current query is compared with a default query that keeps only its sort,
                    // so a sort choice alone doesn't count as filtering. For example, sort new
                    // with everything else default is unfiltered, while type skin is filtered.
                    val filtered = state.query != MarketQuery(sort = state.query.sort)
                    EmptyState(
                        stringResource(R.string.market_nothing_found),
                        stringResource(if (filtered) R.string.market_adjust_filters else R.string.market_empty_body),
                    )
                }
            }
        } else {
            // The banner's retry uses the same refresh action as the empty state.
            state.error?.let { item { ErrorBanner(it, onRetry = actions.refresh) } }
            // Keying by id keeps each card's position and state stable across reloads and appended
            // pages. Duplicate ids in one list would break this, because LazyColumn keys must be
            // unique.
            items(state.listings, key = MarketListing::id) { listing -> MarketListingCard(listing) { actions.open(listing) } }
            // A null nextCursor means no further page, so the load-more slot disappears.
            if (state.nextCursor != null) {
                item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // While loadingMore is true the button is swapped for progress, so a
                        // second tap can't request the same page again.
                        if (state.loadingMore) LoadingRow()
                        else FilledTonalButton(actions.loadMore) { Text(stringResource(R.string.library_load_more)) }
                    }
                }
            }
        }
    }
    // The dialog is composed outside the LazyColumn and depends only on filtersOpen, so list
    // reloads don't close it.
    if (filtersOpen) MarketFiltersDialog(state, actions) { filtersOpen = false }
}

@Composable
private fun MarketHeader(state: MarketUiState, actions: MarketActions, onFilters: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.nav_market), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // The field is controlled by state.query.search, so typed text appears only after it comes
        // back through actions.search.
        OutlinedTextField(
            state.query.search,
            actions.search,
            Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(17.dp),
            placeholder = { Text(stringResource(R.string.market_search_hint)) },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = {
                if (state.query.search.isNotEmpty()) {
                    // Clearing sends an empty string through the same search action that typing
                    // uses.
                    IconButton(onClick = { actions.search("") }) { Icon(Icons.Rounded.Close, stringResource(R.string.library_clear_search)) }
                }
            },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // null stands for all types, so the All chip is selected when query.type is null and
            // sends null back when tapped.
            listOf(null to R.string.market_type_all, "skin" to R.string.market_type_skins, "theme" to R.string.market_type_themes).forEach { (type, label) ->
                FilterChip(state.query.type == type, { actions.selectType(type) }, label = { Text(stringResource(label)) }, shape = RoundedCornerShape(11.dp))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            MarketSortMenu(state.query.sort, actions.selectSort)
            Spacer(Modifier.width(8.dp))
            FilledTonalButton(onFilters) {
                Icon(Icons.Rounded.Tune, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.market_filters))
            }
            // The weighted spacer pushes the total count to the end of the row.
            Spacer(Modifier.weight(1f))
            // The count is hidden during any loading, so a stale total never sits beside a reload.
            if (!state.loading) Text(stringResource(R.string.market_total_items, state.total), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun MarketSortMenu(selected: String, onSort: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        FilledTonalButton(onClick = { expanded = true }) {
            Icon(Icons.AutoMirrored.Rounded.Sort, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // An unknown sort key only falls back to the recommended label; the key itself is left
            // unchanged.
            Text(stringResource(MarketSorts.firstOrNull { it.first == selected }?.second ?: R.string.market_sort_recommended))
        }
        DropdownMenu(expanded, { expanded = false }) {
            MarketSorts.forEach { (sort, label) ->
                DropdownMenuItem({ Text(stringResource(label)) }, { expanded = false; onSort(sort) })
            }
        }
    }
}

@Composable
internal fun MarketListingCard(listing: MarketListing, onOpen: () -> Unit) {
    // clickable sits on the Surface itself, so the image and the text area both open the listing.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(1.9f).clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                // The cover's thumbnail is preferred over its full url; with neither, the gradient
                // below fills the slot.
                val imageUrl = listing.media.cover?.thumbnailUrl ?: listing.media.cover?.url
                if (imageUrl != null) {
                    AsyncImage(model = imageUrl, contentDescription = listing.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(magenta.copy(alpha = .20f), MaterialTheme.colorScheme.surfaceVariant))))
                }
            }
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(listing.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows @username when a username exists, otherwise the display name.
                    Text(
                        listing.author.username?.let { "@$it" } ?: listing.author.displayName,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(Icons.Rounded.Favorite, null, Modifier.size(14.dp), tint = magenta)
                    Spacer(Modifier.width(4.dp))
                    // The like count is printed as its raw number, so 1500 shows as 1500.
                    Text(listing.stats.likes.toString(), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * Edits the draft query; the apply button shows how many listings the draft finds.
 */
@Composable
private fun MarketFiltersDialog(state: MarketUiState, actions: MarketActions, onClose: () -> Unit) {
    // The dialog reads draftQuery, not query, so its edits don't change the list until they are
    // applied.
    val draft = state.draftQuery
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.market_filters), fontWeight = FontWeight.SemiBold) },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                item {
                    FilterSection(stringResource(R.string.market_rarities)) {
                        FilterChoiceRow(
                            options = (1..7).mapNotNull { rarity -> rarityLabelResource(rarity)?.let { rarity.toString() to stringResource(it) } },
                            selected = draft.rarities.map(Int::toString).toSet(),
                            onSelect = { value -> actions.draft(draft.copy(rarities = draft.rarities.toggle(value.toInt()))) },
                        )
                    }
                }
                item {
                    MarketFilterWeaponsSkinsItem(
                        draft = draft,
                        state = state,
                        onSuggestionSearch = actions.suggest,
                        onSuggestionSelect = { kind, value -> value.toIntOrNull()?.let { actions.draft(draft.withItem(kind, it, true)) } },
                        onSelectionRemove = { kind, value -> value.toIntOrNull()?.let { actions.draft(draft.withItem(kind, it, false)) } },
                    )
                }
                // The callback hands back presence then field, while withPresence takes field then
                // presence, so the two are swapped here.
                item { MarketFilterAdditionsItem(draft) { presence, field -> actions.draft(draft.withPresence(field, presence)) } }
                // Layouts toggle, so tapping a selected layout removes it from the draft.
                item { MarketFilterLayoutItem(draft) { layout -> actions.draft(draft.copy(layouts = draft.layouts.toggle(layout))) } }
                // Background is a single choice and is set directly rather than toggled.
                item { MarketFilterBackgroundItem(draft) { presence -> actions.draft(draft.copy(background = presence)) } }
            }
        },
        confirmButton = {
            TextButton(onClick = { actions.applyFilters(); onClose() }) {
                // Without a draftTotal the button shows the plain apply label; with one it shows
                // that count.
                Text(state.draftTotal?.let { stringResource(R.string.market_show_count, it) } ?: stringResource(R.string.market_apply_filters))
            }
        },
        dismissButton = {
            // The dialog stays open on the reset draft, so its count shows what applying it finds.
            TextButton(onClick = actions.resetFilters) { Text(stringResource(R.string.market_reset)) }
        },
    )
}

/**
 * Removes the value if present and adds it otherwise, so {3, 5} toggled with 5 gives {3} and
 * toggled with 6 gives {3, 5, 6}.
 */
private fun <T> Set<T>.toggle(value: T): Set<T> = if (value in this) this - value else this + value

/**
 * Adds the id when selected is true and removes it otherwise. Any kind other than weapon or skin
 * returns the query unchanged.
 */
private fun MarketQuery.withItem(kind: String, id: Int, selected: Boolean): MarketQuery = when (kind) {
    "weapon" -> copy(weaponIds = if (selected) weaponIds + id else weaponIds - id)
    "skin" -> copy(skinIds = if (selected) skinIds + id else skinIds - id)
    else -> this
}

/**
 * The field must match one of these four exact strings, including the statTrack casing; anything
 * else leaves the query unchanged.
 */
private fun MarketQuery.withPresence(field: String, presence: String): MarketQuery = when (field) {
    "stickers" -> copy(stickers = presence)
    "charms" -> copy(charms = presence)
    "shields" -> copy(shields = presence)
    "statTrack" -> copy(statTrack = presence)
    else -> this
}

/** A titled group of filter controls. */
@Composable
internal fun FilterSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        // The section's controls are composed right after the title in the same Column, so the 8dp
        // spacing applies between them.
        content()
    }
}

/** Chips that each toggle one key of selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FilterChoiceRow(options: List<Pair<String, String>>, selected: Set<String>, onSelect: (String) -> Unit) {
    // A chip is selected when its key is in selected, so several chips can be selected at once.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (key, label) ->
            FilterChip(key in selected, { onSelect(key) }, label = { Text(label) }, shape = RoundedCornerShape(11.dp))
        }
    }
}

/** One extra (stickers, charms …): any, with or without; the choice goes back with its field. */
@Composable
internal fun PresenceRow(label: String, field: String, value: String, onPresence: (presence: String, field: String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The keys any, yes and no are what the chips send back and what value is compared with.
        listOf("any" to R.string.market_any, "yes" to R.string.market_yes, "no" to R.string.market_no).forEach { (presence, text) ->
            FilterChip(value == presence, { onPresence(presence, field) }, label = { Text(stringResource(text)) }, modifier = Modifier.padding(start = 6.dp))
        }
    }
}

/** The background choice of themes: does not matter, with or without. */
@Composable
internal fun PresenceChoices(selected: String, onSelect: (String) -> Unit) {
    // Wrapping selected in a one-element set means at most one chip shows as selected.
    FilterChoiceRow(
        options = listOf(
            "any" to stringResource(R.string.market_does_not_matter),
            "yes" to stringResource(R.string.market_has_background),
            "no" to stringResource(R.string.market_without_background),
        ),
        selected = setOf(selected),
        onSelect = onSelect,
    )
}

/**
 * A search field for weapons or skins. Suggestions of this kind appear under it; the chosen ids
 * show as chips that remove themselves.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SuggestionPicker(
    kind: String,
    label: String,
    selected: Set<Int>,
    state: MarketUiState,
    onQuery: (kind: String, query: String) -> Unit,
    onSelect: (kind: String, value: String) -> Unit,
    onRemove: (kind: String, value: String) -> Unit,
) {
    // remember is keyed on kind, so the typed text resets when the picker switches to another
    // kind.
    var query by remember(kind) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each edit updates the local text and also asks for suggestions of this kind.
        OutlinedTextField(
            query,
            { query = it; onQuery(kind, it) },
            Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(label) },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
        )
        // Suggestions show only when the shared state holds suggestions for this kind and the
        // field isn't blank. Choosing one clears the text, which hides the list again.
        if (state.suggestionKind == kind && query.isNotBlank()) {
            // Already selected ids are filtered out before taking at most 6. A value that isn't a
            // number parses to null, which is never in selected, so it stays listed.
            state.suggestions.filter { it.value.toIntOrNull() !in selected }.take(6).forEach { suggestion ->
                Text(
                    "${suggestion.label} (${suggestion.count})",
                    Modifier.fillMaxWidth().clickable { query = ""; onSelect(kind, suggestion.value) }.padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (selected.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip's name comes from the current suggestions; once those change, an id no
                // longer found there shows as #42 for id 42.
                selected.forEach { id ->
                    val name = state.suggestions.firstOrNull { it.value == id.toString() }?.label ?: "#$id"
                    // Tapping a chip sends its id as a string to onRemove.
                    InputChip(
                        selected = true,
                        onClick = { onRemove(kind, id.toString()) },
                        label = { Text(name) },
                        trailingIcon = { Icon(Icons.Rounded.Close, stringResource(R.string.market_remove_filter), Modifier.size(16.dp)) },
                    )
                }
            }
        }
    }
}

/** The market tab, wired to the view model's market state and actions. */
@Composable
fun MarketScreen(
    navController: NavHostController,
    viewModel: AppViewModel,
    onOpenListing: (MarketListing) -> Unit,
    profile: ProfileUiState,
) {
    // collectAsStateWithLifecycle collects the market state only while the lifecycle is at least
    // started.
    val state by viewModel.market.collectAsStateWithLifecycle()
    // MarketActions is rebuilt only when viewModel or onOpenListing changes, not on every
    // recomposition.
    val actions = remember(viewModel, onOpenListing) {
        MarketActions(
            search = viewModel.marketSearchAction(),
            selectType = viewModel::setMarketType,
            selectSort = viewModel::setMarketSort,
            refresh = viewModel::refreshMarket,
            loadMore = viewModel::loadMoreMarket,
            open = onOpenListing,
            draft = viewModel::updateMarketDraft,
            applyFilters = viewModel::applyMarketFilters,
            resetFilters = viewModel::resetMarketFilters,
            suggest = viewModel::searchMarketSuggestions,
        )
    }
    MarketContent(state, actions)
}
