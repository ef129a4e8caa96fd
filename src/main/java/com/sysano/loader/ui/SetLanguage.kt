package com.sysano.loader.ui

private suspend fun AppViewModel.setLanguage(value: String) {
    // Any value other than "en" falls back to "ru".
    val normalized = if (value == "en") "en" else "ru"
    if (preferences.value.language == normalized) return
    container.preferences.setLanguage(normalized)
    mutableEvents.emit(AppEvent.RecreateForLocale)
}
