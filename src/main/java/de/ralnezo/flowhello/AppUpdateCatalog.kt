/*
 * An update catalog with its metadata and a release, which is null when no release is offered.
 */
package de.ralnezo.flowhello

data class AppUpdateCatalog(
    val schema: Int,
    val channel: String,
    val issuedAt: Long,
    val expiresAt: Long,
    val release: AppUpdateRelease?
)
