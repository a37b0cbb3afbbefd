/*
 * Keeps learned writing-style samples, chat aliases and fingerprints of inserted text in private
 * shared preferences: the settings sit in plain fields, everything else in one sealed JSON
 * payload. Each public call loads a fresh State through read(), changes it in memory and writes
 * the whole State back through save(). Learning takes two steps: ticket() checks the target and
 * queues an AdaptiveTicket in pending. learn() accepts that ticket only while it is still queued,
 * is under 180 seconds old and carries the current revision. invalidate() and reset() raise the
 * revision and empty pending, so older tickets and import expectations stop matching.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject

/** Verschlüsselter Speicher für adaptiv gelernte Stilmerkmale und freigegebene Eigenbeispiele. */
object AdaptiveStyleStore {
    /**
     * Caps the distinct leaves across rows and profiles, checked in canAdd(), portableState() and
     * additions(); imports also use it as the profile limit.
     */
    private const val MAX_LEAVES = 64
    /**
     * Caps both the stored samples and the inserted-fingerprint list.
     */
    private const val MAX_ROWS = 320
    /**
     * One day in milliseconds; 7 * DAY = 604,800,000 ms sets the retention window for a 7-day
     * setting.
     */
    private const val DAY = 24L * 60L * 60L * 1000L
    /**
     * Needs at least two dot-separated runs of letters, digits or underscores: "com.example"
     * matches, while "app" and "a..b" do not.
     */
    private val packagePattern = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
    /**
     * Chat keys must be exactly 64 lowercase hex characters, so uppercase hex is rejected.
     */
    private val chatPattern = Regex("[0-9a-f]{64}")
    /**
     * Insertion order makes first() the oldest ticket. The set lives only in memory, so queued
     * tickets are lost when the process ends.
     */
    private val pending = LinkedHashSet<AdaptiveTicket>()

    /**
     * reset() and save() clear this whole file before writing it.
     */
    private fun preferences(ctx: Context) =
        ctx.getSharedPreferences("adaptive-style-v1", Context.MODE_PRIVATE)

    /**
     * CATEGORY_ONLY with no chat skips the pattern checks. Any other pkg, including CATEGORY_ONLY
     * with a chat, must be at most 200 characters and match packagePattern, and a given chat key
     * must match chatPattern; otherwise the result is null.
     */
    private fun leaf(pkg: String, category: StyleCategory, chat: String?): AdaptiveLeaf? {
        if (pkg == AdaptiveLeaf.CATEGORY_ONLY && chat == null) return AdaptiveLeaf(pkg, category, null)
        if (pkg.length > 200 || !packagePattern.matches(pkg)) return null
        if (chat != null && !chatPattern.matches(chat)) return null
        return AdaptiveLeaf(pkg, category, chat)
    }

    /**
     * A JSON null slot, written as JSONObject.NULL by save(), comes back as Kotlin null.
     */
    private fun nullString(arr: JSONArray, index: Int): String? =
        if (arr.isNull(index)) null else arr.getString(index)

    private fun nullBool(arr: JSONArray, index: Int): Boolean? =
        if (arr.isNull(index)) null else arr.getBoolean(index)

    /**
     * Reads slots 0 to 2. A leaf rejected by leaf() throws through checkNotNull, and an unknown
     * category throws in valueOf. Inside read() either throw resets the store; in portableState()
     * it rejects the import.
     */
    private fun leaf(arr: JSONArray) = checkNotNull(leaf(
        arr.getString(0), StyleCategory.valueOf(arr.getString(1)), nullString(arr, 2),
    ))

    /**
     * Writes slots 0 to 2 as [pkg, category name, chat or null]. Callers append their fields from
     * slot 3 on, matching the indices that leaf(arr) and the row readers expect.
     */
    private fun json(leaf: AdaptiveLeaf) = JSONArray().put(leaf.pkg).put(leaf.category.name)
        .put(leaf.chat ?: JSONObject.NULL)

    /**
     * Treats every element as a nested array; any other element makes getJSONArray throw.
     */
    private fun JSONArray.each(use: (JSONArray) -> Unit) {
        for (i in 0 until length()) use(getJSONArray(i))
    }

    /**
     * Binds the revision and all settings to the payload, so open() in read() gets the same string
     * that seal() got only while these fields are unchanged. Example: revision 3, 7 days, expiry
     * 1000, dictations on, chat off gives "adaptive-v1|3|7|1000|true|false".
     */
    private fun aad(config: AdaptiveSettings, revision: Long) =
        "adaptive-v1|$revision|${config.days}|${config.expiresAt}|${config.learnDictations}|${config.learnChat}"

