/*
 * Default clock reading SystemClock.elapsedRealtime, which keeps counting during deep sleep.
 */
package com.sysano.loader.data.runtime

import android.os.SystemClock

internal val SystemElapsedRealtimeClock: ElapsedRealtimeClock =
    ElapsedRealtimeClock(SystemClock::elapsedRealtime)
