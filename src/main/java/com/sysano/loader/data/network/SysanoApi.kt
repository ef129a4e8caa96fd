/*
 * Wraps the marketplace HTTP API on top of OkHttp: each request is built as JSON against a single
 * HTTPS base URL, run on the IO dispatcher, and any failure status or malformed body becomes an
 * ApiException. Sign-in is a PKCE flow through Telegram. startAuth stores the state and verifier
 * as pending auth in the AuthTokenStore, and later either a deep link or an approved poll code is
 * exchanged for session tokens. Authorized calls take their bearer token from accessToken(), which
 * caches the access token in memory and refreshes it under a mutex from the stored refresh token;
 * a 401 on any authorized call clears the session. A generation counter is bumped on sign-in,
 * logout and session clearing, so holders of an AccountSessionContext can tell that the account
 * changed. Private share redemption returns the raw package bytes, and beta release calls are
 * delegated to ProtectedBetaReleaseTransport.
 */
package com.sysano.loader.data.network

import android.net.Uri
import com.sysano.loader.data.auth.AuthTokenStore
import com.sysano.loader.data.auth.PendingAuth
import com.sysano.loader.data.auth.Pkce
import com.sysano.loader.data.auth.StoredSession
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The two extra clients default to the main client, so one OkHttpClient serves every call unless
 * separate ones are passed. allowInsecureLoopbackForTests only relaxes the HTTPS requirement for
 * loopback host names.
 */
