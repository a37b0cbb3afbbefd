/*
 * Writes the two native programs the app executes from nativeLibraryDir, libconsierge-refine.so and
 * libconsierge-live.so, as executable launchers that start RefineProgram and LiveServer on this JVM's java and
 * class path (both stand in for programs that can't be had; see there). WarmRefiner starts its server through
 * /system/bin/sh, which a host has only once scripts/setup has linked it to /bin/sh.
 */
package example.refiner

import java.io.File

object StandInPrograms {
    const val REFINE = "libconsierge-refine.so"
    const val LIVE = "libconsierge-live.so"

    fun write(folder: File) {
        check(File("/system/bin/sh").canExecute()) { "/system/bin/sh is missing: run scripts/setup" }
        folder.mkdirs()
        launcher(File(folder, REFINE), RefineProgram::class.java.name)
        launcher(File(folder, LIVE), LiveServer::class.java.name)
    }

    private fun launcher(file: File, main: String) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        file.writeText(
            "#!/bin/sh\nexec '$java' -XX:TieredStopAtLevel=1 -XX:+UseSerialGC -Xmx64m " +
                "-cp '${System.getProperty("java.class.path")}' $main \"\$@\"\n",
        )
        check(file.setExecutable(true))
    }
}
