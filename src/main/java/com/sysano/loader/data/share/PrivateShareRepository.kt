/*
 * Turns a private share (ID plus secret) or an existing receipt into a checked package, then
 * passes it to an installer. prepareShare exchanges the share for a receipt, checks its expiry and
 * redeems it; prepareReceipt redeems a receipt directly. Both go through prepare, which verifies
 * the payload's authenticity, builds a summary from the package's own JSON, compares it with the
 * shared card if there is one, and gives the payload to the caller. On any failure the payload is
 * cleared. apply takes only the result of prepare.
 */
package com.sysano.loader.data.share

import com.sysano.loader.data.market.MarketApplyPhase
import com.sysano.loader.data.market.MarketApplyResult
import com.sysano.loader.data.market.MarketPackageInstaller
import com.sysano.loader.data.network.RedeemedPrivatePackage
import com.sysano.loader.data.network.SysanoApi
import com.sysano.loader.data.release.ReleaseVerifier
import java.text.Normalizer
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class PrivateShareRepository internal constructor(
    private val remote: PrivateShareRemote,
    private val json: Json,
    private val authenticity: PrivatePackageAuthenticityVerifier,
    private val applier: PrivatePackageApplier,
) {
    /**
     * Wires the API, the release verifier's verifyPrivatePackage as the authenticity check, and an
     * installer bridge into the internal constructor.
     */
    constructor(
        api: SysanoApi,
        json: Json,
        verifier: ReleaseVerifier,
        installer: MarketPackageInstaller,
    ) : this(
        ApiPrivateShareRemote(api),
        json,
        verifier::verifyPrivatePackage,
        BridgePrivatePackageApplier(installer),
    )

    suspend fun prepareShare(shareId: String, secret: String): PreparedPrivatePackage {
        val receipt = remote.exchange(shareId, secret)
        // The receipt must stay valid long enough for the redeem call.
        if (!Instant.parse(receipt.expiresAt).isAfter(Instant.now().plusSeconds(MINIMUM_REDEEM_WINDOW_SECONDS)))
            // A receipt expiring one second from now fails the two-second window and is rejected
            // before redeem is called; a malformed expiresAt makes Instant.parse throw instead.
            throw PrivateShareExpiredException()
        val redeemed = remote.redeem(receipt.receiptId)
        return prepare(
            redeemed,
            PrivateShareSummary(receipt.card.type, receipt.card.title, receipt.card.description, receipt.card.tags),
        )
    }

    /**
     * Without a card there is nothing to cross-check, so the summary's tags end up empty.
     */
    suspend fun prepareReceipt(receiptId: String): PreparedPrivatePackage =
        prepare(remote.redeem(receiptId), null)

    suspend fun apply(
        prepared: PreparedPrivatePackage,
        progress: (MarketApplyPhase) -> Unit,
    ): MarketApplyResult =
        applier.apply(prepared.payload, progress)

    private fun prepare(
        payload: RedeemedPrivatePackage,
        sharedCard: PrivateShareSummary?,
    ): PreparedPrivatePackage {
        // Set only after every check passes, so the finally block can tell a normal return from
        // any thrown exception.
        var ownershipTransferred = false
        try {
            authenticity.verify(payload)
            val packageSummary = portableSummary(payload)
            if (sharedCard != null && !sharedCard.matches(packageSummary))
                throw PrivateShareSecurityException("Карточка не совпадает с подписанным пакетом")
            // Type, title and description come from the signed package; only the tags, which the
            // package lacks, are taken from the card.
            val safeSummary = packageSummary.copy(tags = sharedCard?.tags.orEmpty())
            ownershipTransferred = true
            return PreparedPrivatePackage(safeSummary, payload)
        } finally {
            // Wipe the decrypted payload unless it was handed to the caller.
            if (!ownershipTransferred) payload.clear()
        }
    }

    private fun portableSummary(payload: RedeemedPrivatePackage): PrivateShareSummary {
        // Invalid UTF-8 JSON and a non-object root both end in the same security exception.
        val root = runCatching { json.parseToJsonElement(payload.bytes.decodeToString()) as? JsonObject }.getOrNull()
            ?: throw PrivateShareSecurityException("Личный пакет содержит некорректный JSON")
        // "SkinConfigV2" requires schemaVersion 2 and gives type "skin"; any other schema requires
        // 1 and gives "theme".
        val expectedSchema = if (payload.packageSchema == "SkinConfigV2") 2 else 1
        if (root["schemaVersion"]?.jsonPrimitive?.intOrNull != expectedSchema)
            throw PrivateShareSecurityException("Схема личного пакета не совпадает с метаданными")
        val type = if (payload.packageSchema == "SkinConfigV2") "skin" else "theme"
        // A missing or null title, an empty title, one over 80 characters or one with a control
        // character is rejected.
        val title = root["title"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.length in 1..80 && it.none(Char::isISOControl) }
            ?: throw PrivateShareSecurityException("В личном пакете отсутствует безопасное название")
        // A missing description becomes empty and is allowed; the only control characters it may
        // contain are CR, LF and tab.
        val description = (root["description"]?.jsonPrimitive?.contentOrNull ?: "")
            .takeIf { it.length <= 1200 && it.none { char -> char.isISOControl() && char !in "\r\n\t" } }
            ?: throw PrivateShareSecurityException("Описание личного пакета повреждено")
        return PrivateShareSummary(type, title, description, emptyList())
    }

    /**
     * Tags are left out of the comparison.
     */
    private fun PrivateShareSummary.matches(other: PrivateShareSummary): Boolean =
        type == other.type &&
            title.normalized() == other.title.normalized() &&
            description.normalized() == other.description.normalized()

    /**
     * "a\r\nb" and "a\nb" compare equal, as do composed and decomposed accents after NFC.
     */
    private fun String.normalized(): String =
        Normalizer.normalize(replace("\r\n", "\n").replace('\r', '\n').trim(), Normalizer.Form.NFC)

    private companion object {
        const val MINIMUM_REDEEM_WINDOW_SECONDS = 2L
    }
}
