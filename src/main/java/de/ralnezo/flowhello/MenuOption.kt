/*
 * Holds one menu entry's texts, icon resource and icon size, opacity and enabled settings.
 */
package de.ralnezo.flowhello

data class MenuOption(
    val title: String,
    val description: String,
    val icon: Int,
    val iconSize: Int = 30,
    val iconOpacity: Int = 100,
    val enabled: Boolean = true,
)
