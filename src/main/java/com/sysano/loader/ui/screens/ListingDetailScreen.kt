/*
 * Renders the detail page of one market listing from a DetailUiState and forwards every user
 * action to the callbacks passed in. The entry composable first picks a placeholder through
 * detailPlaceholder: a loading screen, a not-found state, or the content list. When there is
 * content, it builds a de-duplicated gallery once per listing version. It holds two pieces of
 * state that the header, a timed rotation effect and the gallery controls all read and write: the
 * selected image index and an auto-rotation switch. The remaining rows (description, stats,
 * actions, message, composition, loading and error) appear or are left out depending on flags in
 * the state.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.sysano.loader.data.network.ListingMedia
import com.sysano.loader.data.network.MarketListing
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sysano.loader.R
import com.sysano.loader.data.market.MarketApplyPhase
import com.sysano.loader.data.network.CompositionItem
import com.sysano.loader.data.network.ListingComposition
import com.sysano.loader.ui.DetailUiState
import com.sysano.loader.ui.components.EmptyState
import com.sysano.loader.ui.components.ErrorBanner
import com.sysano.loader.ui.components.LoadingRow
import com.sysano.loader.ui.rarityLabelResource
import com.sysano.loader.ui.rarityPreviewColor
import com.sysano.loader.ui.skinPreviewUrl
import com.sysano.loader.ui.theme.magenta
import kotlinx.coroutines.delay

/**
 * Pause in milliseconds between automatic gallery advances.
 */
private const val GALLERY_ROTATION_MS = 5_500L

@Composable
fun ListingDetailScreen(
    state: DetailUiState,
    restoring: Boolean = false,
    reducedMotion: Boolean,
    onRetry: () -> Unit,
    onLike: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onApply: () -> Unit,
    onAuthor: () -> Unit,
    onRetryComposition: () -> Unit,
) {
    // Only LOADING and NOT_FOUND draw something and return early; CONTENT falls through to the
    // list below.
    when (detailPlaceholder(state, restoring)) {
        DetailPlaceholder.LOADING -> {
            DetailLoadingState()
            return
        }
        DetailPlaceholder.CONTENT -> Unit
        DetailPlaceholder.NOT_FOUND -> {
            // Shows the state's own error text when there is one, otherwise the generic not-found
            // body, and offers retry only when the state allows it.
            EmptyState(
                stringResource(R.string.detail_not_found_title),
                state.error ?: stringResource(R.string.detail_not_found_body),
                true,
                action = if (state.canRetry) onRetry else null,
            )
            return
        }
    }
    // detailPlaceholder returns CONTENT only for a non-null listing, so this return only turns the
    // property into a non-null local.
    val listing = state.listing ?: return
    // The cover goes first, then the gallery entries, keeping the first occurrence of each URL. If
    // the cover also appears in the gallery, it stays at index 0 and appears once. The distinct
    // URLs also serve as the thumbnail keys in GalleryControls, where duplicate lazy keys would
    // not be accepted.
    val gallery = remember(listing.id, listing.version) {
        (listOfNotNull(listing.media.cover) + listing.media.gallery).distinctBy { it.url }
    }
    // Resets to the first image whenever the listing or its version changes, so the index cannot
    // point past a shorter new gallery.
    val selectedMediaIndex = remember(listing.id, listing.version) { mutableIntStateOf(0) }
    // Starts off when reduced motion is requested or there is only one image. Because it is keyed
    // on the id and not the version, a toggle made by the user survives a version refresh of the
    // same listing.
    val autoRotationEnabled = remember(listing.id, reducedMotion) {
        mutableStateOf(!reducedMotion && gallery.size > 1)
    }

    // Advances to the next gallery image after a pause while auto-rotation is on.
    LaunchedEffect(gallery.size, autoRotationEnabled.value, selectedMediaIndex.intValue) {
        // The size check also protects the modulo below. For example, with 3 images, index 2
        // advances to (2 + 1) % 3 = 0. Each advance changes an effect key, which restarts the
        // effect and so schedules the next step.
        if (autoRotationEnabled.value && gallery.size >= 2) {
            delay(GALLERY_ROTATION_MS)
            selectedMediaIndex.intValue = (selectedMediaIndex.intValue + 1) % gallery.size
        }
    }

    // Each section is a separate lazy item, so optional sections can be left out without leaving
    // gaps in the 18 dp spacing.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            // Receives the same index state that GalleryControls writes, so the header and the
            // thumbnails always agree on the current image.
            ListingDetailHeader(
                gallery = gallery,
                reducedMotion = reducedMotion,
                selectedMediaIndex = selectedMediaIndex,
                listing = listing,
                onAuthor = onAuthor,
            )(this)
        }
        item { ListingDescription(listing) }
        // Shown only while the state is flagged offline.
        if (state.offline) item { OfflineBanner() }
        item { ListingStats(listing) }
        item {
            ListingActions(
                state = state,
                onApply = onApply,
                onLike = onLike,
                onSave = onSave,
                onShare = onShare,
            )
        }
        // The message banner is added only when the state carries a message.
        state.message?.let { message ->
            item {
                MessageBanner(
                    message = message,
                )
            }
        }
        when {
            // The first matching branch wins: loading hides any composition already loaded, and an
            // error shows only when no composition is present. If all three are absent, no
            // composition row is drawn.
            state.compositionLoading -> item { CompositionLoading() }
            state.composition != null -> item { CompositionPanel(state) }
            state.compositionError != null -> item { CompositionError(state, onRetryComposition) }
        }
        // With a single image there is nothing to switch to, so the controls are left out. This
        // matches the rotation only starting with two or more images.
        if (gallery.size > 1) {
            item {
                GalleryControls(
                    gallery = gallery,
                    selectedIndex = selectedMediaIndex,
                    autoRotationEnabled = autoRotationEnabled,
                )
            }
        }
        // This row can appear alongside the content, because detailPlaceholder keeps CONTENT
        // whenever a listing exists, even while loading.
        if (state.loading) item { LoadingRow() }
        state.error?.let { error -> item { ErrorBanner(error) } }
    }
}

