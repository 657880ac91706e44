/*
 * Pairs a policy document's title with its ordered sections.
 */
package com.valvovex.app.ui

internal data class PolicyDocument(
    val title: String,
    val sections: List<PolicySection>
)
