package com.sysano.loader.data.config

import com.sysano.loader.bridge.BridgeResponse

// Removes the exported config files together with the export's manifest.
internal suspend fun removeStaleExportFiles(
    repository: LocalConfigRepository,
    configFiles: List<LocalConfigRepository.ExportFile>,
    exported: BridgeResponse
) {
    // A single call removes both the config files and the manifest, with the manifest name last.
    repository.removeExportFiles(
        configFiles.map { it.fileName } + repository.manifestName(exported.payload)
    )
}
