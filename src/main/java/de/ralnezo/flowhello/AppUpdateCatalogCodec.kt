/*
 * Turns a JSON envelope into an AppUpdateCatalog. The envelope's base64 payload is checked against
 * its signature before any payload field is parsed. The release key must be present but may be
 * null. Failures surface as exceptions from require, Base64 or org.json.
 */
package de.ralnezo.flowhello

import java.util.Base64

import org.json.JSONObject

object AppUpdateCatalogCodec {

    /**
     * Decodes the signed update-catalog envelope and verifies its signature with the given public key.
     */
    fun decode(envelope: ByteArray, publicKey: ByteArray): AppUpdateCatalog {
        // Empty envelopes and envelopes over MAX_CATALOG bytes are rejected before JSON parsing.
        require(envelope.size in 1..AppUpdatePolicy.MAX_CATALOG)
        val wrapper = JSONObject(String(envelope, Charsets.UTF_8))
        val payloadBytes = Base64.getDecoder().decode(wrapper.getString("payload"))
        val signature = Base64.getDecoder().decode(wrapper.getString("signature"))
        // The signature covers the raw payload bytes, so they are checked before they are read as
        // JSON.
        require(AppUpdatePolicy.authentic(payloadBytes, signature, publicKey)) { "catalog_signature" }
        val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
        // The release takes its channel from the top-level payload; a missing release field throws
        // JSONException.
        val release = payload.optJSONObject("release")?.let { candidate ->
            AppUpdateRelease(
                packageName = candidate.getString("packageName"),
                channel = payload.getString("channel"),
                versionCode = candidate.getLong("versionCode"),
                versionName = candidate.getString("versionName"),
                minSdk = candidate.getInt("minSdk"),
                url = candidate.getString("url"),
                bytes = candidate.getLong("bytes"),
                sha256 = candidate.getString("sha256"),
                certificateSha256 = candidate.getString("certificateSha256"),
                notes = candidate.getString("notes")
            )
        }
        // An explicit null gives a null release; a non-object value such as a string makes
        // optJSONObject return null and fails here.
        require(payload.has("release") && (payload.isNull("release") || release != null))
        return AppUpdateCatalog(
            schema = payload.getInt("schema"),
            channel = payload.getString("channel"),
            issuedAt = payload.getLong("issuedAt"),
            expiresAt = payload.getLong("expiresAt"),
            release = release
        )
    }
}
