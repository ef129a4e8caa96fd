/*
 * Renders a user's public profile: an avatar header with the name and a handle line, an optional
 * bio, and metric tiles when the profile's privacy settings allow them. Nullable fields of
 * UserProfile choose the branches: avatarUrl picks image or placeholder icon, username picks
 * "@handle" or a fallback string, and runtimeSeconds picks a three-tile row or a 2x2 grid. The
 * grid's fourth tile gets its text from formatRuntime, which turns seconds into a localized
 * minutes or hours-and-minutes string.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.sysano.loader.R
import com.sysano.loader.data.network.UserProfile
import com.sysano.loader.ui.components.Metric

@Composable
internal fun PublicProfileContent(profile: UserProfile) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(17.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // With a URL the image fills the 80dp box and is cropped, so the box's rounded
                // clip also shapes the picture. Without one, the icon sits centered on the
                // surfaceVariant background.
                if (profile.avatarUrl != null) {
                    AsyncImage(
                        model = profile.avatarUrl,
                        contentDescription = stringResource(R.string.profile_avatar_description, profile.displayName),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Its null content description leaves this placeholder icon out of
                    // accessibility announcements.
                    Icon(
                        Icons.Rounded.Person,
                        contentDescription = null,
                        modifier = Modifier.size(35.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // weight(1f) gives the name column all the row width left after the fixed 80dp avatar.
            Column(Modifier.weight(1f).padding(start = 15.dp)) {
                Text(profile.displayName, style = MaterialTheme.typography.headlineMedium)
                // A non-null username gets an "@" prefix, so "dev" shows as "@dev". A null
                // username shows the fallback string resource instead.
                Text(profile.username?.let { "@$it" } ?: stringResource(R.string.profiles_sysano_author), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // isNotBlank skips empty and whitespace-only bios, so they add no 17dp gap to the column.
        if (profile.bio.isNotBlank()) {
            Text(profile.bio, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        }
        // When showStats is false, every metric is hidden, the runtime included.
        if (profile.privacy.showStats) {
            // The value is copied into a local so the null check below smart-casts it to Long for
            // formatRuntime.
            val runtimeSec = profile.runtimeSeconds
            if (runtimeSec != null) {
                // With a known runtime the metrics are laid out as a 2x2 grid
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Metric(profile.stats.publications.toString(), stringResource(R.string.metric_publications), Modifier.weight(1f))
                        Metric(profile.stats.likes.toString(), stringResource(R.string.metric_likes), Modifier.weight(1f))
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Metric(profile.stats.applications.toString(), stringResource(R.string.metric_applications), Modifier.weight(1f))
                        Metric(formatRuntime(runtimeSec), stringResource(R.string.metric_in_sysano), Modifier.weight(1f))
                    }
                }
            } else {
                // With no runtime, the three counts share one row, and each weight(1f) tile takes
                // a third of the width.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Metric(profile.stats.publications.toString(), stringResource(R.string.metric_publications), Modifier.weight(1f))
                    Metric(profile.stats.likes.toString(), stringResource(R.string.metric_likes), Modifier.weight(1f))
                    Metric(profile.stats.applications.toString(), stringResource(R.string.metric_applications), Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Time spent in SysaNo: minutes under an hour ("42 мин"), hours and minutes above ("3 ч 5 мин").
 */
@Composable
internal fun formatRuntime(seconds: Long): String {
    // Negative input is clamped to 0, and integer division drops the leftover seconds, so 119 s
    // gives 1 minute.
    val minutes = (seconds.coerceAtLeast(0L) / 60).toInt()
    // The split falls at 3600 s. 3599 s gives 59 and stays in the minutes form, while 3600 s gives
    // 60 and switches to hours.
    return if (minutes < 60) {
        stringResource(R.string.runtime_minutes_short, minutes)
    } else {
        // For 11100 s the minutes are 185, which passes 3 hours and 5 minutes to the format
        // string.
        stringResource(R.string.runtime_hours_short, minutes / 60, minutes % 60)
    }
}
