/*
 * Builds a text-workshop screen entirely in code: the user picks a task mode with its own route,
 * server, model and optional style scope, supplies text by typing, by a process-text intent or by
 * on-device OCR of a picked image, runs the task in the background, and reviews the result change
 * by change before copying it. Every background job runs on one single-thread executor, and `job`
 * holds the latest one. Each job captures a token from `revision` and drops its UI update when the
 * token no longer matches. Any user action that changes inputs or settings increments `revision`
 * and cancels `job`. Per-mode settings are saved in the "hello" preferences through
 * `TextModeSettings`, keyed by the `TextTaskKind` of the selected mode.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.PersistableBundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Implements `AppUpdateWorkOwner` through `blocksAppUpdate`, which reports unfinished work or an
 * unreviewed suggestion.
 */
class WorkbenchActivity : Activity(), AppUpdateWorkOwner {
    /**
     * Has one worker thread, so submitted jobs run one after another. It is shut down with
     * `shutdownNow` in `onDestroy`.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the most recently submitted job. It is set back to null once its result is handled or
     * it is cancelled, and `cancel(true)` interrupts the worker thread.
     */
    private var job: Future<*>? = null
    // Bumped on every change so that stale background results are ignored.
    private var revision = 0
    /**
     * Pairs the input text that was sent with the generated text. The style-example button uses it
     * to tell whether the output was edited, and it is cleared whenever the input changes.
     */
    private var proposal: Pair<String, String>? = null
    private lateinit var input: EditText
    private lateinit var output: EditText
    private lateinit var status: android.widget.TextView
    private lateinit var changes: LinearLayout
    private lateinit var progress: ProgressBar

    /**
     * Returns true while a job exists and is not done (a null job yields `null == false`, which is
     * false) or while the output field holds non-blank text. The `isInitialized` guard covers
     * calls made before `onCreate` has built the output field.
     */
    override fun blocksAppUpdate(): Boolean =
        job?.isDone == false || (::output.isInitialized && output.text.isNotBlank())

    /**
     * A null route stands for the default route from the main settings. Each `LanRoute` value gets
     * its own label.
     */
    private fun routeLabel(route: LanRoute?) =
        exp(when (route) {
            null -> "Standardroute"
            LanRoute.PHONE_ONLY -> "Nur Handy"
            LanRoute.PREFER_LAN -> "Server bevorzugen"
            LanRoute.LAN_ONLY -> "Nur Server"
        })

