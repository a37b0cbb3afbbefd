// Stand-in for android.net.Network's own socket layer under Robolectric. On a device a Network opens connections,
// resolves names and makes sockets through the platform's per-network stack, which the JVM lacks (Robolectric's
// Network reaches InetAddress.getAllByNameOnNet and fails); here they go through the JVM's stack, that is this
// host's routes. Apply it with @Config(shadows = [JvmNetwork::class]); the rest stays Robolectric's ShadowNetwork.
package de.ralnezo.flowhello.standin

import android.net.Network
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import javax.net.SocketFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class JvmNetwork : ShadowNetwork() {
    @Implementation fun openConnection(url: URL): URLConnection = url.openConnection()

    @Implementation fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)

    @Implementation fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation fun getByName(host: String): InetAddress = InetAddress.getByName(host)

    @Implementation override fun getSocketFactory(): SocketFactory = SocketFactory.getDefault()
}
