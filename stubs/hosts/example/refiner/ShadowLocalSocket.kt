/*
 * Stands in for the platform's LocalSocket, which Robolectric leaves unimplemented: a client socket in the
 * FILESYSTEM namespace, backed by the JDK's Unix-domain SocketChannel, with the members WarmRefiner uses.
 * Applied with @Config(shadows = [ShadowLocalSocket::class]). The read timeout is kept but not enforced: a
 * read waits until the server answers or the socket is shut down or closed.
 */
package example.refiner

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var channel: SocketChannel? = null
    private var timeout = 0

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        if (channel != null) throw IOException("already connected")
        if (endpoint.namespace != LocalSocketAddress.Namespace.FILESYSTEM) throw IOException("only FILESYSTEM sockets exist here")
        channel = SocketChannel.open(StandardProtocolFamily.UNIX).apply {
            try { SocketPath.use(endpoint.name) { address -> connect(address) } } catch (e: IOException) { close(); throw e }
        }
    }

    @Implementation fun getInputStream(): InputStream = Channels.newInputStream(connected())

    @Implementation fun getOutputStream(): OutputStream = Channels.newOutputStream(connected())

    @Implementation fun setSoTimeout(n: Int) { timeout = n }

    @Implementation fun getSoTimeout(): Int = timeout

    @Implementation fun shutdownInput() { connected().shutdownInput() }

    @Implementation fun close() { channel?.close() }

    private fun connected() = channel ?: throw IOException("not connected")
}