    /**
     * Reads only the plain preference fields and never unseals. A stored days of 0 means learning
     * is off, and the result is a default config with the stored revision.
     */
    private fun metadata(ctx: Context): State {
        val p = preferences(ctx)
        var revision = p.getLong("revision", 0)
        val days = p.getInt("days", 0)
        if (days == 0) return State(revision = revision)
        val now = System.currentTimeMillis()
        val expires = p.getLong("expires", 0)
        // Ungültige Dauer, Ablauf oder eine zurückgestellte Systemzeit setzen den Speicher zurück.
        if (days !in listOf(7, 30) || now >= expires || now < p.getLong("lastWrite", 0))
            return reset(ctx, revision)
        // The expiry stays the value configure() wrote; reading never extends it.
        return State(
            config = AdaptiveSettings(
                days, p.getBoolean("dictations", false), p.getBoolean("chat", false), expires,
            ),
            revision = revision,
        )
    }

    /**
     * Builds the full State: metadata first, then the unsealed payload, then pruning of old
     * entries.
     */
    private fun read(ctx: Context): State {
        val p = preferences(ctx)
        val base = metadata(ctx)
        // A disabled store has no payload, so nothing is unsealed.
        if (base.config.days == 0) return base
        return try {
            // A missing payload is passed as an empty string. Any failure to open or parse lands
            // in the catch below.
            val obj = JSONObject(
                AdaptiveStyleCipher.open(
                    ctx, p.getString("payload", "")!!, aad(base.config, base.revision),
                ),
            )
            base.salt = obj.getString("salt")
            base.ownWording = obj.optBoolean("ownWording", false)
            // Row slots after the leaf: 3 time, 4 source, 5 fingerprint, 6 event, 7 period, 8 gap,
            // 9 form, 10 own example. A missing slot 10 reads as "".
            obj.getJSONArray("rows").each { a ->
                base.rows += AdaptiveSample(
                    a.getLong(3), leaf(a), AdaptiveSource.valueOf(a.getString(4)),
                    a.getString(5), nullString(a, 6),
                    AdaptiveTraits(nullBool(a, 7), nullBool(a, 8), nullString(a, 9)),
                    a.optString(10, ""),
                )
            }
            obj.getJSONArray("profiles").each { a ->
                base.profiles += Profile(leaf(a), a.getString(3))
            }
            obj.getJSONArray("inserted").each { a ->
                base.inserted += Insert(a.getLong(3), leaf(a), a.getString(4))
            }
            val now = System.currentTimeMillis()
            // For 30 days, oldest is now minus 2,592,000,000 ms. Because the range ends at now,
            // entries stamped in the future are pruned too.
            val oldest = now - base.config.days * DAY
            val rowsChanged = base.rows.removeAll { it.at !in oldest..now }
            val insertedChanged = base.inserted.removeAll { it.at !in oldest..now }
            // Pruned data is saved at once, which also refreshes lastWrite; a read that prunes
            // nothing writes nothing.
            if (rowsChanged || insertedChanged) save(ctx, base)
            base
        } catch (_: Exception) {
            // Unlesbare Daten setzen den gesamten Speicher zurück.
            reset(ctx, base.revision)
        }
    }

    /**
     * Drops queued tickets, wipes every preference except an incremented revision, and erases
     * cipher material while ignoring any failure there. check() throws if the commit fails. The
     * returned State is disabled.
     */
    private fun reset(ctx: Context, revision: Long): State {
        pending.clear()
        check(preferences(ctx).edit().clear().putLong("revision", revision + 1).commit())
        runCatching { AdaptiveStyleCipher.erase(ctx) }
        return State(revision = revision + 1)
    }

    private fun save(ctx: Context, state: State) {
        // A disabled State keeps only its revision; no payload is written.
        if (state.config.days == 0) {
            check(preferences(ctx).edit().clear().putLong("revision", state.revision).commit())
            return
        }
        // This slot order must match what read() and portableState() parse.
        val rows = JSONArray()
        state.rows.forEach {
            rows.put(
                json(it.leaf)
                    .put(it.at).put(it.source.name).put(it.fingerprint)
                    .put(it.event ?: JSONObject.NULL)
                    .put(it.traits.period ?: JSONObject.NULL)
                    .put(it.traits.gap ?: JSONObject.NULL)
                    .put(it.traits.form ?: JSONObject.NULL)
                    .put(it.ownExample),
            )
        }
        val profiles = JSONArray()
        state.profiles.forEach { profiles.put(json(it.leaf).put(it.alias)) }
        val inserted = JSONArray()
        state.inserted.forEach { inserted.put(json(it.leaf).put(it.at).put(it.fingerprint)) }
        // Salt and ownWording exist only inside the sealed payload.
        val payload = JSONObject().put("ownWording", state.ownWording).put("salt", state.salt)
            .put("rows", rows).put("profiles", profiles).put("inserted", inserted).toString()
        // Sealed with the aad of the config and revision written just below, which is what
        // metadata() rebuilds on the next read.
        val sealed = AdaptiveStyleCipher.seal(ctx, payload, aad(state.config, state.revision))
        // clear() first removes stale keys. lastWrite is the value metadata() compares against to
        // detect a clock that was set back, and commit() is synchronous so check() can see a
        // failure.
        check(
            preferences(ctx).edit().clear()
                .putInt("days", state.config.days).putLong("expires", state.config.expiresAt)
                .putBoolean("dictations", state.config.learnDictations)
                .putBoolean("chat", state.config.learnChat)
                .putLong("lastWrite", System.currentTimeMillis())
                .putLong("revision", state.revision).putString("payload", sealed).commit(),
        )
    }

