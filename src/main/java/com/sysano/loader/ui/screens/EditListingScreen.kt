/*
 * Renders the listing editor as one scrolling form. Every field reads from ListingEditUiState and
 * reports each change through a callback, so the form holds no editing state of its own. The
 * screen leaves through onBack, both on system back and once state.saved turns non-null. Skin
 * listings get EditMedia, which launches the system content pickers and lists the picked cover and
 * gallery with thumbnails decoded off the main thread. It hands every pick, reorder and removal
 * back as a callback, while other listing types get a notice instead.
 */
package com.sysano.loader.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysano.loader.R
import com.sysano.loader.data.network.PublishMediaInput
import com.sysano.loader.ui.ListingEditUiState
import com.sysano.loader.ui.components.EmptyState
import com.sysano.loader.ui.components.ErrorBanner
import com.sysano.loader.ui.components.LoadingRow
import com.sysano.loader.ui.components.PremiumSurface
import com.sysano.loader.ui.components.PrimaryAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The value strings go out through onClassChange and are compared with state.listingClass to mark
 * the selected chip; the label ids only feed stringResource.
 */
private val ListingClassOptions = listOf(
    ListingClassOption("auto", R.string.publish_class_auto),
    ListingClassOption("budget", R.string.publish_class_budget),
    ListingClassOption("medium", R.string.publish_class_medium),
    ListingClassOption("expensive", R.string.publish_class_expensive),
)

/**
 * Edits a published listing in place: title, description, tags and class, and for skin sets the
 * images. A theme keeps the images of its package. Leaves once the listing is saved.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EditListingScreen(
    state: ListingEditUiState,
    onTitleChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onTagsChange: (String) -> Unit,
    onSave: () -> Unit,
    onClassChange: (String) -> Unit,
    onCancelMediaImport: () -> Unit,
    onImportCover: (Uri) -> Unit,
    onImportGallery: (List<Uri>) -> Unit,
    onClearCover: () -> Unit,
    onClearGallery: () -> Unit,
    onMoveGalleryToCover: (Int) -> Unit,
    onRemoveGallerySlot: (Int) -> Unit,
    onBack: () -> Unit,
    onCancelEdit: () -> Unit,
) {
    // BackHandler is registered before the null check below, so system back still leaves when only
    // the unavailable message is shown.
    BackHandler(onBack = onBack)
    // Keyed on state.saved, the effect reruns only when that value changes. The first non-null
    // value calls onBack once, and a change to a different non-null value would call it again.
    LaunchedEffect(state.saved) { if (state.saved != null) onBack() }
    val listing = state.listing
    // With no listing, nothing after this point is composed, so every later read of listing needs
    // no null check.
    if (listing == null) {
        EmptyState(stringResource(R.string.listing_edit_unavailable), stringResource(R.string.listing_edit_error_no_listing), fill = true)
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.listing_edit_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.listing_edit_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The supporting text only reports title.length against 80; nothing here cuts the input at
        // that length.
        OutlinedTextField(
            state.title, onTitleChange, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.publish_name)) },
            supportingText = { Text(stringResource(R.string.publish_character_count, state.title.length, 80)) },
            shape = RoundedCornerShape(14.dp),
        )
        // As with the title, 1200 is only shown beside description.length and not enforced by this
        // field.
        OutlinedTextField(
            state.description, onDescriptionChange, Modifier.fillMaxWidth(), minLines = 3,
            label = { Text(stringResource(R.string.publish_description)) },
            supportingText = { Text(stringResource(R.string.publish_character_count, state.description.length, 1200)) },
            shape = RoundedCornerShape(14.dp),
        )
        // Tags travel as one raw string, exactly as typed; nothing here splits them.
        OutlinedTextField(
            state.tags, onTagsChange, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.publish_tags)) },
            placeholder = { Text(stringResource(R.string.publish_tags_hint)) },
            shape = RoundedCornerShape(14.dp),
        )
        Text(stringResource(R.string.publish_set_class), style = MaterialTheme.typography.titleSmall)
        // FlowRow wraps the chips onto a new line when they don't fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ListingClassOptions.forEach { option ->
                FilterChip(state.listingClass == option.value, { onClassChange(option.value) }, label = { Text(stringResource(option.label)) })
            }
        }
        // Only the exact type "skin" gets the media editor; every other type, themes included,
        // shows the locked-media notice.
        if (listing.type == "skin") {
            EditMedia(state, onCancelMediaImport, onImportCover, onImportGallery, onClearCover, onClearGallery, onMoveGalleryToCover, onRemoveGallerySlot)
        } else {
            PremiumSurface(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.listing_edit_theme_media_locked), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(R.string.listing_edit_theme_media_subtitle), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Text(stringResource(R.string.listing_edit_same_listing), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        state.error?.let { ErrorBanner(it) }
        // Only canSubmit gates this button; the saving flag adds a progress row below without
        // disabling it here.
        PrimaryAction(stringResource(R.string.listing_edit_save), onSave, Modifier.fillMaxWidth(), enabled = state.canSubmit)
        if (state.saving) LoadingRow()
        TextButton(onCancelEdit, Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_cancel)) }
    }
}

/**
 * Until an image is picked the listing keeps its images; once one is, the cover and gallery
 * shown here replace them all.
 */
