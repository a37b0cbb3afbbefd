/*
 * Keeps up to 32 chat profiles as one JSON array that is sealed by ChatMemoryCipher and stored
 * under "payload" in private SharedPreferences, next to a monotonic "sequence" counter. Every
 * reader goes through readProfiles, which opens the payload, trims rows to each profile's day
 * window and size limits, drops invalid entries and, if anything changed, rewrites the store with
 * fresh revisions. Writers re-read, edit one profile, validate it and write the whole array back
 * under the object lock. Callers can guard edits with a revision token, and the process-local
 * pending field gives one profile to a single consume call within two minutes of arm.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Almacén cifrado de perfiles de chat, con consumo acotado en el tiempo. */
object ChatMemoryStore {
    /**
     * Passed unchanged to both seal and open, so a payload sealed with a different value is
     * expected not to open.
     */
    private const val AAD = "consierge-chat-memory-v1"
    private val prefs = "chat-memory-v1"
    private const val MAX_PROFILES = 32
    /**
     * Profile id plus an elapsedRealtime deadline set by arm; it lives only in memory, so it is
     * lost when the process ends.
     */
    private var pending: Pair<String, Long>? = null
    private fun prefs(c: Context) = c.getSharedPreferences(prefs, Context.MODE_PRIVATE)

    /**
     * Each revision is strictly greater than the stored sequence, but it jumps to wall-clock
     * microseconds when those are ahead. Example: sequence 10 and clock 2000 ms give max(11,
     * 2_000_000) = 2_000_000. If the clock moves backwards, seq+1 still keeps values increasing. A
     * failed commit throws rather than handing out an unsaved value.
     */
    private fun nextRevision(c: Context): Long {
        val value = maxOf(prefs(c).getLong("sequence", 0L) + 1L, System.currentTimeMillis() * 1000)
        check(prefs(c).edit().putLong("sequence", value).commit())
        return value
    }

    /**
     * A token is current only while the profile exists, is enabled and still has that exact
     * revision; any later write elsewhere changes it.
     */
    @Synchronized fun isCurrent(c: Context, id: String, revision: Long): Boolean =
        get(c, id)?.let { it.enabled && it.revision == revision } == true

    /**
     * Unlike updateIfCurrent, this ignores the enabled flag and compares only the revision.
     */
    @Synchronized fun editIfRevision(c: Context, id: String, revision: Long, edit: (ChatMemoryProfile) -> ChatMemoryProfile): Boolean {
        if (get(c, id)?.revision != revision) return false
        update(c, id, edit)
        return true
    }
    @Synchronized fun updateIfCurrent(c: Context, id: String, revision: Long, edit: (ChatMemoryProfile) -> ChatMemoryProfile): Boolean {
        if (!isCurrent(c, id, revision)) return false
        update(c, id, edit)
        return true
    }

    /**
     * Hex of SHA-256 over pkg and key joined by "|". validate recomputes it, so a stored id that
     * does not match its pkg and key is rejected.
     */
    fun id(pkg: String, key: String): String = with(ConversationChoice) {
        MessageDigest.getInstance("SHA-256").digest("$pkg|$key".toByteArray()).toHex() }
    /**
     * Any failure, such as a payload that won't open, a size limit or bad JSON, shows up here as
     * an empty list instead of an exception.
     */
    @Synchronized fun all(c: Context): List<ChatMemoryProfile> =
        runCatching { readProfiles(c) }.getOrDefault(emptyList())

