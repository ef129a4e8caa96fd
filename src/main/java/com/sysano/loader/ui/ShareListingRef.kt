/*
 * Function1 over MarketListing bound to an AppViewModel; each invoke passes the given listing to
 * shareListing, unlike the zero-argument shareCurrentListing wrapper.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.network.MarketListing
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShareListingRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "shareListing", "shareListing(Lcom/sysano/loader/data/network/MarketListing;)V", 0), Function1<MarketListing, Any?> {
    override fun invoke(p1: MarketListing): Any? {
        return (receiver as AppViewModel).shareListing(p1)
    }
}