    /**
     * Relies on `field` adding the caption view directly before the `EditText` in the same parent,
     * so the caption is shown or hidden together with the field.
     */
    private fun fieldVisible(edit: EditText, on: Boolean) {
        edit.visibility = if (on) View.VISIBLE else View.GONE
        (edit.parent as ViewGroup).getChildAt((edit.parent as ViewGroup).indexOfChild(edit) - 1).visibility = edit.visibility
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // `FLAG_SECURE` keeps the window out of screenshots and recent-apps thumbnails.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val u = ConsiergeScreen(this)
        val settings = getSharedPreferences("hello", MODE_PRIVATE)
        // Adds a caption and an `EditText` and links the caption to the field through `labelFor`.
        // `isSaveEnabled = false` stops the system from restoring typed text after recreation. The
        // length filter caps input at `limit` characters, and autofill and personalized IME
        // learning are switched off.
        fun field(parent: LinearLayout, label: String, value: String, limit: Int): EditText {
            val caption = u.text(parent, label, 15, u.ink, true)
            return EditText(this).apply {
                id = View.generateViewId()
                caption.labelFor = id
                isSaveEnabled = false
                setText(value)
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limit))
                minLines = 2
                maxLines = 8
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                u.interactive(this, ConsiergeScreen.Control.FIELD)
                parent.addView(this)
            }
        }
        u.brand(); u.illustratedHeading(u.body, R.drawable.art_pen, exp("Textwerkstatt"),
            exp("Diktat bewahren, umformulieren, übersetzen oder einen Prompt vorbereiten. Du prüfst jede Änderung."))
        val mode = u.card()
        val names = listOf(exp("Diktat bewahren"), exp("Neu formulieren"), exp("Übersetzen"), exp("Prompt erstellen"), exp("Auf ausgewählten Text antworten"))
        val descriptions = listOf(
            exp("Fülllaute bereinigen, Fakten und Verneinungen bewahren."),
            exp("Klarer schreiben, ohne Aussagen hinzuzuerfinden."),
            exp("In deine gewählte Zielsprache übertragen."),
            exp("Eine klare Anweisung formulieren; sie wird nicht ausgeführt."),
            exp("Einen geprüften Antwortentwurf für bewusst eingefügten Nachrichtentext erstellen."))
        // Clamps the saved mode index into the valid range, so a stale value such as 7 becomes 4
        // and a negative value becomes 0.
        var selection = settings.getInt("taskMode", 0).coerceIn(0, names.lastIndex)
        // These are declared lateinit because the selector's click handler refers to them before
        // they are created below. They are assigned before `onCreate` returns, and no click can
        // arrive before that.
        lateinit var language: EditText; lateinit var instruction: EditText
        lateinit var routeButton: Button
        lateinit var serverButton: Button; lateinit var modelButton: Button
        lateinit var styleProfile: Button
        // Replaced, never mutated, whenever the mode, route, server, model or typed fields are
        // committed.
        var textSettings = TextModeSettings.read(settings, TextTaskKind.entries[selection])
        // Created with an empty handler so that the real listener can refer to `selector` itself.
        val selector = u.button(mode, names[selection]) {}
        selector.setOnClickListener {
            u.optionMenu(exp("Arbeitsmodus"), names.indices.map {
                MenuOption(names[it], descriptions[it], if (it == 2) R.drawable.art_chat else R.drawable.art_pen)
            }, selection) {
                // Invalidates any pending job, then saves the typed language and instruction under
                // the old mode before `selection` changes. Each mode therefore keeps its own field
                // values.
                revision++; job?.cancel(true); job = null; progress.visibility = View.GONE
                textSettings.copy(language = language.text.toString(), instruction = instruction.text.toString())
                    .save(settings, TextTaskKind.entries[selection])
                selection = it
                textSettings = TextModeSettings.read(settings, TextTaskKind.entries[selection])
                language.setText(textSettings.language)
                instruction.setText(textSettings.instruction)
                routeButton.text = routeLabel(textSettings.route)
                // Looks up the saved server id among the current servers. If the server has been
                // removed, the button falls back to the prompt label.
                serverButton.text = LanServers(this).all().firstOrNull { it.id == textSettings.serverId }?.name
                    ?: exp("Server wählen")
                modelButton.text = textSettings.model.ifBlank { exp("Modell wählen") }
                settings.edit().putInt("taskMode", it).apply(); selector.text = names[it]
                // The language field appears only for mode 2. The instruction field is hidden only
                // for mode 0.
                fieldVisible(language, it == 2); fieldVisible(instruction, it != 0)
                styleProfile.visibility = if (it == 0) View.GONE else View.VISIBLE
            }
        }
        language = field(mode, exp("Zielsprache"), textSettings.language, 60)
        instruction = field(mode, exp("Eigene Vorgabe"), textSettings.instruction, 1000)
        fieldVisible(language, selection == 2)
        fieldVisible(instruction, selection != 0)
        // The first menu entry is the default (null) route, followed by one entry per `LanRoute`,
        // so a menu index equals ordinal + 1. For example, `LAN_ONLY` (ordinal 2) is index 3, and
        // null is index 0.
        routeButton = u.button(mode, routeLabel(textSettings.route)) {
            val labels = listOf(
                MenuOption(
                    exp("Standardroute"),
                    exp("Verwendet die Nachbearbeitungsroute aus den Haupteinstellungen."),
                    R.drawable.art_sliders,
                ),
            ) + LanRoute.entries.map {
                MenuOption(
                    routeLabel(it),
                    exp(
                        when (it) {
                            LanRoute.PHONE_ONLY -> "Nur auf dem Handy verarbeiten."
                            LanRoute.PREFER_LAN -> "Gewählten Server bevorzugen, bei Ausfall lokal fortsetzen."
                            LanRoute.LAN_ONLY -> "Nur den gewählten Server nutzen; bei Ausfall abbrechen."
                        },
                    ),
                    R.drawable.art_chip,
                )
            }
            u.optionMenu(exp("Route für diesen Modus"), labels, textSettings.route?.ordinal?.plus(1) ?: 0) {
                revision++; job?.cancel(true); job = null; progress.visibility = View.GONE
                // Index 0 gives `getOrNull(-1)`, which is null and so stores the default route.
                textSettings = textSettings.copy(route = LanRoute.entries.getOrNull(it - 1))
                textSettings.save(settings, TextTaskKind.entries[selection])
                routeButton.text = labels[it].title
            }
        }
        serverButton = u.button(
            mode,
            LanServers(this).all().firstOrNull { it.id == textSettings.serverId }?.name ?: exp("Server wählen"),
        ) {
            val servers = LanServers(this).all()
            // With no servers configured, this opens the server list instead of a menu.
            if (servers.isEmpty()) startActivity(android.content.Intent(this, LanServersActivity::class.java))
            else u.optionMenu(exp("Server für diesen Modus"), servers.map {
                MenuOption(it.name, it.cleanupModel.ifBlank { exp("Noch kein Modell gewählt") }, R.drawable.ic_cloud)
            }, servers.indexOfFirst { it.id == textSettings.serverId }.coerceAtLeast(0)) {
                revision++; job?.cancel(true); job = null; progress.visibility = View.GONE
                // Clears the model because the model list belongs to the chosen server.
                textSettings = textSettings.copy(
                    serverId = servers[it].id,
                    model = "",
                )
                textSettings.save(settings, TextTaskKind.entries[selection])
                serverButton.text = servers[it].name; modelButton.text = exp("Modell wählen")
            }
        }
        modelButton = u.button(mode, textSettings.model.ifBlank { exp("Modell wählen") }) {
            // Null when no server, or more than one server, has the saved id. In that case only a
            // status hint is shown.
            val server = LanServers(this).all().singleOrNull { it.id == textSettings.serverId }
            if (server == null) {
                status.text = exp("Bitte zuerst einen Server wählen.")
                return@button
            }
            val kind = TextTaskKind.entries[selection]
            // The token lets the model-list result be discarded if anything changes while the
            // request runs.
            val token = ++revision
            job?.cancel(true)
            progress.visibility = View.VISIBLE
            status.text = exp("Modelle werden geprüft")
            job = executor.submit {
                val outcome = runCatching {
                    // Passes a check of the worker thread's interrupt flag, so `cancel(true)` can
                    // be observed during the request.
                    LanClient(applicationContext, server).metadata { Thread.currentThread().isInterrupted }
                }
                runOnUiThread {
                    // Drops the result if it is stale, the activity is gone, or the mode's server
                    // changed meanwhile. `job` is cleared only after these checks pass.
                    if (token != revision || isDestroyed || textSettings.serverId != server.id) return@runOnUiThread
                    progress.visibility = View.GONE; job = null
                    outcome.onSuccess { metadata ->
                        val models = metadata.models
                        if (models.isEmpty()) {
                            status.text = exp("Keine Modelle verfügbar")
                        } else {
                            u.optionMenu(exp("Modell für diesen Modus"), models.map {
                                MenuOption(
                                    it,
                                    exp(if (it in metadata.loadedModels) "Geladen und bereit" else "Installiert · Kaltstart möglich"),
                                    R.drawable.art_chip,
                                )
                            }, models.indexOf(textSettings.model).coerceAtLeast(0)) { index ->
                                if (kind == TextTaskKind.entries[selection] && textSettings.serverId == server.id && token == revision) {
                                    textSettings = textSettings.copy(model = models[index])
                                    textSettings.save(settings, kind)
                                    modelButton.text = models[index]
                                }
                            }
                        }
                    }
                    outcome.onFailure { status.text = exp("Modellliste nicht erreichbar") }
                }
            }
        }
        // Not persisted, so each screen start begins without a style scope.
        var selectedScope: AdaptiveScope? = null
        styleProfile = u.button(mode, exp("Eigenen Stil optional wählen")) {}
        styleProfile.visibility = if (selection == 0) View.GONE else View.VISIBLE
        styleProfile.setOnClickListener {
            val scopes = AdaptiveStyleStore.scopes(this)
            // With no scopes, this opens `AdaptiveStyleActivity` instead of a menu.
            if (scopes.isEmpty()) { startActivity(android.content.Intent(this, AdaptiveStyleActivity::class.java)); return@setOnClickListener }
            u.optionMenu(exp("Stil für diesen Auftrag"), listOf(
                MenuOption(
                    exp("Ohne Schreibbeispiele"),
                    exp("Nur die Modusvorgabe verwenden."),
                    R.drawable.art_pen,
                ),
            ) + scopes.map {
                MenuOption(
                    it.alias ?: it.pkg ?: it.category?.name ?: "Profil",
                    exp("Nur ausdrücklich freigegebene eigene Schreibbeispiele verwenden."),
                    R.drawable.ic_chat_style,
                )
            }, 0) { index -> revision++; job?.cancel(true); job = null; progress.visibility = View.GONE; selectedScope = scopes.getOrNull(index - 1); styleProfile.text = selectedScope?.alias ?: exp("Eigenen Stil optional wählen") }
        }
        val content = u.card()
        input = field(content, exp("Originaltext"), "", 12000)
        // Truncates text from the launching intent to the field's 12000-character cap. This runs
        // before the input watcher is registered, so it does not invalidate anything.
        intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.let { input.setText(it.take(12000)) }
        u.button(content, exp("Bild auswählen · lokale Texterkennung")) {
            // Request code 41 is matched in `onActivityResult`.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 41)
        }
        u.text(content, exp("Wähle einen eigenen Screenshot bewusst aus. Erkannten Text zuerst prüfen und die gewünschte Nachricht auswählen; Autoren werden nicht automatisch erkannt."), 14)
        val draftOptions = u.card()
        // Each switch writes its boolean straight to preferences under the given key, defaulting
        // to false.
        toggle(draftOptions, settings, u, exp("Diktat vor dem Einfügen prüfen"), "reviewBeforeInsert")
        toggle(draftOptions, settings, u, exp("Während der Aufnahme Textvorschau anzeigen"), "liveTranscriptPreview")
        u.text(draftOptions, exp("Die vorläufige Vorschau erscheint nach erkannten Abschnitten, typischerweise nach 15–20 Sekunden. Kurze Diktate werden nach dem Loslassen fertiggestellt."), 14)
        u.text(draftOptions, exp("Rückgängig: Nach einer Einfügung auf den Haken der Bubble tippen. Das funktioniert nur im unveränderten ursprünglichen Textfeld."), 14)
        val result = u.card()
        status = u.text(result, exp("Bereit"), 15, u.ink, true)
        // A polite live region makes screen readers announce status changes.
        status.accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
        progress = ProgressBar(this).also { it.visibility = View.GONE; result.addView(it) }
        output = field(result, exp("Vorschlag · vor Übernahme prüfen"), "", 16000)
        changes = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL; result.addView(it) }
        // Any edit to the original, including `setText` calls from OCR and from "use as new
        // original", invalidates the running job and clears the proposal, output and change list.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                revision++; job?.cancel(true); job = null
                if (::progress.isInitialized) progress.visibility = View.GONE
                proposal = null; output.setText(""); changes.removeAllViews()
                status.text = exp("Original geändert · erneut vorbereiten")
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        u.button(content, exp("Vorschlag vorbereiten"), true) {
            val text = input.text.toString()
            // Blank input shows a field error and starts nothing.
            if (text.isBlank()) { input.error = exp("Bitte Text eingeben"); return@button }
            // Returns without starting when `AppUpdateInstaller.blocksWork` reports true.
            if (AppUpdateInstaller.blocksWork(this)) return@button
            job?.cancel(true); val token = ++revision
            val task = TextTaskKind.entries[selection]
            // Saves the current field values under this mode before running, so the run and the
            // stored settings agree.
            textSettings = textSettings.copy(
                language = language.text.toString(),
                instruction = instruction.text.toString(),
            )
            textSettings.save(settings, task)
            // `textSettings` is only ever reassigned, so this reference keeps this run's values
            // even if the user changes settings while the job runs.
            val snapshot = textSettings
            val styleScope = selectedScope
            // Records the style store revision. `styleValid` passes when no examples are used or
            // the revision is unchanged, and it is checked both inside `TextTask.run` and again on
            // the UI thread.
            val styleRevision = AdaptiveStyleStore.revision(this)
            val examples = styleScope?.let {
                AdaptiveStyleStore.promptEvidence(
                    this,
                    it.pkg ?: AdaptiveLeaf.CATEGORY_ONLY,
                    it.category ?: StyleCategory.PRIVATE,
                    it.chatKey,
                )
            }.orEmpty()
            val styleValid = {
                examples.isEmpty() || AdaptiveStyleStore.revision(applicationContext) == styleRevision
            }
            // Shadows the field views with plain strings read on the UI thread, because the worker
            // must not touch views.
            val language = language.text.toString()
            val instruction = instruction.text.toString()
            status.text = exp("Modell arbeitet · Abbrechen jederzeit möglich"); progress.visibility = View.VISIBLE
            job = executor.submit {
                val outcome = runCatching {
                    TextTask.run(applicationContext, task, text, language, instruction, examples, snapshot, styleValid)
                }
                runOnUiThread {
                    // A stale token or destroyed activity means a newer action owns the UI, so
                    // nothing is shown.
                    if (token != revision || isDestroyed) return@runOnUiThread
                    // Discards the result if the style examples changed during the run, even if
                    // the run succeeded.
                    if (!styleValid()) {
                        progress.visibility = View.GONE; job = null; status.text = exp("Stilprofil wurde verändert. Bitte erneut vorbereiten.")
                        return@runOnUiThread
                    }
                    progress.visibility = View.GONE; job = null
                    outcome.onSuccess {
                        // Stores the original and suggestion as a pair, then builds the per-change
                        // checkboxes from them.
                        proposal = Pair(text, it.text); output.setText(it.text); renderChanges(u, text, it.text)
                        status.text = exp("Vorschlag bereit") + " · " +
                            (it.sourceName ?: exp("Auf dem Handy"))
                    }
                    // Shows the exception message, or a generic message if it has none.
                    outcome.onFailure { status.text = it.message ?: exp("Vorbereitung fehlgeschlagen") }
                }
            }
        }
        u.button(result, exp("Abbrechen")) { revision++; job?.cancel(true); job = null; progress.visibility = View.GONE; status.text = exp("Abgebrochen") }
        u.button(result, exp("Geprüften Text kopieren")) {
            val clipboardData = ClipData.newPlainText("Consierge", output.text.toString())
            // Flags the clip as sensitive so the system can hide its content in clipboard
            // previews.
            clipboardData.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
            getSystemService(ClipboardManager::class.java).setPrimaryClip(clipboardData)
            status.text = exp("Kopiert · in der Ziel-App bewusst einfügen")
        }
        u.button(result, exp("Vorschlag als neues Original verwenden")) {
            // Setting the input fires the input watcher, which also cancels work and empties the
            // output.
            input.setText(output.text)
            proposal = null; changes.removeAllViews()
        }
        u.button(result, exp("Eigene Überarbeitung als Stilbeispiel prüfen")) {
            val revised = output.text.toString()
            val generated = proposal?.second
            // Refuses when the output still equals the generated text. With no proposal,
            // `generated` is null and this check never matches.
            if (revised == generated) { status.text = exp("Bitte zuerst deine eigene Überarbeitung eingeben."); return@button }
            // Nothing happens for blank output. Otherwise the revised text is sent as read-only
            // process text.
            if (revised.isNotBlank()) startActivity(Intent(this, OwnExampleActivity::class.java)
                .setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, revised).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true))
        }
    }

    /**
     * Initial state and every change are both passed to `SettingIndicator.label` with the label
     * text.
     */
    private fun toggle(parent: LinearLayout, settings: SharedPreferences, u: ConsiergeScreen, label: String, key: String) {
        parent.addView(Switch(this).apply {
            text = label; isChecked = settings.getBoolean(key, false)
            setPadding(u.dp(10), u.dp(10), u.dp(10), u.dp(10))
            SettingIndicator.label(this, label, isChecked)
            setOnCheckedChangeListener { button, value ->
                SettingIndicator.label(button, label, value)
                settings.edit().putBoolean(key, value).apply()
            }
        })
    }

    /**
     * Starts with every diff index selected, matching the checkboxes, which all start checked.
     * Entries with equal sides get no checkbox and stay selected permanently. Each toggle rebuilds
     * the whole output from `diff` and the current selection, replacing any manual edits in the
     * output field.
     */
    private fun renderChanges(u: ConsiergeScreen, before: String, after: String) {
        changes.removeAllViews()
        val diff = TextChanges.compare(before, after)
        val selected = diff.indices.toMutableSet()
        u.heading(changes, exp("Änderungen einzeln übernehmen"), 17)
        diff.forEachIndexed { index, change ->
            if (change.before == change.after) return@forEachIndexed
            changes.addView(CheckBox(this).apply {
                // An empty side is shown as ∅, marking a pure insertion or deletion.
                text = "${change.before.ifEmpty { "∅" }}  →  ${change.after.ifEmpty { "∅" }}"
                // A 48dp minimum height keeps each checkbox an adequate touch target.
                isChecked = true; minHeight = u.dp(48)
                setOnCheckedChangeListener { _, enabled ->
                    if (enabled) selected.add(index) else selected.remove(index)
                    output.setText(TextChanges.apply(diff, selected))
                }
            })
        }
    }

    @Deprecated("Activity result compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 41 is the request requestCode used when the image picker is opened.
        if (requestCode != 41 || resultCode != RESULT_OK) return
        val selectedImage = data?.data
        // Only `content` URIs are accepted, and anything else is ignored silently.
        if (selectedImage == null || selectedImage.scheme != "content") return
        // Starts a new token so older jobs and input edits can supersede this OCR run.
        val token = ++revision; job?.cancel(true); status.text = exp("Bild wird lokal gelesen"); progress.visibility = View.VISIBLE
        job = executor.submit {
            try {
                // Reads at most one byte more than 12,582,912 (12 × 1024 × 1024). A larger file
                // therefore yields 12,582,913 bytes and fails the check on the next line.
                val bytes = contentResolver.openInputStream(selectedImage)!!.use { it.readNBytes(12_582_913) }
                require(bytes.size <= 12_582_912) { exp("Bild maximal 12 MB") }
                // Decoding bounds only reads the dimensions without allocating pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0) { exp("Bild nicht lesbar") }
                var sample = 1
                // Doubles the sample size until the sampled pixel count is at most 4,000,000. For
                // example, 4000×3000 gives 12,000,000 at sample 1 and 3,000,000 at sample 2. The
                // `Long` math avoids `Int` overflow.
                while (bounds.outWidth.toLong() / sample * bounds.outHeight / sample > 4_000_000) sample *= 2
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: error(exp("Bild nicht lesbar"))
                // If cancelled during decoding, the bitmap is freed and the job exits without
                // touching the UI.
                if (Thread.currentThread().isInterrupted) { bitmap.recycle(); return@submit }
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                // Task listeners added without an executor run on the main thread, so they update
                // views directly.
                recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener { visible ->
                        if (token == revision && !isDestroyed) {
                            // This `setText` fires the input watcher, which increments `revision`
                            // and hides the progress bar. The status is written afterwards, so its
                            // message replaces the watcher's.
                            input.setText(visible.text.take(12000))
                            status.text = exp("Text erkannt · bitte Nachricht und Schreibweise prüfen")
                        }
                    }
                    .addOnFailureListener {
                        if (token == revision && !isDestroyed) status.text = exp("Texterkennung fehlgeschlagen")
                    }
                    .addOnCompleteListener {
                        // Closes the recognizer and frees the bitmap whether recognition succeeded
                        // or failed.
                        recognizer.close(); bitmap.recycle()
                        if (token == revision && !isDestroyed) progress.visibility = View.GONE
                    }
            } catch (e: Exception) {
                runOnUiThread {
                    if (token == revision && !isDestroyed) {
                        progress.visibility = View.GONE
                        status.text = e.message ?: exp("Bild nicht lesbar")
                    }
                }
            }
        }
    }

    /**
     * Incrementing `revision` makes any pending callbacks drop their updates, and `shutdownNow`
     * interrupts the worker before the activity is torn down.
     */
    override fun onDestroy() { revision++; job?.cancel(true); executor.shutdownNow(); super.onDestroy() }
}
