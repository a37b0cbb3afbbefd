/*
 * Runs a foreground microphone service that records one dictation take at a time and returns its
 * transcript through a callback. begin() creates a Take, arms a timeout and runs capture and
 * recognition on a single-thread worker. In server mode the whole recording is buffered and passed
 * to ServerSpeech. In local mode 16 kHz chunks stream into SegmentedDictation, and optionally
 * LiveDictation, while the model is prepared on a separate model thread. The main thread and the
 * worker share the Take, whose volatile stop and discard flags let cancel, finishTake and the
 * timeout end the capture loop; results come back through posts to the main looper, and
 * notification id 31 is reused for every state update.
 */
package de.ralnezo.flowhello

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.math.log10

class DictationService : Service() {
    /**
     * State of one recording, shared between the main thread and the worker; discard means the
     * result must be dropped, while stop only ends the capture loop.
     */
    internal class Take(val server: Boolean, val live: LiveDictation?) {
        @Volatile
        var discard = false
        @Volatile
        var stop = false
            private set
        @Volatile
        var segments: SegmentedDictation? = null
        /**
         * Written by the capture loop and read after capture on the same worker thread, so these
         * two fields are not volatile.
         */
        var sampleCount = 0
        var hasSignal = false
        @Volatile
        var stoppedAt = 0L
            private set
        /**
         * "■" while recording and "…" once stopped and waiting for recognition; the service
         * reports "●" when there is no take.
         */
        val label get() = if (stop) "…" else "■"

        /**
         * Synchronized so that only the first call records stoppedAt; later calls, such as the
         * worker's after a cancel, keep the original stop time that begin uses to report latency.
         */
        @Synchronized fun finish(now: Long = SystemClock.elapsedRealtime()) {
            if (stop) return
            stoppedAt = now
            stop = true
        }
    }

    /**
     * worker runs capture and recognition, while modelWorker serializes LocalSpeech prepare and
     * release calls so they never overlap each other.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val modelWorker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("hello", MODE_PRIVATE) }
    private val resumeBubble = Runnable { setBubblePause(false) }
    private val recordingTimeout = Runnable { finishTake() }
    /**
     * Posted 65 s after each take ends; releases the local model only if it is idle, and does
     * nothing once the model thread is shut down.
     */
    private val cool = Runnable { if (!modelWorker.isShutdown) modelWorker.execute { LocalSpeech.releaseIfIdle() } }
    @Volatile var level = 0f
        private set
    internal var onTranscriptPreview: ((String) -> Unit)? = null
    private var current: Take? = null
    val label get() = current?.label ?: "●"

    /**
     * If a pause deadline is stored but BubblePause no longer reports it active, clears it and
     * refreshes the notification.
     */
    fun reconcileBubblePause() {
        if (prefs.contains("bubblePauseUntil") && !BubblePause.active(prefs)) setBubblePause(false)
    }

    /**
     * Removes any pending resume first so at most one is queued; pausing also cancels a running
     * take, and the deadline uses elapsedRealtime, so 600 000 ms means ten minutes of uptime.
     */
    fun setBubblePause(pause: Boolean) {
        main.removeCallbacks(resumeBubble)
        if (pause) {
            cancel()
            // Hide the bubble for ten minutes
            prefs.edit().putLong("bubblePauseUntil", SystemClock.elapsedRealtime() + 600_000L).apply()
            main.postDelayed(resumeBubble, 600_000L)
        } else prefs.edit().remove("bubblePauseUntil").apply()
        notifyState(uiString(R.string.ui_ready_record_using_the_text_field_button))
    }

