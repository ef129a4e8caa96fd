/*
 * Declares an empty class with no state or behavior.
 */
package com.sysano.loader.launch

class LaunchSnapshotExternalSyntheticBackport0
