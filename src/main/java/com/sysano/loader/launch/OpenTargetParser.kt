package com.sysano.loader.launch

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object OpenTargetParser {
    private const val PRODUCTION_HOST = "api.share.example"
    /**
     * 3 to 64 characters starting with a letter or digit; applied to listing ids from the sysano
     * scheme.
     */
    private val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$")
    // Public links: https://api.share.example/l/<listing id>.
    private val PUBLIC_SHARE_PATH = Regex("^/l/([A-Za-z0-9][A-Za-z0-9_-]{2,63})$")
    // Private links: https://api.share.example/s/<share id>#s=<secret>; the secret stays in the
    // fragment, so it never reaches a server.
    private val PRIVATE_SHARE_PATH = Regex("^/s/(shr_[A-Za-z0-9_-]{32,48})$")
    private val PRIVATE_SECRET = Regex("^[A-Za-z0-9_-]{43}$")
    private val RECEIPT = Regex("^rcpt_[A-Za-z0-9_-]{32,48}$")

    fun parse(value: String): OpenTarget? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        // Links with user info, such as user@host, are refused outright.
        if (uri.userInfo != null) return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return when (scheme) {
            "https" -> parseHttps(uri)
            "sysano" -> parseProtocol(uri)
            else -> null
        }
    }

    private fun parseHttps(uri: URI): OpenTarget? {
        val host = uri.host?.lowercase(Locale.ROOT)
        // Port -1 means no port was written; 443 is also accepted as the explicit https default.
        if (host != PRODUCTION_HOST || uri.port !in setOf(-1, 443)) {
            return null
        }
        if (uri.rawQuery != null) return null
        PUBLIC_SHARE_PATH.matchEntire(uri.rawPath.orEmpty())?.let {
            // A public link carrying any fragment is refused rather than being tried as a private
            // share.
            return if (uri.rawFragment == null) OpenTarget.PublicListing(it.groupValues[1]) else null
        }

        val privateMatch = PRIVATE_SHARE_PATH.matchEntire(uri.rawPath.orEmpty()) ?: return null
        val fragment = uri.rawFragment ?: return null
        // The fragment must be exactly s=<secret>, so s=x&y=z is refused.
        if (
            !fragment.startsWith("s=") ||
            fragment.contains('&')
        ) {
            return null
        }
        val secret = fragment.substring(2)
        return if (secret.matches(PRIVATE_SECRET)) {
            OpenTarget.PrivateShare(privateMatch.groupValues[1], secret)
        } else {
            null
        }
    }

    private fun parseProtocol(uri: URI): OpenTarget? {
        if (uri.host?.lowercase(Locale.ROOT) != "open" || uri.port != -1 || uri.rawFragment != null) {
            return null
        }
        if (uri.rawPath !in setOf("", "/")) {
            return null
        }
        val query = parseQuery(uri.rawQuery ?: return null) ?: return null
        // listing=a&receipt=b is refused even though each parameter is valid alone.
        if (query.size != 1) return null
        query["listing"]?.let { value ->
            return if (SAFE_ID.matches(value)) OpenTarget.PublicListing(value) else null
        }
        query["receipt"]?.let { value ->
            return if (RECEIPT.matches(value)) OpenTarget.Receipt(value) else null
        }
        return null
    }

    private fun parseQuery(raw: String): Map<String, String>? {
        val pairs = raw.split('&')
        // Each pair needs exactly one '=', so "a=b=c" or "flag" voids the whole query; an empty
        // string splits into one empty pair and fails here too.
        if (pairs.isEmpty() || pairs.any { it.count { character -> character == '=' } != 1 }) {
            return null
        }
        val output = linkedMapOf<String, String>()
        pairs.forEach { pair ->
            val parts = pair.split('=', limit = 2)
            // Decoding happens after splitting, so an encoded %3D never changes where pairs
            // divide.
            val key = decode(parts[0]) ?: return null
            val value = decode(parts[1]) ?: return null
            // Keys are compared after decoding, so duplicates spelled differently are still
            // refused.
            if (output.put(key, value) != null) return null
        }
        return output
    }

    /**
     * URLDecoder also maps '+' to a space; a malformed escape such as "%zz" throws and becomes
     * null.
     */
    private fun decode(value: String): String? = runCatching {
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())
    }.getOrNull()
}
