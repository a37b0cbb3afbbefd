package de.ralnezo.flowhello

import android.content.SharedPreferences

/** Per-app and global reply settings. */
object ReplyPreferences {

    /** Package whose overrides are kept: all packages of one target app share one set of settings. */
    private fun appScope(pkg: String): String =
        TargetApp.forPackage(pkg)?.packages?.first() ?: pkg

    /**
     * A null package selects the shared "global" settings rather than any app's.
     */
    private fun suffix(pkg: String?): String = if (pkg != null) appScope(pkg) else "global"

    /** Key of the flag whether [pkg]'s app overrides the global reply settings. */
    fun overrideKey(pkg: String) = "replyOptionsOverride_${appScope(pkg)}"

    fun toneKey(pkg: String?, tone: ReplyTone) = "replyTone_${suffix(pkg)}_${tone.name}"

    fun goalKey(pkg: String?, goal: ReplyIntent) = "replyGoal_${suffix(pkg)}_${goal.name}"

    fun defaultKey(pkg: String?) = "replyToneDefault_${suffix(pkg)}"

    /**
     * Global keys are used unless this app's override flag is set, so an app without an override
     * follows the global settings even if it has its own keys stored.
     */
    private fun scope(p: SharedPreferences, pkg: String?) =
        if (pkg != null && p.getBoolean(overrideKey(pkg), false)) appScope(pkg) else null

    /** Enabled tones for [pkg]; NEUTRAL and WARM are on by default. */
    fun tones(p: SharedPreferences, pkg: String?): List<ReplyTone> {
        val s = scope(p, pkg)
        val on = ReplyTone.entries.filter {
            p.getBoolean(toneKey(s, it), it == ReplyTone.NEUTRAL || it == ReplyTone.WARM)
        }
        // The list is never empty: with every tone switched off, NEUTRAL is still offered.
        return on.ifEmpty { listOf(ReplyTone.NEUTRAL) }
    }

    /** The saved default tone for [pkg] if enabled, otherwise the first enabled tone. */
    fun defaultTone(p: SharedPreferences, pkg: String?): ReplyTone {
        val list = tones(p, pkg)
        // With no default saved, NEUTRAL is looked for; a saved default that is now disabled falls
        // back to the first enabled tone.
        return list.firstOrNull { it.name == p.getString(defaultKey(scope(p, pkg)), "NEUTRAL") }
            ?: list.first()
    }

    /** Enabled reply goals for [pkg], in canonical order. */
    fun goals(p: SharedPreferences, pkg: String?): List<Pair<ReplyIntent, MenuOption>> {
        val s = scope(p, pkg)
        // Values and options are paired by index. Goals are enabled until switched off, and at
        // least the first goal is always kept.
        return ReplyChoices.values.zip(ReplyChoices.options)
            .filter { p.getBoolean(goalKey(s, it.first), true) }
            .ifEmpty { listOf(ReplyChoices.values.first() to ReplyChoices.options.first()) }
    }
}
