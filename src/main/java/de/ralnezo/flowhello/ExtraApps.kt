/*
 * Keeps a user-chosen set of extra package names in shared preferences and offers a dialog to edit
 * it. Every read drops packages that TargetApp.forPackage recognises, so built-in targets never
 * count as extras. The picker edits a mutable copy of the saved set. Checkbox toggles change only
 * that copy, and Save writes it back and runs the updated callback, while Cancel discards the
 * edits.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView

/**
 * The user's own additions to the dictation allowlist: package names chosen
 * from the installed-app list, persisted under [KEY].
 */
object ExtraApps {
    const val KEY = "additionalDictationPackages"

    /**
     * Filtering on every read means a stored package that later becomes a built-in target drops
     * out without the preference being rewritten; a missing key yields an empty set.
     */
    fun packages(prefs: SharedPreferences): Set<String> =
        (prefs.getStringSet(KEY, emptySet()) ?: emptySet())
            .filter { TargetApp.forPackage(it) == null }
            .toSet()

    /**
     * A null package is never enabled.
     */
    fun enabled(prefs: SharedPreferences, pkg: String?): Boolean =
        pkg != null && packages(prefs).contains(pkg)

    /**
     * Searchable multi-select over installed launcher apps. Packages that
     * are already built-in targets are excluded.
     */
    fun showPicker(activity: Activity, prefs: SharedPreferences, updated: () -> Unit) {
        val pm = activity.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val current = packages(prefs).toMutableSet()
        // Package to label for launcher activities. A package with several launcher activities
        // keeps the label of the last one returned, because associate overwrites earlier keys.
        val all = pm.queryIntentActivities(intent, 0)
            .associate { it.activityInfo.packageName to (it.loadLabel(pm).toString()) }
            .filterKeys { TargetApp.forPackage(it) == null }
            .toMutableMap()
        // Keep the already-enabled ones visible even if uninstalled.
        current.forEach { all.putIfAbsent(it, it) }
        // Sorted once by lowercase label. The search listener reassigns visible to a filtered copy
        // that keeps this order, and the adapter reads visible.
        val entries = all.entries.sortedBy { it.value.lowercase() }
        var visible = entries
        val density = activity.resources.displayMetrics.density
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * density).toInt(), 0, (20 * density).toInt(), 0)
        }
        val search = SearchView(activity).apply {
            isIconified = false
            queryHint = uiString(R.string.ui_search_apps)
        }
        layout.addView(search)
        // Per-package icon cache filled as rows bind. A failed lookup stores null, and since
        // getOrPut treats null as absent, that package is looked up again on its next bind.
        val icons = mutableMapOf<String, Drawable?>()
        val iconSize = (32 * density).toInt()
        val list = ListView(activity)
        val adapter = object : BaseAdapter() {
            override fun getCount() = visible.size
            override fun getItem(position: Int) = visible[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val entry = getItem(position)
                val pkg = entry.key
                val name = entry.value
                val check = (convertView as? CheckBox) ?: CheckBox(activity)
                // The old listener is detached before isChecked is set; otherwise a recycled row
                // would fire its previous package's listener and change the wrong entry in
                // current.
                check.setOnCheckedChangeListener(null)
                val label = "$name\n$pkg"
                val icon = icons.getOrPut(pkg) {
                    // A lookup failure, such as for an uninstalled package kept from current,
                    // becomes null and the row shows no icon.
                    runCatching { pm.getApplicationIcon(pkg).mutate() }.getOrNull()?.also {
                        it.setBounds(0, 0, iconSize, iconSize)
                    }
                }
                check.compoundDrawablePadding = (8 * density).toInt()
                check.setCompoundDrawablesRelative(null, null, icon, null)
                check.isChecked = pkg in current
                check.minimumHeight = (56 * density).toInt()
                SettingIndicator.label(check, label, check.isChecked)
                check.setOnCheckedChangeListener { _, isChecked ->
                    SettingIndicator.label(check, label, isChecked)
                    if (isChecked) current.add(pkg) else current.remove(pkg)
                }
                return check
            }
        }
        list.adapter = adapter
        // The list height is 180dp or a quarter of the screen height, whichever is smaller; for
        // example, density 3 on a 2400px screen gives min(540, 600) = 540px.
        layout.addView(list, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            minOf((180 * density).toInt(),
                activity.resources.displayMetrics.heightPixels / 4)
        ))
        val empty = TextView(activity).apply {
            text = uiString(R.string.ui_no_matching_apps_found)
            visibility = View.GONE
        }
        layout.addView(empty)
        list.emptyView = empty
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?) = false
            override fun onQueryTextChange(query: String?): Boolean {
                // A blank query matches every entry because contains of an empty string is true;
                // matching is case-insensitive on package and label.
                val needle = query.orEmpty().trim()
                visible = entries.filter {
                    it.key.contains(needle, true) || it.value.contains(needle, true)
                }
                adapter.notifyDataSetChanged()
                return true
            }
        })
        // Save stores a snapshot of current, which may include uninstalled packages; updated runs
        // after apply, so packages() already sees the new set.
        ConsiergeDialogBuilder(activity)
            .setTitle(uiString(R.string.ui_choose_more_apps))
            .setMessage(uiString(R.string.ui_allow_dictation_in_suitable_text_fields_of_the_selected_apps_repl))
            .setView(layout)
            .setNegativeButton(uiString(R.string.ui_cancel), null)
            .setPositiveButton(uiString(R.string.ui_save)) { _, _ ->
                prefs.edit().putStringSet(KEY, current.toSet()).apply()
                updated()
            }
            .show()
    }
}
