/*
 * Manages the servers used for LAN work on one screen. It has three cards: a route per task, the
 * saved servers with their last check result, and servers found on the network. Every state change
 * rebuilds the whole screen through render(). Model queries run one at a time on a single worker
 * thread and post their results back to the UI thread. The busy flag and the generation counter
 * drop any result that arrives after a newer request or after onStop. The per-server check results
 * are held in statuses and count as fresh for 60 seconds. A 30-second timer re-renders the screen
 * while it is visible, so the labels age without any user action.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

class LanServersActivity : Activity() {
    /**
     * One check result per server: time is the wall-clock millis of the check, available is false
     * after a failure, and metadata is set only on success.
     */
    private data class Status(val time: Long, val available: Boolean, val metadata: LanMetadata? = null)

    /**
     * A single thread means at most one metadata request runs at a time, and busy stops a second
     * one from being queued behind it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Each metadata call takes a new value from this counter, and onStop bumps it too. A worker
     * result is only applied if the value has not moved since its request started.
     */
    private val generation = AtomicInteger()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var store: LanServers
    private lateinit var discovery: LanDiscovery
    private lateinit var screen: ConsiergeScreen
    /**
     * Keyed by found id plus URL, so the same server seen at two URLs gets two rows. The linked
     * map keeps rows in discovery order, and a repeat sighting replaces its entry in place.
     */
    private val nearby = linkedMapOf<String, LanDiscovery.Found>()
    /**
     * Keyed by exact server id. It is not cleared in onStop, so results survive a stop, but they
     * live only as long as this activity instance.
     */
    private val statuses = mutableMapOf<String, Status>()
    private var pending: Future<*>? = null
    /**
     * Only the most recently shown dialog is tracked, so a nested menu replaces its parent here
     * and onStop dismisses just that one.
     */
    private var dialog: AlertDialog? = null
    private var searching = false
    private var visible = false
    /**
     * True while a metadata request is in flight. It disables the add and search buttons and makes
     * further metadata calls return at once.
     */
    private var busy = false
    /**
     * Ticks every 30 s against the 60 s freshness limit, so a result checked at t=0 first shows as
     * stale on the first tick after t=60 s, at the latest around t=90 s.
     */
    private val expiry = object : Runnable {
        override fun run() {
            if (visible) {
                render()
                // The chain reposts itself only while visible, and onStop also removes it, so
                // onStart never stacks a second chain.
                handler.postDelayed(this, 30_000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays, since the
        // pairing form takes tokens.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LanServers(this)
        discovery = LanDiscovery(this)
        render()
    }

    override fun onStart() {
        super.onStart()
        visible = true
        render()
        // Starts the expiry chain that onStop cancels with removeCallbacks.
        handler.postDelayed(expiry, 30_000)
    }

    override fun onStop() {
        // Bumping the generation discards any callback that was already
        // queued before the cancellation reached it.
        visible = false
        generation.incrementAndGet()
        // cancel(true) interrupts the worker thread, and the bumped generation also makes
        // LanClient's abort check return true.
        pending?.cancel(true)
        discovery.close()
        // Resetting both flags here means the buttons are enabled again on the next start, even if
        // the discovery or request callbacks never arrive.
        searching = false
        busy = false
        nearby.clear()
        handler.removeCallbacks(expiry)
        dialog?.dismiss()
        dialog = null
        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow interrupts any request still running; the executor cannot take new work
        // afterwards.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun s(id: Int, vararg args: Any): String = getString(id, *args)
    /**
     * Store errors become an empty list, so a failing store renders as "no servers" instead of
     * crashing. Each call reads the store again.
     */
    private fun servers(): List<LanServer> = try { store.all() } catch (e: Exception) { emptyList() }
    private fun taskName(task: LanTask) = s(if (task == LanTask.REPLY) R.string.lan_reply else R.string.lan_cleanup)

    /**
     * Replaces screen with a new ConsiergeScreen and rebuilds every card from the current fields.
     * Nothing is updated in place, so any code that changes state must call this afterwards.
     */
    private fun render() {
        screen = ConsiergeScreen(this)
        screen.brand()
        screen.illustratedHeading(
            screen.body, R.drawable.ic_cloud, s(R.string.lan_title), s(R.string.lan_intro)
        )
        val routing = screen.card()
        screen.heading(routing, s(R.string.lan_routing_title), 19)
        screen.text(routing, s(R.string.lan_routing_description), 14)
        LanTask.entries.forEach { task ->
            val selection = store.selection(task)
            // Null when the selection points at a removed or unknown server; the row then shows
            // the not-configured text.
            val server = servers().firstOrNull { it.id == selection.serverId }
            val route = routeTitle(selection.route)
            // PHONE_ONLY shows only the route title. Other routes show "route · server · model",
            // with a fallback text for a missing server or a blank model.
            val detail = if (selection.route == LanRoute.PHONE_ONLY) route else {
                val name = server?.name ?: s(R.string.lan_not_configured)
                val model = server?.model(task)?.takeIf { it.isNotBlank() }
                    ?: s(R.string.lan_choose_model)
                "$route · $name · $model"
            }
            val icon = if (task == LanTask.REPLY) R.drawable.ic_responder else R.drawable.art_chip
            screen.iconRow(routing, icon, taskName(task), detail) { routing(task) }
        }
        val saved = screen.card()
        screen.heading(saved, s(R.string.lan_saved), 19)
        screen.text(saved, s(R.string.lan_saved_description), 14)
        val paired = servers()
        if (paired.isEmpty()) screen.text(saved, s(R.string.lan_empty), 14)
        paired.forEach { server ->
            val status = statuses[server.id]
            // Fresh means at most 60 000 ms old: a check stamped at 10:00:00.000 is still fresh at
            // 10:01:00.000 and stale one millisecond later.
            val fresh = status != null &&
                System.currentTimeMillis() - status.time <= 60_000
            // Staleness is tested before availability, so an old success shows as stale and not as
            // available.
            val availability = when {
                status == null -> s(R.string.lan_unchecked)
                !fresh -> s(R.string.lan_stale)
                status.available -> s(R.string.lan_available)
                else -> s(R.string.lan_unavailable)
            }
            val checked = status?.let {
                s(R.string.lan_checked_at,
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it.time)))
            }.orEmpty()
            val metadata = status?.metadata
            // Only tasks that have a model set on this server are judged.
            val configured = LanTask.entries.filter { server.model(it).isNotBlank() }
            // Ready needs at least one configured task, and every configured model must be both
            // listed and loaded. A server with no models set is never ready.
            val ready = configured.isNotEmpty() && configured.all { task ->
                metadata?.models?.contains(server.model(task)) == true &&
                    server.model(task) in metadata?.loadedModels.orEmpty()
            }
            // Model lines are shown only for a fresh, successful check that has metadata.
            val modelDetail = if (metadata != null && fresh && status != null && status.available) {
                if (configured.isEmpty()) s(R.string.lan_choose_model)
                else configured.joinToString("\n") { task ->
                    val model = server.model(task)
                    // Missing if the server does not list the model, warm if it is loaded,
                    // otherwise cold.
                    val state = when {
                        model !in metadata.models -> R.string.lan_model_missing
                        model in metadata.loadedModels -> R.string.lan_model_warm
                        else -> R.string.lan_model_cold
                    }
                    s(R.string.lan_model_state, taskName(task), model, s(state))
                }
            } else ""
            val detail = availability + (if (checked.isBlank()) "" else " · $checked") +
                if (modelDetail.isBlank()) "" else "\n$modelDetail"
            screen.iconRow(saved, R.drawable.ic_cloud, server.name, detail) { manage(server) }
                .findViewWithTag<TextView>("consierge.row.detail")?.setTextColor(
                    when {
                        // There are four colours in this order: muted when the result is unchecked
                        // or stale, then one fixed colour each for unreachable, ready, and
                        // reachable but not ready.
                        status == null || !fresh -> screen.muted
                        !status.available -> -0x5CD6CE
                        ready -> -0xEC9BC2
                        else -> -0x75A600
                    }
                )
        }
        // Adding is blocked while a request runs and once 16 servers are saved.
        screen.button(saved, s(R.string.lan_add)) { pairing() }.isEnabled =
            !busy && paired.size < 16

        val discoveryCard = screen.card()
        screen.heading(discoveryCard, s(R.string.lan_discovery_title), 19)
        screen.text(discoveryCard, s(R.string.lan_discovery_description), 14)
        screen.button(discoveryCard, s(
            if (searching) R.string.lan_searching else R.string.lan_search)) {
            search()
        }.isEnabled = !searching && !busy
        // Found servers are listed with the untrusted label; tapping one opens the pairing form
        // with its name, URL and id filled in.
        nearby.values.forEach { candidate ->
            screen.iconRow(discoveryCard, R.drawable.ic_cloud, candidate.name,
                s(R.string.lan_untrusted, candidate.url)) { pairing(candidate) }
        }
        // Appended below all cards while a metadata request is in flight.
        if (busy) screen.text(screen.body, s(R.string.lan_testing), 14)
    }

    private fun routeTitle(route: LanRoute) = s(when (route) {
        LanRoute.PHONE_ONLY -> R.string.lan_phone_only
        LanRoute.PREFER_LAN -> R.string.lan_prefer
        LanRoute.LAN_ONLY -> R.string.lan_only
    })

    /**
     * Works in two steps. PHONE_ONLY is saved at once. Any other route first asks for a server,
     * then a model through pickModel, which fetches metadata. The route and server are stored only
     * after the model save succeeds, so if the request fails or the model save fails, the old
     * selection stays.
     */
    private fun routing(task: LanTask) {
        val routes = LanRoute.entries
        val options = routes.map { route ->
            MenuOption(
                routeTitle(route),
                s(when (route) {
                    LanRoute.PHONE_ONLY -> R.string.lan_phone_description
                    LanRoute.PREFER_LAN -> R.string.lan_prefer_description
                    LanRoute.LAN_ONLY -> R.string.lan_only_description
                }),
                when (route) {
                    LanRoute.PHONE_ONLY -> R.drawable.art_chip
                    LanRoute.PREFER_LAN -> R.drawable.ic_cloud
                    LanRoute.LAN_ONLY -> R.drawable.art_shield
                }
            )
        }
        dialog = screen.optionMenu(taskName(task), options, routes.indexOf(store.selection(task).route)) { index ->
            val route = routes[index]
            if (route == LanRoute.PHONE_ONLY) {
                store.select(task, route)
                render()
            } else {
                val choices = servers()
                if (choices.isEmpty()) {
                    toast(R.string.lan_add_first)
                    return@optionMenu
                }
                val serverOptions = choices.map {
                    MenuOption(it.name,
                        s(R.string.lan_server_choice_description, it.url, taskName(task)),
                        R.drawable.ic_cloud)
                }
                // indexOfFirst gives -1 when the current selection names none of these servers.
                dialog = screen.optionMenu(
                    s(R.string.lan_select_server), serverOptions,
                    choices.indexOfFirst { it.id == store.selection(task).serverId }
                ) { serverIndex ->
                    val server = choices[serverIndex]
                    pickModel(server, task) {
                        store.select(task, route, server.id)
                        render()
                    }
                }
            }
        }
    }

    /**
     * Clears earlier results before starting. Each found server is added and shown at once if the
     * screen is visible. The completion callback hops to the UI thread to clear searching.
     */
    private fun search() {
        searching = true
        nearby.clear()
        render()
        discovery.start(found = { found ->
            nearby[found.id + found.url] = found
            if (visible) render()
        }) {
            runOnUiThread {
                searching = false
                if (visible) render()
            }
        }
    }

    /**
     * The when below maps positions in this list, so reordering the options means changing the
     * indices too.
     */
    private fun manage(server: LanServer) {
        val options = listOf(
            MenuOption(s(R.string.lan_test), s(R.string.lan_test_option_description), R.drawable.art_shield),
            MenuOption(s(R.string.lan_reply_model), s(R.string.lan_reply_model_description), R.drawable.ic_responder),
            MenuOption(s(R.string.lan_cleanup_model), s(R.string.lan_cleanup_model_description), R.drawable.art_chip),
            MenuOption(s(R.string.lan_rename), s(R.string.lan_rename_description), R.drawable.art_pen),
            MenuOption(s(R.string.lan_update_pairing), s(R.string.lan_update_pairing_description), R.drawable.ic_cloud),
            MenuOption(s(R.string.lan_remove), s(R.string.lan_remove_option_description), R.drawable.art_shield)
        )
        dialog = screen.optionMenu(server.name, options) { which ->
            when (which) {
                0 -> test(server)
                1 -> pickModel(server, LanTask.REPLY)
                2 -> pickModel(server, LanTask.CLEANUP)
                3 -> rename(server)
                4 -> pairing(existing = server)
                5 -> remove(server)
            }
        }
    }

    /**
     * Single-flight: a call while busy returns silently and its callback never runs. The captured
     * generation serves both as the abort check passed to LanClient and as the staleness test when
     * the result arrives on the UI thread.
     */
    private fun metadata(server: LanServer, success: (LanMetadata) -> Unit) {
        if (busy) return
        busy = true
        render()
        val current = generation.incrementAndGet()
        pending = worker.submit {
            val result = runCatching {
                LanClient(applicationContext, server).metadata {
                    generation.get() != current
                }
            }
            runOnUiThread {
                // A dropped result leaves busy untouched here; onStop has already reset it.
                if (!visible || generation.get() != current) return@runOnUiThread
                busy = false
                result.onSuccess { metadata ->
                    statuses[server.id] = Status(metadata.checkedAt, true, metadata)
                    render()
                    success(metadata)
                }.onFailure {
                    // A failure is stamped with the phone's clock, as LanClient stamps checkedAt
                    // on success.
                    statuses[server.id] = Status(System.currentTimeMillis(), false)
                    render()
                    dialog = ConsiergeDialogBuilder(this)
                        .setTitle(R.string.lan_test_failed)
                        .setMessage(R.string.lan_test_failure_description)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }
    }

    /**
     * Shows how many models the server lists and how many are loaded.
     */
    private fun test(server: LanServer) = metadata(server) { metadata ->
        dialog = ConsiergeDialogBuilder(this)
            .setTitle(R.string.lan_test_success)
            .setMessage(s(R.string.lan_test_summary, metadata.models.size, metadata.loadedModels.size))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The model list always comes from a fresh metadata request, so a failed request shows the
     * failure dialog and no menu.
     */
    private fun pickModel(server: LanServer, task: LanTask, after: () -> Unit = {}) =
        metadata(server) { metadata ->
            if (metadata.models.isEmpty()) {
                toast(R.string.lan_no_models)
                return@metadata
            }
            val options = metadata.models.map {
                MenuOption(it,
                    s(if (it in metadata.loadedModels) R.string.lan_warm_model_description
                      else R.string.lan_cold_model_description, taskName(task)),
                    if (it in metadata.loadedModels) R.drawable.art_chip else R.drawable.art_clock)
            }
            dialog = screen.optionMenu(
                s(R.string.lan_pick_model, taskName(task)), options,
                metadata.models.indexOf(server.model(task))) { index ->
                    runCatching {
                        // Re-reads the server from the store so that changes saved since this
                        // object was read, such as a rename, are kept. It falls back to the passed
                        // object if the server is gone.
                        val current = servers().find { it.id == server.id } ?: server
                        store.save(current.withModel(task, metadata.models[index]))
                    }.onSuccess { after(); render() }
                    .onFailure { toast(R.string.lan_save_failed) }
                }
        }

    /**
     * Secret fields use the password variation and allow up to 16 384 characters; others allow 2
     * 048. All are excluded from autofill and from personalised keyboard learning.
     * isSaveEnabled=false keeps their text out of saved instance state.
     */
    private fun field(parent: LinearLayout, label: String, secret: Boolean = false, value: String = ""): EditText {
        screen.text(parent, label, 14)
        val view = EditText(this).apply {
            setText(value)
            hint = label
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            filters = arrayOf(InputFilter.LengthFilter(if (secret) 16_384 else 2_048))
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
            isSaveEnabled = false
            screen.interactive(this, ConsiergeScreen.Control.FIELD)
        }
        parent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        return view
    }

    /**
     * Pasted pairing JSON wins whenever it is not blank, and the manual fields are then ignored.
     * For prefill, an existing server beats a found candidate. The JSON and token fields are never
     * filled in.
     */
    private fun pairing(candidate: LanDiscovery.Found? = null, existing: LanServer? = null) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(screen.dp(20), 0, screen.dp(20), 0)
        }
        screen.text(form, s(R.string.lan_pair_description), 14)
        val json = field(form, s(R.string.lan_pair_json), true)
        screen.text(form, s(R.string.lan_manual_description), 14)
        val name = field(form, s(R.string.lan_name),
            value = existing?.name ?: candidate?.name.orEmpty())
        val url = field(form, s(R.string.lan_url),
            value = existing?.url ?: candidate?.url.orEmpty())
        val id = field(form, s(R.string.lan_server_id),
            value = existing?.id ?: candidate?.id.orEmpty())
        val pin = field(form, s(R.string.lan_pin), value = existing?.certificateSha256.orEmpty())
        val device = field(form, s(R.string.lan_device_id), value = existing?.deviceId.orEmpty())
        val token = field(form, s(R.string.lan_token), true)
        val editor = ConsiergeDialogBuilder(this)
            .setTitle(R.string.lan_add)
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton(R.string.lan_save, null)
            .setNegativeButton(R.string.lan_cancel, null)
            .create()
        dialog = editor
        editor.show()
        // The click listener is replaced after show(), so invalid input leaves the dialog open
        // instead of closing it the default way.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            try {
                // Trailing slashes are cut from the URL, and the pin is lowercased with
                // Locale.ROOT so the result does not depend on the device locale.
                val pairing = if (json.text.isNotBlank()) LanPairing.parse(json.text.toString()) else LanServer(
                    id = id.text.toString().trim(),
                    name = name.text.toString().trim(),
                    url = url.text.toString().trim().trimEnd('/'),
                    certificateSha256 = pin.text.toString().trim().lowercase(Locale.ROOT),
                    deviceId = device.text.toString().trim(),
                    token = token.text.toString().trim()
                )
                // A saved server whose id matches ignoring case keeps its reply and cleanup
                // models, so re-pairing does not wipe the model choices.
                val saved = servers().firstOrNull { it.id.equals(pairing.id, ignoreCase = true) }
                    ?.let { pairing.withModel(LanTask.REPLY, it.replyModel).withModel(LanTask.CLEANUP, it.cleanupModel) }
                    ?: pairing
                store.save(saved)
                // Secret fields are cleared once the save succeeds.
                json.text.clear()
                token.text.clear()
                editor.dismiss()
                // Dropping the old status makes the updated server show as unchecked until it is
                // tested again.
                statuses.remove(pairing.id)
                render()
            } catch (_: Exception) {
                toast(R.string.lan_invalid_pairing)
            }
        }
    }

    private fun rename(server: LanServer) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(screen.dp(20), 0, screen.dp(20), 0)
        }
        val name = field(form, s(R.string.lan_name), value = server.name)
        val editor = ConsiergeDialogBuilder(this)
            .setTitle(R.string.lan_rename)
            .setView(form)
            .setPositiveButton(R.string.lan_save, null)
            .setNegativeButton(R.string.lan_cancel, null)
            .create()
        dialog = editor
        editor.show()
        // Same keep-open pattern as pairing: the dialog closes only after the store accepts the
        // new name.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            runCatching { store.save(server.renamed(name.text.toString().trim())) }
                .onSuccess { editor.dismiss(); render() }
                .onFailure { toast(R.string.lan_save_failed) }
        }
    }

    /**
     * Asks for confirmation first. Routes that still point at the removed id then render as not
     * configured.
     */
    private fun remove(server: LanServer) {
        dialog = ConsiergeDialogBuilder(this)
            .setTitle(R.string.lan_remove)
            .setMessage(R.string.lan_remove_description)
            .setPositiveButton(R.string.lan_remove) { _, _ ->
                runCatching { store.remove(server.id) }.onSuccess {
                    statuses.remove(server.id)
                    render()
                }.onFailure { toast(R.string.lan_save_failed) }
            }
            .setNegativeButton(R.string.lan_cancel, null)
            .show()
    }

    private fun toast(id: Int) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show()
    }
}