class SysanoApi internal constructor(
    baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
    private val tokenVault: AuthTokenStore,
    allowInsecureLoopbackForTests: Boolean = false,
    private val privateShareClient: OkHttpClient = client,
    betaReleaseClient: OkHttpClient = client,
) {
    /**
     * Trailing slashes are stripped before parsing, and toHttpUrl throws IllegalArgumentException
     * on a malformed base. resolve() replaces the path and clears the query, so only the scheme,
     * host and port of the base are actually used.
     */
    private val base = baseUrl.trimEnd('/').toHttpUrl()

    init {
        // Plain HTTP is accepted only when the test flag is set and the host is one of the listed
        // loopback names; any other non-HTTPS base makes construction fail through require.
        val localHttp = allowInsecureLoopbackForTests && base.host in setOf("127.0.0.1", "localhost", "[::1]")
        require(base.isHttps || localHttp) { "SysaNo API must use HTTPS" }
    }

    /**
     * The beta transport gets the normalized base and the shared Json, but its own client.
     */
    private val protectedBetaReleases = ProtectedBetaReleaseTransport(base, json, betaReleaseClient)
    /**
     * Serializes accessToken(), so concurrent callers never send two refreshes with the same
     * refresh token; a caller that waited on the lock finds the token the first caller cached.
     */
    private val refreshMutex = Mutex()
    // Incremented on a fresh sign-in, logout and whenever the session is cleared.
    private val accountContextGeneration = AtomicLong()
    // In-memory access token and its expiry; reused until close to expiry.
    @Volatile private var memoryAccessToken: String? = null
    @Volatile private var memoryAccessExpiry: String? = null

    suspend fun startAuth(clientInstanceId: String, deviceName: String): AuthStartResponse {
        // A fresh verifier is made on every start, and only its challenge is sent in this request.
        // The device name is cut to 80 characters.
        val verifier = Pkce.verifier()
        val response = postPublic(
            path = "/v1/auth/start",
            value = AuthStartRequest(
                codeChallenge = Pkce.challenge(verifier),
                clientInstanceId = clientInstanceId,
                deviceName = deviceName.take(80),
            ),
            serializer = AuthStartRequest.serializer(),
            responseSerializer = AuthStartResponse.serializer(),
        )
        // Validation runs before anything is saved, so a rejected response leaves any earlier
        // pending auth untouched.
        validateAuthStartResponse(response)
        // Overwrites any previous pending auth, so only the most recent start can be completed.
        tokenVault.savePendingAuth(PendingAuth(response.state, verifier, response.expiresAt))
        return response
    }

    /**
     * Checks whether a Telegram bridge deep link matches the pending authorization
     * without exchanging it.
     */
    fun canCompleteAuth(uri: Uri): Boolean = parseAuthDeepLink(uri) != null

    suspend fun completeAuth(uri: Uri): SessionTokens {
        // parseAuthDeepLink already compares the state with the pending auth. exchangePendingAuth
        // repeats that check because it is also reached from exchangePolledAuth.
        val link = parseAuthDeepLink(uri)
            ?: throw ApiException(401, "AUTH_STATE_MISMATCH", "Authorization link does not match this device")
        return exchangePendingAuth(link.state, link.code)
    }

    /** One-shot status poll for the pending authorization. */
    suspend fun pollAuth(): AuthPollResponse {
        // Sends the state together with the stored verifier. The call only reports status; an
        // approved code still has to be handed to exchangePolledAuth.
        val pending = validPendingAuth()
            ?: throw ApiException(401, "AUTH_NOT_STARTED", "Start Telegram authorization again")
        return postPublic(
            path = "/v1/auth/poll",
            value = AuthPollRequest(pending.state, pending.verifier),
            serializer = AuthPollRequest.serializer(),
            responseSerializer = AuthPollResponse.serializer(),
        ).also { response ->
            if (!(response.status == "pending" || response.status == "approved")) {
                // Any status other than the two known values is treated as a malformed server
                // reply, not as an auth failure.
                throw ApiException(502, "INVALID_RESPONSE", "Authorization API returned an invalid status")
            }
            if (response.status == "approved") {
                // orEmpty makes a missing code fail the pattern, so "approved" without a
                // well-formed code is rejected.
                if (!response.code.orEmpty().matches(AUTH_CODE)) {
                    throw ApiException(502, "INVALID_RESPONSE", "Authorization API returned an invalid code")
                }
            }
        }
    }

    /** Exchanges the one-time bridge code returned by [pollAuth]. */
    suspend fun exchangePolledAuth(code: String): SessionTokens {
        // A malformed code fails with IllegalArgumentException before storage is read, unlike the
        // ApiException thrown when no auth is pending.
        require(code.matches(AUTH_CODE)) { "Invalid authorization code" }
        val pending = validPendingAuth()
            ?: throw ApiException(401, "AUTH_NOT_STARTED", "Start Telegram authorization again")
        return exchangePendingAuth(pending.state, code)
    }

    /**
     * Reading through validPendingAuth also deletes an expired record, so this getter can change
     * stored state.
     */
    fun pendingAuthExpiresAt(): String? = validPendingAuth()?.expiresAt

    fun clearPendingAuth() = tokenVault.clearPendingAuth()

    /**
     * The query is concatenated raw after the path, so the caller includes its leading question
     * mark: "?sort=new" requests /v1/listings?sort=new, and the empty default requests the bare
     * collection.
     */
    suspend fun listListings(query: String = ""): ListingsResponse =
        getPublic("/v1/listings$query", ListingsResponse.serializer())

    suspend fun getListing(id: String): MarketListing {
        // SAFE_ID allows 3 to 64 characters starting with a letter or digit and contains no slash
        // or dot, so the id stays a single path segment. A mismatch throws
        // IllegalArgumentException.
        require(id.matches(SAFE_ID))
        return getPublic("/v1/listings/$id", ListingDetailResponse.serializer())
            .let { it.listing.withVerifiedMetrics(it.metrics) }
    }

    /** Loads a listing with the current bearer token. */
    suspend fun getListingForCurrentUser(id: String): MarketListing {
        require(id.matches(SAFE_ID))
        // This is the same endpoint as getListing but sent with a bearer token, so a 401 here
        // clears the session, while the public variant leaves it alone.
        return getAuthorized("/v1/listings/$id", ListingDetailResponse.serializer())
            .let { it.listing.withVerifiedMetrics(it.metrics) }
    }

    suspend fun getInteractions(id: String): ListingInteractionState {
        require(id.matches(SAFE_ID))
        // The same id check guards the path, and the response is returned without extra
        // validation.
        return getAuthorized("/v1/listings/$id/interactions", ListingInteractionState.serializer())
    }

    suspend fun setLike(id: String, value: Boolean): LikeResponse {
        require(id.matches(SAFE_ID))
        // The value flag sets or unsets the like; the server's LikeResponse is returned unchanged.
        return postAuthorized(
            path = "/v1/like",
            value = ListingActionRequest(id, value),
            serializer = ListingActionRequest.serializer(),
            responseSerializer = LikeResponse.serializer(),
        )
    }

    suspend fun setSaved(id: String, value: Boolean): SaveResponse {
        require(id.matches(SAFE_ID))
        // Mirrors setLike, using the same request type against the save endpoint.
        return postAuthorized(
            path = "/v1/save",
            value = ListingActionRequest(id, value),
            serializer = ListingActionRequest.serializer(),
            responseSerializer = SaveResponse.serializer(),
        )
    }

    suspend fun getLibrary(): LibraryResponse = getAuthorized("/v1/library", LibraryResponse.serializer())

    suspend fun getLibraryV2(
        section: String,
        kind: String?,
        query: String?,
        sort: String,
        cursor: String?,
        limit: Int,
    ): LibraryV2Response {
        // Every argument is checked against an allowlist or a range before the URL is built, and
        // any violation throws IllegalArgumentException.
        require(section in LIBRARY_SECTIONS)
        require(kind == null || kind in setOf("skin", "theme"))
        require(sort in LIBRARY_SORTS)
        require(limit in 1..100)
        require(cursor == null || cursor.matches(SAFE_CURSOR))
        // The query builder percent-encodes each value. A blank query is dropped and a longer one
        // is cut to 80 characters. For example, section "saved", kind null, query "  ", sort
        // "title_asc", no cursor and limit 20 give
        // /v2/library?section=saved&sort=title_asc&limit=20.
        val url = base.newBuilder()
            .encodedPath("/v2/library")
            .query(null)
            .addQueryParameter("section", section)
            .apply { kind?.let { addQueryParameter("kind", it) } }
            .apply { query?.takeIf { it.isNotBlank() }?.let { addQueryParameter("query", it.take(80)) } }
            .addQueryParameter("sort", sort)
            .apply { cursor?.let { addQueryParameter("cursor", it) } }
            .addQueryParameter("limit", limit.toString())
            .build()
        val response = getAuthorized(url, LibraryV2Response.serializer())
        // The reply must declare schema 2 and a non-negative total, and must hold no more items
        // than the requested limit; otherwise it is rejected as a 502.
        if (!(response.schemaVersion == 2 && response.total >= 0 && response.items.size <= limit)) {
            throw ApiException(502, "INVALID_RESPONSE", "Library API returned invalid data")
        }
        return response
    }

    suspend fun updateLibrary(request: LibraryUpdateRequest): LibraryResponse {
        require(request.listingId.matches(SAFE_ID))
        // Only these five actions are sent; any other value fails locally before the network.
        require(request.action in setOf("save", "remove", "queue", "installed", "failed"))
        return postAuthorized("/v1/library", request, LibraryUpdateRequest.serializer(), LibraryResponse.serializer())
    }

    suspend fun recordApplication(id: String): ApplyResponse {
        require(id.matches(SAFE_ID))
        // Wraps the id in ListingIdRequest and posts it with the bearer token.
        return postAuthorized("/v1/apply", ListingIdRequest(id), ListingIdRequest.serializer(), ApplyResponse.serializer())
    }

    /**
     * Exchanges a private share secret for a receipt. The receipt, including its
     * `sysano://open?receipt=` link, is validated before it is returned.
     */
    suspend fun exchangePrivateShare(
        shareId: String,
        secret: String,
        idempotencyKey: String = newIdempotencyKey(),
    ): ShareOpenReceiptV1 {
        // All three inputs are checked before any network use. The share id becomes a path
        // segment, and the secret travels only in the JSON body, never in the URL.
        require(shareId.matches(PRIVATE_SHARE_ID)) { "Invalid private share ID" }
        require(secret.matches(PRIVATE_SHARE_SECRET)) { "Invalid private share secret" }
        require(idempotencyKey.matches(IDEMPOTENCY_KEY)) { "Invalid idempotency key" }
        val body = buildJsonObject { put("secret", secret) }
        // Built as a public request with no bearer token, then given the Idempotency-Key header.
        // The default argument makes a new key on every call, so a caller that retries the same
        // exchange must pass the key it used before.
        val request = jsonRequest(
            path = "/v2/shares/$shareId/exchange",
            value = body,
            serializer = JsonObject.serializer(),
            method = "POST",
            token = null,
        ).newBuilder()
            .header("Idempotency-Key", idempotencyKey)
            .build()
        // Goes through the main client and execute(), and the receipt is validated before it
        // reaches the caller.
        return execute(request, ShareOpenReceiptV1.serializer()).also(::validatePrivateReceipt)
    }

    /**
     * Redeems a receipt through [privateShareClient] without a bearer token.
     */
    suspend fun redeemPrivateShare(
        receiptId: String,
        idempotencyKey: String = newIdempotencyKey(),
    ): RedeemedPrivatePackage {
        require(receiptId.matches(PRIVATE_RECEIPT_ID)) { "Invalid private share receipt" }
        require(idempotencyKey.matches(IDEMPOTENCY_KEY)) { "Invalid idempotency key" }
        // The Unit body is sent as "{}". The response is read by executePrivatePackage as raw
        // bytes, not decoded as JSON.
        val request = jsonRequest(
            path = "/v2/shares/receipts/$receiptId/redeem",
            value = Unit,
            serializer = UnitSerializer,
            method = "POST",
            token = null,
        ).newBuilder()
            .header("Idempotency-Key", idempotencyKey)
            .build()
        return executePrivatePackage(request)
    }

    /**
     * The decoded profile is checked for a consistent role and badge before it is returned.
     */
    suspend fun getMe(): MeResponse = getAuthorized("/v1/me", MeResponse.serializer())
        .also(::validateMeResponse)

    suspend fun getRuntime(): RuntimeSummaryV1 = getAuthorized("/v1/runtime", RuntimeSummaryV1.serializer())
        .also(::validateRuntimeSummary)

    /**
     * Reports an Android runtime run and validates the server's acceptance of it.
     */
    suspend fun reportRuntime(runId: String, report: RuntimeRunReportV1): RuntimeRunResponseV1 {
        // The run id is validated because it becomes a path segment. The sequence must be
        // non-negative and fit in an Int, and activeSeconds is capped by MAX_RUNTIME_RUN_SECONDS.
        require(runId.matches(RUNTIME_ID)) { "Invalid runtime run ID" }
        require(report.clientInstanceId.matches(CLIENT_INSTANCE_ID)) { "Invalid runtime client ID" }
        require(report.platform == "android") { "Invalid runtime platform" }
        require(report.sequence in 0..Int.MAX_VALUE) { "Invalid runtime sequence" }
        require(report.activeSeconds in 0..MAX_RUNTIME_RUN_SECONDS) { "Invalid runtime duration" }
        // Sent with PUT to a path keyed by the run id, so repeated reports for one run address the
        // same resource. The reply must echo this report.
        return postAuthorized(
            path = "/v1/runtime/runs/$runId",
            value = report,
            serializer = RuntimeRunReportV1.serializer(),
            responseSerializer = RuntimeRunResponseV1.serializer(),
            method = "PUT",
        ).also { validateRuntimeResponse(runId, report, it) }
    }

    /**
     * Goes through postAuthorized with PATCH, so a 401 clears the session as on the other
     * authorized calls.
     */
    suspend fun updateProfile(request: UpdateProfileRequest): UpdateProfileResponse =
        postAuthorized("/v1/me", request, UpdateProfileRequest.serializer(), UpdateProfileResponse.serializer(), "PATCH")

    /**
     * The bio is cut to 280 characters and privacy is left null.
     */
    suspend fun updateBio(bio: String): UpdateProfileResponse =
        updateProfile(UpdateProfileRequest(bio = bio.take(280)))

    suspend fun publish(request: PublishRequest, idempotencyKey: String): PublishResponse {
        // Unlike the generated share keys, the caller must supply this key. It may contain '.' and
        // '~' and needs at least 16 characters.
        require(idempotencyKey.matches(RC_PUBLISH_IDEMPOTENCY_KEY)) { "Invalid publish idempotency key" }
        return postAuthorized(
            path = "/v1/publish",
            value = request,
            serializer = PublishRequest.serializer(),
            responseSerializer = PublishResponse.serializer(),
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * Edits a listing and verifies that the response describes the same listing.
     */
    suspend fun editListing(id: String, request: ListingEditRequest): MarketListing {
        require(id.matches(SAFE_ID)) { "Invalid listing ID" }
        // A request whose fields are all null is refused locally, since it would change nothing.
        require(
            request.title != null || request.description != null || request.tags != null ||
                request.listingClass != null || request.media != null,
        ) { "At least one listing field must be updated" }
        return postAuthorized(
            path = "/v1/listings/$id",
            value = request,
            serializer = ListingEditRequest.serializer(),
            responseSerializer = ListingDetailResponse.serializer(),
            method = "PATCH",
        ).also { response ->
            if (response.listing.id != id) {
                throw ApiException(502, "INVALID_RESPONSE", "Listing API returned a different listing")
            }
        }.let { it.listing.withVerifiedMetrics(it.metrics) }
    }

    /**
     * Fetches the current release manifest together with its raw JSON object.
     */
    suspend fun currentReleaseDocument(): ReleaseDocument = withContext(Dispatchers.IO) {
        // The request is built and run directly instead of through execute() so that the raw
        // JsonObject can be kept next to the decoded manifest. It carries no bearer token.
        val request = Request.Builder()
            .url(resolve("/v1/releases/current"))
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Error replies are mapped to ApiException with the same envelope rules as execute();
            // only the fallback message differs.
            if (!response.isSuccessful) {
                val envelope = runCatching { json.decodeFromString(ErrorEnvelope.serializer(), text) }.getOrNull()
                val validationIssue = envelope?.error.safeValidationIssue()
                throw ApiException(
                    status = response.code,
                    code = envelope?.error?.code ?: "REQUEST_FAILED",
                    message = envelope?.error?.message ?: "Release API request failed (${response.code})",
                    requestId = envelope?.error?.requestId,
                    validationPath = validationIssue?.path,
                    validationMessage = validationIssue?.message,
                )
            }
            if (text.length > MAX_JSON_BYTES) {
                throw ApiException(502, "RESPONSE_TOO_LARGE", "Release manifest is too large")
            }
            // as? turns a valid JSON array or primitive into null, so anything other than an
            // object is rejected the same way as unparsable text.
            val raw = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                ?: throw ApiException(502, "INVALID_RESPONSE", "Release API returned invalid data")
            // Any decode failure of the manifest, such as a missing or mistyped field, is reported
            // as INVALID_RESPONSE.
            ReleaseDocument(
                manifest = runCatching { json.decodeFromJsonElement(ReleaseManifest.serializer(), raw) }.getOrElse {
                    throw ApiException(502, "INVALID_RESPONSE", "Release API returned invalid data")
                },
                raw = raw,
            )
        }
    }

    /** Fetches the beta release document with the current access token. */
    suspend fun currentBetaReleaseDocument(): EntitledReleaseDocument = betaAuthorized { token ->
        protectedBetaReleases.current(token)
    }

    /** Requests a download receipt for the given beta receipt path. */
    suspend fun issueBetaDownloadReceipt(receiptPath: String): BetaDownloadReceiptV1 = betaAuthorized { token ->
        protectedBetaReleases.issueReceipt(receiptPath, token)
    }

    /** Downloads a beta artifact with a previously issued receipt. */
    internal suspend fun <T> consumeBetaDownload(
        downloadPath: String,
        receipt: String,
        consume: (Response) -> T,
    ): T = protectedBetaReleases.consume(downloadPath, receipt, consume)

    /**
     * The generation is bumped first, so an AccountSessionContext taken earlier is already stale
     * while the request is in flight. The request may itself trigger a token refresh.
     */
    suspend fun logout() {
        // Invalidate the current account context before the network call.
        accountContextGeneration.incrementAndGet()
        // Local logout is authoritative even if the network call fails.
        runCatching { postAuthorized("/v1/logout", Unit, UnitSerializer, UnitSerializer) }
        // Runs whether the server call succeeded or failed, so local state is always cleared.
        clearSession()
    }

    fun hasRefreshSession(): Boolean {
        // Only local storage is read. A refresh expiry that is missing or unparsable counts as
        // expired, which gives false.
        val session = tokenVault.readSession() ?: return false
        return !isExpired(session.refreshTokenExpiresAt)
    }

    fun currentProfileId(): String? {
        val profileId = tokenVault.readSession()?.profileId ?: return null
        // A stored id that fails SAFE_ID is reported as no profile, not passed on.
        return profileId.takeIf { it.matches(SAFE_ID) }
    }

    /**
     * Returns the current profile together with the account context generation.
     */
    internal fun currentAccountSessionContext(): AccountSessionContext? {
        // The generation is read after the profile id. A caller can compare it later with the
        // current generation to notice a sign-in, logout or session clear in between.
        val profileId = currentProfileId() ?: return null
        return AccountSessionContext(profileId, accountContextGeneration.get())
    }

    fun clearSession() {
        // The bump comes before the data is dropped. Pending auth is left untouched, so a sign-in
        // already in progress can still complete.
        accountContextGeneration.incrementAndGet()
        memoryAccessToken = null
        memoryAccessExpiry = null
        tokenVault.clearSession()
    }

    /**
     * Steps: reuse the cached token, else read the stored session, fail if the refresh token is
     * near expiry, then refresh and persist. For example, a cached token that expires in 20
     * seconds is inside the 30-second margin, so it triggers a refresh.
     */
    private suspend fun accessToken(): String = refreshMutex.withLock {
        // Reuse the cached access token unless it expires within 30 seconds.
        memoryAccessToken?.takeIf { !isExpired(memoryAccessExpiry, 30) }?.let { return@withLock it }
        val stored = tokenVault.readSession()
            ?: throw ApiException(401, "AUTH_REQUIRED", "Telegram authorization is required")
        // A refresh token within 30 seconds of expiry ends the session locally and throws 401
        // without contacting the server.
        if (isExpired(stored.refreshTokenExpiresAt, 30)) {
            clearSession()
            throw ApiException(401, "SESSION_EXPIRED", "Session has expired")
        }
        // The id is saved before the request is sent. A retry after a failed or interrupted
        // refresh therefore sends the same id with the same refresh token.
        val refreshRotationId = stored.refreshRotationId ?: UUID.randomUUID().toString().also { rotationId ->
            tokenVault.saveSession(stored.copy(refreshRotationId = rotationId))
        }
        try {
            val refreshed = postPublic(
                "/v1/auth/refresh",
                RefreshRequest(stored.refreshToken, refreshRotationId),
                RefreshRequest.serializer(),
                SessionTokens.serializer(),
            )
            // Keep the stored profile when the refresh response omits it.
            persist(refreshed.copy(profileId = refreshed.profileId ?: stored.profileId))
            // persist has already replaced the cached token and its expiry, so the next caller
            // under the mutex reuses this value.
            refreshed.accessToken
        } catch (error: ApiException) {
            // Only a 401 discards the session. IOExceptions are not ApiException, so they pass
            // through along with other statuses and leave the stored refresh token in place for a
            // later retry.
            if (error.status == 401) clearSession()
            throw error
        }
    }

    /**
     * Only a real sign-in passes newAccountSession; a refresh keeps the generation, so contexts
     * taken before a refresh remain current. The vault record holds just the refresh token, its
     * expiry and the profile id, while the access token stays in memory.
     */
    private fun persist(tokens: SessionTokens, newAccountSession: Boolean = false) {
        if (newAccountSession) {
            accountContextGeneration.incrementAndGet()
        }
        memoryAccessToken = tokens.accessToken
        memoryAccessExpiry = tokens.accessTokenExpiresAt
        tokenVault.saveSession(StoredSession(
            tokens.refreshToken,
            tokens.refreshTokenExpiresAt,
            tokens.profileId,
        ))
    }

    private suspend fun exchangePendingAuth(state: String, code: String): SessionTokens {
        // The pending record is re-read here because both completion paths end in this method and
        // it may have expired meanwhile.
        val pending = validPendingAuth()
            ?: throw ApiException(401, "AUTH_NOT_STARTED", "Start Telegram authorization again")
        if (pending.state != state) {
            throw ApiException(401, "AUTH_STATE_MISMATCH", "Authorization state does not match this device")
        }
        // The stored verifier is sent along with the state and code, proving that the exchange
        // comes from the device that started the flow.
        val tokens = postPublic(
            path = "/v1/auth/exchange",
            value = AuthExchangeRequest(state, code, pending.verifier),
            serializer = AuthExchangeRequest.serializer(),
            responseSerializer = SessionTokens.serializer(),
        )
        persist(tokens, newAccountSession = true)
        // Runs only after tokens are persisted. A failed exchange throws before this line, so the
        // pending auth survives and the flow can be retried.
        tokenVault.clearPendingAuth()
        return tokens
    }

    private fun validPendingAuth(): PendingAuth? {
        // Because isExpired treats an unparsable expiry as expired, a corrupt record is deleted
        // rather than returned.
        val pending = tokenVault.readPendingAuth() ?: return null
        if (!isExpired(pending.expiresAt)) return pending
        tokenVault.clearPendingAuth()
        return null
    }

    private fun validateAuthStartResponse(response: AuthStartResponse) {
        // The link must be exactly https on t.me or telegram.me with one bot-name segment and a
        // single start parameter equal to "auth_" plus the returned state. Port 443 is the https
        // default, so an explicit ":443" also passes, while any other port, userinfo or fragment
        // fails.
        val url = response.telegramUrl.toHttpUrlOrNull()
        val validTelegram = url != null &&
            url.isHttps &&
            url.host in TELEGRAM_HOSTS &&
            url.port == 443 &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.fragment == null &&
            url.pathSegments.size == 1 &&
            url.pathSegments.single().matches(TELEGRAM_BOT_NAME) &&
            url.queryParameterNames == setOf("start") &&
            url.queryParameter("start") == "auth_${response.state}"
        // The state must match AUTH_STATE and the method must equal "protocol"; if either check or
        // the link check fails, nothing is stored.
        if (!response.state.matches(AUTH_STATE) || response.method != "protocol" || !validTelegram) {
            throw ApiException(502, "INVALID_RESPONSE", "Authorization API returned an untrusted Telegram link")
        }
    }

    /**
     * Parses a complete bridge URI without retaining it in [PendingAuth].
     *
     * Extra authorities, path segments, query keys, duplicate keys, userInfo,
     * ports, and fragments are rejected.
     */
    private fun parseAuthDeepLink(uri: Uri): AuthDeepLink? {
        // Only the custom scheme with host "auth" is accepted, and the path must be empty or a
        // lone slash.
        if (!uri.isHierarchical || uri.scheme != "sysano" || uri.host != "auth") return null
        if (uri.userInfo != null || uri.port != -1 || uri.fragment != null) return null
        if (uri.path !in setOf("", "/")) return null
        // Any exception while reading the names is treated as a non-matching link.
        val names = runCatching { uri.queryParameterNames }.getOrNull() ?: return null
        // queryParameterNames is a set and hides repeated keys. The per-key counts reject a link
        // such as ?state=a&state=b&code=c.
        if (names != setOf("state", "code") || uri.getQueryParameters("state").size != 1 ||
            uri.getQueryParameters("code").size != 1
        ) return null
        val state = uri.getQueryParameter("state").orEmpty()
        val code = uri.getQueryParameter("code").orEmpty()
        // The pending auth is checked last. With none, or with an expired one, every link is
        // refused, so canCompleteAuth reports false after expiry.
        val pending = validPendingAuth() ?: return null
        return if (state.matches(AUTH_STATE) && code.matches(AUTH_CODE) && pending.state == state) {
            AuthDeepLink(state, code)
        } else null
    }

    private data class AuthDeepLink(val state: String, val code: String)

    /**
     * No bearer token is attached, and a 401 here does not clear the session.
     */
    private suspend fun <T> getPublic(
        path: String,
        serializer: KSerializer<T>,
    ): T = execute(Request.Builder().url(resolve(path)).get().build(), serializer)

    private suspend fun <T> getAuthorized(
        path: String,
        serializer: KSerializer<T>,
    ): T = getAuthorized(resolve(path), serializer)

    /**
     * The token is fetched first, so a missing or expired session fails with 401 before any
     * request is sent.
     */
    private suspend fun <T> getAuthorized(
        url: HttpUrl,
        serializer: KSerializer<T>,
    ): T {
        val token = accessToken()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return try {
            execute(request, serializer)
        } catch (error: ApiException) {
            // The same rule as in postAuthorized and betaAuthorized: a 401 from an authorized
            // endpoint discards the session.
            if (error.status == 401) clearSession()
            throw error
        }
    }

    /**
     * PUT or PATCH can be passed as the method, although every caller shown uses POST.
     */
    private suspend fun <I, O> postPublic(
        path: String,
        value: I,
        serializer: KSerializer<I>,
        responseSerializer: KSerializer<O>,
        method: String = "POST",
    ): O = execute(
        jsonRequest(path, value, serializer, method, token = null),
        responseSerializer,
    )

    private suspend fun <I, O> postAuthorized(
        path: String,
        value: I,
        serializer: KSerializer<I>,
        responseSerializer: KSerializer<O>,
        method: String = "POST",
        idempotencyKey: String? = null,
    ): O {
        val token = accessToken()
        // The Idempotency-Key header is added only when a key is given; otherwise the request is
        // used as built.
        val request = jsonRequest(path, value, serializer, method, token).let { request ->
            idempotencyKey?.let { request.newBuilder().header("Idempotency-Key", it).build() } ?: request
        }
        return try {
            execute(request, responseSerializer)
        } catch (error: ApiException) {
            if (error.status == 401) clearSession()
            throw error
        }
    }

    private fun <I> jsonRequest(
        path: String,
        value: I,
        serializer: KSerializer<I>,
        method: String,
        token: String?,
    ): Request {
        // The shared UnitSerializer instance is compared by identity, and a Unit payload is sent
        // as the literal "{}" instead of being encoded.
        val body = if (serializer === UnitSerializer) "{}" else json.encodeToString(serializer, value)
        return Request.Builder()
            .url(resolve(path))
            .header("Accept", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .method(method, body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
    }

    /**
     * The shared pipeline: run the request on the IO dispatcher, turn a non-2xx status into
     * ApiException, skip decoding for Unit, enforce the size limit, then decode.
     */
    private suspend fun <T> execute(request: Request, serializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // If the error body is not a valid envelope, the exception falls back to
                // REQUEST_FAILED and a message holding only the status code.
                val envelope = runCatching {
                    json.decodeFromString(ErrorEnvelope.serializer(), text)
                }.getOrNull()
                val validationIssue = envelope?.error.safeValidationIssue()
                throw ApiException(
                    status = response.code,
                    code = envelope?.error?.code ?: "REQUEST_FAILED",
                    message = envelope?.error?.message ?: "API request failed (${response.code})",
                    requestId = envelope?.error?.requestId,
                    validationPath = validationIssue?.path,
                    validationMessage = validationIssue?.message,
                )
            }
            // A successful Unit call returns without reading the body as JSON, so logout accepts
            // an empty reply.
            if (serializer === UnitSerializer) return@use Unit as T
            if (text.length > MAX_JSON_BYTES) {
                throw ApiException(502, "RESPONSE_TOO_LARGE", "API response is too large")
            }
            // Any decoding failure, including missing fields or wrong types, becomes a 502
            // INVALID_RESPONSE.
            runCatching { json.decodeFromString(serializer, text) }.getOrElse {
                throw ApiException(502, "INVALID_RESPONSE", "API returned invalid data")
            }
        }
    }

    /**
     * Gives the beta transport calls the same token fetch and 401 handling as the other authorized
     * calls.
     */
    private suspend fun <T> betaAuthorized(call: suspend (String) -> T): T {
        val token = accessToken()
        return try {
            call(token)
        } catch (error: ApiException) {
            if (error.status == 401) clearSession()
            throw error
        }
    }

    private suspend fun executePrivatePackage(request: Request): RedeemedPrivatePackage = withContext(Dispatchers.IO) {
        // Uses privateShareClient. The body is read as text only on the error path, and on success
        // the raw bytes are kept.
        privateShareClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                val envelope = runCatching {
                    json.decodeFromString(ErrorEnvelope.serializer(), text)
                }.getOrNull()
                val validationIssue = envelope?.error.safeValidationIssue()
                throw ApiException(
                    status = response.code,
                    code = envelope?.error?.code ?: "REQUEST_FAILED",
                    message = envelope?.error?.message ?: "Private share request failed (${response.code})",
                    requestId = envelope?.error?.requestId,
                    validationPath = validationIssue?.path,
                    validationMessage = validationIssue?.message,
                )
            }
            val body = response.body ?: throw ApiException(
                502,
                "INVALID_RESPONSE",
                "Private share returned an empty package",
            )
            // contentLength() returns -1 when the length is unknown, which lies outside the range.
            // Responses without a declared length are therefore refused, as is anything over 25
            // MiB or under 2 bytes.
            val declaredLength = body.contentLength()
            if (declaredLength !in 2L..MAX_PRIVATE_PACKAGE_BYTES) {
                throw ApiException(502, "INVALID_RESPONSE", "Private share returned an invalid package size")
            }
            val mediaType = body.contentType()
            // Parameters such as a charset are allowed; only the type and subtype are compared.
            if (!(mediaType?.type == "application" && mediaType.subtype == "json")) {
                throw ApiException(502, "INVALID_RESPONSE", "Private share returned an invalid package type")
            }
            // Keep the exact bytes that hash and signature metadata authenticate; never reserialize.
            val packageBytes = body.bytes()
            // A body whose length differs from the declared one is zeroed before the exception, so
            // no partial package stays in memory.
            if (packageBytes.size.toLong() != declaredLength) {
                packageBytes.fill(0)
                throw ApiException(502, "INVALID_RESPONSE", "Private share package size changed during download")
            }
            // This local function captures packageBytes, so any missing or malformed header zeroes
            // the buffer. The headers are checked in argument order, and the first failure stops
            // the rest.
            fun requiredHeader(name: String, pattern: Regex): String {
                val value = response.header(name)
                if (value == null || !value.matches(pattern)) {
                    packageBytes.fill(0)
                    throw ApiException(
                        502,
                        "INVALID_RESPONSE",
                        "Private share package metadata is invalid",
                    )
                }
                return value
            }
            RedeemedPrivatePackage(
                packageId = requiredHeader("X-SysaNo-Package-Id", PRIVATE_PACKAGE_ID),
                packageSchema = requiredHeader("X-SysaNo-Package-Schema", PRIVATE_PACKAGE_SCHEMA),
                sha256 = requiredHeader("X-SysaNo-Package-SHA256", SHA256),
                signature = requiredHeader("X-SysaNo-Signature", SIGNATURE),
                signatureAlgorithm = requiredHeader("X-SysaNo-Signature-Algorithm", ED25519),
                signatureKeyId = requiredHeader("X-SysaNo-Signature-Key-Id", SAFE_KEY_ID),
                bytes = packageBytes,
            )
        }
    }

    private fun validatePrivateReceipt(receipt: ShareOpenReceiptV1) {
        // The expiry must parse and be no earlier than now minus 15 seconds. A receipt that
        // expired 10 seconds ago passes; one that expired 20 seconds ago fails.
        val expiresAt = runCatching { Instant.parse(receipt.expiresAt) }.getOrNull()
        val now = Instant.now()
        val acceptableClockSkew = receipt.schemaVersion == 1 &&
            receipt.receiptId.matches(PRIVATE_RECEIPT_ID) &&
            expiresAt != null &&
            !expiresAt.isBefore(now.minusSeconds(RECEIPT_CLOCK_SKEW_SECONDS)) &&
            receipt.openUrl == "sysano://open?receipt=${receipt.receiptId}"
        // The card limits mirror the publish bounds: 1 to 80 title characters, at most 1200
        // description characters, 12 tags and 4 gallery items.
        val requestAndCardBounds = receipt.card.schemaVersion == 1 &&
            receipt.card.type in setOf("skin", "theme") &&
            receipt.card.title.length in 1..80 &&
            receipt.card.description.length <= 1_200 &&
            receipt.card.tags.size <= 12 && receipt.card.tags.all { it.matches(PRIVATE_TAG) } &&
            receipt.card.galleryCount in 0..4
        if (!(acceptableClockSkew && requestAndCardBounds)) {
            throw ApiException(502, "INVALID_RESPONSE", "Private share API returned invalid data")
        }
    }

    private fun validateMeResponse(response: MeResponse) {
        // A reply without access data passes. When access data is present, the role must be known,
        // and the staff badge may only be set for owner, admin or moderator.
        response.access?.let { access ->
            if (!(access.role in ACCOUNT_ROLES &&
                (!access.publicStaffBadge || access.role in STAFF_BADGE_ROLES))) {
                throw ApiException(502, "INVALID_RESPONSE", "Profile API returned invalid account access")
            }
        }
    }

    /**
     * Yields "android-" followed by 32 hex characters, 40 characters in all, which fits
     * IDEMPOTENCY_KEY's 8 to 128 range.
     */
    private fun newIdempotencyKey(): String =
        "android-${UUID.randomUUID().toString().replace("-", "")}"

    private fun resolve(path: String): HttpUrl {
        require(path.startsWith('/'))
        return base.newBuilder()
            .encodedPath("/")
            .encodedQuery(null)
            .build()
            .resolve(path)
            ?: throw IllegalStateException("Invalid API path")
    }

    /**
     * Both a null and an unparsable value count as expired. The comparison is in whole seconds and
     * inclusive: with a skew of 30, an expiry exactly 30 seconds away is already expired.
     */
    private fun isExpired(value: String?, skewSeconds: Long = 0): Boolean =
        runCatching {
            value == null || Instant.parse(value).epochSecond <= Instant.now().epochSecond + skewSeconds
        }.getOrDefault(true)

    private fun validateRuntimeResponse(
        runId: String,
        request: RuntimeRunReportV1,
        response: RuntimeRunResponseV1,
    ) {
        val run = response.run
        // The run in the reply must echo the run id, sequence, activeSeconds and closed flag of
        // the report, and may credit between 0 and the reported activeSeconds.
        if (!(response.schemaVersion == 1 &&
            run.runId == runId &&
            run.sequence == request.sequence.toLong() &&
            run.activeSeconds == request.activeSeconds &&
            run.closed == request.closed &&
            run.creditedSeconds in 0..request.activeSeconds &&
            run.acceptedAt.isValidInstant())
        ) {
            throw ApiException(502, "INVALID_RESPONSE", "Runtime API returned invalid data")
        }
        // The embedded summary is held to the same checks as getRuntime.
        validateRuntimeSummary(response.summary)
    }

    private fun validateRuntimeSummary(summary: RuntimeSummaryV1) {
        // Both platform entries need non-negative seconds and either no last-active time or one
        // that parses, and the confirmation time must parse.
        if (!(summary.schemaVersion == 1 &&
            summary.totalSeconds >= 0 &&
            listOf(summary.platforms.windows, summary.platforms.android).all {
                it.seconds >= 0 && (it.lastActiveAt == null || it.lastActiveAt.isValidInstant())
            } &&
            summary.confirmedAt.isValidInstant())
        ) {
            throw ApiException(502, "INVALID_RESPONSE", "Runtime API returned invalid data")
        }
    }

    private fun String.isValidInstant(): Boolean = runCatching { Instant.parse(this) }.isSuccess

    private companion object {
        /**
         * Every request body is tagged as UTF-8 JSON.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * This one instance is the identity that jsonRequest and execute compare against to
         * special-case Unit.
         */
        val UnitSerializer = Unit.serializer()
        // Upper bound on the length of a JSON response body.
        const val MAX_JSON_BYTES = 8 * 1024 * 1024
        /**
         * 25 MiB, or 26,214,400 bytes, is the upper bound on the declared length of a private
         * package.
         */
        const val MAX_PRIVATE_PACKAGE_BYTES = 25L * 1024L * 1024L
        /** Upper bound for the active seconds of a single reported run (one year). */
        const val MAX_RUNTIME_RUN_SECONDS = 31_536_000L
        /**
         * Used only by validatePrivateReceipt, to tolerate receipts that expired shortly before
         * the local clock reading.
         */
        const val RECEIPT_CLOCK_SKEW_SECONDS = 15L
        /**
         * 32 to 86 URL-safe characters; the same pattern checks deep links and start responses.
         */
        val AUTH_STATE = Regex("^[A-Za-z0-9_-]{32,86}$")
        val AUTH_CODE = Regex("^[A-Za-z0-9_-]{43}$")
        /**
         * 3 to 64 characters starting with a letter or digit, used for listing and profile ids.
         */
        val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$")
        val SAFE_CURSOR = Regex("^[A-Za-z0-9_-]{1,512}$")
        val LIBRARY_SECTIONS = setOf("all", "saved", "liked", "published", "private", "recent", "updates", "attention")
        val LIBRARY_SORTS = setOf("saved_desc", "updated_desc", "title_asc", "applied_desc")
        /**
         * 8 to 64 characters with the same leading rule as SAFE_ID.
         */
        val RUNTIME_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,63}$")
        val CLIENT_INSTANCE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,127}$")
        /**
         * Share, receipt and package ids each carry a fixed prefix followed by 32 to 48 URL-safe
         * characters, so one kind of id cannot pass as another.
         */
        val PRIVATE_SHARE_ID = Regex("^shr_[A-Za-z0-9_-]{32,48}$")
        val PRIVATE_SHARE_SECRET = Regex("^[A-Za-z0-9_-]{43}$")
        val PRIVATE_RECEIPT_ID = Regex("^rcpt_[A-Za-z0-9_-]{32,48}$")
        val PRIVATE_PACKAGE_ID = Regex("^prv_[A-Za-z0-9_-]{32,48}$")
        val PRIVATE_PACKAGE_SCHEMA = Regex("^(SkinConfigV2|ThemePackageV1)$")
        /**
         * A letter or digit from any script first, then up to 23 more letters, digits, underscores
         * or hyphens, for at most 24 characters.
         */
        val PRIVATE_TAG = Regex("^[\\p{L}\\p{N}][\\p{L}\\p{N}_-]{0,23}$")
        val IDEMPOTENCY_KEY = Regex("^[A-Za-z0-9_-]{8,128}$")
        /**
         * Unlike IDEMPOTENCY_KEY, this allows '.' and '~' and needs at least 16 characters.
         */
        val RC_PUBLISH_IDEMPOTENCY_KEY = Regex("^[A-Za-z0-9._~-]{16,128}$")
        /**
         * Lowercase hex only, so an uppercase digest header is rejected.
         */
        val SHA256 = Regex("^[0-9a-f]{64}$")
        val SIGNATURE = Regex("^[A-Za-z0-9_-]{40,120}$")
        val ED25519 = Regex("^Ed25519$")
        val SAFE_KEY_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{2,63}$")
        val ACCOUNT_ROLES = setOf("owner", "admin", "moderator", "tester", "user")
        val STAFF_BADGE_ROLES = setOf("owner", "admin", "moderator")
        /**
         * Hosts are matched exactly, so subdomains of these names fail.
         */
        val TELEGRAM_HOSTS = setOf("t.me", "telegram.me")
        val TELEGRAM_BOT_NAME = Regex("^[A-Za-z0-9_]{5,64}$")
    }
}

/**
 * Only the first issue is looked at. The path must be 1 to 160 characters of the allowed set, and
 * the trimmed message 1 to 180 characters with no control character except tab, newline and
 * carriage return. If either check fails, the whole issue is dropped; for example, path
 * "items[0].title" with message "Too long" is kept.
 */
private fun ApiErrorBody?.safeValidationIssue(): SafeValidationIssue? {
    val issue = this?.details?.issues?.firstOrNull() ?: return null
    val safePath = issue.path
        .takeIf { it.length in 1..160 }
        ?.takeIf { path -> SAFE_VALIDATION_PATH.matches(path) }
        ?: return null
    val safeMessage = issue.message
        .trim()
        .takeIf { it.length in 1..180 }
        ?.takeUnless { message ->
            // Reject control characters other than tab, newline and carriage return
            message.any { it != '\t' && it != '\n' && it != '\r' && (it < ' ' || it == '\u007f') }
        }
        ?: return null
    return SafeValidationIssue(
        path = safePath,
        message = safeMessage,
    )
}

/**
 * Letters, digits, underscore, dot, square brackets and hyphen, enough for paths like
 * "media[2].url".
 */
private val SAFE_VALIDATION_PATH = Regex("""^[A-Za-z0-9_.\[\]-]+$""")