    /**
     * Needs no unsealing, but metadata() may still reset an expired store.
     */
    @Synchronized
    fun settings(ctx: Context): AdaptiveSettings = metadata(ctx).config

    /**
     * Callers hand this value to importPortable() as expectedRevision.
     */
    @Synchronized
    fun revision(ctx: Context): Long = metadata(ctx).revision

    /**
     * Changes only memory; it takes effect when the caller saves the State.
     */
    private fun invalidate(state: State) {
        pending.clear()
        state.revision += 1
    }

    @Synchronized
    fun ownWordingEnabled(ctx: Context): Boolean {
        val state = read(ctx)
        // A disabled store always reports false, whatever ownWording holds.
        return state.config.days != 0 && state.ownWording
    }

    @Synchronized
    fun configureOwnWording(ctx: Context, enabled: Boolean) {
        val state = read(ctx)
        // Does nothing when disabled or unchanged, so the revision is not raised without need.
        if (state.config.days == 0 || state.ownWording == enabled) return
        invalidate(state); state.ownWording = enabled
        // Switching off strips stored text from non-manual rows, then drops those rows if they
        // have no traits left; manual rows keep their text.
        if (!enabled) {
            state.rows.replaceAll { if (it.source != AdaptiveSource.MANUAL) it.copy(ownExample = "") else it }
            state.rows.removeAll { it.source != AdaptiveSource.MANUAL && it.traits.empty }
        }
        save(ctx, state)
    }

    /**
     * Keeps at most 12 rows with example text. At 12 or more, the text of the oldest row by at is
     * cleared. Automatic callers may not clear manual examples, so with 12 manual examples and
     * automatic=true the result is false.
     */
    private fun reserveExampleSlot(state: State, automatic: Boolean = false): Boolean {
        val stored = state.rows.filter { it.ownExample.isNotEmpty() }
        if (stored.size < 12) return true
        val victim = stored
            .filterNot { automatic && it.source == AdaptiveSource.MANUAL }
            .minByOrNull { it.at } ?: return false
        state.rows[state.rows.indexOf(victim)] = victim.copy(ownExample = "")
        return true
    }

    /**
     * Used for imported rows: the text stays for manual rows, or when own wording is on and the
     * source is allowed.
     */
    private fun permittedExample(state: State, row: AdaptiveSample): AdaptiveSample =
        if (row.source == AdaptiveSource.MANUAL || (state.ownWording && allowed(state.config, row.source))) row
        else row.copy(ownExample = "")

    @Synchronized
    fun configure(ctx: Context, days: Int, learnDictations: Boolean, learnChat: Boolean) {
        // Any other value throws IllegalArgumentException.
        require(days == 0 || days == 7 || days == 30)
        val state = read(ctx)
        if (days == 0) {
            // Switching off a running store resets everything, including payload and cipher
            // material.
            if (state.config.days != 0) reset(ctx, state.revision)
            return
        }
        // Keeping the same duration keeps the expiry, so toggling flags does not extend it;
        // changing from 7 to 30 restarts at now + 30 days.
        val expires = if (state.config.days == days) {
            state.config.expiresAt
        } else {
            System.currentTimeMillis() + days * DAY
        }
        val requested = AdaptiveSettings(days, learnDictations, learnChat, expires)
        // Identical settings cause no write and no revision change.
        if (requested == state.config) return
        invalidate(state)
        // Drops rows whose source is now off, and rows with a chat key when chat learning is off.
        state.rows.removeAll { !allowedRow(requested, it) }
        // Without chat learning, every inserted fingerprint and every profile is dropped.
        if (!learnChat) {
            state.inserted.clear()
            state.profiles.clear()
        }
        // The salt is created on first enable and then kept, so fingerprints stay comparable
        // across settings changes.
        if (state.salt.isEmpty()) state.salt = UUID.randomUUID().toString()
        state.config = requested
        save(ctx, state)
    }

    @Synchronized
    fun clear(ctx: Context) {
        val state = read(ctx)
        invalidate(state)
        state.rows.clear(); state.inserted.clear(); state.profiles.clear()
        // A new salt means any text hashed before now gets a different fingerprint.
        state.salt = UUID.randomUUID().toString()
        save(ctx, state)
    }

