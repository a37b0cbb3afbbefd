package de.ralnezo.flowhello

import android.content.Context
import android.content.SharedPreferences
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

/** Style-Snapshot für ein Feld: Kategorie, Chat-Schlüssel und Lernticket
 *  werden einmal in `begin` ermittelt; `format` und die Lernannahmen nutzen
 *  danach nur diese Werte und prüfen ihre Gültigkeit gegen Revision,
 *  Einstellungen und App-Kategorie. Grundregel: ein Fehler bewirkt
 *  ausschließlich lernfreien Rohtext-Fallback. Die beim Start erfasste
 *  Chat-Adresse kann vor dem Einfügen erneut verglichen werden. */
class StyleSession private constructor(
    val pkg: String,
    val category: StyleCategory,
    private val appCategory: StyleCategory,
    val chatKey: String?,
    private val observed: String?,
    private val checkAddress: Boolean,
    private val revision: Long,
    private val ticket: AdaptiveTicket?,
    private val importVisible: Boolean
) {
    /**
     * The snapshot goes stale when the store revision changes, when learning is switched off (days
     * 0), or when the app's category changes after begin. A stale snapshot gets no formatting and
     * no learning.
     */
    fun valid(c: Context, prefs: SharedPreferences): Boolean =
        revision == AdaptiveStyleStore.revision(c) &&
            AdaptiveStyleStore.settings(c).days > 0 &&
            Personalization.category(prefs, pkg) == appCategory

    fun sameAddress(
        c: Context,
        root: AccessibilityNodeInfo?,
        field: AccessibilityNodeInfo
    ): Boolean {
        // With no captured address, or with chat learning now off, any address counts as a match.
        if (!checkAddress || !AdaptiveStyleStore.settings(c).learnChat) return true
        // The key is recomputed from the current tree and compared with the one from begin. Two
        // null keys count as equal.
        return ConversationIdentity.key(root, field, pkg) == observed
    }

    fun format(c: Context, prefs: SharedPreferences, base: String): String {
        if (!valid(c, prefs)) return base
        return try {
            AdaptiveStyleStore.apply(
                c, pkg, category, chatKey, base,
                prefs.contains(Personalization.styleKey(pkg))
            )
        } catch (_: Throwable) {
            // Speicher-Lese-/Formatfehler unterbrechen den Formatfluss nicht:
            // der unveränderte Text bleibt erhalten.
            base
        }
    }

    fun inserted(c: Context, formatted: String) {
        // Reads the "hello" preferences itself, so callers pass only the formatted text.
        val prefs = c.getSharedPreferences("hello", Context.MODE_PRIVATE)
        if (!valid(c, prefs)) return
        try {
            AdaptiveStyleStore.markInserted(
                c, pkg, category, chatKey, formatted
            )
        } catch (_: Throwable) {
            // Lernannahme optional: Fehler werden ignoriert.
        }
    }

    /** Nach einem finalen Rohdiktat: revisionsgeprüft Lernen und die
     *  chatspezifischen Eigene-Beispiele importieren. Fehler werden
     *  stillschweigend ignoriert. */
    fun afterDictation(
        c: Context,
        prefs: SharedPreferences,
        raw: String,
        formatted: String,
        field: AccessibilityNodeInfo,
        root: () -> AccessibilityNodeInfo?
    ) {
        if (!valid(c, prefs)) return
        try {
            // Learning, the insert mark and the chat import share one try. A throw here skips the
            // other two.
            ticket?.let { AdaptiveStyleStore.learn(c, it, raw) }
            inserted(c, formatted)
            // The visible-example import runs only for a consumed pick that asked for it, with a
            // chat key, in WhatsApp, with chat learning still on.
            if (!importVisible || chatKey == null || pkg != "com.whatsapp" ||
                !AdaptiveStyleStore.settings(c).learnChat) return
            var accepted = 0
            // root() is only called here, so the tree is fetched only when an import actually
            // runs.
            for (example in OwnChatExamples.read(root(), field)) {
                // Each example gets a fresh OWN_CHAT ticket. Only examples that learn accepts are
                // counted.
                if (AdaptiveStyleStore.learn(
                    c,
                    AdaptiveStyleStore.ticket(
                        c,
                        pkg,
                        category,
                        chatKey,
                        AdaptiveSource.OWN_CHAT
                    ),
                    example
                )) accepted++
            }
            // The toast also appears when nothing was accepted, so the user always gets feedback.
            Toast.makeText(
                c,
                when (accepted) {
                    0 -> uiString(R.string.ui_no_new_writing_samples_clearly_marked_as_sent_are_visible)
                    1 -> uiString(R.string.ui_one_own_writing_sample_applied_to_this_chat_profile)
                    else -> uiString(R.string.ui_1_s_own_writing_samples_applied_to_this_chat_profile, accepted)
                },
                Toast.LENGTH_SHORT
            ).show()
        } catch (_: Throwable) {
            // Optionales Lernen: Fehler werden ignoriert.
        }
    }

    companion object {
        /** Baut die Snapshot-Session; null, wenn adaptives Lernen aus ist.
         *  Ein manueller Pick wird nur beim Diktat konsumiert und nur im
         *  erkannten Chat-Eingabefeld übernommen; die Chat-Adresse wird nur
         *  für WhatsApp erfasst und später gegen den sichtbaren Baum geprüft. */
        fun begin(
            c: Context,
            prefs: SharedPreferences,
            pkg: String,
            field: AccessibilityNodeInfo,
            dictate: Boolean,
            editorSession: Long,
            root: () -> AccessibilityNodeInfo?
        ): StyleSession? {
            val settings = AdaptiveStyleStore.settings(c)
            // Zero days means adaptive learning is off, and no session is built.
            if (settings.days == 0) return null
            val appCategory = Personalization.category(prefs, pkg)
            val composer = settings.learnChat && ChatContext.matchesComposer(field, pkg)
            val checkAddress = composer && pkg == "com.whatsapp"
            val observed = if (checkAddress) {
                // The tree is queried only for WhatsApp composer fields.
                ConversationIdentity.key(root(), field, pkg)
            } else null
            val consumedPick = if (dictate) {
                // The pick is consumed on every dictation. On a non-composer field it is spent and
                // then dropped by takeIf.
                ConversationChoice.consume(c, pkg, editorSession, observed)?.takeIf { composer }
            } else null
            // A consumed pick overrides both the app category and the observed chat key.
            val category = consumedPick?.category ?: appCategory
            val chatKey = consumedPick?.key ?: observed
            // Lernticket nur für Diktate bei aktivem Diktat-Lernen.
            val ticket = if (dictate && settings.learnDictations)
                AdaptiveStyleStore.ticket(
                    c,
                    pkg,
                    category,
                    chatKey,
                    AdaptiveSource.RAW_DICTATION
                )
            else null
            // Revision is read last, so any store change after this point invalidates the session.
            return StyleSession(
                pkg, category, appCategory, chatKey, observed,
                checkAddress, AdaptiveStyleStore.revision(c),
                ticket, consumedPick?.learnVisible == true
            )
        }
    }
}
