package com.valvovex.app.billing

/** A purchasable Pro plan; `period` may be null. */
data class ProPlan(val id: String, val title: String, val type: String, val period: String?)
