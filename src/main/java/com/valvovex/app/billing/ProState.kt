/*
 * Immutable billing UI snapshot; it starts out loading, unconfigured, inactive and with no plans.
 */
package com.valvovex.app.billing

data class ProState(
    val loading: Boolean = true,
    val plans: Map<String, StorePlan> = emptyMap(),
    val active: Boolean = false,
    val pending: Boolean = false,
    val checkingOut: Boolean = false,
    val message: String? = null,
    val configured: Boolean = false,
)
