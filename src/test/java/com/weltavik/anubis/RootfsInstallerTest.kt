package com.weltavik.anubis

import com.termux.x11.CmdEntryPoint
import com.termux.x11.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RootfsInstallerTest {

    @Before
    fun reset() {
        BootstrapActivity.xServerStarted = false
    }

    @Test
    fun firstRunDownloadsAndUnpacksTheRootfsThenStartsTheDesktop() {
        useNativeLibs(stubs("lib"))
        startScreen()

        val rootfs = RootfsInstaller.rootfsDir(app)
        assertTrue(File(rootfs, "bin/busybox").exists())
        assertTrue(RootfsInstaller.isInstalled(app))
        val log = bootstrapLog()
        assertTrue(log, log.contains("Downloading Debian rootfs (armhf): 100%"))
        // The setup's own sh -c steps ran inside the guest.
        assertEquals("/usr/local/lib/close_range_shim.so", File(rootfs, "etc/ld.so.preload").readText().trim())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(listOf(":0"), CmdEntryPoint.startedArgs)
        assertTrue(log, log.contains("startxfce4: startxfce4 (stand-in):  DISPLAY=:0 PULSE_SERVER=127.0.0.1"))
    }

    @Test
    fun failedDownloadEndsTheSetupWithoutMarker() {
        val base = System.getProperty("anubis.download.base")
        System.setProperty("anubis.download.base", "file:${stubs("missing")}")
        try {
            val activity = startScreen()

            val status = activity.status().text.toString()
            assertTrue(status, status.startsWith("Setup failed: rootfs download from file:"))
            assertFalse(RootfsInstaller.isInstalled(app))
        } finally {
            System.setProperty("anubis.download.base", base)
        }
    }
}