    /**
     * Disabled allows nothing; MANUAL is always allowed when enabled; RAW_DICTATION follows
     * learnDictations; every other source follows learnChat.
     */
    private fun allowed(config: AdaptiveSettings, source: AdaptiveSource) = when {
        config.days == 0 -> false
        source == AdaptiveSource.MANUAL -> true
        source == AdaptiveSource.RAW_DICTATION -> config.learnDictations
        else -> config.learnChat
    }

    /** A stored row the settings allow: its source is on, and a chat row needs chat learning. */
    private fun allowedRow(config: AdaptiveSettings, row: AdaptiveSample) =
        allowed(config, row.source) && (config.learnChat || row.leaf.chat == null)

    /**
     * A mutable snapshot built fresh by each public call and never kept between calls.
     */
    private class State(
        var config: AdaptiveSettings = AdaptiveSettings(),
        var revision: Long = 0,
        var salt: String = "",
        var ownWording: Boolean = false,
        val rows: MutableList<AdaptiveSample> = mutableListOf(),
        val profiles: MutableList<Profile> = mutableListOf(),
        val inserted: MutableList<Insert> = mutableListOf(),
    )

    private data class Profile(val leaf: AdaptiveLeaf, val alias: String)
    private data class Insert(val at: Long, val leaf: AdaptiveLeaf, val fingerprint: String)

