package de.ralnezo.flowhello

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Installs [FakeKeyStore] in every Robolectric run before the application starts (listed in
 * META-INF/services), since ConsiergeApplication's start may already read the encrypted history.
 */
class KeyStoreAtStart : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = FakeKeyStore.install()
}
