/*
 * Holds stateless update rules: channel choice, Ed25519 payload checks, URL limits, catalog and
 * release validation, and download and install gates. Callers supply the clock, installed version,
 * SDK level and last seen issue time.
 */
package de.ralnezo.flowhello

import java.net.URI

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

internal object AppUpdatePolicy {
    const val MAX_CATALOG = 64 * 1024
    const val MAX_APK = 600_000_000L
    /**
     * Case-insensitive, so 2.0-Alpha1 gets beta.
     */
    fun defaultChannel(version: String) = if (version.contains("beta", true) || version.contains("alpha", true)) "beta" else "stable"
    /**
     * Any bad size or malformed key yields false, not an exception; the key is 44 bytes, the
     * header then 32 raw key bytes read from offset 12.
     */
    fun authentic(payload: ByteArray, signature: ByteArray, key: ByteArray) = runCatching {
        require(payload.size in 1..MAX_CATALOG && signature.size == 64)
        // DER SubjectPublicKeyInfo header of an Ed25519 public key
        val prefix = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0)
        require(key.size == prefix.size + 32 && key.copyOfRange(0, prefix.size).contentEquals(prefix))
        Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(key, prefix.size)); update(payload, 0, payload.size); verifySignature(signature) }
    }.getOrDefault(false)
    fun https(url: String) = runCatching { val u = URI(url); url.length <= 2048 && u.scheme == "https" && !u.host.isNullOrBlank() && u.rawUserInfo == null && u.rawFragment == null && u.port in setOf(-1, 443) }.getOrDefault(false)
    /**
     * Throws on an invalid or stale catalog but returns null when there is no release or nothing
     * newer. Times are in seconds: with now 1000, an issuedAt up to 1300 passes, and expiry may be
     * at most 30 days after issue.
     */
    fun candidate(c: AppUpdateCatalog, channel: String, pkg: String, installed: Long, sdk: Int, now: Long, seenIssued: Long): AppUpdateRelease? {
        require(channel in setOf("beta", "stable") && c.schema == 1 && c.channel == channel && c.issuedAt >= seenIssued && c.issuedAt in (1..now + 300) && c.expiresAt > now && c.expiresAt > c.issuedAt && c.expiresAt - c.issuedAt <= 30L * 24 * 3600)
        val r = c.release ?: return null
        require(r.packageName == pkg && r.channel == channel && r.versionCode > 0 && r.minSdk in 1..sdk && r.bytes in 1..MAX_APK && https(r.url) && r.sha256.matches(Regex("[a-f0-9]{64}")) && r.certificateSha256.matches(Regex("[a-f0-9]{64}")) && r.versionName.length in 1..100 && r.notes.length <= 4000)
        return r.takeIf { it.versionCode > installed }
    }
    fun downloadAllowed(wifiOnly: Boolean, connected: Boolean, wifi: Boolean) = connected && (!wifiOnly || wifi)
    fun installAllowed(recording: Boolean, processing: Boolean, pending: Boolean) = !recording && !processing && !pending
}
