package com.sysano.loader.ui.screens

import com.sysano.loader.data.network.ListingAuthor
import com.sysano.loader.data.network.MarketListing

internal fun listing(id: String = "lst_001", title: String = "Neon") = MarketListing(
    schemaVersion = 1,
    id = id,
    version = 1,
    type = "skin",
    title = title,
    description = "Bright set",
    author = ListingAuthor("usr_1", "Author", "author"),
    publishedAt = "2026-01-01T00:00:00Z",
    updatedAt = "2026-01-01T00:00:00Z",
)
