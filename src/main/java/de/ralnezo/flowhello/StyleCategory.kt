package de.ralnezo.flowhello

/** Four coarse dictation situations, each with a default writing style that
 *  can be overridden per category. */
enum class StyleCategory(
    private val labelRes: Int,
    /** Style suggested for the category; OTHER keeps the original wording. */
    val default: WritingStyle,
) {
    /**
     * Signal, WhatsApp and Telegram map here through defaultFor.
     */
    PRIVATE(R.string.ui_personal, WritingStyle.CASUAL),
    WORK(R.string.ui_work, WritingStyle.BUSINESS),
    EMAIL(R.string.ui_email, WritingStyle.BUSINESS),
    OTHER(R.string.ui_other, WritingStyle.ORIGINAL);

    /**
     * Resolved again on every read, so it follows the current UI language.
     */
    val label: String
        get() = uiString(labelRes)

    /**
     * The stored key is derived from the constant's name, so renaming a constant loses its saved
     * override.
     */
    val key: String
        get() = "categoryStyle_$name"

    companion object {
        /** Category for the target app of [packageName]; unknown apps fall
         *  under OTHER. */
        fun defaultFor(packageName: String): StyleCategory {
            val app = TargetApp.forPackage(packageName)
            // Every app not listed below, including unknown packages, maps to OTHER.
            return when (app) {
                TargetApp.WHATSAPP, TargetApp.TELEGRAM, TargetApp.SIGNAL -> PRIVATE
                TargetApp.OUTLOOK -> EMAIL
                TargetApp.TEAMS -> WORK
                else -> OTHER
            }
        }
    }
}
