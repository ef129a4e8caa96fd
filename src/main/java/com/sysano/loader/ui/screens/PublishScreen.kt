package com.sysano.loader.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysano.loader.R
import com.sysano.loader.data.config.LocalConfigSummary
import com.sysano.loader.ui.PublishUiState
import com.sysano.loader.ui.components.ErrorBanner
import com.sysano.loader.ui.components.LoadingRow
import com.sysano.loader.ui.components.PremiumSurface
import com.sysano.loader.ui.components.PrimaryAction
import com.sysano.loader.ui.theme.magenta

private val PublishSteps = listOf(
    R.string.publish_step_file,
    R.string.publish_step_description,
    R.string.publish_step_media,
    R.string.publish_step_review,
)

private val PublishClasses = listOf(
    "auto" to R.string.publish_class_auto,
    "budget" to R.string.publish_class_budget,
    "medium" to R.string.publish_class_medium,
    "expensive" to R.string.publish_class_expensive,
)

internal class PublishActions(
    val loadConfigs: () -> Unit,
    val selectConfig: (LocalConfigSummary) -> Unit,
    val step: (Int) -> Unit,
    val edit: (PublishUiState.() -> PublishUiState) -> Unit,
    val cover: (Uri) -> Unit,
    val gallery: (List<Uri>) -> Unit,
    val clearCover: () -> Unit,
    val removeGallery: (Int) -> Unit,
    val submit: () -> Unit,
    val reset: () -> Unit,
)

/**
 * Four steps: a config from SysaNo, the description, the images, and a review with the market
 * preview. Each step goes on only once what it needs is there.
 */
@Composable
internal fun PublishContent(state: PublishUiState, actions: PublishActions) {
    LaunchedEffect(Unit) { if (state.localConfigs.isEmpty()) actions.loadConfigs() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.publish_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.publish_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PublishSteps.forEachIndexed { index, label ->
                FilterChip(state.step == index, { if (index < state.step) actions.step(index) }, label = { Text(stringResource(label)) })
            }
        }
        val published = state.published
        if (published != null) {
            PremiumSurface(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.publish_success), style = MaterialTheme.typography.titleLarge, color = magenta)
                    Text(published.title, style = MaterialTheme.typography.titleMedium)
                    FilledTonalButton(actions.reset) { Text(stringResource(R.string.profile_publish_config)) }
                }
            }
            return@Column
        }
        when (state.step) {
            0 -> ConfigStep(state, actions)
            1 -> DescriptionStep(state, actions)
            2 -> MediaStep(state, actions)
            else -> ReviewStep(state, actions)
        }
        state.error?.takeIf { state.step < 3 }?.let { ErrorBanner(it) }
        if (state.step < 3) {
            val ready = when (state.step) {
                0 -> state.packageJson.isNotBlank() && !state.exportingLocalConfig
                1 -> state.title.isNotBlank() && state.description.isNotBlank()
                else -> !state.mediaImporting
            }
            PrimaryAction(stringResource(R.string.action_continue), { actions.step(state.step + 1) }, Modifier.fillMaxWidth(), enabled = ready)
        }
    }
}

