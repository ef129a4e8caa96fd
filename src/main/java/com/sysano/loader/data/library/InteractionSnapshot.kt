/*
 * Holds a listing's confirmed like and save flags with optional pending values that override them
 * for display.
 */
package com.sysano.loader.data.library

data class InteractionSnapshot(
    val liked: Boolean,
    val saved: Boolean,
    val likePending: Boolean?,
    val savePending: Boolean?,
) {
    /**
     * A null pending value means the confirmed flag shows; liked=false with likePending=true shows
     * true.
     */
    val visibleLiked: Boolean get() = likePending ?: liked
    val visibleSaved: Boolean get() = savePending ?: saved
}
