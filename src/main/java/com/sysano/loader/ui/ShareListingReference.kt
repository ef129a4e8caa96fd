/*
 * A one-argument function object bound to an AppViewModel. Invoking it with a MarketListing calls
 * shareListing on that receiver.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.network.MarketListing
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShareListingReference(receiver: AppViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        AppViewModel::class.java,
        "shareListing",
        "shareListing(Lcom/sysano/loader/data/network/MarketListing;)V",
        0
    ),
    (MarketListing) -> Any? {
    /**
     * Casts the stored receiver back to AppViewModel before the call.
     */
    override fun invoke(p1: MarketListing): Any? {
        return (this.receiver as AppViewModel).shareListing(p1)
    }
}
