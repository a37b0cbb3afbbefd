/*
 * Opens an HTTPS update download as a stream and keeps the connection, so that close can
 * disconnect it.
 */
package de.ralnezo.flowhello

import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class WebsiteUpdateTransport(
  private val connect: (URL) -> HttpsURLConnection = { url ->
    url.openConnection() as HttpsURLConnection
  },
) : AppUpdateTransport {
  @Volatile private var connection: HttpsURLConnection? = null

  override fun open(url: String): InputStream {
    require(AppUpdatePolicy.https(url))
    return connect(URL(url)).also { connection = it }.apply {
      connectTimeout = 15_000
      readTimeout = 15_000
      // A 3xx redirect therefore fails the 200 check below.
      instanceFollowRedirects = false
      setRequestProperty("Accept-Encoding", "identity")
    }.run {
      // For example, a 404 reply fails with the message http_404.
      require(responseCode == 200) { "http_$responseCode" }
      inputStream
    }
  }

  override fun close() {
    connection?.disconnect()
    connection = null
  }
}
