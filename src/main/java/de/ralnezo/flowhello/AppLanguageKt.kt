@file:JvmName("AppLanguageKt")

package de.ralnezo.flowhello

/**
 * Uses the app language; without arguments the text is not formatted, so % stays literal.
 */
fun uiString(resource: Int, vararg arguments: Any?) = AppLanguage.context().let { context ->
    if (arguments.isEmpty()) context.getString(resource)
    else context.getString(resource, *arguments)
}

fun uiDays(days: Int) = AppLanguage.context().resources
    .getQuantityString(R.plurals.app_days, days, days)

fun requireLocalized(value: Boolean, message: () -> String) {
    if (!value) throw LocalizedValidationException(message)
}
