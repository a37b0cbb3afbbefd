/*
 * Reads and writes the per-app locale through LocaleManager, and builds a context with that locale
 * for uiString and uiDays. When no app locale is set, the context uses the system locales instead.
 * initialize must run before context(), because application is lateinit and is read there.
 */
package de.ralnezo.flowhello

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList

// FlowHello's own language, independent of the Android UI language.
object AppLanguage {
    private lateinit var application: Context
    /**
     * Positions in this list are the language indexes used by selected, select and label.
     */
    private val tags = listOf("", "de", "en")  // system default, German, English

    fun initialize(context: Context) {
        application = context.applicationContext
    }

    fun selected(context: Context): Int {
        val tag = context.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags()
        // A tag that is not listed, such as "fr" or a tag list with several locales, gives -1,
        // which is raised to 0.
        return tags.indexOf(tag).coerceAtLeast(0)
    }

    fun select(context: Context, index: Int) {
        // An out-of-range index throws IllegalArgumentException before any locale is changed.
        require(index in tags.indices)
        context.getSystemService(LocaleManager::class.java)
            .applicationLocales = LocaleList.forLanguageTags(tags[index])
    }

    fun context(): Context {
        val localeManager = application.getSystemService(LocaleManager::class.java)
        val locales = localeManager.applicationLocales
            .takeUnless { it.isEmpty } ?: localeManager.systemLocales
        val configuration = Configuration(application.resources.configuration).apply {
            setLocales(locales)
        }
        return application.createConfigurationContext(configuration)
    }

    fun label(context: Context) = when (selected(context)) {
        1 -> "Deutsch"
        2 -> "English"
        else -> uiString(R.string.app_language_system)
    }
}

fun uiString(resource: Int, vararg arguments: Any?) = AppLanguage.context().let { context ->
    if (arguments.isEmpty()) context.getString(resource)
    else context.getString(resource, *arguments)
}

/**
 * days is passed both as the plural quantity and as the format argument.
 */
fun uiDays(days: Int) = AppLanguage.context().resources
    .getQuantityString(R.plurals.app_days, days, days)

fun requireLocalized(value: Boolean, message: () -> String) {
    if (!value) throw LocalizedValidationException(message)
}
