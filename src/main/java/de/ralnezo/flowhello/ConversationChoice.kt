/*
 * Holds at most one pending chat-scope pick, which arm sets and consume takes exactly once. create
 * makes a random key and registers it with AdaptiveStyleStore under an alias. arm looks up that
 * key's scope and records its category, the store revision and a two-minute deadline. consume
 * returns the pick only while package, session, deadline and revision still match. arm and consume
 * are synchronized, so a pick cannot be taken twice.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

internal object ConversationChoice {
    data class Pick(
        val pkg: String,
        val key: String,
        val category: StyleCategory,
        val revision: Long,
        val expires: Long,
        val learnVisible: Boolean,
        val session: Long?,
        val address: String?
    )

    private var pending: Pick? = null

    /**
     * The key is the 64-character hex SHA-256 of a random UUID. Returns null if the alias is
     * blank, chat learning is off, or registerChat returns false.
     */
    fun create(ctx: Context, pkg: String, category: StyleCategory, alias: String): String? {
        if (alias.isBlank() || !AdaptiveStyleStore.settings(ctx).learnChat) return null
        val key = MessageDigest.getInstance("SHA-256").digest(UUID.randomUUID().toString().toByteArray()).toHex()
        return key.takeIf { AdaptiveStyleStore.registerChat(ctx, pkg, category, it, alias.trim()) }
    }

    @Synchronized
    fun arm(ctx: Context, pkg: String, chatKey: String, learnVisible: Boolean = false, session: Long? = null, address: String? = null): Boolean {
        // Cleared first so that every failed arm leaves nothing pending.
        pending = null
        val settings = AdaptiveStyleStore.settings(ctx)
        // learnVisible is accepted only for the com.whatsapp package; days of 0 disables arming.
        if (settings.days == 0 || !settings.learnChat || learnVisible && pkg != "com.whatsapp") return false
        // Only an unambiguous scope for this chat is armed.
        val matches = AdaptiveStyleStore.scopes(ctx).asSequence().filter { it.pkg == pkg && it.chatKey == chatKey }.take(2).toList()
        val category = matches.singleOrNull()?.category ?: return false
        // The deadline is 120 000 ms of elapsedRealtime, which counts from boot and keeps running
        // in sleep.
        pending = Pick(pkg, chatKey, category, AdaptiveStyleStore.revision(ctx), SystemClock.elapsedRealtime() + 120_000L, learnVisible, session, address)
        return true
    }

    @Synchronized
    fun consume(ctx: Context, pkg: String, session: Long, address: String?): Pick? {
        // The pick is removed even when the checks below reject it, so a stale pick never waits
        // for a later call.
        val picked = pending.also { pending = null } ?: return null
        return picked.takeIf {
            it.pkg == pkg &&
                (it.session == null || it.session == session && it.address == address) &&
                SystemClock.elapsedRealtime() < it.expires &&
                it.revision == AdaptiveStyleStore.revision(ctx)
        }
    }

    /**
     * Masks each signed byte to 0..255 and writes two lowercase hex digits, so -1 becomes "ff".
     */
    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
}
