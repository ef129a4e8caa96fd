/*
 * Holds a root command's exit code and output lines.
 */
package com.sysano.loader.launch

data class RootCommandResult(
    val code: Int,
    val out: List<String>,
    val err: List<String>,
) {
    val isSuccess: Boolean
        get() = code == 0

    /**
     * Needs exit code 0 and a trimmed output line that starts with uid=0 followed by '(',
     * whitespace or line end, so uid=01 fails.
     */
    val confirmsRootIdentity: Boolean
        get() =
            isSuccess &&
                out.any { line ->
                    ROOT_IDENTITY.containsMatchIn(line.trim())
                }

    private companion object {
        val ROOT_IDENTITY = Regex("^uid=0(?:\\(|\\s|$)")
    }
}