    /**
     * END disarms and stops; SNOOZE and RESUME act only on the active instance. A null intent is a
     * sticky restart and re-arms only if armed was still true.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == END) { cancel(); prefs.edit().putBoolean("armed", false).apply(); stopSelf(); return START_NOT_STICKY }
        if (intent?.action == SNOOZE || intent?.action == RESUME) {
            if (active == this) setBubblePause(intent?.action == SNOOZE) else stopSelf()
            return START_NOT_STICKY
        }
        if (intent == null && !prefs.getBoolean("armed", false)) { stopSelf(); return START_NOT_STICKY }
        // A reply flag still set when the service starts is moved to replyInterrupted, and the
        // notification then shows the interrupted text instead of the ready text.
        val interrupted = prefs.getBoolean("replyInFlight", false)
        if (interrupted) prefs.edit().putBoolean("replyInFlight", false).putBoolean("replyInterrupted", true).apply()
        try {
            // An explicit start of a new instance drops any stale pause deadline.
            if (active != this && intent != null) prefs.edit().remove("bubblePauseUntil").apply()
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("dictation", uiString(R.string.ui_dictation), NotificationManager.IMPORTANCE_LOW)
            )
            val text =
                if (interrupted) uiString(R.string.ui_reply_interrupted_please_try_again)
                else uiString(R.string.ui_ready_record_using_the_text_field_button)
            // If this or anything before the armed write throws a RuntimeException, the catch
            // disarms, shows a permission toast and stops the service.
            startForeground(31, notification(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            active = this
            // Preloads the refiner only on an explicit, uninterrupted start with live editing,
            // local recognition and no remote cleanup configured.
            if (intent != null && !interrupted && prefs.getBoolean("liveEditing", false) &&
                !prefs.getBoolean("server", false) && !LanRouting.remoteConfigured(this, LanTask.CLEANUP)
            ) {
                RefinerStandby.preload(applicationContext)
            }
            prefs.edit().putBoolean("armed", true).apply()
        } catch (e: RuntimeException) {
            prefs.edit().putBoolean("armed", false).apply()
            Toast.makeText(
                this,
                uiString(R.string.ui_could_not_start_dictation_please_check_microphone_permission),
                Toast.LENGTH_LONG
            ).show()
            stopSelf()
        }
        // Sticky only when startup armed the service, so a later system restart arrives with a
        // null intent and passes the check above.
        return if (prefs.getBoolean("armed", false)) START_STICKY else START_NOT_STICKY
    }

    /**
     * Rebuilds the channel name and notification text through uiString so they follow the new
     * configuration, choosing the text from the current take's label.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (active != this) return
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("dictation", uiString(R.string.ui_dictation), NotificationManager.IMPORTANCE_LOW)
        )
        val text = when (label) {
            "■" -> if (current?.server == true) uiString(R.string.ui_recording_for_litellm) else uiString(R.string.ui_local_recording)
            "…" -> uiString(R.string.ui_recognizing_speech)
            else -> uiString(R.string.ui_ready_record_using_the_text_field_button)
        }
        notifyState(text)
    }

    /**
     * Frees the refiner and forces a model release only while no take is running.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (label == "●") {
            RefinerStandby.clear()
            if (!modelWorker.isShutdown) modelWorker.execute { LocalSpeech.releaseIfIdle(force = true) }
        }
    }

    /**
     * Request codes 2 and 3 keep the two service PendingIntents apart; the bubble action toggles
     * between SNOOZE and RESUME according to the pause state.
     */
    private fun notification(text: String): Notification {
        val stop = PendingIntent.getService(this, 2,
            Intent(this, javaClass).setAction(END),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val paused = BubblePause.active(prefs)
        val bubbleAction = if (paused) RESUME else SNOOZE
        val bubble = PendingIntent.getService(this, 3,
            Intent(this, javaClass).setAction(bubbleAction),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, "dictation")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Consierge")
            .setContentText(if (paused) uiString(R.string.ui_dictation_button_hidden_for_ten_minutes) else text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 1,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .addAction(
                Notification.Action.Builder(
                    null,
                    if (paused) uiString(R.string.ui_show_now) else uiString(R.string.ui_hide_for_10_min),
                    bubble
                ).build()
            )
            .addAction(Notification.Action.Builder(null, uiString(R.string.ui_stop_dictation), stop).build())
            .build()
    }

    private fun notifyState(text: String) = getSystemService(NotificationManager::class.java)
        .notify(31, notification(text))

    /**
     * Sets discard before finishing so the worker drops the result, and closes the take's helpers
     * from the caller's thread; current is cleared only later by the worker's main-thread post.
     */
    fun cancel() {
        main.removeCallbacks(recordingTimeout)
        current?.let { take ->
            take.discard = true
            take.finish()
            take.live?.close()
            take.segments?.close()
        }
    }

    /**
     * Ends capture early but keeps the take, so recognition still runs and onResult is still
     * called.
     */
    fun finishTake() {
        main.removeCallbacks(recordingTimeout)
        current?.finish()
    }

    /**
     * onResult receives text, refinement, milliseconds since recording stopped, and an error.
     * While an update blocks work it gets only the error; a running take or an active pause
     * returns with no callback at all.
     */
    internal fun begin(
        liveEdit: Boolean,
        localOnly: Boolean = false,
        onResult: (String?, Refinement?, Long, String?) -> Unit,
    ) {
        if (AppUpdateInstaller.blocksWork(this)) {
            onResult(null, null, 0L, getString(R.string.update_install_lease))
            return
        }
        if (current != null || BubblePause.active(prefs)) return
        val language = DictationLanguage.from(prefs)
        val server = prefs.getBoolean("server", false)
        // Live routing is requested by live editing or a configured remote cleanup, and never for
        // English.
        val route = DictationRoute.forTake(
            localOnly = localOnly,
            server = server,
            live = (liveEdit || LanRouting.remoteConfigured(this, LanTask.CLEANUP)) &&
                language != DictationLanguage.EN,
        )
        val useServer = route == DictationRoute.SERVER
        val live = if (route == DictationRoute.LOCAL_LIVE) LiveDictation.local(applicationContext, language) else null
        val take = Take(useServer, live)
        level = 0f
        current = take
        // Timeout of 30 s for server and 300 s for local takes, matching the deadline inside
        // capture so whichever fires first ends the take.
        main.postDelayed(recordingTimeout, (if (take.server) RECORDING_SECONDS else LOCAL_RECORDING_SECONDS) * 1000L)
        // Local model preparation runs in parallel with recording; the recognizer and the final
        // step wait on this future.
        val preparation = if (!take.server) modelWorker.submit { LocalSpeech.prepare(applicationContext) } else null
        notifyState(if (take.server) uiString(R.string.ui_recording_for_litellm) else uiString(R.string.ui_local_recording))
        worker.execute {
            var text: String? = null
            var error: String? = null
            var edited: Refinement? = null
            try {
                // The recognizer blocks on preparation and aborts with CancellationException once
                // discarded; previews are posted to the main thread and shown only while this take
                // is still current and the preference is on.
                if (!take.server) take.segments = SegmentedDictation(
                    recognize = { samples ->
                    preparation?.get()
                    if (take.discard) throw CancellationException()
                    LocalSpeech.decode(applicationContext, samples)
                    },
                    onTranscript = { text ->
                            main.post {
                                if (active == this && current == take && !take.discard &&
                                    prefs.getBoolean("liveTranscriptPreview", false)
                                ) onTranscriptPreview?.invoke(text)
                            }
                    },
                )
                val captured = capture(take)
                take.finish()
                if (!take.discard) {
                    main.post {
                        if (current == take && !take.discard) notifyState(uiString(R.string.ui_recognizing_speech))
                    }
                    // Minimum is 16 000 / 5 = 3 200 samples, which is 0.2 s at 16 kHz; local
                    // capture returns an empty array, so its count comes from sampleCount.
                    val recordedSamples = if (take.server) captured.size else take.sampleCount
                    if (recordedSamples < 16_000 / 5) {
                        throw IllegalArgumentException(uiString(R.string.ui_recording_too_short))
                    }
                    // Server takes count as silent when every sample is zero, and local takes when
                    // capture never saw a nonzero sample.
                    if (if (take.server) captured.all { it.toInt() == 0 } else !take.hasSignal) {
                        error = uiString(R.string.ui_no_microphone_signal_please_check_microphone_access_and_input_dev)
                    } else if (take.server) {
                        if (!take.discard) text = ServerSpeech.transcribe(this, captured, language) { take.discard }
                    } else {
                        preparation?.get()
                        if (!take.discard) {
                            // The segmented transcript is the raw text; a live result may replace
                            // it and adds the edited refinement.
                            val raw = checkNotNull(take.segments).finish()
                            val liveResult = take.live?.finishText(raw)
                            text = liveResult?.raw ?: raw
                            edited = liveResult?.edited
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures inside preparation.get() arrive wrapped in ExecutionException, so the
                // cause is unwrapped before it is classified.
                val unwrapped = (e as? ExecutionException)?.cause ?: e
                error = when {
                    unwrapped is ReplyFailure -> unwrapped.issue.explanation + " " + unwrapped.issue.nextStep
                    unwrapped is SecurityException -> uiString(R.string.ui_check_microphone_permission)
                    unwrapped is ServerSpeech.Unavailable -> unwrapped.message
                    // The too-short error is recognised by comparing its message with the same UI
                    // string that raised it.
                    unwrapped.message == uiString(R.string.ui_recording_too_short) -> unwrapped.message
                    else -> uiString(R.string.ui_dictation_failed_check_microphone_model_and_recording_duration)
                }
            } catch (_: LinkageError) {
                error = uiString(R.string.ui_could_not_load_the_local_runtime)
            }
            // Also reached on the error paths; finish is a no-op if already stopped, so stoppedAt
            // keeps the real stop time.
            take.finish()
            take.live?.close()
            take.segments?.close()
            // Clears current only if this take is still current and the service is still active;
            // discarded takes get no callback, and the release timer restarts after every take.
            main.post {
                if (active == this && current == take) {
                    main.removeCallbacks(recordingTimeout)
                    current = null
                    notifyState(uiString(R.string.ui_ready_record_using_the_text_field_button))
                    if (!take.discard) onResult(
                        text,
                        edited,
                        SystemClock.elapsedRealtime() - take.stoppedAt,
                        error
                    )
                    main.removeCallbacks(cool)
                    main.postDelayed(cool, 65_000)
                }
            }
        }
    }

    /**
     * Records mono 16-bit audio at 16 kHz. Server mode fills one buffer and returns the filled
     * part; local mode reuses a small chunk buffer, streams every chunk to the helpers and returns
     * an empty array.
     */
    private fun capture(take: Take): ShortArray {
        val minimum = AudioRecord.getMinBufferSize(
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code for unsupported formats, and check turns
        // that into an IllegalStateException reported as a generic failure.
        check(minimum > 0)
        val format = AudioFormat.Builder().setSampleRate(16_000)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        val record = AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(format).setBufferSizeInBytes(maxOf(minimum, 4096)).build()
        // Server buffer is 30 × 16 000 = 480 000 samples; local chunks are 40 × 16 = 640 samples,
        // 40 ms at 16 kHz.
        val maxSamples = if (take.server) RECORDING_SECONDS * 16_000 else 40 * 16
        val servicePcm = ShortArray(maxSamples)
        // Live dictation keeps the first 20 s (320 000 samples) in a separate array; once count
        // passes that, live offers stop.
        val recording = if (take.live != null) ShortArray(20 * 16_000) else null
        var count = 0
        var quiet = 0
        val deadline = SystemClock.elapsedRealtime() +
            (if (take.server) RECORDING_SECONDS else LOCAL_RECORDING_SECONDS) * 1000L
        try {
            // A take stopped before recording starts returns empty; the finally block still
            // releases the recorder.
            if (take.stop) return ShortArray(0)
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING)
            while (!take.stop && SystemClock.elapsedRealtime() < deadline && (
                    if (take.server) count < servicePcm.size else take.segments?.full == false
                )) {
                // Server reads append at count, while local reads always overwrite the chunk
                // buffer from index 0.
                val start = if (take.server) count else 0
                val read = record.read(
                    servicePcm,
                    start,
                    minOf(40 * 16, servicePcm.size - start),
                    AudioRecord.READ_BLOCKING
                )
                check(read > 0)
                val end = start + read
                var total = 0.0
                for (index in start until end) {
                    val normalized = servicePcm[index] / 32_768.0
                    total += normalized * normalized
                }
                // Mean power in dB, floored at 1e-9, which is -90 dB, so silence gives no log of
                // zero. Example: -36 dB maps to (-36 + 60) / 48 = 0.5.
                val db = 10 * log10((total / read).coerceAtLeast(1e-9))
                // Map -60 dB .. -12 dB onto the 0..1 level
                level = ((db + 60) / 48).coerceIn(0.0, 1.0).toFloat()
                count += read
                take.sampleCount = count
                if (!take.server) {
                    if ((0 until read).any { servicePcm[it].toInt() != 0 }) take.hasSignal = true
                    if (recording != null && count <= recording.size) {
                        // Copies the chunk to its absolute position count - read in the live
                        // array.
                        servicePcm.copyInto(recording, count - read, 0, read)
                        take.live?.offer(recording, count, read, db)
                    }
                    take.segments?.offer(servicePcm, read)
                    // Counts consecutive samples below -46 dB; any louder chunk resets the run.
                    quiet = if (db < -46) quiet + read else 0
                    val segments = take.segments
                    // After 0.3 s of quiet, cut a segment once it holds at least 15 s
                    if (quiet >= 16_000 * 3 / 10 && (segments?.segmentSamples ?: 0) >= 16_000 * 15) {
                        take.segments?.flush()
                    }
                }
                // Setting stop ends the loop at its next check and records when capture ended.
                if ((take.server && count == servicePcm.size) || take.segments?.full == true) take.finish()
            }
        } finally {
            // Nested finally releases the recorder even if stop throws, then zeroes the live copy
            // of the audio.
            try {
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
            } finally {
                record.release()
                recording?.fill(0)
            }
        }
        return if (take.server) servicePcm.copyOf(count) else ShortArray(0)
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Cancels the take and disarms, then queues a forced model release before shutting the model
     * thread, since shutdown still runs tasks already queued.
     */
    override fun onDestroy() {
        cancel()
        RefinerStandby.clear()
        active = null
        main.removeCallbacks(resumeBubble)
        prefs.edit().remove("bubblePauseUntil").putBoolean("armed", false).apply()
        main.removeCallbacks(cool)
        worker.shutdown()
        modelWorker.execute { LocalSpeech.releaseIfIdle(force = true) }
        modelWorker.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val RECORDING_SECONDS = 30
        const val LOCAL_RECORDING_SECONDS = 300
        private const val RESUME = "de.ralnezo.flowhello.RESUME"
        private const val SNOOZE = "de.ralnezo.flowhello.SNOOZE"
        const val END = "de.ralnezo.flowhello.END"
        /**
         * The running instance; set only after startForeground succeeds, and cleared in onDestroy.
         */
        var active: DictationService? = null
            private set
    }
}
