/*
 * Bundles a ProPlan with its billing ProductDetails, an optional token and a display price.
 */
package com.valvovex.app.billing

import com.android.billingclient.api.ProductDetails

data class StorePlan(
    val plan: ProPlan,
    val details: ProductDetails,
    val token: String?,
    val price: String
)
