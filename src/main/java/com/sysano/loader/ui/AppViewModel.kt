/*
 * Holds each screen's state in its own flow and runs each user action as a coroutine in the view
 * model scope, which writes its outcome back into those flows. Sign-in starts a request and opens
 * Telegram, then finishes through either a callback or a two-second poll; after the code is
 * exchanged it reloads the profile, any waiting private share and a loaded library. Detail,
 * library and draft requests carry a generation number, listing id or query, so late answers for a
 * replaced request are dropped. Likes and saves flip in the state first and then settle on the
 * server's answer. Stored market filters and the library view are restored before the first market
 * load.
 */
package com.sysano.loader.ui

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysano.loader.R
import com.sysano.loader.data.AppContainer
import com.sysano.loader.data.AppPreferences
import com.sysano.loader.data.attempt
import com.sysano.loader.data.config.LocalConfigSummary
import com.sysano.loader.data.library.LibraryCard
import com.sysano.loader.data.library.LibraryQuery
import com.sysano.loader.data.library.LibrarySection
import com.sysano.loader.data.library.LibrarySort
import com.sysano.loader.data.market.MarketDetail
import com.sysano.loader.data.market.MarketQuery
import com.sysano.loader.data.market.PublishDraft
import com.sysano.loader.data.market.displayPublishTags
import com.sysano.loader.data.market.normalizePublishTags
import com.sysano.loader.data.network.ApiException
import com.sysano.loader.data.network.ListingStats
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.MeResponse
import com.sysano.loader.data.network.ProfilePrivacyUpdate
import com.sysano.loader.data.network.ProfileSearchSummary
import com.sysano.loader.data.network.PublishMediaInput
import com.sysano.loader.data.network.UserProfile
import com.sysano.loader.data.share.PreparedPrivatePackage
import com.sysano.loader.launch.OpenTarget
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each poll that is not yet approved waits this long, so a pending sign-in is checked about every
 * two seconds until it is approved, fails or is cancelled.
 */
private const val AUTH_POLL_INTERVAL_MILLIS = 2_000L
/**
 * A shared listing link is this prefix followed directly by the listing id; shareListing adds no
 * separator.
 */
private const val SHARE_LINK_BASE = "https://api.share.example/l/"

/**
 * The app's one state holder: each screen reads one of its state flows, and each action goes
 * through the repositories that [container] builds.
 */
