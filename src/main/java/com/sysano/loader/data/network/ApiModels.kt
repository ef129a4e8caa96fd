/*
 * Overlays verified per-listing metrics from a projection onto a listing's stats; otherwise the
 * listing is returned unchanged.
 */
package com.sysano.loader.data.network

fun MarketListing.withVerifiedMetrics(projection: MarketMetricsProjection): MarketListing {
    if (!projection.verified) return this
    // singleOrNull gives null for zero or for duplicate matches, so ambiguous metrics are skipped.
    val metric = projection.items.singleOrNull { it.listingId == id } ?: return this
    // Negative counts clamp to zero, so views -3 becomes 0.
    return copy(
        stats = ListingStats(
            views = metric.views.coerceAtLeast(0),
            likes = metric.likes.coerceAtLeast(0),
            saves = metric.saves.coerceAtLeast(0),
            applications = metric.applications.coerceAtLeast(0),
        ),
    )
}
