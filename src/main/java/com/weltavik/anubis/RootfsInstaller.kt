package com.weltavik.anubis

import android.content.Context
import android.os.Build
import java.io.File
import java.net.URL

object RootfsInstaller {

    // The project's download host, the one setup.sh fetches from. The system property
    // anubis.download.base points it elsewhere, such as a file: folder on this machine.
    private const val DEFAULT_DOWNLOAD_BASE = "https://downloads.example"

    // The guest's "/".
    fun rootfsDir(context: Context): File =
        File(context.filesDir, "rootfs")

    // Written last, so an install that was cut off runs again.
    private fun installedMarker(context: Context): File =
        File(context.filesDir, "rootfs_installed")

    fun isInstalled(context: Context): Boolean =
        installedMarker(context).exists()

    /** Downloads and unpacks the Debian rootfs. pct is on 0–100. Throws when a step fails. */
    fun install(context: Context, onProgress: (pct: Int, msg: String) -> Unit) {
        // The same split BootstrapActivity makes for the browser.
        val arch = if (Build.SUPPORTED_ABIS.contains("arm64-v8a")) "arm64" else "armhf"
        val base = System.getProperty("anubis.download.base") ?: DEFAULT_DOWNLOAD_BASE
        val url = "$base/debian-rootfs-$arch.tar.gz"
        val tarball = File(context.cacheDir, "rootfs.tar.gz")

        onProgress(0, "Downloading Debian rootfs ($arch)...")
        try {
            val connection = URL(url).openConnection()
            val total = connection.contentLengthLong
            connection.getInputStream().use { input ->
                tarball.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    var shown = -1
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // Percent when the size is known, else megabytes. The download is 0–80
                        // of this step; unpacking is the rest.
                        val count = if (total > 0) (done * 100 / total).toInt() else (done shr 20).toInt()
                        if (count != shown) {
                            shown = count
                            if (total > 0) onProgress(count * 80 / 100, "Downloading Debian rootfs ($arch): $count%")
                            else onProgress(0, "Downloading Debian rootfs ($arch): $count MB")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            throw Exception("rootfs download from $url failed: $e")
        }

        onProgress(80, "Unpacking Debian rootfs...")
        val dir = rootfsDir(context).apply { mkdirs() }
        val tar = ProcessBuilder("tar", "-xzf", tarball.absolutePath, "-C", dir.absolutePath)
            .redirectErrorStream(true)
            .start()
        val tarOutput = tar.inputStream.bufferedReader().readText().trim()
        val tarCode = tar.waitFor()
        tarball.delete()
        if (tarCode != 0) throw Exception("unpacking the rootfs failed, tar exit code $tarCode: $tarOutput")

        installedMarker(context).writeText("ok")
        onProgress(100, "Rootfs installed.")
    }
}
