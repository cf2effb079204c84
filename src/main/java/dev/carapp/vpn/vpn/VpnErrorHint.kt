/*
 * Builds user-facing error messages: each factory pairs a short title with an optional longer
 * hint, and the factories that take raw text keep the original error visible to the user.
 */
package dev.carapp.vpn.vpn

/**
 * Translate raw connection-stage error strings into actionable hints.
 */
data class VpnErrorHint(
    val title: String,
    val hint: String? = null,
) {
    companion object {
        fun consentDenied() = VpnErrorHint(
            title = "VPN permission denied.",
            hint  = "Tap Connect again and choose OK when Android asks " +
                    "“Connection request”. Without that permission Android " +
                    "won’t let any app route traffic.",
        )

        fun notConfigured() = VpnErrorHint(
            title = "VPN not configured yet.",
            hint  = "Activate your subscription first — paste the code " +
                    "from the bot on the activation screen.",
        )

        /**
         * The raw text goes after a blank line, so an empty raw still leaves a bare "Details:"
         * label.
         */
        fun startupFailed(raw: String) = VpnErrorHint(
            title = "Couldn’t start the tunnel.",
            hint  = "Tap Connect again. If it keeps failing, sign out from " +
                    "Settings and re-activate with a fresh code.\n\n" +
                    "Details: $raw",
        )

        fun panelUnreachable() = VpnErrorHint(
            title = "Can’t reach the server.",
            hint  = "Check your internet connection. If the panel keeps " +
                    "being unreachable the edge servers may be temporarily " +
                    "blocked from your network — try again in a few minutes.",
        )

        /**
         * An error that matches no other case shows its raw text as the title, with no hint.
         */
        fun fallback(raw: String) = VpnErrorHint(title = raw, hint = null)
    }
}
