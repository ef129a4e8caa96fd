package com.sysano.loader.data.release

/**
 * Semantic Versioning 2.0 precedence: a pre-release ranks below its release
 * (2.1.0-rc.31 < 2.1.0), numeric identifiers compare as numbers and rank below alphanumeric ones.
 */
object SemanticVersion {
    private val PATTERN = Regex(
        "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$",
    )

    /** False when either value is not a version, so an unreadable minimum never passes. */
    fun isAtLeast(current: String, minimum: String): Boolean {
        val left = parse(current) ?: return false
        val right = parse(minimum) ?: return false
        return compare(left, right) >= 0
    }

    private class Parsed(val core: List<Long>, val preRelease: List<String>)

    private fun parse(value: String): Parsed? {
        val match = PATTERN.matchEntire(value) ?: return null
        val core = match.groupValues.subList(1, 4).map { it.toLongOrNull() ?: return null }
        val preRelease = match.groupValues[4].takeIf(String::isNotEmpty)?.split('.').orEmpty()
        return Parsed(core, preRelease)
    }

    private fun compare(left: Parsed, right: Parsed): Int {
        for (index in 0..2) {
            left.core[index].compareTo(right.core[index]).takeIf { it != 0 }?.let { return it }
        }
        if (left.preRelease.isEmpty() || right.preRelease.isEmpty()) {
            // The one without pre-release identifiers ranks higher.
            return right.preRelease.size.coerceAtMost(1) - left.preRelease.size.coerceAtMost(1)
        }
        for ((a, b) in left.preRelease.zip(right.preRelease)) {
            val numberA = a.takeIf { it.all(Char::isDigit) }?.toBigInteger()
            val numberB = b.takeIf { it.all(Char::isDigit) }?.toBigInteger()
            val result = when {
                numberA != null && numberB != null -> numberA.compareTo(numberB)
                numberA != null -> -1
                numberB != null -> 1
                else -> a.compareTo(b)
            }
            if (result != 0) return result
        }
        return left.preRelease.size.compareTo(right.preRelease.size)
    }
}
