/*
 * Clears and recreates a temporary directory, and deletes directory trees recursively.
 */
package com.sysano.loader.data.market

import java.io.File

private fun prepareTempDirectory(directory: File) {
    directory.deleteRecursively()
    // Passes if mkdirs created it or it already exists as a directory; otherwise it throws.
    check(directory.mkdirs() || directory.isDirectory) { "Не удалось подготовить временный каталог" }
}

private fun deleteDirectoryRecursively(directory: File): Boolean = directory.deleteRecursively()