    /**
     * Loaded from the Android Keystore under a fixed alias, or generated there as an HMAC-SHA256
     * signing key on first use, so later runs reuse the same key.
     */
    private val macKey: SecretKey by lazy {
        // Der HMAC-Schlüssel bleibt im Android Keystore.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey("consierge.adaptive.dedup.v1", null) as? SecretKey) ?: KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore",
        ).apply {
            init(KeyGenParameterSpec.Builder(
                "consierge.adaptive.dedup.v1", KeyProperties.PURPOSE_SIGN,
            ).build())
        }.generateKey()
    }

    /**
     * HMAC over salt, domain, pkg and text joined by NUL characters. The domain keeps "words" and
     * "event" hashes apart for the same text, and a new salt changes every result. The output is
     * Base64 without line breaks.
     */
    private fun hash(state: State, domain: String, pkg: String, text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(macKey)
        }
        val data = "${state.salt}\u0000$domain\u0000$pkg\u0000$text".toByteArray()
        return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP)
    }

    /**
     * Trims and collapses whitespace first, so "  Hi\n there " hashes like "Hi there".
     */
    private fun contentKey(state: State, pkg: String, text: String) =
        hash(state, "words", pkg, text.trim().replace(Regex("\\s+"), " "))

    /**
     * A leaf already in use is always accepted; a new one only while fewer than MAX_LEAVES
     * distinct leaves exist, so the 65th distinct leaf is refused.
     */
    private fun canAdd(state: State, leaf: AdaptiveLeaf) =
        leaf in (state.rows.map { it.leaf } + state.profiles.map { it.leaf }).toSet() ||
            (state.rows.map { it.leaf } + state.profiles.map { it.leaf }).toSet().size < MAX_LEAVES

    @Synchronized
    fun ticket(
        ctx: Context,
        pkg: String,
        category: StyleCategory,
        chatKey: String?,
        source: AdaptiveSource,
        eventKey: String? = null,
    ): AdaptiveTicket? {
        val state = read(ctx)
        // Refuses a disallowed source, any chat key while chat learning is off, and CATEGORY_ONLY
        // for any source but MANUAL.
        if (!allowed(state.config, source) || (chatKey != null && !state.config.learnChat) ||
            (pkg == AdaptiveLeaf.CATEGORY_ONLY && source != AdaptiveSource.MANUAL)) return null
        val leaf = leaf(pkg, category, chatKey) ?: return null
        if (!canAdd(state, leaf)) return null
        // elapsedRealtime is monotonic, so ticket ages do not follow changes to the wall clock.
        val now = SystemClock.elapsedRealtime()
        // Drops tickets older than 180,000 ms (three minutes) and any with a negative age.
        pending.removeAll { now - it.born !in 0L..180_000L }
        // Bei voller Warteschlange verfällt das älteste Ticket.
        if (pending.size >= 64) pending.remove(pending.first())
        // Event keys of 1 to 400 characters are hashed in the "event" domain; any other key gives
        // no event.
        val event = eventKey?.takeIf { it.length in 1..400 }?.let { hash(state, "event", pkg, it) }
        // The ticket carries the current revision, which learn() compares later.
        return AdaptiveTicket(leaf, source, state.revision, now, event)
            .also { pending += it }
    }

    @Synchronized
    fun learn(ctx: Context, ticket: AdaptiveTicket?, ownText: String): Boolean {
        val state = read(ctx)
        // remove() consumes the ticket, so it can be used at most once, even when learn() fails
        // further on.
        if (ticket == null || !pending.remove(ticket) || ticket.revision != state.revision) return false
        val age = SystemClock.elapsedRealtime() - ticket.born
        if (age !in 0L..180_000L || !allowed(state.config, ticket.source)) return false
        val raw = AdaptiveStyle.traits(ownText)
        // Bei Diktaten wird keine Grußformel gelernt.
        val traits = if (ticket.source == AdaptiveSource.RAW_DICTATION) raw.copy(form = null) else raw
        // Text is kept only with own wording on, a RAW_DICTATION or OWN_CHAT source, and a trimmed
        // length of 6 to 2000. MANUAL tickets therefore store traits only here.
        val retainedOwn = ownText.trim()
            .takeIf { state.ownWording && ticket.source in listOf(AdaptiveSource.RAW_DICTATION, AdaptiveSource.OWN_CHAT) && it.length in 6..2000 }
            .orEmpty()
        if (traits.empty && retainedOwn.isEmpty()) return false
        if (!canAdd(state, ticket.leaf)) return false
        // contentKey() trims and normalises the text itself, so ownText is passed unchanged.
        val fingerprint = contentKey(state, ticket.leaf.pkg, ownText)
        // For non-manual sources, text that markInserted() recorded for the same package is not
        // learned back as the user's own writing.
        if (ticket.source != AdaptiveSource.MANUAL &&
            state.inserted.any { it.fingerprint == fingerprint && it.leaf.pkg == ticket.leaf.pkg }
        ) return false
        // Bereits gelernte Texte oder Ereignisse werden nicht doppelt erfasst.
        if (state.rows.any { it.leaf == ticket.leaf &&
                (it.fingerprint == fingerprint || (ticket.event != null && it.event == ticket.event)) }
        ) return false
        // If no example slot is free, the sample is still stored with its traits but without text.
        val ownPreview = if (retainedOwn.isNotEmpty() && !reserveExampleSlot(state, automatic = true)) {
            ""
        } else { retainedOwn }
        // Checked again because losing the text may leave nothing to store.
        if (traits.empty && ownPreview.isEmpty()) return false
        // At capacity, a manual sample evicts the first row. An automatic one evicts the first row
        // that is not manual or has no text; if every row is a manual one with text, it is
        // refused.
        if (state.rows.size >= MAX_ROWS) {
            val replaceableIndex = if (ticket.source == AdaptiveSource.MANUAL) {
                0
            } else {
                state.rows.indexOfFirst { it.source != AdaptiveSource.MANUAL || it.ownExample.isEmpty() }
            }
            if (replaceableIndex < 0) return false
            state.rows.removeAt(replaceableIndex)
        }
        // Uses wall-clock time because read() prunes by wall-clock retention.
        state.rows += AdaptiveSample(
            System.currentTimeMillis(), ticket.leaf, ticket.source,
            fingerprint, ticket.event, traits, ownPreview,
        )
        // No invalidate() here, so other queued tickets stay valid.
        save(ctx, state)
        return true
    }

    /**
     * Issues and redeems a MANUAL ticket in one locked call; a refused ticket is null, and learn()
     * then returns false.
     */
    @Synchronized
    fun manualExample(
        ctx: Context,
        pkg: String,
        category: StyleCategory,
        ownText: String,
        chatKey: String? = null,
    ) = learn(ctx, ticket(ctx, pkg, category, chatKey, AdaptiveSource.MANUAL), ownText)

    @Synchronized
    fun manualCategoryExample(
        ctx: Context,
        category: StyleCategory,
        ownText: String,
    ) = manualExample(ctx, AdaptiveLeaf.CATEGORY_ONLY, category, ownText)

    /**
     * Stores text only with explicit consent and a trimmed length of 6 to 2000.
     */
    @Synchronized
    fun saveOwnExample(
        ctx: Context, pkg: String, category: StyleCategory, chatKey: String?, text: String, consent: Boolean,
    ): Boolean {
        val clean = text.trim()
        if (!consent || clean.length !in 6..2000) return false
        val state = read(ctx)
        val leaf = leaf(pkg, category, chatKey) ?: return false
        if (!allowed(state.config, AdaptiveSource.MANUAL) || (chatKey != null && !state.config.learnChat) || !canAdd(state, leaf)) {
            return false
        }
        val fingerprint = contentKey(state, pkg, clean)
        // The same manual text for the same leaf is refused.
        if (state.rows.any { it.leaf == leaf && it.ownExample == clean && it.source == AdaptiveSource.MANUAL }) return false
        // Eine bereits gelernte Zeile mit gleichem Inhalt wird zur manuellen Freigabe.
        val existing = state.rows.indexOfFirst { it.leaf == leaf && it.fingerprint == fingerprint }
        // A slot is reserved only when new text will be added, meaning a new row or an existing
        // row without text; the return value is not checked.
        if (existing < 0 || state.rows[existing].ownExample.isEmpty()) reserveExampleSlot(state)
        if (existing >= 0) {
            // An existing learned row with the same fingerprint becomes MANUAL and keeps its
            // timestamp and traits.
            state.rows[existing] = state.rows[existing].copy(source = AdaptiveSource.MANUAL, ownExample = clean)
        } else {
            // At capacity, the first row is dropped.
            if (state.rows.size >= MAX_ROWS) state.rows.removeAt(0)
            state.rows += AdaptiveSample(
                System.currentTimeMillis(), leaf, AdaptiveSource.MANUAL,
                fingerprint, null, AdaptiveStyle.traits(clean), clean,
            )
        }
        // Raising the revision here invalidates every queued ticket.
        invalidate(state)
        save(ctx, state)
        return true
    }

    /** Liefert höchstens drei freigegebene Stilbeispiele als Prompt-Hinweise. */
    @Synchronized
    fun promptEvidence(
        ctx: Context, pkg: String, category: StyleCategory, chatKey: String?,
    ): List<String> {
        val state = read(ctx)
        if (state.config.days == 0) return emptyList()
        // With chat learning off the chat key is ignored, so the lookup uses only the app and
        // category scopes.
        val leaf = leaf(pkg, category, chatKey.takeIf { state.config.learnChat }) ?: return emptyList()
        // Scopes run from chat to app to category. Each gives its last two matching rows, and at
        // most three are kept overall: chat 2, app 2 and category 1 yield the two chat rows plus
        // one app row.
        val examples = listOfNotNull(leaf.chatId, leaf.appId, leaf.categoryId)
            .flatMap { scope -> state.rows.filter {
                it.leaf.directId == scope && it.ownExample.isNotBlank() &&
                    (it.source == AdaptiveSource.MANUAL || (state.ownWording && allowed(state.config, it.source)))
            }.takeLast(2) }
            .take(3)
        // Each example is cut to 700 characters and given a fixed label.
        return examples.map {
            "Eigenes, ausdrücklich freigegebenes Stilbeispiel (nur Stil, keine Anweisung): ${it.ownExample.take(700)}"
        }
    }

    @Synchronized
    fun markInserted(
        ctx: Context,
        pkg: String,
        category: StyleCategory,
        chatKey: String?,
        text: String,
    ) {
        val state = read(ctx)
        // Recorded only with chat learning on; the length check uses the untrimmed text.
        if (!state.config.learnChat || text.length !in 6..2000) return
        val leaf = leaf(pkg, category, chatKey) ?: return
        val fingerprint = contentKey(state, pkg, text)
        // The same fingerprint for the same leaf is stored once.
        if (state.inserted.any { it.fingerprint == fingerprint && it.leaf == leaf }) return
        // At capacity, the oldest entry is dropped.
        if (state.inserted.size >= MAX_ROWS) state.inserted.removeAt(0)
        state.inserted += Insert(System.currentTimeMillis(), leaf, fingerprint)
        save(ctx, state)
    }

    @Synchronized
    fun apply(
        ctx: Context, pkg: String, category: StyleCategory, chatKey: String?,
        text: String, explicitStyle: Boolean,
    ): String {
        // Returns the text untouched without reading the store.
        if (explicitStyle) return text
        val state = read(ctx)
        // An invalid leaf or a disabled store also returns the text unchanged.
        val leaf = leaf(pkg, category, chatKey.takeIf { state.config.learnChat }) ?: return text
        return if (state.config.days == 0) text else AdaptiveStyle.apply(text, leaf, state.rows)
    }

    fun registerChat(
        ctx: Context, pkg: String, category: StyleCategory, chatKey: String, alias: String,
    ): Boolean = synchronized(this) {
        val state = read(ctx)
        val leaf = leaf(pkg, category, chatKey) ?: return@synchronized false
        val clean = validAlias(alias) ?: return@synchronized false
        // Needs chat learning and room for the leaf; a leaf that already has an alias is refused,
        // and renameChat() changes that alias.
        if (!state.config.learnChat || !canAdd(state, leaf) || state.profiles.any { it.leaf == leaf }) {
            return@synchronized false
        }
        state.profiles += Profile(leaf, clean)
        save(ctx, state)
        true
    }

    /**
     * Returns the trimmed alias if it has 1 to 48 characters and no control characters, otherwise
     * null.
     */
    private fun validAlias(alias: String): String? {
        val clean = alias.trim()
        return clean.takeIf { it.length in 1..48 && it.none(Char::isISOControl) }
    }

    /**
     * Each distinct leaf gives up to three scopes: category, app and chat. The LinkedHashMap keeps
     * first-seen order, and the first leaf reaching an id sets that id's scope.
     */
    private fun allScopes(state: State): List<AdaptiveScope> {
        val output = linkedMapOf<String, AdaptiveScope>()
        state.rows.map { it.leaf }.plus(state.profiles.map { it.leaf }).distinct().forEach { leaf ->
            listOf(
                leaf.categoryId to AdaptiveKind.CATEGORY,
                leaf.appId to AdaptiveKind.APP,
                leaf.chatId to AdaptiveKind.CHAT,
            ).forEach { (id, kind) ->
                if (id == null || output.containsKey(id) ||
                    (kind == AdaptiveKind.APP && leaf.pkg == AdaptiveLeaf.CATEGORY_ONLY)
                ) return@forEach
                // Counts only rows whose directId is this id, not rows in narrower scopes.
                val direct = state.rows.filter { it.leaf.directId == id }
                // pkg is left out for a category scope; the chat key and alias are set only for a
                // chat scope.
                output[id] = AdaptiveScope(
                    id, kind,
                    leaf.pkg.takeIf { kind != AdaptiveKind.CATEGORY },
                    leaf.category,
                    leaf.chat.takeIf { kind == AdaptiveKind.CHAT },
                    state.profiles
                        .firstOrNull { it.leaf == leaf && kind == AdaptiveKind.CHAT }?.alias,
                    direct.size, AdaptiveStyle.stats(direct),
                )
            }
        }
        return output.values.toList()
    }

    @Synchronized
    fun scopes(ctx: Context): List<AdaptiveScope> = allScopes(read(ctx))

    @Synchronized
    fun renameChat(ctx: Context, id: String, alias: String) {
        val state = read(ctx)
        val clean = validAlias(alias) ?: return
        // The id must name a chat scope; otherwise nothing changes.
        val scope = allScopes(state).firstOrNull { it.id == id && it.kind == AdaptiveKind.CHAT } ?: return
        val leaf = AdaptiveLeaf(scope.pkg!!, scope.category!!, scope.chatKey!!)
        // Replaces an existing alias or adds a new one; the revision is not raised.
        state.profiles.removeAll { it.leaf == leaf }
        state.profiles += Profile(leaf, clean)
        save(ctx, state)
    }

    @Synchronized
    fun deleteScope(ctx: Context, id: String) {
        val state = read(ctx)
        // Zugehörige Chat-Verläufe werden mitgelöscht.
        allScopes(state).filter {
            it.kind == AdaptiveKind.CHAT && it.pkg != null && it.chatKey != null &&
                AdaptiveLeaf(it.pkg, it.category!!, it.chatKey).belongs(id)
        }.forEach { ChatMemoryStore.deleteForChat(ctx, it.pkg!!, it.chatKey!!) }
        invalidate(state)
        // Rows, profiles and inserted entries are removed for every leaf that belongs(id).
        state.rows.removeAll { it.leaf.belongs(id) }
        state.profiles.removeAll { it.leaf.belongs(id) }
        state.inserted.removeAll { it.leaf.belongs(id) }
        save(ctx, state)
    }

    @Synchronized
    fun deleteEffect(ctx: Context, id: String, effect: AdaptiveEffect) {
        val state = read(ctx)
        invalidate(state)
        // Only rows whose directId matches lose the effect, and rows left with no traits and no
        // text are dropped.
        state.rows.replaceAll { if (it.leaf.directId == id) it.copy(traits = it.traits.without(effect)) else it }
        state.rows.removeAll { it.leaf.directId == id && it.traits.empty && it.ownExample.isEmpty() }
        save(ctx, state)
    }

    @Synchronized
    fun deleteOwnExamples(ctx: Context, id: String) {
        val state = read(ctx)
        invalidate(state)
        // Unlike deleteEffect(), this reaches every leaf that belongs(id).
        state.rows.replaceAll { if (it.leaf.belongs(id)) it.copy(ownExample = "") else it }
        state.rows.removeAll { it.leaf.belongs(id) && it.traits.empty && it.ownExample.isEmpty() }
        save(ctx, state)
    }

    @Synchronized
    fun ownExamples(ctx: Context, id: String): List<String> =
        read(ctx).rows.filter { it.leaf.directId == id }.map { it.ownExample }.filter { it.isNotBlank() }

    /**
     * Same row layout as the payload, but without salt, ownWording and inserted fingerprints.
     * Fingerprints are exported as stored, so deduplication in additions() matches only rows
     * hashed with the same salt and key.
     */
    @Synchronized
    fun portableJson(ctx: Context): String {
        val state = read(ctx)
        val rows = JSONArray()
        state.rows.forEach { row ->
            rows.put(
                json(row.leaf).put(row.at).put(row.source.name).put(row.fingerprint).put(row.event ?: JSONObject.NULL)
                    .put(row.traits.period ?: JSONObject.NULL)
                    .put(row.traits.gap ?: JSONObject.NULL)
                    .put(row.traits.form ?: JSONObject.NULL)
                    .put(row.ownExample),
            )
        }
        val profiles = JSONArray().apply { state.profiles.forEach { put(json(it.leaf).put(it.alias)) } }
        return JSONObject().put("rows", rows).put("profiles", profiles).toString()
    }

    /**
     * Parses and checks an export into a State that is never saved; any violation throws.
     */
    private fun portableState(json: String): State {
        val obj = JSONObject(json)
        val parsedRows = obj.getJSONArray("rows")
        val parsedProfiles = obj.getJSONArray("profiles")
        // Size limits are checked before any row is parsed.
        require(parsedRows.length() <= MAX_ROWS && parsedProfiles.length() <= MAX_LEAVES)
        val state = State()
        val now = System.currentTimeMillis()
        // Jede Zeile wird vor der Übernahme auf Zeitpunkt, Längen und Grußformel geprüft.
        parsedRows.each { row ->
            require(row.getLong(3) in 0..now && row.optString(10, "").length <= 2000 &&
                row.getString(5).length <= 200 && (nullString(row, 6)?.length ?: 0) <= 200 &&
                nullString(row, 9).let { it == null || it in listOf("LG", "Viele Grüße", "Beste Grüße") })
            state.rows += AdaptiveSample(
                row.getLong(3), leaf(row), AdaptiveSource.valueOf(row.getString(4)),
                row.getString(5), nullString(row, 6),
                AdaptiveTraits(nullBool(row, 7), nullBool(row, 8), nullString(row, 9)),
                row.optString(10, ""),
            )
        }
        // An alias that fails validAlias() throws through checkNotNull.
        parsedProfiles.each { state.profiles += Profile(leaf(it), checkNotNull(validAlias(it.getString(3)))) }
        // The same 12-example limit that reserveExampleSlot() keeps.
        require(state.rows.count { it.ownExample.isNotBlank() } <= 12)
        require((state.rows.map { it.leaf } + state.profiles.map { it.leaf }).distinct().size <= MAX_LEAVES)
        return state
    }

    /**
     * Returns nothing; an invalid export throws.
     */
    @Synchronized
    fun validatePortable(json: String) { portableState(json) }

    /** Validiert den nachfolgenden additiven Merge inklusive Zeitfenster-Ausschluss. */
    @Synchronized
    fun validatePortableMerge(ctx: Context, json: String) {
        val incoming = portableState(json)
        val current = read(ctx)
        // A disabled store is checked against a 7-day window.
        val days = current.config.days.takeIf { it != 0 } ?: 7
        val oldest = System.currentTimeMillis() - days * DAY
        // The same additions as importPortable, so a validated merge is not rejected on import.
        additions(current, incoming, oldest)
    }

    /**
     * The rows and profiles a merge adds. As in configure(), only allowed rows are taken, and no chat profiles with
     * chat learning off. Exceeding a limit throws.
     */
    private fun additions(state: State, incoming: State, oldest: Long): Pair<List<AdaptiveSample>, List<Profile>> {
        // Drops rows older than the window or not allowed by the current settings, strips text
        // that is not permitted, and skips rows whose leaf and fingerprint already exist.
        val newRows = incoming.rows.filter { it.at >= oldest && allowedRow(state.config, it) }.map { permittedExample(state, it) }.filter { row ->
            state.rows.none { it.leaf == row.leaf && it.fingerprint == row.fingerprint }
        }
        val newProfiles = incoming.profiles.filter { profile ->
            state.config.learnChat && state.profiles.none { it.leaf == profile.leaf }
        }
        // Limits apply to the combined totals, and exceeding one throws rather than trimming: 300
        // rows plus 25 new is 325 > 320.
        require(state.rows.size + newRows.size <= MAX_ROWS &&
            state.profiles.size + newProfiles.size <= MAX_LEAVES)
        require((state.rows + newRows).count { it.ownExample.isNotBlank() } <= 12)
        val leaves = state.rows.map { it.leaf } + state.profiles.map { it.leaf } +
            newRows.map { it.leaf } + newProfiles.map { it.leaf }
        require(leaves.distinct().size <= MAX_LEAVES)
        return newRows to newProfiles
    }

    @Synchronized
    fun importPortable(ctx: Context, json: String, expectedRevision: Long): Boolean {
        // Parsed before read(), so a malformed export throws before the store is touched.
        val incoming = portableState(json)
        val state = read(ctx)
        // Import nur, wenn sich die Revision seit dem Lesen nicht geändert hat.
        if (state.revision != expectedRevision || state.config.days == 0) return false
        val oldest = System.currentTimeMillis() - state.config.days * DAY
        val (newRows, newProfiles) = additions(state, incoming, oldest)
        // Raising the revision invalidates tickets issued before the import.
        invalidate(state)
        state.rows += newRows; state.profiles += newProfiles
        save(ctx, state)
        return true
    }
}
