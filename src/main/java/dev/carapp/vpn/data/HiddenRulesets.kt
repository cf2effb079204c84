package dev.carapp.vpn.data

/**
 * Internal rulesets that are kept out of the user-facing ruleset list.
 */
object HiddenRulesets {
    /**
     * Match is exact and case-sensitive; remaining entries keep their order.
     */
    private val hidden = setOf("ipcheck")

    /** Drops hidden/internal rulesets from the given list. */
    fun visible(all: List<String>): List<String> = all.filter { it !in hidden }
}