@Composable
private fun ConfigStep(state: PublishUiState, actions: PublishActions) {
    Text(stringResource(R.string.publish_sysano_configs), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.publish_sysano_configs_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (state.localConfigsLoading) {
        Text(stringResource(R.string.publish_syncing_configs))
        LoadingRow()
    }
    if (state.localConfigsFromCache) Text(stringResource(R.string.publish_cached_config_list), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    state.localConfigsMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    state.localConfigs.forEach { config ->
        Row(
            Modifier.fillMaxWidth().clickable(enabled = state.localConfigSelectionEnabled) { actions.selectConfig(config) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(state.selectedLocalConfigKey == config.id, null, enabled = state.localConfigSelectionEnabled)
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(config.name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    if (config.kind == "theme") stringResource(R.string.market_interface_theme)
                    else config.replacementCount?.let { pluralStringResource(R.plurals.skin_count, it, it) } ?: stringResource(R.string.publish_skin_config),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    if (state.exportingLocalConfig) LoadingRow()
    TextButton(actions.loadConfigs, enabled = !state.localConfigsLoading) { Text(stringResource(R.string.library_refresh)) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DescriptionStep(state: PublishUiState, actions: PublishActions) {
    OutlinedTextField(
        state.title,
        { value -> actions.edit { copy(title = value.take(80)) } },
        Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(stringResource(R.string.publish_name)) },
        supportingText = { Text(stringResource(R.string.publish_character_count, state.title.length, 80)) },
        shape = RoundedCornerShape(14.dp),
    )
    OutlinedTextField(
        state.description,
        { value -> actions.edit { copy(description = value.take(1200)) } },
        Modifier.fillMaxWidth(),
        minLines = 3,
        label = { Text(stringResource(R.string.publish_description)) },
        supportingText = { Text(stringResource(R.string.publish_character_count, state.description.length, 1200)) },
        shape = RoundedCornerShape(14.dp),
    )
    OutlinedTextField(
        state.tags,
        { value -> actions.edit { copy(tags = value) } },
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.publish_tags)) },
        placeholder = { Text(stringResource(R.string.publish_tags_hint)) },
        shape = RoundedCornerShape(14.dp),
    )
    Text(stringResource(R.string.publish_set_class), style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PublishClasses.forEach { (value, label) ->
            FilterChip(state.listingClass == value, { actions.edit { copy(listingClass = value) } }, label = { Text(stringResource(label)) })
        }
    }
}

@Composable
private fun MediaStep(state: PublishUiState, actions: PublishActions) {
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(actions.cover) }
    val pickGallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris -> if (uris.isNotEmpty()) actions.gallery(uris) }
    if (state.requiredMedia.isNotEmpty()) {
        Text(stringResource(R.string.publish_theme_media_attached, state.requiredMedia.size), style = MaterialTheme.typography.bodyMedium)
        Text(stringResource(R.string.publish_theme_media_cover), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Text(stringResource(R.string.publish_cover_optional), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.publish_cover_requirements), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (!state.customCoverAllowed) {
        Text(stringResource(R.string.publish_custom_cover_unavailable), color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else if (state.cover != null) {
        MediaRow(state.coverName.ifBlank { stringResource(R.string.publish_cover) }, actions.clearCover)
    } else {
        Text(stringResource(R.string.publish_generate_cover), style = MaterialTheme.typography.bodySmall)
        FilledTonalButton({ pickCover.launch("image/*") }, enabled = !state.coverImporting) { Text(stringResource(R.string.publish_choose_cover)) }
    }
    Text(stringResource(R.string.publish_gallery_title), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.publish_gallery_body), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(stringResource(R.string.publish_gallery_counter, state.gallery.size, state.gallery.size + state.gallerySlotsRemaining), style = MaterialTheme.typography.labelMedium)
    state.gallery.indices.forEach { index ->
        MediaRow(state.galleryNames.getOrNull(index) ?: stringResource(R.string.publish_gallery_item, index + 1)) { actions.removeGallery(index) }
    }
    if (state.mediaImporting) LoadingRow()
    if (state.gallerySlotsRemaining > 0) {
        FilledTonalButton({ pickGallery.launch("image/*") }, enabled = !state.galleryImporting) { Text(stringResource(R.string.publish_choose_gallery)) }
    }
}

@Composable
private fun MediaRow(name: String, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        IconButton(onRemove) { Icon(Icons.Rounded.Close, stringResource(R.string.action_remove)) }
    }
}

/** The market preview of the draft, the review note, and the publish button with its errors. */
@Composable
private fun ReviewStep(state: PublishUiState, actions: PublishActions) {
    val selected = state.localConfigs.firstOrNull { it.id == state.selectedLocalConfigKey }
    val meta = publishPreviewMeta(state.packageJson, selected?.kind, selected?.replacementCount, selected?.hasBackground ?: false)
    Text(stringResource(R.string.publish_preview_title), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.publish_preview_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
    PremiumSurface(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(state.title.ifBlank { stringResource(R.string.publish_not_filled) }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(state.description.ifBlank { stringResource(R.string.publish_not_filled) }, style = MaterialTheme.typography.bodyMedium)
            val tags = previewTags(state.tags)
            Text(if (tags.isEmpty()) stringResource(R.string.publish_no_tags) else tags.joinToString(" ") { "#$it" }, color = magenta, style = MaterialTheme.typography.bodySmall)
            Text(previewSummary(meta), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(
                if (state.cover != null) state.coverName else stringResource(R.string.publish_preview_auto_cover),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    Text(stringResource(R.string.publish_review_title), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.publish_review_note), color = MaterialTheme.colorScheme.onSurfaceVariant)
    state.error?.let { PublishError(publishErrorPresentation(it)) }
    PrimaryAction(stringResource(R.string.action_publish), actions.submit, Modifier.fillMaxWidth(), enabled = !state.publishing && !state.mediaImporting)
    if (state.publishing) LoadingRow()
}

@Composable
private fun previewSummary(meta: PublishPreviewMeta): String = when (meta.kind) {
    PublishPreviewKind.THEME -> listOfNotNull(
        stringResource(R.string.market_interface_theme),
        meta.tabImageCount.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.tab_image_count, it, it) },
        if (meta.hasBackground) stringResource(R.string.publish_theme_with_background) else null,
    ).joinToString(" · ")
    PublishPreviewKind.SKIN -> listOfNotNull(
        meta.skinCount?.let { pluralStringResource(R.plurals.skin_count, it, it) } ?: stringResource(R.string.publish_skin_config),
        meta.stickerCount.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.sticker_count, it, it) },
        meta.shieldCount.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.shield_count, it, it) },
        meta.charmCount.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.charm_count, it, it) },
    ).joinToString(" · ")
    PublishPreviewKind.UNKNOWN -> stringResource(R.string.publish_preview_composition_pending)
}

@Composable
private fun PublishError(error: PublishErrorPresentation) {
    val (title, body) = when (error.kind) {
        PublishErrorKind.VALIDATION -> R.string.publish_error_validation_title to R.string.publish_error_validation_body
        PublishErrorKind.RATE_LIMIT -> R.string.publish_error_rate_limit_title to R.string.publish_error_rate_limit_body
        PublishErrorKind.SESSION -> R.string.publish_error_session_title to R.string.publish_error_session_body
        PublishErrorKind.NETWORK -> R.string.publish_error_network_title to R.string.publish_error_network_body
        PublishErrorKind.GENERIC -> R.string.publish_error_generic_title to R.string.publish_error_generic_body
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(title), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
        Text(error.detail ?: stringResource(body), style = MaterialTheme.typography.bodyMedium)
        error.code?.let { Text(stringResource(R.string.publish_error_code, it), style = MaterialTheme.typography.labelSmall) }
        error.requestId?.let { Text(stringResource(R.string.publish_error_request_id, it), style = MaterialTheme.typography.labelSmall) }
    }
}
