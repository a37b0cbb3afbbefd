/*
 * Validates and parses pairing data for a LAN server. parse reads a JSON object with a fixed type
 * and version into a LanServer, trimming trailing slashes from the URL and lowercasing the
 * certificate hash. validate checks each field in turn and throws IllegalArgumentException at the
 * first one that fails. parse applies none of validate's field checks itself.
 */
package de.ralnezo.flowhello

import java.net.URI
import java.util.UUID

import org.json.JSONObject

object LanPairing {
    fun validate(
        id: String,
        name: String,
        url: String,
        pin: String,
        deviceId: String,
        token: String
    ) {
        // Comparing the ID with its own UUID round trip rejects forms that fromString accepts but
        // prints differently, such as unpadded groups. Letter case is ignored.
        require(UUID.fromString(id).toString().equals(id, true)) { "Invalid server ID" }
        require(
            name.isNotBlank() &&
                name.length <= 80 &&
                name.none { it.isISOControl() }
        ) { "Invalid server name" }
        val address = URI(url)
        // A port of -1 means the URL gives no port. Only an empty path or "/" is accepted, so a
        // URL with any path segment fails.
        require(address.scheme == "https" &&
            !address.host.isNullOrBlank() &&
            address.userInfo == null &&
            address.rawQuery == null &&
            address.rawFragment == null &&
            (address.path in listOf("", "/")) &&
            (address.port == -1 || address.port in 1..65535)
        ) { "HTTPS base URL required" }
        // Exactly 64 hex digits, the size of a SHA-256 digest written in hex.
        require(pin.matches(Regex("[a-fA-F0-9]{64}"))) { "Invalid certificate pin" }
        require(
            deviceId.isNotBlank() &&
                deviceId.length <= 160 &&
                deviceId.none { it.isISOControl() }
        ) { "Invalid device ID" }
        // Allows only printable ASCII without spaces, from 16 to 4096 characters.
        require(token.length in 16..4096 && token.all { it.code in 0x21..0x7e }) { "Invalid bearer token" }
    }

    fun parse(value: String): LanServer {
        // The size cap is applied before JSON parsing. A missing key or a wrong value type makes
        // getString or getInt throw JSONException.
        require(value.length <= 16_384) { "Pairing data too large" }
        val json = JSONObject(value)
        require(
            json.getString("type") == "consierge-ollama" &&
                json.getInt("version") == 1
        ) { "Unsupported pairing format" }
        return LanServer(
            id = json.getString("id"),
            name = json.getString("name"),
            url = json.getString("url").trimEnd('/'),
            certificateSha256 = json.getString("certificateSha256").lowercase(),
            deviceId = json.getString("deviceId"),
            token = json.getString("token")
        )
    }
}
