/*
 * Lists the launch stages; LaunchStatusStore attaches a diagnostic only for ERROR.
 */
package com.sysano.loader.launch

/**
 * Этапы запуска.
 */
enum class LaunchStage {
    IDLE,
    CHECKING,
    DOWNLOADING,
    VERIFYING,
    INSTALLING,
    STARTING_GAME,
    STARTING_SYSANO,
    READY,
    STOPPING,
    ERROR,
}
