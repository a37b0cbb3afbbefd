/*
 * Activities implementing this can hold back installs via AppUpdateReadiness.busy.
 */
package de.ralnezo.flowhello

internal interface AppUpdateWorkOwner {
    fun blocksAppUpdate(): Boolean
}