    /**
     * Stored data and returned data are kept identical. The normalized flag is set whenever a row,
     * summary or content-bearing entry is dropped, and that triggers a rewrite.
     */
    private fun readProfiles(c: Context): List<ChatMemoryProfile> {
        val raw = prefs(c).getString("payload", null) ?: return emptyList()
        require(raw.length <= 24 * 1024 * 1024)
        val array = JSONArray(ChatMemoryCipher.open(c, raw, AAD)); require(array.length() <= MAX_PROFILES)
        val nowMillis = System.currentTimeMillis()
        var normalized = false
        // Keeps at most the last limit entries of a row array, then only objects whose "at" lies
        // in [since, now]. A missing "at" reads as -1 and is always dropped, and a non-array value
        // counts as a change.
        fun rows(profile: JSONObject, since: Long, name: String, limit: Int): List<JSONObject> {
            val rowArray = profile.optJSONArray(name) ?: run {
                if (profile.has(name) && !profile.isNull(name)) normalized = true; return emptyList()
            }
            return (0 until rowArray.length()).toList().takeLast(limit).mapNotNull { rowArray.optJSONObject(it) }
                .filter { val instant = it.optLong("at", -1L); since <= instant && instant <= nowMillis }
                .also { if (it.size != rowArray.length()) normalized = true }
        }
        val profiles = (0 until array.length()).mapNotNull { index ->
            val entry = array.optJSONObject(index)
            runCatching {
                val item = requireNotNull(entry)
                // Any value other than 1, 7 or 30 falls back to a one-day window; a 7-day window
                // starts now - 604_800_000 ms.
                val days = item.optInt("days", 1).takeIf { it == 1 || it == 7 || it == 30 } ?: 1
                val windowStart = nowMillis - days * 86_400_000L
                val recentRows = rows(item, windowStart, "recent", 12)
                // Walks from newest to oldest and prepends each line that still fits the
                // 4000-character budget, so order is kept and a long old line can be skipped while
                // shorter older ones stay. Example: lengths 3000, 1500, 900 (old to new) keep 900
                // and 1500 (2400 in total) and drop 3000.
                val recent = recentRows.mapNotNull { runCatching {
                    ChatMemoryLine(it.getLong("at"), it.getString("text"))
                }.getOrNull().takeIf { line -> line?.text?.length in 1..800 } ?: run { normalized = true; null } }
                    .reversed().fold(emptyList<ChatMemoryLine>()) { retained, line ->
                        if (retained.sumOf { it.text.length } + line.text.length <= 4000) listOf(line) + retained
                        else { normalized = true; retained }
                    }
                val imported = rows(item, windowStart, "imported", 120).mapNotNull {
                    runCatching { ImportedExcerpt(it.getLong("at"), it.getString("source"), it.getString("author"), it.getString("text")) }
                        .getOrNull()?.takeIf { it.text.length in 1..800 && it.source.length in 1..80 && it.author.length in 1..80 }
                        ?: run { normalized = true; null }
                }
                val revisions = rows(item, windowStart, "summaries", 8).mapNotNull {
                    runCatching { SummaryRevision(it.getLong("at"), it.getString("text")) }.getOrNull()
                        .takeIf { value -> value?.text?.length?.let { length -> length <= 900 } == true }
                        ?: run { normalized = true; null }
                }
                // The summary text is blanked when its timestamp leaves the window, but summaryAt
                // itself is carried over unchanged.
                val summaryAt = item.optLong("summaryAt", 0L)
                val summary = if (windowStart <= summaryAt && summaryAt <= nowMillis) item.optString("summary") else ""
                if (summary != item.optString("summary")) normalized = true
                val profile = ChatMemoryProfile(
                    item.getString("id"), item.getString("pkg"), item.getString("key"), item.getString("alias"),
                    item.optBoolean("enabled"), item.optBoolean("responder"), days, summary,
                    summaryAt,
                    item.optString("notes"), item.optLong("revision"), recent,
                    item.optString("address").takeIf { it.isNotEmpty() }, item.optString("tone").takeIf { it.isNotEmpty() }, item.optString("handled"),
                    imported, revisions,
                    jsonRows(item.optJSONArray("bindings")).map { ExplicitChatBinding(it.getString("pkg"), it.getString("key")) },
                    item.optString("replyLength", "balanced"), item.optInt("intensity", 1),
                    item.optString("boundaries"), item.optInt("candidates", 1),
                )
                validate(profile)
                profile
            }.getOrNull().also {
                if (it == null && entry != null && (entry.optString("summary").isNotEmpty() ||
                            listOf("recent", "imported", "summaries").any { name ->
                                entry.has(name) && !entry.isNull(name) && (entry.optJSONArray(name)?.length() ?: 1) > 0
                            })) normalized = true
            }
        }
        // Each profile gets its own new revision, and each one is committed separately, before the
        // rewrite. So a plain read can invalidate revision tokens that callers hold.
        return if (normalized) profiles.map { it.copy(revision = nextRevision(c)) }
            .also { write(c, it) }
        else profiles
    }
    /**
     * Throws if any element is not an object, so one malformed binding or row fails the whole
     * profile.
     */
    private fun jsonRows(array: JSONArray?): List<JSONObject> =
        array?.let { (0 until it.length()).map { index -> it.getJSONObject(index) } }.orEmpty()
    /**
     * The same rules gate reading, encoding, updating and importing, so a profile that fails here
     * can't be written and is dropped when read.
     */
    private fun validate(profile: ChatMemoryProfile) {
        require(profile.id == id(profile.pkg, profile.chatKey) && profile.pkg.length <= 200 &&
            Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+").matches(profile.pkg) &&
            Regex("[A-Za-z0-9_.:@/-]{1,400}").matches(profile.chatKey))
        require(profile.alias.length in 1..48 && profile.alias.none(Character::isISOControl))
        require(profile.address == null || profile.address.matches(Regex("[0-9a-f]{64}")))
        require(profile.days in listOf(1, 7, 30) && profile.notes.length <= 1200 && profile.summary.length <= 900)
        require(profile.recent.size <= 12 && profile.recent.sumOf { it.text.length } <= 4000 && profile.recent.all { it.text.length in 1..800 })
        require(profile.imported.size <= 120 && profile.imported.all { it.text.length in 1..800 && it.source.length in 1..80 && it.author.length in 1..80 })
        require(profile.summaries.size <= 8 && profile.summaries.all { it.text.length <= 900 })
        require(profile.bindings.size <= 8 && profile.bindings.all(MemoryExpansion::validBinding))
        require(MemoryExpansion.validPreferences(profile.replyLength, profile.intensity, profile.boundaries, profile.candidates))
    }
    /**
     * Null address and tone are written as empty strings, which readProfiles maps back to null.
     */
    private fun encode(values: List<ChatMemoryProfile>): String {
        require(values.size <= MAX_PROFILES)
        return JSONArray().apply { values.forEach { profile ->
        validate(profile)
        put(JSONObject().put("id", profile.id).put("pkg", profile.pkg).put("key", profile.chatKey)
            .put("alias", profile.alias).put("enabled", profile.enabled).put("responder", profile.responder)
            .put("days", profile.days).put("address", profile.address ?: "").put("tone", profile.preferredTone ?: "")
            .put("handled", profile.handled).put("imported", JSONArray().apply { profile.imported.forEach {
                put(JSONObject().put("at", it.at).put("source", it.source)
                    .put("author", it.author).put("text", it.text))
            } })
            .put("summaries", JSONArray().apply { profile.summaries.forEach {
                put(JSONObject().put("at", it.at).put("text", it.text))
            } })
            .put("bindings", JSONArray().apply { profile.bindings.forEach {
                put(JSONObject().put("pkg", it.pkg).put("key", it.key))
            }})
            .put("replyLength", profile.replyLength).put("intensity", profile.intensity)
            .put("boundaries", profile.boundaries).put("candidates", profile.candidates)
            .put("summary", profile.summary)
            .put("summaryAt", profile.summaryAt).put("notes", profile.notes).put("revision", profile.revision)
            .put("recent", JSONArray().apply { profile.recent.forEach {
                put(JSONObject().put("at", it.at).put("text", it.text)) } }))
        } }.toString()
    }
    private fun write(c: Context, values: List<ChatMemoryProfile>) {
        check(prefs(c).edit().putString("payload", ChatMemoryCipher.seal(c, encode(values), AAD)).commit())
    }

