/*
 * Lists the messaging apps the keyboard serves and maps package names to entries. Each entry
 * carries a style preference key, a default writing style, an icon and optional gating preference
 * keys. replyAccess applies its checks in a fixed order: the incognito field, a known package, the
 * per-app allow key, the per-app reply key (DEMO is exempt), and finally the global "replyEnabled"
 * flag. isGateKey lets preference listeners tell whether a changed key can affect these decisions.
 */
package de.ralnezo.flowhello

import android.content.SharedPreferences

/** Apps allowed to receive dictation text. Each of them has its own default writing style. */
enum class TargetApp(
    val label: String,
    val styleKey: String,
    val defaultStyle: WritingStyle,
    val icon: Int,
    /** Controls whether dictation can be used; unset values default to allowed. */
    val allowKey: String?,
    /** Controls whether replies are offered; unset values default to offered. */
    val replyKey: String?,
    vararg val packages: String,
) {
    WHATSAPP(
        "WhatsApp", "style_chat", WritingStyle.CASUAL, R.drawable.art_chat, "allowWhatsApp", "replyWhatsApp",
        "com.whatsapp",
    ),
    TELEGRAM(
        "Telegram", "style_telegram", WritingStyle.CASUAL, R.drawable.art_chat, "allowTelegram", "replyTelegram",
        "org.telegram.messenger", "org.telegram.messenger.web",
    ),
    SIGNAL(
        "Signal", "style_signal", WritingStyle.CASUAL, R.drawable.art_shield, "allowSignal", "replySignal",
        "org.thoughtcrime.securesms",
    ),
    OUTLOOK(
        "Outlook", "style_mail", WritingStyle.BUSINESS, R.drawable.art_mail, "allowOutlook", null,
        "com.microsoft.office.outlook",
    ),
    TEAMS(
        "Microsoft Teams", "style_package_com.microsoft.teams", WritingStyle.BUSINESS,
        R.drawable.art_chat, "allowTeams", null, "com.microsoft.teams",
    ),
    DEMO("Testfeld", "style_test", WritingStyle.ORIGINAL, R.drawable.art_mic, null, null, "de.ralnezo.flowhello");

    /**
     * A null allowKey (DEMO) always allows dictation. A key that was never stored also counts as
     * allowed.
     */
    fun allowDictation(prefs: android.content.SharedPreferences): Boolean =
        allowKey?.let { prefs.getBoolean(it, true) } ?: true

    companion object {
        /**
         * Returns the first entry whose packages contain pkg, so either Telegram package maps to
         * TELEGRAM. A null or unknown package gives null.
         */
        fun forPackage(pkg: String?) = entries.firstOrNull { pkg in it.packages }
        /**
         * The only reply counts that replyCount accepts.
         */
        val counts = listOf(1, 3, 5)

        fun isGateKey(key: String?) = key != null && (key == "replyEnabled" || key == SignalPrivacy.preference || entries.any {
            key == it.allowKey || key == it.replyKey
        })

        fun replyAccess(
            prefs: SharedPreferences,
            pkg: String?,
            imeOptions: Int,
        ): ReplyAccess {
            // The incognito check runs first, so it overrides every stored preference.
            if (SignalPrivacy.incognito(imeOptions)) return ReplyAccess.HIDDEN
            val app = forPackage(pkg) ?: return ReplyAccess.HIDDEN
            if (!app.allowDictation(prefs)) return ReplyAccess.HIDDEN
            // DEMO has no reply key and skips this check. OUTLOOK and TEAMS have null reply keys,
            // so they are always HIDDEN here.
            if (app != DEMO) {
                val key = app.replyKey
                if (key == null || !prefs.getBoolean(key, true)) return ReplyAccess.HIDDEN
            }
            val global = prefs.getBoolean("replyEnabled", false)
            return when {
                // Three cases follow from the global flag: it was never stored, which gives
                // INVITE; it is stored as true, which gives ENABLED; it is stored as false, which
                // gives HIDDEN.
                !global && !prefs.contains("replyEnabled") -> ReplyAccess.INVITE
                global -> ReplyAccess.ENABLED
                else -> ReplyAccess.HIDDEN
            }
        }

        fun replyAllowed(prefs: SharedPreferences, pkg: String?, imeOptions: Int = 0): Boolean =
            replyAccess(prefs, pkg, imeOptions) == ReplyAccess.ENABLED

        /**
         * A missing value gives 3, and so does any value outside counts; for example, a stored 4
         * becomes 3.
         */
        fun replyCount(prefs: android.content.SharedPreferences): Int =
            prefs.getInt("replyCount", 3).takeIf { it in counts } ?: 3
    }
}
