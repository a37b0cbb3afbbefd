/*
 * Holds three optional traits, where null means unset; empty is true only when all three are null.
 */
package de.ralnezo.flowhello

data class AdaptiveTraits(val period: Boolean?, val gap: Boolean?, val form: String? = null) {
    val empty get() = period == null && gap == null && form == null
    fun value(effect: AdaptiveEffect) = if (effect == AdaptiveEffect.FINAL_PERIOD) period else gap
    /**
     * Because this when is an expression over AdaptiveEffect, a new enum constant stops
     * compilation until it gets a branch here.
     */
    fun without(effect: AdaptiveEffect) = when (effect) {
        AdaptiveEffect.FINAL_PERIOD -> copy(period = null)
        AdaptiveEffect.GREETING_GAP -> copy(gap = null)
        AdaptiveEffect.GREETING_FORM -> copy(form = null)
    }
}
