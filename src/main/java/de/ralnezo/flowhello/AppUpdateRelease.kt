/*
 * One catalog release; AppUpdatePolicy.candidate validates every field before it is offered.
 */
package de.ralnezo.flowhello

data class AppUpdateRelease(
    val packageName: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val certificateSha256: String,
    val notes: String,
)
