/*
 * Holds the dictation history in memory, drops entries once HistoryPolicy reports no remaining
 * time, and in DAY mode mirrors the list to SharedPreferences through HistoryCipher. Callers take
 * a Ticket before dictating and hand it to record, which ignores it if the mode or generation
 * changed in between. Public reads and writes first call load, which decrypts the stored payload
 * once and then prunes expired entries. They then call schedule, which posts a main-thread
 * runnable and, in DAY mode, an alarm for the earliest expiry. Both of those timers come back
 * through maintain.
 */
package de.ralnezo.flowhello

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

/** Recently dictated texts. In day mode the list is also kept encrypted in SharedPreferences. */
object RecentDictations {
    /**
     * Used only as the boolean key read from the "hello" preferences and passed to
     * HistoryMode.read.
     */
    private const val key = "recentDictations"
    private const val modeKey = "mode"
    private const val file = "consierge.history"
    private const val payload = "encrypted"
    private val entries = mutableListOf<HistoryEntry>()
    private val handler = Handler(Looper.getMainLooper())
    private var foregroundExpiry: Runnable? = null
    /**
     * Trigger time of the registered alarm on the elapsed-realtime clock; 0 means none is
     * registered.
     */
    private var scheduled = 0L
    /**
     * Raised on each mode change and each clock-change wipe, so any Ticket issued earlier no
     * longer matches ticket().
     */
    private var generation = 0L
    /**
     * Once true, load never decrypts the payload again, even if a later mode is DAY.
     */
    private var initialized = false
    var storageIssue = false
        private set
    var onChange: (() -> Unit)? = null

    data class Ticket(val mode: HistoryMode, val generation: Long)

    private fun prefs(c: Context) = c.getSharedPreferences(file, Context.MODE_PRIVATE)
    fun mode(c: Context) = HistoryMode.read(
        prefs(c).getString(modeKey, null),
        c.getSharedPreferences("hello", Context.MODE_PRIVATE).getBoolean(key, false),
    )

