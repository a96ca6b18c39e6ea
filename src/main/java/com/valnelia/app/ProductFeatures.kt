/*
 * Decides which navigation routes are hidden because their feature group (login, alternative
 * login, monetization) is switched off.
 */
package com.valnelia.app

object ProductFeatures {
    // Alternative login stays off even when login is enabled.
    val alternativeLoginEnabled: Boolean
        get() = loginEnabled && false

    /**
     * A route is blocked if any disabled group lists it, and any route starting with "download"
     * counts as monetization.
     */
    fun blocks(route: String): Boolean =
        !loginEnabled && route in setOf("login", "account", "account-preview", "edit-profile", "email", "reset", "bind-email", "login-warning") ||
            !alternativeLoginEnabled && route in setOf("email", "reset", "bind-email") ||
            !monetizationEnabled && (route in setOf("member", "wallet", "store", "rewards", "topup-history", "unlock-history", "bonus-history", "seasonal-promotion") || route.startsWith("download"))

    val loginEnabled: Boolean
        get() = false

    val monetizationEnabled: Boolean
        get() = false
}
