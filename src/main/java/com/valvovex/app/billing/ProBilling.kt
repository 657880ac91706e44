/*
 * Tracks Pro entitlement through Google Play Billing and publishes it as a StateFlow of ProState
 * for the UI to observe. refresh and buy each launch on a main-thread scope and take one shared
 * mutex. Each runs connect, then syncEntitlements, then loadPlans under a 25-second timeout, and
 * buy then opens checkout. The purchases-updated listener ends checkout and asks for a reporting
 * refresh. Only signature-verified, acknowledged purchases of the companion plans count as active,
 * and the same flag drives Ads.adsRemoved.
 */
package com.valvovex.app.billing

import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.valvovex.app.R
import com.valvovex.app.ads.Ads
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Google Play Store-only billing lifecycle and Pro entitlement state. */
class ProBilling(private val context: Context) : DefaultLifecycleObserver {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate keeps state
     * writes and launchBillingFlow on the main thread, and runs at once when the caller is already
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes refresh and buy, so only one connect/sync/load sequence runs at a time. A buy
     * issued during a refresh waits for the refresh to finish.
     */
    private val mutex = Mutex()
    /**
     * configured is computed once from this key at construction and is never recomputed.
     */
    private val publicKey = context.getString(R.string.play_billing_public_key).trim()
    /**
     * Every write copies the current value, so fields that a step does not touch keep their last
     * value.
     */
    internal val mutable = MutableStateFlow(ProState(configured = PurchaseVerifier.validKey(publicKey)))
    /** Current immutable billing UI state. */
    val state: StateFlow<ProState> = mutable.asStateFlow()

    /**
     * The listener ignores the purchase list it is given and calls refresh(true) instead. Checkout
     * results therefore go through the same verification and acknowledgement path as a restore.
     */
    internal val client: BillingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .setListener { result, _ ->
            mutable.value = mutable.value.copy(checkingOut = false)
            // Every result clears checkingOut first, which lets buy accept a new attempt.
            when (result.responseCode) {
                // On success or already-owned, the reported message comes from the re-synced
                // entitlement rather than from this callback.
                BillingClient.BillingResponseCode.OK,
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> refresh(true)
                // Any other code, including errors, falls through to the generic retry message.
                BillingClient.BillingResponseCode.USER_CANCELED ->
                    message("Purchase cancelled. No Pro access was added.")
                else -> message("Purchase could not finish. Please retry in Google Play.")
            }
        }
        .build()

    /**
     * addObserver must be called on the main thread, so this class must be constructed there. If
     * the process is already started, onStart is dispatched right away, which triggers an initial
     * refresh.
     */
    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Runs a silent refresh each time the app returns to the foreground.
     */
    override fun onStart(owner: LifecycleOwner) = refresh()

    /** Clears the current user-visible message. */
    fun clearMessage() {
        mutable.value = mutable.value.copy(message = null)
    }

    /**
     * Replaces any earlier message; only the latest one is kept.
     */
    internal fun message(text: String) {
        mutable.value = mutable.value.copy(message = text)
    }