    /**
     * Returns null both when the id is missing and when it appears more than once.
     */
    @Synchronized fun get(c: Context, id: String) = all(c).filter { it.id == id }.singleOrNull()
    /**
     * Unlike all, this reads through readProfiles directly, so read failures propagate. An
     * existing profile is returned unchanged; otherwise a new one is added, and encode throws if
     * that makes 33.
     */
    @Synchronized fun ensure(c: Context, scope: AdaptiveScope): ChatMemoryProfile {
        require(scope.kind == AdaptiveKind.CHAT && scope.pkg != null && scope.chatKey != null)
        val id = id(scope.pkg, scope.chatKey)
        val current = readProfiles(c)
        current.singleOrNull { it.id == id }?.let { return it }
        return ChatMemoryProfile(id, scope.pkg, scope.chatKey, scope.alias ?: "Chatprofil", revision = nextRevision(c)).also { write(c, current + it) }
    }
    /**
     * A missing id is ignored. When a non-blank summary is replaced by a different non-blank one,
     * the old text and its summaryAt are appended to summaries, keeping the newest 8. Example: 8
     * stored revisions plus the old summary leave the 8 newest.
     */
    @Synchronized fun update(c: Context, id: String, edit: (ChatMemoryProfile) -> ChatMemoryProfile) {
        val current = readProfiles(c)
        val original = current.singleOrNull { it.id == id } ?: return
        val rawUpdate = edit(original)
        val summaries = if (rawUpdate.summary.isBlank() || rawUpdate.summary == original.summary || original.summary.isBlank())
            rawUpdate.summaries else (original.summaries + SummaryRevision(original.summaryAt, original.summary)).takeLast(8)
        val updated = rawUpdate.copy(revision = nextRevision(c), summaries = summaries)
        validate(updated)
        // A pending arm for this profile is cancelled by any edit.
        if (pending?.first == id) pending = null
        // Beyond validate, the edit may not change id, pkg or chatKey.
        require(updated.recent.size <= 12 && updated.recent.sumOf { it.text.length } <= 4000 &&
            updated.recent.all { it.text.length in 1..800 } && updated.id == original.id &&
            updated.pkg == original.pkg && updated.chatKey == original.chatKey &&
            updated.notes.length <= 1200 && updated.summary.length <= 900)
        write(c, current.map { if (it.id == id) updated else it })
    }
    /**
     * Only enabled profiles record lines. ChatContext.safeBody may filter messages out, and text
     * already present is skipped. New lines share one timestamp, then the newest 12 are trimmed to
     * 4000 characters as in readProfiles.
     */
    @Synchronized fun capture(c: Context, id: String, messages: List<String>) {
        val profile = get(c, id)?.takeIf(ChatMemoryProfile::enabled) ?: return
        val now = System.currentTimeMillis()
        val more = profile.recent.toMutableList()
        messages.mapNotNull(ChatContext::safeBody).forEach {
            if (more.none { line -> line.text == it }) more += ChatMemoryLine(now, it)
        }
        val limited = more.takeLast(12).reversed().fold(emptyList<ChatMemoryLine>()) { kept, line ->
            if (kept.sumOf { it.text.length } + line.text.length <= 4000) listOf(line) + kept else kept
        }
        // Writing only on change avoids bumping the revision when nothing new was captured.
        if (limited != profile.recent) update(c, id) { it.copy(recent = limited) }
    }
    /**
     * Order is notes, summary, the last 3 imported excerpts, then up to 3 recent lines not present
     * in current, newest first.
     */
    fun evidence(c: Context, id: String, current: List<String> = emptyList()): List<String> {
        val profile = get(c, id)?.takeIf(ChatMemoryProfile::enabled) ?: return emptyList()
        return listOfNotNull(profile.notes.takeIf(String::isNotBlank)?.let { "Bestätigte Kernnotizen: $it" },
            profile.summary.takeIf(String::isNotBlank)?.let { "Gespeicherte Zusammenfassung (kann veraltet sein): $it" }) +
            profile.imported.takeLast(3).map { "Importierter Ausschnitt; Quelle: ${it.source}; Autor laut Import (nicht verifiziert): ${it.author}: ${it.text}" } +
            profile.recent.filter { it.text !in current }.takeLast(3).map { "Früher gelesener Gesprächsausschnitt (Autor nicht verifiziert): ${it.text}" }.reversed()
    }
    /**
     * A profile matches by its address in the same package or by an explicit binding, and must be
     * enabled. Zero or several matches give null.
     */
    @Synchronized fun verified(c: Context, pkg: String, key: String?) =
        if (key == null) null else all(c).filter { profile ->
            ((profile.pkg == pkg && profile.address == key) ||
                profile.bindings.any { it.pkg == pkg && it.key == key }) && profile.enabled
        }.singleOrNull()