class AppViewModel(
    application: Application,
    internal val container: AppContainer,
) : AndroidViewModel(application) {
    /**
     * Collection starts at once, and the flow holds a default AppPreferences until the store
     * emits, so early readers such as startTelegramAuth may see the defaults.
     */
    val preferences: StateFlow<AppPreferences> =
        container.preferences.values.stateIn(viewModelScope, SharingStarted.Eagerly, AppPreferences())

    /**
     * One-shot events for the UI. While collectors exist and the 8-slot buffer is full, emit
     * suspends, whereas tryEmit in shareListing returns false and the event is lost; with no
     * collector, events are not kept.
     */
    internal val mutableEvents = MutableSharedFlow<AppEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<AppEvent> = mutableEvents.asSharedFlow()

    private val mutableAuth = MutableStateFlow(AuthUiState())
    val auth: StateFlow<AuthUiState> = mutableAuth.asStateFlow()
    /**
     * The running start, poll or exchange job. Each entry point that begins a new step cancels it
     * first, and resumeTelegramAuth returns while it is active, so only one flow writes auth at a
     * time.
     */
    private var authJob: Job? = null

    // The gate shows until the user signs in or chooses to browse without an account.
    private val mutableAccountGate = MutableStateFlow(true)
    val accountGate: StateFlow<Boolean> = mutableAccountGate.asStateFlow()

    /**
     * signedIn starts true when a refresh session already exists, so init can skip the gate and
     * load the profile without waiting for the network.
     */
    internal val mutableProfile = MutableStateFlow(ProfileUiState(signedIn = container.api.hasRefreshSession()))
    val profile: StateFlow<ProfileUiState> = mutableProfile.asStateFlow()

    /**
     * A link target waiting for the UI to handle it; acceptOpenTarget sets it and clearOpenTarget
     * resets it to null.
     */
    private val mutableOpenTarget = MutableStateFlow<OpenTarget?>(null)
    val openTarget: StateFlow<OpenTarget?> = mutableOpenTarget.asStateFlow()

    private val mutablePrivateShare = MutableStateFlow(PrivateShareUiState())
    val privateShare: StateFlow<PrivateShareUiState> = mutablePrivateShare.asStateFlow()
    /**
     * The target of the private share being handled; it is kept across sign-in so completeSignIn
     * can resolve it.
     */
    private var pendingShare: OpenTarget? = null
    /**
     * The resolved package that is ready to apply; it is cleared when applied or dismissed.
     * Whether it is present decides if a retry re-applies or re-resolves.
     */
    private var preparedShare: PreparedPrivatePackage? = null
    /**
     * Only the latest resolve or apply job is held here; dismissPrivateShare cancels it.
     */
    private var shareJob: Job? = null

    internal val mutableDetail = MutableStateFlow(DetailUiState())
    val detail: StateFlow<DetailUiState> = mutableDetail.asStateFlow()
    /**
     * Bumped by each startDetailRequest; a detail coroutine holding an older number discards its
     * results. Example: opening A (1) and then B (2) makes A's late answer fail
     * isCurrentDetailRequest.
     */
    private var detailGeneration = 0L
    private var detailJob: Job? = null

    private val mutableMarket = MutableStateFlow(MarketUiState())
    val market: StateFlow<MarketUiState> = mutableMarket.asStateFlow()
    /**
     * The latest list or load-more job; loadMarket cancels it so only one list request writes
     * listings.
     */
    private var marketJob: Job? = null
    /**
     * The facet count for the current filter draft; each draft change cancels the previous count.
     */
    private var draftJob: Job? = null

    internal val mutableLibraryCatalog = MutableStateFlow(LibraryCatalogUiState())
    val libraryCatalog: StateFlow<LibraryCatalogUiState> = mutableLibraryCatalog.asStateFlow()
    /**
     * Incremented for each library request; loadLibraryPage ignores answers whose number is no
     * longer the latest, so a refresh overrides an older page still in flight.
     */
    internal var libraryRequestGeneration = 0L

    private val mutableProfiles = MutableStateFlow(ProfilesUiState())
    val profiles: StateFlow<ProfilesUiState> = mutableProfiles.asStateFlow()

    internal val mutablePublish = MutableStateFlow(PublishUiState())
    internal val publish: StateFlow<PublishUiState> = mutablePublish.asStateFlow()

    private val mutableListingEdit = MutableStateFlow(ListingEditUiState())
    val listingEdit: StateFlow<ListingEditUiState> = mutableListingEdit.asStateFlow()
    /**
     * The running media import of the listing edit; every new import, cancel, start or clear of an
     * edit cancels it.
     */
    private var editMediaJob: Job? = null

    init {
        // For the whole life of the view model, account runtime state flows into the profile
        // through ProfileRuntimeCollector.
        viewModelScope.launch { container.accountRuntime.state.collect(ProfileRuntimeCollector(this@AppViewModel)) }
        viewModelScope.launch {
            // The stored filters and library view come back before the first loads.
            val stored = container.preferences.values.first()
            // Stored filter JSON that fails to decode falls back to a default MarketQuery instead
            // of blocking the first load.
            val query = runCatching {
                container.json.decodeFromString(MarketQuery.serializer(), stored.marketFiltersJson)
            }.getOrDefault(MarketQuery())
            // The draft and the live query start equal, so the filter sheet opens showing what is
            // applied.
            mutableMarket.update { it.copy(query = query, draftQuery = query) }
            mutableLibraryCatalog.update {
                it.copy(
                    query = it.query.copy(
                        section = LibrarySection.fromApi(stored.librarySection),
                        sort = LibrarySort.fromApi(stored.librarySort),
                    ),
                )
            }
            // The first market load runs after the restore, so it uses the stored filters rather
            // than defaults.
            loadMarket(query)
        }
        // A stored refresh session counts as signed in: the gate is skipped, the profile loads,
        // and queued likes or saves are sent with the result of that send ignored.
        if (profile.value.signedIn) {
            mutableAccountGate.value = false
            refreshProfile()
            viewModelScope.launch { attempt { container.interactions.flushPending() } }
        }
    }

    // ---- Sign-in: start -> Telegram -> sysano://auth callback or poll -> exchange ----

    fun startTelegramAuth() {
        // Any earlier sign-in attempt is cancelled so that its poll cannot overwrite the new
        // state.
        authJob?.cancel()
        mutableAuth.value = AuthUiState(AuthPhase.OPENING)
        authJob = viewModelScope.launch {
            attempt {
                // The client id is ensured first and sent with the device model, or with a fixed
                // fallback when the model is null.
                val clientId = container.preferences.ensureClientId(preferences.value.clientInstanceId)
                container.api.startAuth(clientId, Build.MODEL ?: "Android")
            }.onSuccess { start ->
                mutableAuth.value = AuthUiState(AuthPhase.WAITING, expiresAt = start.expiresAt)
                // The UI opens the Telegram link from this event. Polling starts right after, so
                // an approval is picked up even if no callback ever returns.
                mutableEvents.emit(AppEvent.OpenUri(start.telegramUrl))
                attempt { pollTelegramAuth() }.onFailure(::failAuth)
            }.onFailure(::failAuth)
        }
    }

    /**
     * A retry is simply a fresh start, which cancels whatever step was running.
     */
    fun retryTelegramAuth() = startTelegramAuth()

    fun cancelTelegramAuth() {
        authJob?.cancel()
        // Clears the pending request held by the API, so resumeTelegramAuth later finds nothing to
        // resume.
        container.api.clearPendingAuth()
        mutableAuth.value = AuthUiState()
    }

    fun completeTelegramAuth(uri: Uri) {
        // A callback that the API does not accept for the pending request ends in an error asking
        // the user to start again, and nothing is exchanged.
        if (!container.api.canCompleteAuth(uri)) {
            mutableAuth.value = AuthUiState(AuthPhase.ERROR, error = string(R.string.auth_start_again))
            return
        }
        authJob?.cancel()
        // copy keeps expiresAt from the waiting state while the code is exchanged.
        mutableAuth.value = mutableAuth.value.copy(phase = AuthPhase.EXCHANGING, error = null)
        authJob = viewModelScope.launch {
            // The callback is exchanged in place of the poll, which the cancel above stopped.
            attempt { container.api.completeAuth(uri) }.onSuccess { completeSignIn() }.onFailure(::failAuth)
        }
    }

    /** Back from Telegram without a callback: the poll picks up an approval made meanwhile. */
    fun resumeTelegramAuth() {
        // Does nothing while a step is running or after sign-in; with no pending request the
        // expiry is null and there is nothing to poll.
        if (authJob?.isActive == true || profile.value.signedIn) return
        val expiresAt = container.api.pendingAuthExpiresAt() ?: return
        mutableAuth.value = AuthUiState(AuthPhase.WAITING, expiresAt = expiresAt)
        authJob = viewModelScope.launch { attempt { pollTelegramAuth() }.onFailure(::failAuth) }
    }

    /**
     * Runs when the Telegram link could not be opened: the running step stops and the user is
     * asked to start again.
     */
    fun reportExternalNavigationFailure() {
        authJob?.cancel()
        mutableAuth.value = AuthUiState(AuthPhase.ERROR, error = string(R.string.auth_start_again))
    }

    fun continueWithoutAccount() {
        mutableAccountGate.value = false
    }

    /**
     * Loops until the server reports approved with a code, then exchanges that code and finishes
     * sign-in. Otherwise it ends only by cancellation or a thrown error, which callers pass to
     * failAuth. Example: pending, pending, then approved with a code gives two 2 s waits followed
     * by one exchange.
     */
    private suspend fun pollTelegramAuth() {
        while (true) {
            val poll = container.api.pollAuth()
            val code = poll.code
            if (poll.status == "approved" && code != null) {
                mutableAuth.value = mutableAuth.value.copy(phase = AuthPhase.EXCHANGING)
                container.api.exchangePolledAuth(code)
                completeSignIn()
                return
            }
            delay(AUTH_POLL_INTERVAL_MILLIS)
        }
    }

    private fun failAuth(error: Throwable) {
        // Only the codes AUTH_NOT_STARTED and AUTH_EXPIRED count as expiry; any other failure,
        // including errors that are not API errors, is shown as a plain error.
        val expired = error is ApiException && error.code in setOf("AUTH_NOT_STARTED", "AUTH_EXPIRED")
        mutableAuth.value = AuthUiState(
            phase = if (expired) AuthPhase.EXPIRED else AuthPhase.ERROR,
            error = userMessage(error),
        )
    }

    private suspend fun completeSignIn() {
        // Runs after either exchange path. signedIn is set here before anything else, so gated
        // actions pass requireAccount from this point on.
        mutableAuth.value = AuthUiState(AuthPhase.SUCCESS)
        mutableProfile.value = mutableProfile.value.copy(signedIn = true)
        mutableAccountGate.value = false
        loadProfile()
        // A share opened before sign-in continues now.
        if (mutablePrivateShare.value.phase == PrivateSharePhase.WAITING_FOR_AUTH) resolvePrivateShare()
        // A library that was loaded as a guest is reloaded with the account.
        if (mutableLibraryCatalog.value.loaded) refreshLibraryCatalog()
    }

    // ---- Profile ----

    fun refreshProfile() {
        viewModelScope.launch { loadProfile() }
    }

    private suspend fun loadProfile() {
        // Without a refresh session the profile resets to the empty signed-out state and the
        // server is not called.
        if (!container.api.hasRefreshSession()) {
            mutableProfile.value = ProfileUiState()
            return
        }
        mutableProfile.value = mutableProfile.value.copy(loading = true, signedIn = true, error = null)
        attempt { container.market.me() }.onSuccess { me ->
            val runtime = container.accountRuntime.authenticated(me.profile.id, me.runtimeSeconds)
            // Published listings come from the library's published section. If that load fails,
            // the previous list is kept rather than emptied.
            val published = attempt {
                container.library.page(LibraryQuery(section = LibrarySection.PUBLISHED)).items.mapNotNull(LibraryCard::listing)
            }.getOrDefault(mutableProfile.value.publishedListings)
            mutableProfile.value = mutableProfile.value.copy(
                loading = false,
                me = me.copy(runtimeSeconds = maxOf(me.runtimeSeconds, runtime.runtimeSeconds)),
                publishedListings = published,
            )
        }.onFailure { error ->
            if (error is ApiException && error.status == 401) {
                mutableProfile.value = ProfileUiState()
            } else {
                mutableProfile.value = mutableProfile.value.copy(loading = false, error = userMessage(error))
            }
        }
    }

    fun saveBio(value: String) = saveProfile { container.market.updateBio(value) }

    fun savePrivacy(value: ProfilePrivacyUpdate) = saveProfile { container.market.updatePrivacy(value) }

    /**
     * Shared by the bio and privacy saves. It runs the request and keeps the larger runtime, so a
     * save never lowers the runtime shown; e.g. 90 from the server against 150 already held stays
     * 150.
     */
    private fun saveProfile(request: suspend () -> MeResponse) {
        mutableProfile.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            attempt { request() }
                .onSuccess { me ->
                    mutableProfile.update {
                        val runtime = maxOf(me.runtimeSeconds, it.me?.runtimeSeconds ?: 0L)
                        it.copy(saving = false, me = me.copy(runtimeSeconds = runtime))
                    }
                }
                .onFailure { error -> mutableProfile.update { it.copy(saving = false, error = userMessage(error)) } }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Order matters here: the account runtime is prepared before the API logout, then all
            // account-bound state resets. The library keeps only its query, so section and sort
            // survive, and the gate comes back.
            container.accountRuntime.prepareForLogout()
            container.api.logout()
            mutableProfile.value = ProfileUiState()
            mutableAuth.value = AuthUiState()
            mutableLibraryCatalog.value = LibraryCatalogUiState(query = mutableLibraryCatalog.value.query)
            mutableAccountGate.value = true
        }
    }

    // ---- Links and private shares ----

    fun acceptOpenTarget(target: OpenTarget) {
        mutableOpenTarget.value = target
    }

    fun clearOpenTarget() {
        mutableOpenTarget.value = null
    }

    /** Public listing links resolve here; null keeps the target for a later try. */
    suspend fun fetchListing(id: String): MarketListing? =
        attempt { loadDeepLinkDetailWithRetry { fetchListingDetail(profile.value.signedIn, id) }.listing }.getOrNull()

    fun openPrivateShare(target: OpenTarget) {
        // Any previous share is dismissed first, which also clears its prepared package. A guest
        // sees the gate, and the share waits in WAITING_FOR_AUTH until completeSignIn resolves it.
        dismissPrivateShare()
        pendingShare = target
        if (!requireAccount()) {
            mutablePrivateShare.value = PrivateShareUiState(PrivateSharePhase.WAITING_FOR_AUTH)
            return
        }
        resolvePrivateShare()
    }

    private fun resolvePrivateShare() {
        // Resolves pendingShare into a prepared package. Shares and receipts go to their own
        // preparers, while a public listing target is thrown as an error and ends in the ERROR
        // phase.
        val target = pendingShare ?: return
        mutablePrivateShare.value = PrivateShareUiState(PrivateSharePhase.RESOLVING)
        shareJob = viewModelScope.launch {
            attempt {
                when (target) {
                    is OpenTarget.PrivateShare -> container.privateShares.prepareShare(target.shareId, target.secret)
                    is OpenTarget.Receipt -> container.privateShares.prepareReceipt(target.value)
                    is OpenTarget.PublicListing -> throw IllegalArgumentException(target.listingId)
                }
            }.onSuccess { prepared ->
                preparedShare = prepared
                // Only a READY state allows apply; the summary shown comes from the prepared
                // package.
                mutablePrivateShare.value = PrivateShareUiState(
                    phase = PrivateSharePhase.READY,
                    type = prepared.summary.type,
                    title = prepared.summary.title,
                    description = prepared.summary.description,
                    tags = prepared.summary.tags,
                    canApply = true,
                )
            }.onFailure { error ->
                mutablePrivateShare.value = PrivateShareUiState(
                    phase = PrivateSharePhase.ERROR,
                    canRetry = true,
                    error = userMessage(error),
                )
            }
        }
    }

    fun applyPrivateShare() {
        // Needs a prepared package, otherwise nothing happens. The apply and retry buttons stay
        // disabled while it runs.
        val prepared = preparedShare ?: return
        mutablePrivateShare.update { it.copy(phase = PrivateSharePhase.APPLYING, canApply = false, canRetry = false, error = null) }
        shareJob = viewModelScope.launch {
            attempt {
                // Progress phases from the applier are copied into applyPhase as they arrive.
                container.privateShares.apply(prepared) { phase -> mutablePrivateShare.update { it.copy(applyPhase = phase) } }
            }.onSuccess {
                // After success the package is cleared and both share fields reset, so a later
                // retry cannot apply it twice.
                prepared.clear()
                preparedShare = null
                pendingShare = null
                mutablePrivateShare.update { it.copy(phase = PrivateSharePhase.APPLIED, applyPhase = null) }
            }.onFailure { error ->
                mutablePrivateShare.update {
                    it.copy(phase = PrivateSharePhase.ERROR, applyPhase = null, canRetry = true, error = userMessage(error))
                }
            }
        }
    }

    fun retryPrivateShare() {
        // A retry re-applies when a package is still prepared, which means the apply failed.
        // Otherwise it re-resolves, which means the resolve failed.
        if (preparedShare != null) applyPrivateShare() else resolvePrivateShare()
    }

    fun dismissPrivateShare() {
        // Cancels first, so a late resolve or apply cannot write into the reset state.
        shareJob?.cancel()
        preparedShare?.clear()
        preparedShare = null
        pendingShare = null
        mutablePrivateShare.value = PrivateShareUiState()
    }

    // ---- Listing detail ----

    fun openListing(listing: MarketListing) {
        // signedIn is read once and passed down, so a sign-in change during the load does not mix
        // guest and account results.
        val signedIn = profile.value.signedIn
        val generation = startDetailRequest(listing.id, listing, signedIn)
        detailJob = viewModelScope.launch {
            // Composition loads as a child job alongside the detail, so cancelling detailJob stops
            // both. startDetailRequest already marked it as loading because a preview exists.
            launch { refreshComposition(listing.id) }
            openListing(signedIn, listing, generation)
        }
    }

    fun openListingId(id: String) {
        val signedIn = profile.value.signedIn
        val generation = startDetailRequest(id, null, signedIn)
        // With no preview, composition waits until the detail succeeds, and this path retries
        // propagation failures.
        detailJob = viewModelScope.launch { openListingId(signedIn, id, generation) }
    }

    private fun startDetailRequest(id: String, preview: MarketListing?, signedIn: Boolean): Long {
        // Cancels the previous detail job, bumps the generation and resets the state to a fresh
        // loading one. interactionLoading is set only when signed in, because only then are likes
        // and saves fetched.
        detailJob?.cancel()
        detailGeneration += 1
        mutableDetail.value = DetailUiState(
            loading = true,
            requestedListingId = id,
            listing = preview,
            compositionLoading = preview != null,
            interactionLoading = signedIn,
            signedIn = signedIn,
        )
        return detailGeneration
    }

    /**
     * Both checks are needed: the generation tells apart two opens of the same id, and the id
     * catches state that was replaced elsewhere.
     */
    internal fun isCurrentDetailRequest(id: String, generation: Long): Boolean =
        generation == detailGeneration && mutableDetail.value.requestedListingId == id

    fun retryCurrentDetail() {
        // Retries through the id path, so the retry gets the propagation retries and the existing
        // preview is dropped.
        mutableDetail.value.requestedListingId?.let(::openListingId)
    }

    fun retryCurrentComposition() {
        val id = mutableDetail.value.requestedListingId ?: return
        viewModelScope.launch { refreshComposition(id) }
    }

    /**
     * Guarded only by the requested id, not by the generation, so an answer for the same listing
     * is kept even if it comes from an older open.
     */
    private suspend fun refreshComposition(id: String) {
        mutableDetail.update { if (it.requestedListingId == id) it.copy(compositionLoading = true, compositionError = null) else it }
        attempt { container.market.composition(id) }
            .onSuccess { composition ->
                mutableDetail.update {
                    if (it.requestedListingId == id) it.copy(composition = composition, compositionLoading = false) else it
                }
            }
            .onFailure { error ->
                mutableDetail.update {
                    if (it.requestedListingId == id) it.copy(compositionLoading = false, compositionError = userMessage(error)) else it
                }
            }
    }

    private suspend fun openListingId(
        signedIn: Boolean,
        id: String,
        generation: Long,
    ) {
        // When signed in, cached like and save flags are shown before the network answers.
        val cachedInteraction = if (signedIn) container.interactions.cached(id) else null
        if (signedIn && cachedInteraction != null) {
            if (!isCurrentDetailRequest(id, generation)) return
            mutableDetail.value = mutableDetail.value.copy(
                liked = cachedInteraction.visibleLiked,
                saved = cachedInteraction.visibleSaved,
            )
        }
        val detail = try {
            // 404, 409 and 5xx API replies are retried after waits of 650, 1100, 1650 and 2200 ms;
            // any other failure ends at once.
            loadDeepLinkDetailWithRetry { fetchListingDetail(signedIn, id) }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown, so a replaced request stops instead of showing an error.
            throw cancelled
        } catch (error: Throwable) {
            // Only the current request writes its error. A retry is offered for propagation
            // failures and for IO failures.
            if (isCurrentDetailRequest(id, generation)) {
                mutableDetail.value = mutableDetail.value.copy(
                    loading = false,
                    error = userMessage(error),
                    canRetry = isRetryableDetailFailure(error),
                )
            }
            return
        }
        if (!isCurrentDetailRequest(id, generation)) return
        // compositionLoading is set here because on this path the composition load starts only
        // now.
        mutableDetail.value = mutableDetail.value.copy(
            listing = detail.listing,
            offline = detail.fromCache,
            loading = false,
            compositionLoading = true,
            error = null,
            canRetry = false,
        )
        refreshComposition(id)
        // Guests stop here, since only signed-in users have like and save state to refresh.
        if (!signedIn) return
        // attempt rethrows cancellation, so onFailure only clears interactionLoading after real
        // failures.
        attempt { container.interactions.refresh(id) }
            .onSuccess { state ->
                if (!isCurrentDetailRequest(id, generation)) return
                mutableDetail.value = mutableDetail.value.copy(
                    liked = state.visibleLiked,
                    saved = state.visibleSaved,
                    interactionLoading = false,
                )
            }
            .onFailure {
                if (!isCurrentDetailRequest(id, generation)) return
                mutableDetail.value = mutableDetail.value.copy(interactionLoading = false)
            }
    }

    // Results are dropped once another detail request has replaced this one.
    private suspend fun openListing(signedIn: Boolean, preview: MarketListing, generation: Long) {
        // When signed in, cached flags show at once, before the refresh below.
        if (signedIn) {
            container.interactions.cached(preview.id)?.let { cached ->
                if (!isCurrentDetailRequest(preview.id, generation)) return
                mutableDetail.value = mutableDetail.value.copy(
                    liked = cached.visibleLiked,
                    saved = cached.visibleSaved,
                )
            }
        }
        // The preview stays on screen while the full detail loads, and this path does not retry.
        // Cancellation is rethrown in onFailure, so a replaced open ends quietly.
        runCatching { fetchListingDetail(signedIn, preview.id) }.onSuccess { detail ->
            if (!isCurrentDetailRequest(preview.id, generation)) return
            mutableDetail.value = mutableDetail.value.copy(
                loading = false,
                listing = detail.listing,
                offline = detail.fromCache,
                error = null,
                canRetry = false,
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (!isCurrentDetailRequest(preview.id, generation)) return
            mutableDetail.value = mutableDetail.value.copy(
                loading = false,
                error = userMessage(error),
                canRetry = isRetryableDetailFailure(error),
            )
        }
        if (!signedIn) return
        // Refreshes the server's like and save flags; interactionLoading clears whether this
        // succeeds or fails, as long as the request is still current.
        runCatching {
            container.interactions.refresh(preview.id)
        }.onSuccess { state ->
            if (!isCurrentDetailRequest(preview.id, generation)) return
            mutableDetail.value = mutableDetail.value.copy(
                liked = state.visibleLiked,
                saved = state.visibleSaved,
                interactionLoading = false,
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (!isCurrentDetailRequest(preview.id, generation)) return
            mutableDetail.value = mutableDetail.value.copy(
                interactionLoading = false,
            )
        }
    }

    /**
     * Signed-in users get the authenticated detail call and guests get the public one.
     */
    private suspend fun fetchListingDetail(signedIn: Boolean, id: String): MarketDetail =
        if (signedIn) container.market.authenticatedDetail(id) else container.market.detail(id)

    /**
     * A retry is offered for propagation failures (404, 409 and 5xx API replies) and for IO
     * failures that are not API errors.
     */
    private fun isRetryableDetailFailure(error: Throwable): Boolean =
        error.isDeepLinkPropagationFailure() || (error is IOException && error !is ApiException)

    /**
     * flushLike returns the server's visible like state, and that becomes the final flag.
     */
    fun toggleLike() = toggleInteraction(DetailUiState::liked, { copy(liked = it) }, { id, value ->
        container.interactions.optimisticLike(id, value)
        container.interactions.flushLike(id).visibleLiked
    }) { stats, before, after -> stats.copy(likes = stats.likes.shifted(before, after)) }

    /**
     * flushSave returns a pair whose first part holds the visible saved flag.
     */
    fun toggleSaved() = toggleInteraction(DetailUiState::saved, { copy(saved = it) }, { id, value ->
        container.interactions.optimisticSave(id, value)
        container.interactions.flushSave(id).first.visibleSaved
    }) { stats, before, after -> stats.copy(saves = stats.saves.shifted(before, after)) }

    /** Shows the flipped flag at once, then keeps what the server confirmed, with the count shifted to match. */
    private fun toggleInteraction(
        flag: (DetailUiState) -> Boolean,
        withFlag: DetailUiState.(Boolean) -> DetailUiState,
        send: suspend (String, Boolean) -> Boolean,
        shiftCount: (ListingStats, Boolean, Boolean) -> ListingStats,
    ) {
        val state = mutableDetail.value
        val listing = state.listing ?: return
        // A guest gets the gate back, and a second tap while a toggle is running is ignored.
        if (!requireAccount() || state.interactionLoading) return
        // before is the flag as shown, and the count later shifts by before against the server's
        // answer. Example: before false and server true turns 10 likes into 11; server false
        // leaves 10 and the flag back at false.
        val before = flag(state)
        mutableDetail.value = state.withFlag(!before).copy(interactionLoading = true, error = null)
        viewModelScope.launch {
            attempt { send(listing.id, !before) }.onSuccess { visible ->
                mutableDetail.update {
                    // An answer for a listing that is no longer shown is dropped.
                    if (it.requestedListingId != listing.id) return@update it
                    it.withFlag(visible).copy(
                        interactionLoading = false,
                        listing = it.listing?.withStats { stats -> shiftCount(stats, before, visible) },
                    )
                }
            }.onFailure { error ->
                mutableDetail.update { if (it.requestedListingId == listing.id) it.copy(interactionLoading = false, error = userMessage(error)) else it }
            }
        }
    }

    fun shareCurrentListing() {
        mutableDetail.value.listing?.let(::shareListing)
    }

    fun shareListing(listing: MarketListing) {
        // The subject is the title; the text is the title, a newline, then the link prefix and the
        // id.
        mutableEvents.tryEmit(AppEvent.ShareText(listing.title, "${listing.title}\n$SHARE_LINK_BASE${listing.id}"))
    }

    fun applyCurrentListing() {
        val state = mutableDetail.value
        val listing = state.listing ?: return
        // A second apply while one is running is ignored; the applied flag resets at the start of
        // each apply.
        if (state.applyLoading) return
        mutableDetail.value = state.copy(applyLoading = true, applyPhase = null, applied = false, error = null)
        viewModelScope.launch {
            attempt {
                container.marketInstaller.apply(listing) { phase -> mutableDetail.update { it.copy(applyPhase = phase) } }
            }.onSuccess {
                // The application is recorded only when signed in, and a failure to record it is
                // not reported.
                if (profile.value.signedIn) attempt { container.market.recordApplication(listing.id) }
                mutableDetail.update { it.copy(applyLoading = false, applyPhase = null, applied = true) }
            }.onFailure { error ->
                mutableDetail.update { it.copy(applyLoading = false, applyPhase = null, error = userMessage(error)) }
            }
        }
    }

    // ---- Market ----

    fun refreshMarket() = loadMarket(mutableMarket.value.query)

    fun setMarketSearch(value: String) {
        // Search, type and sort change both the draft and the live query and load at once, unlike
        // updateMarketDraft.
        mutableMarket.update { it.copy(draftQuery = it.draftQuery.copy(search = value)) }
        loadMarket(mutableMarket.value.query.copy(search = value))
    }

    fun setMarketType(type: String?) {
        mutableMarket.update { it.copy(draftQuery = it.draftQuery.copy(type = type)) }
        loadMarket(mutableMarket.value.query.copy(type = type))
    }

    fun setMarketSort(sort: String) {
        mutableMarket.update { it.copy(draftQuery = it.draftQuery.copy(sort = sort)) }
        loadMarket(mutableMarket.value.query.copy(sort = sort))
    }

    /** Filter edits stay in the draft; only its total is asked for until the filters are applied. */
    fun updateMarketDraft(draft: MarketQuery) {
        // Example: two quick draft edits cancel the first count, and a result whose draft no
        // longer matches the current one is ignored.
        mutableMarket.update { it.copy(draftQuery = draft, filtersPreviewLoading = true) }
        draftJob?.cancel()
        draftJob = viewModelScope.launch {
            val total = attempt { container.market.facets(draft).total }.getOrNull()
            // A failed count leaves draftTotal null.
            mutableMarket.update { if (it.draftQuery == draft) it.copy(draftTotal = total, filtersPreviewLoading = false) else it }
        }
    }

    fun applyMarketFilters() {
        val query = mutableMarket.value.draftQuery
        // Filters are stored as JSON for the next start; the load does not wait for the save.
        viewModelScope.launch { container.preferences.setMarketFilters(container.json.encodeToString(MarketQuery.serializer(), query)) }
        loadMarket(query)
    }

    fun resetMarketFilters() {
        // Keeps only the live search and clears the rest of the draft. Nothing loads until
        // applyMarketFilters is called.
        updateMarketDraft(MarketQuery(search = mutableMarket.value.query.search))
    }

    fun searchMarketSuggestions(kind: String, query: String) {
        viewModelScope.launch {
            // A failed lookup shows no suggestions rather than an error.
            val items = attempt { container.market.suggestions(kind, query) }.getOrDefault(emptyList())
            mutableMarket.update { it.copy(suggestions = items, suggestionKind = kind) }
        }
    }

    fun loadMoreMarket() {
        val state = mutableMarket.value
        // Stops when there is no next page or when any load is running.
        val cursor = state.nextCursor ?: return
        if (state.loading || state.loadingMore) return
        mutableMarket.value = state.copy(loadingMore = true)
        marketJob = viewModelScope.launch {
            // Uses the query and cursor read before launching; a loadMarket in the meantime
            // cancels this job.
            attempt { container.market.list(state.query, cursor) }
                .onSuccess { page ->
                    mutableMarket.update {
                        // New items are appended and duplicate ids dropped, keeping the earlier
                        // copy.
                        it.copy(
                            loadingMore = false,
                            listings = (it.listings + page.items).distinctBy(MarketListing::id),
                            nextCursor = page.nextCursor,
                        )
                    }
                }
                .onFailure { error -> mutableMarket.update { it.copy(loadingMore = false, error = userMessage(error)) } }
        }
    }

    private fun loadMarket(query: MarketQuery) {
        // Cancels any list or load-more job so only this request writes listings. loadingMore is
        // reset because a cancelled page never clears it.
        marketJob?.cancel()
        mutableMarket.update { it.copy(loading = true, loadingMore = false, query = query, error = null) }
        marketJob = viewModelScope.launch {
            attempt { container.market.list(query) }
                .onSuccess { page ->
                    mutableMarket.update {
                        // The first page replaces the listings outright.
                        it.copy(
                            loading = false,
                            listings = page.items,
                            total = page.total,
                            nextCursor = page.nextCursor,
                            v2Available = page.v2Available,
                            offline = page.fromCache,
                        )
                    }
                }
                .onFailure { error -> mutableMarket.update { it.copy(loading = false, error = userMessage(error)) } }
        }
    }

    // ---- Library ----

    fun ensureLibraryCatalog() {
        val state = mutableLibraryCatalog.value
        // Loads only once; a failed load also sets loaded, so this call does not retry it.
        if (!state.loaded && !state.loading) refreshLibraryCatalog()
    }

    fun refreshLibraryCatalog() = loadLibrary(append = false)

    fun loadMoreLibraryCatalog() {
        val state = mutableLibraryCatalog.value
        // Appends only when a next page exists and nothing is loading.
        if (state.nextCursor != null && !state.loading && !state.loadingMore) loadLibrary(append = true)
    }

    fun setLibrarySearch(value: String) {
        mutableLibraryCatalog.update { it.copy(query = it.query.copy(search = value)) }
        refreshLibraryCatalog()
    }

    fun setLibrarySection(section: LibrarySection) = setLibraryView(mutableLibraryCatalog.value.query.copy(section = section))

    fun setLibrarySort(sort: LibrarySort) = setLibraryView(mutableLibraryCatalog.value.query.copy(sort = sort))

    private fun setLibraryView(query: LibraryQuery) {
        mutableLibraryCatalog.update { it.copy(query = query) }
        // The section and sort are stored for the next start, then the list reloads.
        viewModelScope.launch { container.preferences.setLibraryView(query.section.apiValue, query.sort.apiValue) }
        refreshLibraryCatalog()
    }

    private fun loadLibrary(append: Boolean) {
        val current = mutableLibraryCatalog.value
        // The normalized query is the one the request uses and the one its answer is checked
        // against.
        val query = current.query.normalized()
        val generation = ++libraryRequestGeneration
        mutableLibraryCatalog.value = current.copy(loading = !append, loadingMore = append, error = null)
        // The cursor is sent only when appending, so a refresh starts from the first page.
        viewModelScope.launch { loadLibraryPage(generation, query, current.nextCursor.takeIf { append }, append) }
    }

    private suspend fun loadLibraryPage(
        generation: Long,
        query: LibraryQuery,
        cursor: String?,
        append: Boolean,
    ) {
        val result = attempt { container.library.page(query, cursor) }
        // A newer request or a changed query makes this answer stale, so it is dropped.
        if (generation != libraryRequestGeneration) return
        if (mutableLibraryCatalog.value.query.normalized() != query) return
        result.onSuccess { page ->
            val current = mutableLibraryCatalog.value
            mutableLibraryCatalog.value = current.copy(
                loading = false,
                loadingMore = false,
                loaded = true,
                items = if (append) {
                    (current.items + page.items).distinctBy(LibraryCard::id)
                } else {
                    // A refresh replaces the items, while an append adds the new items and drops
                    // duplicate card ids.
                    page.items
                },
                total = page.total,
                nextCursor = page.nextCursor,
                revision = page.revision,
                v2Available = page.v2Available,
                fromCache = page.fromCache,
                cachedAt = page.cachedAt,
                error = null,
            )
        }
        // loaded is set even on failure, so ensureLibraryCatalog will not retry on its own.
        result.onFailure { error ->
            mutableLibraryCatalog.value = mutableLibraryCatalog.value.copy(
                loading = false,
                loadingMore = false,
                loaded = true,
                // LibraryScreen shows its own text for this code.
                error = (error as? ApiException)?.code?.takeIf { it == "AUTH_REQUIRED" } ?: userMessage(error),
            )
        }
    }

    /**
     * setLike returns the server's like state directly, while the answer from setSaved carries it
     * in saved.
     */
    fun toggleLibraryLike(id: String) = mutateLibraryCard(id, LibraryCard::liked, LibraryCard::withLike) { listingId, value ->
        container.library.setLike(listingId, value)
    }

    fun toggleLibrarySaved(id: String) = mutateLibraryCard(id, LibraryCard::saved, LibraryCard::withSaved) { listingId, value ->
        container.library.setSaved(listingId, value).saved
    }

    /**
     * Flips one flag of a card at once, then sends it; the answer (or, on failure, the old value)
     * is what stays. One change per listing runs at a time.
     */
    private fun mutateLibraryCard(
        id: String,
        flag: (LibraryCard) -> Boolean,
        with: LibraryCard.(Boolean) -> LibraryCard,
        send: suspend (listingId: String, value: Boolean) -> Boolean,
    ) {
        val state = mutableLibraryCatalog.value
        // The card is found by card id or by listing id; a card without a listing id cannot be
        // changed.
        val card = state.items.firstOrNull { it.id == id || it.listingId == id } ?: return
        val listingId = card.listingId ?: return
        // One pending change per listing: a tap while its request is running is ignored.
        if (!requireAccount() || listingId in state.pendingMutations) return
        val value = !flag(card)
        mutableLibraryCatalog.value = state.copy(
            items = state.items.replaceCard(card.id, card.with(value)),
            pendingMutations = state.pendingMutations + listingId,
        )
        viewModelScope.launch {
            val result = attempt { send(listingId, value) }
            mutableLibraryCatalog.update { current ->
                val latest = current.items.firstOrNull { it.id == card.id }
                // Success keeps the server's value and failure restores the old one. Example: a
                // tap on an unliked card sets liked and likes 3→4; on failure settled is false and
                // withLike takes it back to 3.
                val settled = result.getOrDefault(!value)
                current.copy(
                    items = latest?.let { current.items.replaceCard(card.id, it.with(settled)) } ?: current.items,
                    pendingMutations = current.pendingMutations - listingId,
                    error = result.exceptionOrNull()?.let(::userMessage),
                )
            }
        }
    }

    // ---- Profiles ----

    fun setProfileSearch(value: String) {
        // Only stores the text; searchProfiles is what sends it.
        mutableProfiles.update { it.copy(query = value) }
    }

    fun searchProfiles() {
        val query = mutableProfiles.value.query
        mutableProfiles.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            attempt { container.market.searchProfiles(query) }
                .onSuccess { items -> mutableProfiles.update { it.copy(loading = false, items = items) } }
                .onFailure { error -> mutableProfiles.update { it.copy(loading = false, error = userMessage(error)) } }
        }
    }

    fun openPublicProfile(summary: ProfileSearchSummary) {
        val preview = UserProfile(
            id = summary.id,
            displayName = summary.displayName,
            username = summary.username,
            avatarUrl = summary.avatarUrl,
            updatedAt = summary.updatedAt,
        )
        // The summary shows at once as a preview while the full profile loads.
        mutableProfiles.update { it.copy(selected = preview, selectedListings = emptyList(), loading = true, error = null) }
        viewModelScope.launch {
            attempt {
                val profile = container.market.publicProfile(summary.id)
                // Up to 12 published listings are fetched one after another; a listing that fails
                // is skipped rather than failing the whole profile.
                profile to profile.publishedListingIds.take(12).mapNotNull { id ->
                    attempt { container.market.detail(id).listing }.getOrNull()
                }
            }.onSuccess { (profile, listings) ->
                mutableProfiles.update {
                    // Answers for a profile that is no longer selected are dropped.
                    if (it.selected?.id == summary.id) it.copy(loading = false, selected = profile, selectedListings = listings) else it
                }
            }.onFailure { error ->
                mutableProfiles.update { if (it.selected?.id == summary.id) it.copy(loading = false, error = userMessage(error)) else it }
            }
        }
    }

    fun closePublicProfile() {
        mutableProfiles.update { it.copy(selected = null, selectedListings = emptyList(), loading = false) }
    }

    // ---- Publish ----

    fun loadLocalConfigs() {
        mutablePublish.update { it.copy(localConfigsLoading = true, localConfigsMessage = null) }
        viewModelScope.launch {
            attempt { container.localConfigs.list() }
                .onSuccess { catalog ->
                    mutablePublish.update {
                        it.copy(
                            localConfigs = catalog.items,
                            localConfigsLoading = false,
                            localConfigsFromCache = catalog.fromCache,
                            bridgeExportAvailable = catalog.bridgeAvailable,
                            localConfigsMessage = catalog.message,
                        )
                    }
                }
                .onFailure { error ->
                    mutablePublish.update { it.copy(localConfigsLoading = false, localConfigsMessage = userMessage(error)) }
                }
        }
    }

    fun selectLocalConfig(summary: LocalConfigSummary) {
        // Ignored while the current publish state disables selection.
        if (!mutablePublish.value.localConfigSelectionEnabled) return
        mutablePublish.update { it.copy(selectedLocalConfigKey = summary.id, exportingLocalConfig = true, error = null) }
        viewModelScope.launch {
            attempt { container.localConfigs.export(summary) }
                .onSuccess { exported ->
                    mutablePublish.update {
                        // The exported name fills the title only while the title is still blank.
                        it.copy(
                            exportingLocalConfig = false,
                            packageJson = exported.json,
                            sourceSummary = exported.sourceSummary,
                            packageName = exported.summary.name,
                            requiredMedia = exported.requiredMedia,
                            title = it.title.ifBlank { exported.summary.name },
                        )
                    }
                }
                .onFailure { error -> mutablePublish.update { it.copy(exportingLocalConfig = false, error = userMessage(error)) } }
        }
    }

    fun setPublishStep(step: Int) {
        // Steps run from 0 to 3; e.g. 5 becomes 3 and -1 becomes 0.
        mutablePublish.update { it.copy(step = step.coerceIn(0, 3), error = null) }
    }

    internal fun updatePublishContent(change: PublishUiState.() -> PublishUiState) {
        mutablePublish.update { it.change() }
    }

    fun importPublishCover(uri: Uri) {
        mutablePublish.update { it.copy(coverImporting = true, error = null) }
        viewModelScope.launch {
            attempt { readPublishMedia(uri, "cover") }
                .onSuccess { (media, name) -> mutablePublish.update { it.copy(cover = media, coverName = name) } }
                .onFailure { error -> mutablePublish.update { it.copy(error = userMessage(error)) } }
            // Runs after success or failure, so the importing flag clears in both cases.
            mutablePublish.update { it.copy(coverImporting = false) }
        }
    }

    fun importPublishGallery(uris: List<Uri>) {
        mutablePublish.update { it.copy(galleryImporting = true, error = null) }
        viewModelScope.launch {
            // The free slots are read when the job starts.
            importGallery(uris, mutablePublish.value.gallerySlotsRemaining)
            mutablePublish.update { it.copy(galleryImporting = false) }
        }
    }

    fun clearPublishCover() = updatePublishContent { copy(cover = null, coverName = "") }

    fun removePublishGalleryItem(index: Int) = updatePublishContent {
        // Files and names are removed at the same index, so they stay paired.
        copy(gallery = gallery.filterIndexed { i, _ -> i != index }, galleryNames = galleryNames.filterIndexed { i, _ -> i != index })
    }

    fun submitPublish() {
        val state = mutablePublish.value
        // A publish that is already running blocks a second submit; the state is captured here and
        // that copy is what gets sent.
        if (state.publishing) return
        viewModelScope.launch { submitPublish(state) }
    }

    fun resetPublish() {
        mutablePublish.value = PublishUiState()
    }

    private suspend fun importGallery(uris: List<Uri>, remaining: Int) {
        runCatching {
            // Distinct URIs up to the number of free slots are read; if any one fails, none of the
            // batch is added.
            uris.distinct().take(remaining).map { uri ->
                readPublishMedia(uri, "gallery")
            }
        }.onSuccess { media ->
            updatePublishContent {
                // The merged gallery is capped at four files, with the names kept in step.
                val mergedFiles = (gallery + media.map { it.first }).take(4)
                val mergedNames = (galleryNames + media.map { it.second }).take(4)
                copy(gallery = mergedFiles, galleryNames = mergedNames)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            mutablePublish.value = mutablePublish.value.copy(error = userMessage(error))
        }
    }

    private suspend fun submitPublish(publish: PublishUiState) {
        // Normalized tags go to the server, while the form shows the display form of the same
        // input.
        val cleanTags = normalizePublishTags(publish.tags)
        mutablePublish.value = publish.copy(publishing = true, tags = displayPublishTags(publish.tags), error = null)
        runCatching {
            // The draft carries the idempotency key from the captured state, so a resubmit of the
            // same form sends the same key.
            container.market.publish(
                PublishDraft(
                    packageJson = publish.packageJson,
                    sourceSummary = publish.sourceSummary,
                    title = publish.title,
                    description = publish.description,
                    tags = cleanTags,
                    listingClass = publish.listingClass,
                    media = publish.effectiveMedia,
                    idempotencyKey = publish.idempotencyKey,
                ),
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            mutablePublish.value = mutablePublish.value.copy(publishing = false, error = userMessage(error))
        }.onSuccess { listing ->
            mutablePublish.value = mutablePublish.value.copy(step = 3, publishing = false, published = listing)
            // Success moves to the last step and reloads the market and the profile so the new
            // listing appears.
            refreshMarket()
            refreshProfile()
        }
    }

    /** Reads a picked image into the form the publish and edit requests carry, with its name. */
    private suspend fun readPublishMedia(uri: Uri, kind: String): Pair<PublishMediaInput, String> =
        withContext(Dispatchers.IO) {
            val resolver = getApplication<Application>().contentResolver
            // The whole file is read into memory; a null stream becomes an IOException naming the
            // URI.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException(uri.toString())
            // inJustDecodeBounds reads only the image size and type, without building a bitmap.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The MIME type prefers the resolver's answer, then the decoded type, then image/png.
            // NO_WRAP keeps the Base64 on one line.
            val media = PublishMediaInput(
                kind = kind,
                mimeType = resolver.getType(uri) ?: bounds.outMimeType ?: "image/png",
                width = bounds.outWidth,
                height = bounds.outHeight,
                dataBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
            )
            // The name is the part of the last path segment after any slash, or the kind when the
            // URI has no segment.
            media to (uri.lastPathSegment?.substringAfterLast('/') ?: kind)
        }

    // ---- Listing edit ----

    fun startListingEdit(listing: MarketListing) {
        editMediaJob?.cancel()
        // Any import from an earlier edit is cancelled before the state is rebuilt from the
        // listing.
        mutableListingEdit.value = listing.toEditUiState()
    }

    fun clearListingEdit() {
        editMediaJob?.cancel()
        mutableListingEdit.value = ListingEditUiState()
    }

    /**
     * Each field setter clears the error, so a validation message goes away once the user edits.
     */
    fun setListingEditTitle(title: String) = mutableListingEdit.update { it.copy(title = title, error = null) }

    fun setListingEditDescription(description: String) = mutableListingEdit.update { it.copy(description = description, error = null) }

    fun setListingEditTags(tags: String) = mutableListingEdit.update { it.copy(tags = tags, error = null) }

    fun setListingEditClass(listingClass: String) = mutableListingEdit.update { it.copy(listingClass = listingClass, error = null) }

    /** Sends only what differs from the listing; with nothing changed the listing counts as saved. */
    fun saveListingEdit() {
        val state = mutableListingEdit.value
        val listing = state.listing ?: return
        // Nothing is sent unless canSubmit allows it.
        if (!state.canSubmit) return
        val request = try {
            // requestOrNull throws on invalid input and returns null when nothing differs from the
            // listing.
            state.requestOrNull()
        } catch (invalid: ListingEditValidationException) {
            mutableListingEdit.value = state.copy(error = listingEditMessage(invalid))
            return
        }
        if (request == null) {
            // With no changes the edit is marked saved without any request.
            mutableListingEdit.value = state.copy(saved = listing, error = null)
            return
        }
        mutableListingEdit.value = state.copy(saving = true, error = null)
        viewModelScope.launch {
            attempt { container.market.editListing(listing.id, request) }
                .onSuccess { saved ->
                    mutableListingEdit.update { it.copy(saving = false, saved = saved, listing = saved) }
                    // The detail screen shows the saved listing if it is still open on it, and the
                    // profile and a loaded library are refreshed.
                    if (mutableDetail.value.requestedListingId == saved.id) mutableDetail.update { it.copy(listing = saved) }
                    refreshProfile()
                    if (mutableLibraryCatalog.value.loaded) refreshLibraryCatalog()
                }
                .onFailure { error -> mutableListingEdit.update { it.copy(saving = false, error = userMessage(error)) } }
        }
    }

    fun cancelListingEditMedia() {
        editMediaJob?.cancel()
        // Both importing flags are cleared here, because a cancelled import never reaches its own
        // reset.
        mutableListingEdit.update { it.copy(coverImporting = false, galleryImporting = false) }
    }

    fun importListingEditCover(uri: Uri) {
        editMediaJob?.cancel()
        // Picking media switches the edit to replacing the media, and the previous import is
        // cancelled.
        mutableListingEdit.update { it.copy(mediaEditing = true, replaceMedia = true, coverImporting = true, error = null) }
        editMediaJob = viewModelScope.launch {
            attempt { readPublishMedia(uri, "cover") }
                .onSuccess { (media, name) -> mutableListingEdit.update { it.copy(cover = media, coverName = name) } }
                .onFailure { error -> mutableListingEdit.update { it.copy(error = userMessage(error)) } }
            mutableListingEdit.update { it.copy(coverImporting = false) }
        }
    }

    fun importListingEditGallery(uris: List<Uri>) {
        editMediaJob?.cancel()
        // The free slots are read before the import starts, and the merged gallery is capped at
        // four.
        val remaining = mutableListingEdit.value.gallerySlotsRemaining
        mutableListingEdit.update { it.copy(mediaEditing = true, replaceMedia = true, galleryImporting = true, error = null) }
        editMediaJob = viewModelScope.launch {
            attempt { uris.distinct().take(remaining).map { readPublishMedia(it, "gallery") } }
                .onSuccess { media ->
                    mutableListingEdit.update {
                        it.copy(
                            gallery = (it.gallery + media.map { item -> item.first }).take(4),
                            galleryNames = (it.galleryNames + media.map { item -> item.second }).take(4),
                        )
                    }
                }
                .onFailure { error -> mutableListingEdit.update { it.copy(error = userMessage(error)) } }
            mutableListingEdit.update { it.copy(galleryImporting = false) }
        }
    }

    /**
     * Clearing the cover or the gallery also marks the media as replaced, so the change is sent.
     */
    fun clearListingEditCover() = mutableListingEdit.update { it.copy(cover = null, coverName = "", replaceMedia = true) }

    fun clearListingEditGallery() = mutableListingEdit.update { it.copy(gallery = emptyList(), galleryNames = emptyList(), replaceMedia = true) }

    /** The chosen gallery image becomes the cover; a cover already set takes its gallery slot. */
    fun moveListingEditGalleryItemToCover(index: Int) = mutableListingEdit.update { state ->
        val item = state.gallery.getOrNull(index) ?: return@update state
        // Example: gallery [A, B, C] with cover X and index 1 gives cover B and gallery [A, X, C];
        // with no cover it gives [A, C]. Names follow when present.
        val name = state.galleryNames.getOrElse(index) { "" }
        val gallery = state.gallery.toMutableList()
        val names = state.galleryNames.toMutableList()
        val oldCover = state.cover
        if (oldCover != null) {
            // The old cover takes the chosen slot and is relabelled as a gallery item.
            gallery[index] = oldCover.copy(kind = "gallery")
            if (index < names.size) names[index] = state.coverName
        } else {
            gallery.removeAt(index)
            if (index < names.size) names.removeAt(index)
        }
        // The chosen item is relabelled as the cover, and the media counts as replaced.
        state.copy(cover = item.copy(kind = "cover"), coverName = name, gallery = gallery, galleryNames = names, replaceMedia = true)
    }

    fun removeListingEditGallerySlot(index: Int) = mutableListingEdit.update { state ->
        state.copy(
            gallery = state.gallery.filterIndexed { i, _ -> i != index },
            galleryNames = state.galleryNames.filterIndexed { i, _ -> i != index },
            replaceMedia = true,
        )
    }

    /**
     * Each validation code maps to its own message; a bad tag names its position, or 1 when no
     * position is given.
     */
    private fun listingEditMessage(invalid: ListingEditValidationException): String = when (invalid.code) {
        ListingEditValidationCode.NO_LISTING -> string(R.string.listing_edit_error_no_listing)
        ListingEditValidationCode.THEME_MEDIA_LOCKED -> string(R.string.listing_edit_error_theme_media_locked)
        ListingEditValidationCode.TITLE_REQUIRED -> string(R.string.listing_edit_error_title_required)
        ListingEditValidationCode.TITLE_TOO_LONG -> string(R.string.listing_edit_error_title_too_long)
        ListingEditValidationCode.DESCRIPTION_REQUIRED -> string(R.string.listing_edit_error_description_required)
        ListingEditValidationCode.DESCRIPTION_TOO_LONG -> string(R.string.listing_edit_error_description_too_long)
        ListingEditValidationCode.TOO_MANY_TAGS -> string(R.string.listing_edit_error_too_many_tags)
        ListingEditValidationCode.INVALID_TAG -> getApplication<Application>().getString(R.string.listing_edit_error_invalid_tag, invalid.itemIndex ?: 1)
    }

    // ---- Settings ----

    fun setLanguage(value: String) {
        viewModelScope.launch {
            // Any value other than en is stored as ru; e.g. de becomes ru.
            val normalized = if (value == "en") "en" else "ru"
            // If the language is unchanged, nothing is saved and nothing is recreated.
            if (preferences.value.language == normalized) return@launch
            container.preferences.setLanguage(normalized)
            // The recreate is emitted only after the new language is stored.
            mutableEvents.emit(AppEvent.RecreateForLocale)
        }
    }

    fun setTheme(value: String) {
        // Stored without waiting; the UI sees the new value through preferences.
        viewModelScope.launch { container.preferences.setTheme(value) }
    }

    fun setReducedMotion(value: Boolean) {
        viewModelScope.launch { container.preferences.setReducedMotion(value) }
    }

    fun setAutoSync(value: Boolean) {
        viewModelScope.launch { container.preferences.setAutoSync(value) }
    }

    fun setReleaseChannel(value: String) {
        viewModelScope.launch { container.preferences.setReleaseChannel(value) }
    }

    // ---- Helpers ----

    /** Actions that need an account bring the gate back for a guest and report false. */
    private fun requireAccount(): Boolean {
        if (profile.value.signedIn) return true
        mutableAccountGate.value = true
        return false
    }

    /**
     * A missing or blank message falls back to the generic load-failure text.
     */
    internal fun userMessage(error: Throwable): String =
        error.message?.takeIf(String::isNotBlank) ?: string(R.string.market_load_failed)

    private fun string(id: Int): String = getApplication<Application>().getString(id)
}

/**
 * Replaces only the stats and keeps the rest of the listing.
 */
private fun MarketListing.withStats(change: (ListingStats) -> ListingStats): MarketListing = copy(stats = change(stats))

/**
 * Moves a count by one only when the flag changed, and never below zero; e.g. 5 with false→true
 * gives 6, and 0 with true→false stays 0.
 */
private fun Int.shifted(before: Boolean, after: Boolean): Int = when {
    before == after -> this
    after -> this + 1
    else -> (this - 1).coerceAtLeast(0)
}

/**
 * An unchanged flag returns the same card. Otherwise likes move by one, floored at zero, and a
 * card without a listing changes only its flag.
 */
internal fun LibraryCard.withLike(value: Boolean): LibraryCard {
    if (liked == value) return this
    val nextListing = listing?.let {
        it.copy(stats = it.stats.copy(likes = (it.stats.likes + if (value) 1 else -1).coerceAtLeast(0)))
    }
    return copy(listing = nextListing, liked = value)
}

/**
 * Same rule as withLike, applied to the saved flag and the save count.
 */
internal fun LibraryCard.withSaved(value: Boolean): LibraryCard {
    if (saved == value) return this
    val nextListing = listing?.let {
        it.copy(stats = it.stats.copy(saves = (it.stats.saves + if (value) 1 else -1).coerceAtLeast(0)))
    }
    return copy(listing = nextListing, saved = value)
}

/**
 * Every card with that id is replaced, and the order stays the same.
 */
internal fun List<LibraryCard>.replaceCard(id: String, replacement: LibraryCard): List<LibraryCard> =
    map { if (it.id == id) replacement else it }
