package com.sysano.loader.launch

/**
 * Снимок состояния запуска вместе с текущим [supportTrace].
 */
data class LaunchSnapshot(
    val stage: LaunchStage = LaunchStage.IDLE,
    val message: String = "",
    val progress: Float = 0f,
    val running: Boolean = false,
    val canStop: Boolean = false,
    val diagnostic: LaunchDiagnostic? = null,
    val supportTrace: String = "",
)
