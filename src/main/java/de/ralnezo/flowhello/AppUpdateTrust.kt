/*
 * Holds the update key text and builds catalog URLs, rejecting channels other than stable or beta.
 */
package de.ralnezo.flowhello

internal object AppUpdateTrust {
    const val PUBLIC_KEY = "MCowBQYDK2VwAyEAjtdz8B1UEi48cRY+k4dFJUUwsu6bd2Y0Y8pKfprwKso="
    fun catalogUrl(channel: String) = require(channel in setOf("stable","beta")).let { "https://updates.example/updates/android/$channel.json" }
}
