package com.sysano.loader.launch

/**
 * Основная диагностика запуска.
 * Последний этап остаётся компактным дополнительным контекстом для отчёта.
 */
data class LaunchDiagnostic(
    val code: String,
    val lastMilestone: String? = null,
)
