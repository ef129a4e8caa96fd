/*
 * Draws the header of a listing detail screen: a rounded image area showing the currently selected
 * gallery item, a dark gradient over its lower half, and the listing title and author line pinned
 * to the bottom-left corner. The class holds the gallery, a shared selected index and an author
 * callback, and is called like a composable function through its invoke operator. Because
 * selectedMediaIndex.value is read during composition, changing that index elsewhere recomposes
 * the header and crossfades to the new image.
 */
package com.sysano.loader.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.sysano.loader.data.network.ListingMedia
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.ui.theme.magenta

/**
 * selectedMediaIndex is supplied by the caller and only read here, so whatever writes it, such as
 * a thumbnail strip, drives which image is shown.
 */
internal class ListingDetailHeader(
    private val gallery: List<ListingMedia>,
    private val reducedMotion: Boolean,
    private val selectedMediaIndex: MutableIntState,
    private val listing: MarketListing,
    private val onAuthor: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Height is width divided by 1.18, so a 360dp-wide header is about 305dp tall; the clip
        // rounds the corners of the image, placeholder and gradient alike.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.18f)
                .clip(RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // getOrNull yields null for any index outside the gallery, including every index on an
            // empty gallery, and a null from this chain falls through to the gradient placeholder
            // instead of throwing.
            gallery.getOrNull(selectedMediaIndex.value)
                ?.url
                ?.let { url ->
                    Crossfade(
                        targetState = url,
                        animationSpec = tween(if (reducedMotion) 0 else 180),
                        label = "detail-gallery",
                    ) { shown ->
                        ListingDetailCover(shown)
                    }
                } ?: Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(listOf(magenta.copy(alpha = 0.22f), MaterialTheme.colorScheme.surfaceVariant)),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.Image,
                    contentDescription = null,
                    modifier = Modifier.size(54.dp),
                    tint = magenta,
                )
            }
            // Drawn after the image so Box stacks it on top; its three stops are evenly spaced, so
            // the top half stays clear and the bottom half fades to black at 0xDF alpha, keeping
            // the white title readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Transparent,
                                Color(0xDF000000),
                            ),
                        ),
                    ),
            )
            // Declared last so the text sits above both the image and the gradient.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(21.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long titles stop at two lines with an ellipsis, so the header never grows past
                // its fixed aspect ratio.
                Text(
                    listing.title,
                    style = MaterialTheme.typography.headlineLarge,
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(5.dp))
                // clickable comes before padding, so the 3dp vertical padding lies inside the
                // touch target.
                Row(
                    modifier = Modifier
                        .clickable(onClick = onAuthor)
                        .padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Icon(
                        Icons.Rounded.Person,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFFD8D4DA),
                    )
                    // Shows the username with an @ prefix when it is present, otherwise the
                    // display name.
                    Text(
                        listing.author.username?.let { "@$it" } ?: listing.author.displayName,
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color(0xFFD8D4DA),
                    )
                }
            }
        }
    }
}
