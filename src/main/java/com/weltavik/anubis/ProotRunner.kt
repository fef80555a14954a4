package com.weltavik.anubis

import android.content.Context
import java.io.File

object ProotRunner {

    /**
     * Runs command inside the guest through the bundled proot, as an emulated root in /root.
     * Output and errors are merged and handed to onLine a line at a time as they come. Blocks
     * until the command ends and returns its exit code.
     */
    fun run(
        context: Context,
        command: List<String>,
        envOverrides: Map<String, String> = emptyMap(),
        onLine: (String) -> Unit
    ): Int {
        // Android only lets an app run binaries from its native library folder.
        val proot = File(context.applicationInfo.nativeLibraryDir, "libproot.so")
        val process = ProcessBuilder(
            listOf(
                proot.absolutePath, "-0",
                "-r", RootfsInstaller.rootfsDir(context).absolutePath,
                "-b", "/dev", "-b", "/proc", "-b", "/sys",
                "-w", "/root"
            ) + command
        ).apply {
            environment().apply {
                put("HOME", "/root")
                put("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin")
                // proot's own scratch files; Android has no /tmp.
                put("PROOT_TMP_DIR", context.cacheDir.absolutePath)
                putAll(envOverrides)
            }
            redirectErrorStream(true)
        }.start()
        process.inputStream.bufferedReader().forEachLine(onLine)
        return process.waitFor()
    }
}
