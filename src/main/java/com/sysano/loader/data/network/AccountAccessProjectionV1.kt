/*
 * Holds serializable account access flags, defaulting to an ordinary user with no beta or staff
 * badge.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountAccessProjectionV1(
    val role: String = "user",
    val betaEligible: Boolean = false,
    val publicStaffBadge: Boolean = false
) {
    /**
     * Either explicit eligibility or a listed role grants access.
     */
    val canUseClosedBeta: Boolean
        get() = betaEligible || role in CLOSED_BETA_ROLES

    private companion object {
        val CLOSED_BETA_ROLES = setOf("owner", "admin", "tester")
    }
}
