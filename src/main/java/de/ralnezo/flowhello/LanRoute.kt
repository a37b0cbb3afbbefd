/*
 * Routes: phone only, LAN with phone fallback, or LAN only.
 */
package de.ralnezo.flowhello

enum class LanRoute { PHONE_ONLY, PREFER_LAN, LAN_ONLY }
