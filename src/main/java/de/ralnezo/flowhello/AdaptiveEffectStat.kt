/*
 * Tallies one effect's samples and derives a learned on/off verdict from them.
 */
package de.ralnezo.flowhello

data class AdaptiveEffectStat(
    val effect: AdaptiveEffect,
    val count: Int,
    val enabledCount: Int,
    val preferredForm: String? = null
) {
    val learned: Boolean? get() = when {
        effect == AdaptiveEffect.GREETING_FORM -> null
        count < 5 -> null
        // Needs a four-fifths majority: with count 10, enabledCount 8 or more gives true, 2 or
        // less false.
        enabledCount * 5 >= count * 4 -> true
        (count - enabledCount) * 5 >= count * 4 -> false
        else -> null
    }
}
