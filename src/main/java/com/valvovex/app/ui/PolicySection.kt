package com.valvovex.app.ui

/** One titled part of a policy document. */
internal data class PolicySection(
    val title: String,
    val body: String
)