@Composable
private fun EditMedia(
    state: ListingEditUiState,
    onCancelMediaImport: () -> Unit,
    onImportCover: (Uri) -> Unit,
    onImportGallery: (List<Uri>) -> Unit,
    onClearCover: () -> Unit,
    onClearGallery: () -> Unit,
    onMoveGalleryToCover: (Int) -> Unit,
    onRemoveGallerySlot: (Int) -> Unit,
) {
    // GetContent delivers null when the picker is dismissed. That case is dropped, so
    // onImportCover only receives a real Uri.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onImportCover) }
    // A dismissed multi-picker returns an empty list, which is dropped the same way.
    val pickGallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris -> if (uris.isNotEmpty()) onImportGallery(uris) }
    PremiumSurface(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.listing_edit_media_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.listing_edit_media_subtitle), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // replaceMedia switches between the kept-images notice and the editable replacement
            // set; the pick buttons below appear in both modes.
            if (!state.replaceMedia) {
                Text(stringResource(R.string.listing_edit_media_kept_title), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.listing_edit_media_kept_body), style = MaterialTheme.typography.bodySmall)
            } else {
                Text(stringResource(R.string.listing_edit_media_will_replace), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.error)
                Text(stringResource(R.string.listing_edit_media_replacement_warning), style = MaterialTheme.typography.bodySmall)
                state.cover?.let { cover ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        EditMediaPreview(cover)
                        // A blank coverName, whitespace included, falls back to the generic cover
                        // label.
                        Text(state.coverName.ifBlank { stringResource(R.string.publish_cover) }, Modifier.weight(1f).padding(start = 10.dp))
                        IconButton(onClearCover) { Icon(Icons.Rounded.Close, stringResource(R.string.action_remove)) }
                    }
                }
                // Each row and its callbacks use the item's position. After a move or removal, the
                // items behind it get new indexes on the next composition.
                state.gallery.forEachIndexed { index, media ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        EditMediaPreview(media)
                        // galleryNames may be shorter than gallery. A missing name becomes a
                        // numbered label, so a third image with no name reads as item 3.
                        Text(state.galleryNames.getOrNull(index) ?: stringResource(R.string.publish_gallery_item, index + 1), Modifier.weight(1f).padding(start = 10.dp))
                        IconButton({ onMoveGalleryToCover(index) }) { Icon(Icons.Rounded.Star, stringResource(R.string.publish_cover)) }
                        IconButton({ onRemoveGallerySlot(index) }) { Icon(Icons.Rounded.Close, stringResource(R.string.action_remove)) }
                    }
                }
                // This shows only in replace mode with neither a cover nor any gallery image
                // picked.
                if (state.cover == null && state.gallery.isEmpty()) Text(stringResource(R.string.listing_edit_media_empty), style = MaterialTheme.typography.bodySmall)
                // This reports gallery.size against 4. Whether the gallery button shows depends on
                // gallerySlotsRemaining, not on this figure.
                Text(stringResource(R.string.listing_edit_gallery_count, state.gallery.size, 4), style = MaterialTheme.typography.labelMedium)
            }
            // While an import runs, both pick buttons are disabled and this cancel button is the
            // way to stop it from here.
            if (state.mediaImporting) {
                LoadingRow()
                TextButton(onCancelMediaImport) { Text(stringResource(R.string.action_cancel)) }
            }
            FilledTonalButton({ pickCover.launch("image/*") }, enabled = !state.mediaImporting) { Text(stringResource(R.string.listing_edit_choose_cover)) }
            // The gallery picker is hidden, not just disabled, once gallerySlotsRemaining is zero
            // or less.
            if (state.gallerySlotsRemaining > 0) {
                FilledTonalButton({ pickGallery.launch("image/*") }, enabled = !state.mediaImporting) {
                    ListingMediaEditorLabel(state)(this)
                }
            }
            // One tap runs both clears in order, cover first, then gallery.
            if (state.replaceMedia && (state.cover != null || state.gallery.isNotEmpty())) {
                OutlinedButton({ onClearCover(); onClearGallery() }) { Text(stringResource(R.string.listing_edit_remove_all_media)) }
            }
        }
    }
}

@Composable
private fun EditMediaPreview(media: PublishMediaInput) {
    // produceState starts at null and restarts whenever dataBase64 changes. The placeholder icon
    // shows until decoding finishes and stays if the result is null.
    val bitmap by produceState<ImageBitmap?>(null, media.dataBase64) { value = EditMediaPreviewDecoder(media.dataBase64)(this) }
    // Clipping comes before background, so the rounded corners shape both the fill and the cropped
    // image.
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        bitmap?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Icon(Icons.Rounded.Image, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Decodes a picked image for its thumbnail; null when it isn't a readable image. */
internal suspend fun decodeEditMediaPreview(dataBase64: String): ImageBitmap? = withContext(Dispatchers.Default) {
    // A malformed Base64 string makes decode throw, and runCatching turns that into null.
    // decodeByteArray returns null for bytes it can't read as an image, so both failures end as
    // null. Dispatchers.Default keeps the work off the main thread.
    runCatching {
        val bytes = Base64.decode(dataBase64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
}