    /**
     * Returns at once if the client is already ready; otherwise it suspends until setup finishes.
     * Disconnects are ignored, so a setup that never finishes is ended by the caller's timeout.
     */
    internal suspend fun connect() {
        if (client.isReady) return
        val result = suspendCancellableCoroutine<BillingResult> { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive check drops a late callback after a timeout has cancelled the
                    // wait.
                    if (continuation.isActive) continuation.resume(result)
                }
                override fun onBillingServiceDisconnected() = Unit
            })
        }
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // error throws an IllegalStateException, and refresh and buy show its text as the
            // message.
            error("Google Play billing unavailable. Check Play Store and retry.")
        }
    }

    /**
     * Asks only for plans of the given type: SUBS yields the monthly and yearly ids, INAPP yields
     * the lifetime id.
     */
    private suspend fun queryProducts(type: String): List<ProductDetails> {
        val products = plans.filter { it.type == type }.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it.id).setProductType(type).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        return suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params, object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(result: BillingResult, response: QueryProductDetailsResult) {
                    if (!continuation.isActive) return
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        continuation.resume(response.productDetailsList)
                    } else {
                        // The exception text is the user-facing message that refresh shows.
                        continuation.resumeWithException(IllegalStateException("Plans unavailable. Check Google Play and retry."))
                    }
                }
            })
        }
    }

    /**
     * Returns the account's purchases of one product type; a non-OK response throws, carrying the
     * message shown.
     */
    private suspend fun purchases(type: String): List<Purchase> = suspendCancellableCoroutine { continuation ->
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
            object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(result: BillingResult, list: MutableList<Purchase>) {
                    if (!continuation.isActive) return
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        continuation.resume(list)
                    } else {
                        continuation.resumeWithException(IllegalStateException("Could not check purchases. Please retry."))
                    }
                }
            })
    }

    /**
     * Returns false rather than throwing on any non-OK response, so the caller decides how to
     * report it.
     */
    private suspend fun acknowledge(purchase: Purchase): Boolean {
        if (purchase.isAcknowledged) return true
        return suspendCancellableCoroutine { continuation ->
            client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                        if (continuation.isActive) continuation.resume(
                            result.responseCode == BillingClient.BillingResponseCode.OK)
                    }
                })
        }
    }

    /**
     * Returns (active, pending). Purchases are queried INAPP then SUBS, one after the other, and
     * kept when any of their products is a known plan id.
     */
    internal suspend fun syncEntitlements(): Pair<Boolean, Boolean> {
        val owned = (purchases(BillingClient.ProductType.INAPP) + purchases(BillingClient.ProductType.SUBS))
            .filter { purchase -> purchase.products.any { product -> plans.any { it.id == product } } }
        var active = false
        var acknowledgementRequired = false
        owned.forEach { purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                purchase.packageName == context.packageName &&
                PurchaseVerifier.verify(publicKey, purchase.originalJson, purchase.signature)
            ) {
                // A purchase counts as active only if it passes all three checks and is then
                // acknowledged or was already acknowledged.
                if (acknowledge(purchase)) active = true else acknowledgementRequired = true
            }
        }
        if (acknowledgementRequired) {
            // This throws before state and Ads are written, so the previous active and pending
            // values stay in place.
            error("Purchase confirmation needs a retry. Tap Restore when online.")
        }
        // Pending is read from every matching purchase, with no package or signature check.
        val pending = owned.any { it.purchaseState == Purchase.PurchaseState.PENDING }
        Ads.adsRemoved = active
        mutable.value = mutable.value.copy(active = active, pending = pending)
        return active to pending
    }

    /**
     * Queries SUBS then INAPP and maps each product to a plan; products with no known id are
     * dropped.
     */
    internal suspend fun loadPlans() {
        val details = queryProducts(BillingClient.ProductType.SUBS) + queryProducts(BillingClient.ProductType.INAPP)
        val resolved = details.mapNotNull { product ->
            val plan = plans.firstOrNull { it.id == product.productId } ?: return@mapNotNull null
            if (plan.period == null) {
                // A one-time plan uses the first one-time offer; if there is none, the plan is
                // dropped.
                val offer = product.oneTimePurchaseOfferDetailsList?.firstOrNull() ?: return@mapNotNull null
                StorePlan(plan, product, offer.offerToken, offer.formattedPrice)
            } else {
                // A subscription accepts only a base plan (offerId null) with exactly one
                // infinitely recurring phase of the plan's period. For example, for "P1Y" a single
                // P1Y phase matches, but a trial offer with two phases is skipped.
                val offer = product.subscriptionOfferDetails?.firstOrNull { candidate ->
                    candidate.offerId == null && candidate.pricingPhases.pricingPhaseList.size == 1 &&
                        candidate.pricingPhases.pricingPhaseList.single().let {
                            it.billingPeriod == plan.period && it.recurrenceMode ==
                                ProductDetails.RecurrenceMode.INFINITE_RECURRING
                        }
                } ?: return@mapNotNull null
                StorePlan(plan, product, offer.offerToken,
                    offer.pricingPhases.pricingPhaseList.single().formattedPrice)
            }
        }
        // Replaces the whole map. A plan missing here makes buy report that the plan is not
        // available.
        mutable.value = mutable.value.copy(plans = resolved.associateBy { it.plan.id })
    }

    /** Re-reads Play entitlement and product availability, optionally reporting the result. */
    fun refresh(report: Boolean = false) {
        scope.launch {
            mutex.withLock {
                // The loading flag is set inside the lock, so it stays true for the whole
                // sequence.
                mutable.value = mutable.value.copy(loading = true)
                try {
                    // The timeout covers connect, sync and plan loading together.
                    withTimeout(25_000) {
                        connect()
                        val result = syncEntitlements()
                        loadPlans()
                        if (report) {
                            // Active takes precedence over pending when both are true.
                            message(when {
                                result.first -> "Saveit Pro is active. Ads removed."
                                result.second -> "Payment pending. Pro activates after Google Play confirms payment."
                                else -> "No active Pro purchase found for this Google Play account."
                            })
                        }
                    }
                } catch (error: CancellationException) {
                    // Timeout is a subclass of CancellationException, so it is singled out here.
                    // Any other cancellation is rethrown so that scope cancellation still
                    // propagates.
                    if (error is TimeoutCancellationException) {
                        mutable.value = mutable.value.copy(plans = emptyMap())
                        message(error.message ?: "Google Play is unavailable. Please retry.")
                    } else {
                        throw error
                    }
                } catch (error: Exception) {
                    // Any failure clears the plans, and the exception text becomes the message.
                    mutable.value = mutable.value.copy(plans = emptyMap())
                    message(error.message ?: "Google Play is unavailable. Please retry.")
                } finally {
                    // Runs on success, failure and cancellation, so loading never stays set.
                    mutable.value = mutable.value.copy(loading = false)
                }
            }
        }
    }

    /** Starts Google Play checkout for the plan identified by [id]. */
    fun buy(activity: Activity, id: String) {
        val current = mutable.value
        // A snapshot guard: calls made while loading, during checkout, or once Pro is active or
        // pending return silently.
        if (current.loading || current.checkingOut || current.active || current.pending) return
        if (!current.configured) {
            message("Purchases are not configured yet.")
            return
        }
        // checkingOut is set before the launch, so a second tap in the same frame is rejected.
        mutable.value = current.copy(checkingOut = true)
        scope.launch {
            mutex.withLock {
                try {
                    withTimeout(25_000) {
                        connect()
                        val owned = syncEntitlements()
                        // Re-syncs before checkout. If Pro is already owned or pending, it stops
                        // without a message.
                        if (owned.first || owned.second) {
                            mutable.value = mutable.value.copy(checkingOut = false)
                            return@withTimeout
                        }
                        // Plans are reloaded so the offer token reflects current Play data.
                        loadPlans()
                        val plan = mutable.value.plans[id]
                            ?: error("This plan is not available in Google Play yet.")
                        val details = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(plan.details)
                        // An offer token is set only when the plan has one.
                        plan.token?.let(details::setOfferToken)
                        val flow = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(details.build()))
                            .build()
                        val result = client.launchBillingFlow(activity, flow)
                        // On OK, checkingOut stays true until the purchases-updated listener
                        // clears it.
                        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                            error("Google Play could not open checkout. Please retry.")
                        }
                    }
                } catch (error: CancellationException) {
                    if (error is TimeoutCancellationException) {
                        // Timeout and other failures both clear checkingOut and show a message.
                        mutable.value = mutable.value.copy(checkingOut = false)
                        message(error.message ?: "Unable to open checkout.")
                    } else {
                        throw error
                    }
                } catch (error: Exception) {
                    mutable.value = mutable.value.copy(checkingOut = false)
                    message(error.message ?: "Unable to open checkout.")
                }
            }
        }
    }

    companion object {
        /**
         * Periods are ISO 8601 durations compared with each offer's billingPeriod; null marks a
         * one-time purchase.
         */
        val plans = listOf(
            ProPlan("saveit_pro_monthly", "Monthly", BillingClient.ProductType.SUBS, "P1M"),
            ProPlan("saveit_pro_yearly", "Yearly", BillingClient.ProductType.SUBS, "P1Y"),
            ProPlan("saveit_pro_lifetime", "Lifetime", BillingClient.ProductType.INAPP, null),
        )
    }
}