/**
 * Maps the state onto one of three placeholders. A listing always wins, so a refresh keeps the
 * content visible. For example, listing = null with loading = true gives LOADING, and listing =
 * null, restoring = false, loading = false gives NOT_FOUND.
 */
internal fun detailPlaceholder(
    state: DetailUiState,
    restoring: Boolean,
): DetailPlaceholder = when {
    state.listing != null -> DetailPlaceholder.CONTENT
    // restoring lets the caller show the spinner before a load has started, which avoids a brief
    // not-found flash.
    restoring || state.loading -> DetailPlaceholder.LOADING
    else -> DetailPlaceholder.NOT_FOUND
}


/**
 * Keeps a label on one line and ends it with an ellipsis, so it fits inside the narrow,
 * equal-width buttons in the action row.
 */
@Composable
internal fun DetailActionLabel(label: String) {
    Text(
        label,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun DetailLoadingState() {
    // Centred spinner with a title and body; it fills the whole screen because the content list is
    // not drawn in this state.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(42.dp),
            color = magenta,
            strokeWidth = 3.dp,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            stringResource(R.string.detail_loading_title),
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.detail_loading_body),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A null phase means no apply is running: the text then shows whether the listing is already
 * applied. Each running phase has its own progress text. The when covers every MarketApplyPhase,
 * so adding a phase stops compilation until it is given a string.
 */
@Composable
internal fun applyButtonText(state: DetailUiState): String =
    when (state.applyPhase) {
        null -> stringResource(
            if (state.applied) R.string.detail_applied else R.string.detail_apply_in_sysano,
        )
        MarketApplyPhase.DOWNLOADING -> stringResource(R.string.detail_phase_downloading)
        MarketApplyPhase.VERIFYING -> stringResource(R.string.detail_phase_verifying)
        MarketApplyPhase.IMPORTING -> stringResource(R.string.detail_phase_importing)
        MarketApplyPhase.PREFLIGHT -> stringResource(R.string.detail_phase_preflight)
        MarketApplyPhase.APPLYING -> stringResource(R.string.detail_phase_applying)
        MarketApplyPhase.CONFIRMING -> stringResource(R.string.detail_phase_confirming)
    }

@Composable
private fun CompositionSection(composition: ListingComposition) {
    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        // Bottom alignment lines the skin count up with the subtitle rather than the title.
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.detail_composition),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The subtitle states whether the composition is complete or only partial.
                Text(
                    stringResource(
                        if (composition.complete) R.string.detail_composition_verified else R.string.detail_composition_partial,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The count is shown only for kind "skin", even though non-theme kinds also list items
            // below.
            if (composition.kind == "skin") {
                Text(
                    pluralStringResource(
                        R.plurals.skin_count,
                        composition.totals.skins,
                        composition.totals.skins,
                    ),
                    style = MaterialTheme.typography.labelLarge,
                    color = magenta,
                )
            }
        }

        // Themes get a palette and summary card. Any other kind shows its items, or an
        // after-update notice when there are none.
        if (composition.kind == "theme") {
            ThemeComposition(composition)
        } else if (composition.items.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // replacementId is the lazy key, so it must be unique within the items.
                items(composition.items, key = { it.replacementId }) { item ->
                    SkinCompositionCard(item)
                }
            }
            // Lists only the totals above zero, in the order stickers, shields, charms, joined
            // with a middle dot. For example, stickers 3, shields 0 and charms 1 yield two
            // entries, and all zeros yield no line.
            val extras = listOfNotNull(
                composition.totals.stickers
                    .takeIf { it > 0 }
                    ?.let { pluralStringResource(R.plurals.sticker_count, it, it) },
                composition.totals.shields
                    .takeIf { it > 0 }
                    ?.let { pluralStringResource(R.plurals.shield_count, it, it) },
                composition.totals.charms
                    .takeIf { it > 0 }
                    ?.let { pluralStringResource(R.plurals.charm_count, it, it) },
            )
            if (extras.isNotEmpty()) {
                Text(
                    extras.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Shown when a non-theme composition has no items to list.
            Text(
                stringResource(R.string.detail_composition_after_update),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun SkinCompositionCard(item: CompositionItem) {
    // A fixed width makes every card in the horizontal row the same size.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.width(164.dp),
    ) {
        Column {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(132.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                // Fit keeps the whole item image visible inside the 132 dp box, with padding so it
                // does not touch the rarity strip.
                AsyncImage(
                    model = skinPreviewUrl(item.skinId),
                    contentDescription = item.skinName ?: stringResource(R.string.detail_skin),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                )
                // A 4 dp strip aligned to the bottom of the image box shows the item's rarity
                // colour.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .align(Alignment.BottomCenter)
                        .background(rarityPreviewColor(item.rarity)),
                )
            }
            Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The title falls back from skin name to weapon name to a generic word.
                Text(
                    item.skinName ?: item.weaponName ?: stringResource(R.string.detail_skin),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The rarity pill is drawn only when rarityLabelResource returns a label. It uses
                // the rarity colour at 13% alpha for the fill, 38% for the border, and full
                // strength for the dot.
                rarityLabelResource(item.rarity)?.let { label ->
                    Row(
                        Modifier
                            .padding(top = 2.dp)
                            .clip(RoundedCornerShape(50))
                            .background(rarityPreviewColor(item.rarity).copy(alpha = 0.13f))
                            .border(
                                1.dp,
                                rarityPreviewColor(item.rarity).copy(alpha = 0.38f),
                                RoundedCornerShape(50),
                            )
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(6.dp)
                                .background(rarityPreviewColor(item.rarity), RoundedCornerShape(50)),
                        )
                        Text(
                            stringResource(label),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The weapon name appears as a subtitle only when a skin name took the title and
                // the two differ. Otherwise the title already shows the weapon name, or the line
                // would repeat it.
                item.weaponName?.takeIf { item.skinName != null && it != item.skinName }?.let { weaponName ->
                    Text(
                        weaponName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Shows a sticker count for this item only when it has stickers.
                if (item.stickerItemIds.isNotEmpty()) {
                    val n = item.stickerItemIds.size
                    Text(
                        pluralStringResource(R.plurals.sticker_count, n, n),
                        style = MaterialTheme.typography.labelMedium,
                        color = magenta,
                    )
                }
            }
        }
    }
}

@Composable
private fun ThemeComposition(composition: ListingComposition) {
    // Summarises a theme composition as colour swatches and one line of layout facts.
    Surface(shape = RoundedCornerShape(21.dp), color = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most eight swatches, all with equal width through the weight. Each string
                // goes through parseColor, so a colour that cannot be parsed becomes the fallback
                // grey instead of failing.
                composition.palette.take(8).forEach { color ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(28.dp)
                            .background(parseColor(color), RoundedCornerShape(9.dp)),
                    )
                }
            }
            // "left" and "compact" have their own labels; every other value reads as top
            // navigation.
            val layout = when (composition.layout) {
                "left" -> stringResource(R.string.detail_nav_side)
                "compact" -> stringResource(R.string.detail_nav_compact)
                else -> stringResource(R.string.detail_nav_top)
            }
            // The tab count is included only when it is above zero.
            val tabs = composition.tabCount.takeIf { it > 0 }
                ?.let { pluralStringResource(R.plurals.tab_image_count, it, it) }
            // Joins the parts that are present with a middle dot. The layout part is always there,
            // so the line is never empty.
            val summary = listOfNotNull(
                layout,
                tabs,
                if (composition.hasBackground) stringResource(R.string.detail_background_image) else null,
            ).joinToString(" · ")
            Text(
                summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun DetailStat(icon: ImageVector, value: Int, label: String) {
    // Icon and abbreviated number on top, with the label underneath.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = magenta,
            )
            Text(
                compact(value),
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// A 9-character value is cut to its first 7 characters (#RRGGBB) before parsing.
private fun parseColor(value: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(if (value.length == 9) value.take(7) else value)) }
        .getOrDefault(Color(0xFF34313A))

@Composable
private fun compact(value: Int): String =
    when {
        // Integer division truncates to one decimal before the double division. For example,
        // 2,450,000 / 100,000 = 24, then 24 / 10.0 = 2.4 for the millions string.
        value >= 1_000_000 -> stringResource(R.string.compact_millions, value / 100_000 / 10.0)
        // Truncation also applies here: 1,999 / 100 = 19, then 1.9, so 1,999 is not rounded up to
        // 2.0. Values below 1,000 are printed as they are.
        value >= 1_000 -> stringResource(R.string.compact_thousands, value / 100 / 10.0)
        else -> value.toString()
    }

/** The selected gallery image, cropped to the header. */
@Composable
internal fun ListingDetailCover(url: String) {
    // Fills whatever size the caller gives it. Crop covers the area without letterboxing.
    AsyncImage(
        model = url,
        contentDescription = stringResource(R.string.detail_cover_description),
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}

/** Kind, description and tags under the header. */
@Composable
private fun ListingDescription(listing: MarketListing) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Any type other than "theme" is labelled as a skin.
        Text(
            stringResource(if (listing.type == "theme") R.string.library_type_theme else R.string.library_type_skin),
            color = magenta,
            style = MaterialTheme.typography.labelLarge,
        )
        // The description is left out when blank, and the tags when there are none. Each tag gets
        // a "#" prefix.
        if (listing.description.isNotBlank()) {
            Text(listing.description, style = MaterialTheme.typography.bodyLarge)
        }
        if (listing.tags.isNotEmpty()) {
            Text(
                listing.tags.joinToString(" ") { "#$it" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun OfflineBanner() {
    // Informs the user that the data shown may be out of date because the device is offline.
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CloudOff, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.detail_offline_copy), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun ListingStats(listing: MarketListing) {
    // Three stats spread evenly across the row, each value shortened by compact.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        DetailStat(Icons.Rounded.Favorite, listing.stats.likes, stringResource(R.string.detail_likes))
        DetailStat(Icons.Rounded.Bookmark, listing.stats.saves, stringResource(R.string.detail_saved))
        DetailStat(Icons.Rounded.Bolt, listing.stats.applications, stringResource(R.string.detail_views))
    }
}

/**
 * Apply spans the width; like, save and share share the row below it. Like and save wait for a
 * running interaction, apply for a running apply.
 */
@Composable
private fun ListingActions(
    state: DetailUiState,
    onApply: () -> Unit,
    onLike: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val applyContent = ApplyButtonContent(state)
        // Disabled while an apply is in progress, so a second tap cannot start another one.
        Button(
            onClick = onApply,
            enabled = !state.applyLoading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
        ) { with(applyContent) { invoke() } }
        // Weight 1 gives each of the three buttons a third of the row, which is why their labels
        // are ellipsized.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val like = LikeButtonContent(state)
            val save = SaveButtonContent(state)
            OutlinedButton(onLike, Modifier.weight(1f), enabled = !state.interactionLoading, shape = RoundedCornerShape(14.dp)) { with(like) { invoke() } }
            OutlinedButton(onSave, Modifier.weight(1f), enabled = !state.interactionLoading, shape = RoundedCornerShape(14.dp)) { with(save) { invoke() } }
            // Share has no enabled flag, so it stays usable while a like or save is pending.
            OutlinedButton(onShare, Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                Icon(Icons.Rounded.Share, null, Modifier.size(19.dp))
                Spacer(Modifier.width(6.dp))
                DetailActionLabel(stringResource(R.string.detail_share))
            }
        }
    }
}

@Composable
private fun MessageBanner(message: String) {
    // A tinted, full-width banner for the state's transient message.
    Surface(shape = RoundedCornerShape(14.dp), color = magenta.copy(alpha = 0.12f)) {
        Text(message, Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun CompositionLoading() {
    // Keeps the section title while the composition loads, so the row does not jump when content
    // arrives.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.detail_composition), style = MaterialTheme.typography.titleLarge)
        LoadingRow()
    }
}

@Composable
private fun CompositionPanel(state: DetailUiState) {
    // The caller adds this item only when a composition is present; the safe call keeps the value
    // non-null for CompositionSection.
    state.composition?.let { CompositionSection(it) }
}

@Composable
private fun CompositionError(state: DetailUiState, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.detail_composition), style = MaterialTheme.typography.titleLarge)
        // Falls back to the generic unavailable text if no error string is set. Retry calls the
        // composition reload, not the page reload.
        ErrorBanner(state.compositionError ?: stringResource(R.string.detail_composition_unavailable), onRetry = onRetry)
    }
}

/**
 * Thumbnails pick an image and stop the rotation; the button turns the rotation on and off.
 */
@Composable
private fun GalleryControls(
    gallery: List<ListingMedia>,
    selectedIndex: MutableIntState,
    autoRotationEnabled: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.detail_gallery), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Flips rotation on or off. Turning it on makes the effect key change, which restarts
            // the timed advance from the current image.
            IconButton({ autoRotationEnabled.value = !autoRotationEnabled.value }) {
                // The icon shows the action a tap would take: pause while rotating, play while
                // stopped.
                Icon(if (autoRotationEnabled.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null)
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by URL, which the gallery's distinctBy makes unique. The number in the
            // description is one-based.
            itemsIndexed(gallery, key = { _, media -> media.url }) { index, media ->
                AsyncImage(
                    model = media.thumbnailUrl,
                    contentDescription = stringResource(R.string.detail_gallery_image, index + 1),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(96.dp)
                        .aspectRatio(16f / 10f)
                        .clip(RoundedCornerShape(12.dp))
                        .border(2.dp, if (index == selectedIndex.intValue) magenta else Color.Transparent, RoundedCornerShape(12.dp))
                        .clickable {
                            // Stopping rotation first means that, when the index change restarts
                            // the effect, it finds rotation off and leaves the tapped image in
                            // place.
                            autoRotationEnabled.value = false
                            selectedIndex.intValue = index
                        },
                )
            }
        }
    }
}