    /**
     * The window is 120 s on elapsedRealtime, so wall-clock changes don't move it. The result is
     * true only if an enabled profile was armed.
     */
    fun arm(c: Context, id: String): Boolean = synchronized(this) {
        get(c, id)?.takeIf(ChatMemoryProfile::enabled)?.let { pending = id to SystemClock.elapsedRealtime() + 120_000 }
    } != null
    /**
     * Single use: pending is cleared before the expiry and package checks, so a mismatched or late
     * call also disarms it.
     */
    @Synchronized fun consume(c: Context, pkg: String): ChatMemoryProfile? {
        val armed = pending ?: return null
        pending = null
        if (SystemClock.elapsedRealtime() >= armed.second) return null
        return get(c, armed.first)?.takeIf { it.enabled && it.pkg == pkg }
    }
    /**
     * Empties all captured history and summaries but keeps notes, preferences and bindings. The
     * blank summary means nothing is archived.
     */
    @Synchronized fun clearRecent(c: Context, id: String) =
        update(c, id) { it.copy(summary = "", summaryAt = 0, recent = emptyList(), imported = emptyList(), summaries = emptyList()) }
    /**
     * The sequence is advanced even when no profile matches, so a sequence read before this call
     * no longer matches in importPortable.
     */
    @Synchronized fun delete(c: Context, id: String) {
        if (pending?.first == id) pending = null
        nextRevision(c)
        write(c, readProfiles(c).filterNot { it.id == id })
    }
    @Synchronized fun deleteForChat(c: Context, pkg: String, key: String) = delete(c, id(pkg, key))

