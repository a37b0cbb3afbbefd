/*
 * Works out the writing style for a target package from SharedPreferences, stores word rules as
 * JSON, and formats dictated text through SpokenLayout and WritingRules. The style lookup falls
 * back in steps: the stored per-app style, then the style stored for the app's category, then that
 * category's default. format reads the style, language, rule lists and flags again on each call. A
 * separate in-memory slot keeps the last remembered text for three minutes, cleared by a
 * main-thread timer or rejected by the elapsed-time check in last.
 */
package de.ralnezo.flowhello

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import org.json.JSONArray

object Personalization {
    val sizes = listOf(28, 34, 40, 46)
    val opacities = listOf(20, 40, 60, 80, 100)

    /**
     * Known apps use their TargetApp style key; any other package gets a key built from its name,
     * which style later strips back to the package.
     */
    fun styleKey(pkg: String) = TargetApp.forPackage(pkg)?.styleKey ?: "style_package_$pkg"

    /**
     * Uses the first package of a known app, so all packages of that app share one category entry.
     */
    private fun categoryKey(pkg: String) =
        "category_${TargetApp.forPackage(pkg)?.packages?.firstOrNull() ?: pkg}"

    /**
     * A missing value or a stored name that matches no StyleCategory falls back to defaultFor.
     */
    fun category(p: SharedPreferences, pkg: String) =
        StyleCategory.entries.find { it.name == p.getString(categoryKey(pkg), null) } ?: StyleCategory.defaultFor(pkg)

    fun setCategory(p: SharedPreferences, pkg: String, category: StyleCategory) =
        p.edit().putString(categoryKey(pkg), category.name).apply()

    fun categoryStyle(p: SharedPreferences, category: StyleCategory) =
        WritingStyle.entries.find { it.name == p.getString(category.key, null) } ?: category.default

    /**
     * Example: key "style_package_com.x" with no stored value gives pkg "com.x" and then the style
     * of that package's category.
     */
    fun style(p: SharedPreferences, key: String): WritingStyle {
        val pkg = TargetApp.entries.find { it.styleKey == key }?.packages?.firstOrNull()
            ?: key.removePrefix("style_package_")
        return WritingStyle.entries.find { it.name == p.getString(key, null) }
            ?: categoryStyle(p, category(p, pkg))
    }

    /**
     * Stored as an array of two-element arrays of heard and written text; a missing key reads as
     * an empty list, and malformed JSON throws JSONException.
     */
    fun read(p: SharedPreferences, kind: String): List<WordRule> {
        val array = JSONArray(p.getString(kind, "[]"))
        return (0 until array.length()).map { index ->
            array.getJSONArray(index).let { WordRule(it.getString(0), it.getString(1)) }
        }
    }

    fun save(p: SharedPreferences, kind: String, entries: List<WordRule>) {
        val array = JSONArray()
        entries.forEach { array.put(JSONArray().put(it.heard).put(it.written)) }
        p.edit().putString(kind, array.toString()).apply()
    }

    fun format(
        p: SharedPreferences,
        text: String,
        pkg: String,
        inputType: Int,
        rawText: String = text,
        categoryOverride: StyleCategory? = null,
    ): String {
        val key = styleKey(pkg)
        // The override category applies only when no per-app style is stored; if the key exists,
        // null falls through to style(p, key).
        val style = categoryOverride?.let { category ->
            if (p.contains(key)) {
                null
            } else {
                categoryStyle(p, category)
            }
        } ?: style(p, key)
        val language = DictationLanguagePolicy.textLanguage(
            rawText,
            DictationLanguage.from(p),
        )
        // Betreffzeile einer E-Mail in Outlook
        val email = pkg == "com.microsoft.office.outlook" &&
            (inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) ==
            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT)

        // Snippets are read once and used both as layout hints and as WritingRules input.
        val snippets = read(p, "snippets")
        // With spokenLayout on, the heard and written forms of words, style phrases and snippets
        // are flattened into one list of terms for SpokenLayout.
        val spoken = if (p.getBoolean("spokenLayout", false))
            SpokenLayout.fromDictation(
                rawText,
                text,
                (
                    read(p, "words") +
                        read(p, "phrases_${style.name}") +
                        snippets
                )
                    .flatMap { listOf(it.heard, it.written) },
                language,
                email,
            )
        else text
        // The fill flag defaults to on for every style except ORIGINAL.
        return WritingRules.apply(
            spoken,
            read(p, "words") + read(p, "phrases_${style.name}"),
            snippets,
            p.getBoolean("fill_${style.name}", style != WritingStyle.ORIGINAL),
            style,
            email,
            p.getBoolean("inlineSnippets", false),
            language,
        )
    }

    /**
     * Lazy, so the Handler on the main looper is created on first use; the expire callback then
     * runs on the main thread.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var recent: String? = null
    private var expires = 0L
    private val expire = Runnable { recent = null }
    fun forget() {
        main.removeCallbacks(expire)
        recent = null
    }

    /**
     * Any pending expiry is cancelled first, so with learning off the slot ends up empty.
     */
    fun remember(p: SharedPreferences, text: String) {
        forget()
        if (!p.getBoolean("learning", false)) return
        recent = text
        expires = SystemClock.elapsedRealtime() + 180_000L
        main.postDelayed(expire, 180_000L)
    }

    /**
     * The time check also covers the gap before the posted callback has run.
     */
    fun last() = recent.takeIf { SystemClock.elapsedRealtime() < expires }
}