    private fun now(c: Context) = HistoryTime(
        System.currentTimeMillis(), SystemClock.elapsedRealtime(),
        Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -1),
    )

    fun ticket(c: Context): Ticket? = mode(c).takeIf { it != HistoryMode.OFF }?.let { Ticket(it, generation) }

    fun setMode(c: Context, next: HistoryMode): Boolean {
        if (next == mode(c)) return true
        // Any mode change drops the stored history together with its key.
        if (!prefs(c).edit().putString(modeKey, next.name).remove(payload).commit()) return false
        // Bumping generation here makes record reject dictations that began under the old mode.
        entries.clear(); initialized = true; generation += 1; storageIssue = false
        try { HistoryCipher.eraseKey() } catch (e: Throwable) {}
        schedule(c, next); onChange?.invoke(); return true
    }

    private fun load(c: Context, mode: HistoryMode) {
        if (!initialized) {
            initialized = true
            if (mode == HistoryMode.DAY) prefs(c).getString(payload, null)?.let {
                // A payload that fails to decrypt is removed along with its key, and the list
                // stays empty.
                try { entries += HistoryCipher.decrypt(it) } catch (e: Exception) { clearDisk(c); storageIssue = true }
            }
        }
        val current = now(c); val before = entries.size
        entries.removeAll { HistoryPolicy.remaining(it.time, current, mode) == 0L }
        // Disk is rewritten only when pruning actually removed something.
        if (entries.size != before) persist(c, mode)
    }

    fun list(c: Context): List<HistoryEntry> {
        val mode = mode(c); load(c, mode); schedule(c, mode)
        // record appends, so reversing puts the newest entry first.
        return entries.asReversed().toList()
    }

    fun record(
        c: Context, ticket: Ticket?, text: String, app: String, server: Boolean,
        edit: String, finishMs: Long,
    ) {
        // Tickets are compared by mode and generation, so any mode switch or wipe since the ticket
        // was taken discards this text.
        if (ticket == null || ticket != this.ticket(c) || text.isBlank()) return
        if (text.length > 16384) { storageIssue = true; return }
        val mode = ticket.mode; load(c, mode); val current = now(c)
        // If an entry recorded now would already have no time left under this mode, nothing is
        // stored.
        if (HistoryPolicy.remaining(current, current, mode) == 0L) { storageIssue = true; return }
        entries += HistoryEntry(UUID.randomUUID().toString(), text, app, current, server, edit, finishMs)
        // Trims from the front, where the oldest entries are: with limit 3 and a fourth entry
        // added, index 0 is removed.
        while (entries.size > mode.limit) entries.removeAt(0)
        persist(c, mode); schedule(c, mode); onChange?.invoke()
    }

    fun delete(c: Context, id: String?) {
        val mode = mode(c); load(c, mode)
        // A null id removes every entry.
        entries.removeAll { id == null || it.id == id }
        persist(c, mode); schedule(c, mode); onChange?.invoke()
    }

    private fun clearDisk(c: Context) {
        prefs(c).edit().remove(payload).commit()
        try { HistoryCipher.eraseKey() } catch (e: Throwable) {}
    }

    private fun persist(c: Context, mode: HistoryMode) {
        if (mode != HistoryMode.DAY) return
        try {
            if (entries.isEmpty()) { clearDisk(c); return }
            if (!prefs(c).edit().putString(payload, HistoryCipher.encrypt(entries)).commit())
                throw IllegalStateException("Check failed.")
        } catch (e: Exception) {
            // Memory is cleared too, so the list never holds entries that failed to reach disk.
            clearDisk(c); entries.clear(); storageIssue = true
        }
    }

    fun maintain(c: Context, clockChanged: Boolean = false) {
        val mode = mode(c)
        // Wall-clock/boot changes make old durations ambiguous, so everything is dropped.
        if (clockChanged) {
            entries.clear(); initialized = true; generation += 1
            if (mode == HistoryMode.DAY) clearDisk(c)
        } else load(c, mode)
        // Resetting scheduled forces the alarm to be registered again even if its trigger is
        // unchanged.
        scheduled = 0L; schedule(c, mode); onChange?.invoke()
    }

    private fun schedule(context: Context, mode: HistoryMode) {
        val app = context.applicationContext
        val current = now(app)
        // With elapsed 10000 and a smallest remaining time of 5000, next is 15000 and the runnable
        // fires after 5000 ms.
        val next = entries.minOfOrNull { HistoryPolicy.remaining(it.time, current, mode) }
            ?.let { current.elapsed + it }
        foregroundExpiry?.let(handler::removeCallbacks)
        foregroundExpiry = null
        if (next != null) {
            // While the process is alive, expire the earliest entry on time.
            val expire = Runnable { maintain(app) }
            // A delay of at least 1 ms avoids a zero or negative delay when an entry is already
            // due.
            handler.postDelayed(expire, (next - current.elapsed).coerceAtLeast(1))
            foregroundExpiry = expire
        }
        val trigger = if (mode == HistoryMode.DAY) next ?: 0L else 0L
        // An identical nonzero alarm is already registered, so nothing needs to change.
        if (scheduled == trigger && trigger != 0L) return
        val manager = app.getSystemService(AlarmManager::class.java)
        val intent = Intent(app, HistoryExpiryReceiver::class.java)
            .setAction("de.ralnezo.flowhello.EXPIRE_HISTORY")
        if (trigger == 0L) {
            // FLAG_NO_CREATE yields null when no matching intent exists, leaving nothing to
            // cancel.
            val cancel = PendingIntent.getBroadcast(app, 71, intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            if (cancel != null) { manager.cancel(cancel); cancel.cancel() }
        } else {
            // The trigger is on the elapsed clock, which is why ELAPSED_REALTIME_WAKEUP is used.
            manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger,
                PendingIntent.getBroadcast(app, 71, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        scheduled = trigger
    }

}