    /**
     * The export includes enabled, address, bindings and revision; importPortable discards them.
     */
    @Synchronized fun portableJson(c: Context): String = encode(readProfiles(c))

    /**
     * Optimistic check: the import applies only if no revision was issued since expectedSequence
     * was read. Profiles whose id already exists are skipped, not merged.
     */
    @Synchronized fun importPortable(c: Context, json: String, expectedSequence: Long): Boolean {
        if (sequence(c) != expectedSequence) return false
        require(JSONArray(json).length() <= MAX_PROFILES)
        val imported = decodePortable(c, json)
        val current = readProfiles(c)
        require(current.size + imported.count { profile -> current.none { it.id == profile.id } } <= MAX_PROFILES)
        require(imported.map { it.id }.distinct().size == imported.size)
        val disabled = imported.filter { profile -> current.none { it.id == profile.id } }
            .map {
                // Las copias importadas quedan inertes: sin activación, dirección ni vínculos.
                it.copy(enabled = false, responder = false, revision = nextRevision(c), address = null, bindings = emptyList())
            }
        write(c, current + disabled)
        return true
    }

    /**
     * Unlike readProfiles, nothing is trimmed or window-filtered. Any invalid profile, or any
     * timestamp later than now, makes the whole import throw.
     */
    private fun decodePortable(c: Context, json: String): List<ChatMemoryProfile> {
        val array = JSONArray(json)
        val nowMillis = System.currentTimeMillis()
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ChatMemoryProfile(item.getString("id"), item.getString("pkg"), item.getString("key"),
                item.getString("alias"), days = item.optInt("days", 1), summary = item.optString("summary"),
                summaryAt = item.optLong("summaryAt"), notes = item.optString("notes"),
                recent = jsonRows(item.optJSONArray("recent")).map { ChatMemoryLine(it.getLong("at"), it.getString("text")) },
                preferredTone = item.optString("tone").takeIf(String::isNotEmpty),
                imported = jsonRows(item.optJSONArray("imported")).map { ImportedExcerpt(it.getLong("at"), it.getString("source"), it.getString("author"), it.getString("text")) },
                summaries = jsonRows(item.optJSONArray("summaries")).map { SummaryRevision(it.getLong("at"), it.getString("text")) },
                replyLength = item.optString("replyLength", "balanced"), intensity = item.optInt("intensity", 1),
                boundaries = item.optString("boundaries"), candidates = item.optInt("candidates", 1)
            ).also {
                validate(it)
                require(it.summaryAt <= nowMillis && it.recent.all { line -> line.at <= nowMillis } &&
                    it.imported.all { excerpt -> excerpt.at <= nowMillis } &&
                    it.summaries.all { revision -> revision.at <= nowMillis })
            }
        }
    }
    /**
     * Runs the same checks as importPortable without the sequence check or any write.
     */
    @Synchronized fun validatePortable(c: Context, json: String) {
        require(JSONArray(json).length() <= MAX_PROFILES)
        val imported = decodePortable(c, json)
        val current = readProfiles(c)
        require(imported.map { it.id }.distinct().size == imported.size)
        require(current.size + imported.count { profile -> current.none { it.id == profile.id } } <= MAX_PROFILES)
    }

    @Synchronized fun sequence(c: Context) = prefs(c).getLong("sequence", 0L)
    /**
     * Wiping every preference would reset the sequence, so the advanced value is written back in
     * the same commit. Sequences observed before clearing therefore cannot match afterwards.
     */
    @Synchronized fun clear(c: Context) {
        pending = null
        val revision = nextRevision(c)
        check(prefs(c).edit().clear().putLong("sequence", revision).commit())
        ChatMemoryCipher.erase(c)
    }
}
