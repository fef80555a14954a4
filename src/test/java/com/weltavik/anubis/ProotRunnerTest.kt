package com.weltavik.anubis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProotRunnerTest {

    @Before
    fun installTheGuest() {
        BootstrapActivity.xServerStarted = false
        useNativeLibs(stubs("lib"))
        installGuest()
    }

    @Test
    fun runsAGuestCommandAndHandsOnItsLinesAndExitCode() {
        val lines = mutableListOf<String>()
        val code = ProotRunner.run(
            app,
            listOf("/bin/sh", "-c", "echo \$HOME \$(pwd) \$DISPLAY; ls /usr/bin; echo failing >&2; exit 3"),
            envOverrides = mapOf("DISPLAY" to ":0")
        ) { line -> lines += line }

        assertEquals(3, code)
        assertEquals("/root /root :0", lines.first())
        assertTrue(lines.toString(), lines.contains("startxfce4"))
        assertEquals("failing", lines.last())
    }

    @Test
    fun failingAptGetUpdateEndsTheSetupWithoutXfceMarker() {
        File(RootfsInstaller.rootfsDir(app), "usr/bin/apt-get").writeText("#!/bin/sh\necho 'no network'\nexit 100\n")
        val activity = startScreen()

        val status = activity.status().text.toString()
        assertTrue(status, status.startsWith("Setup failed: apt-get update (for close_range shim) failed, exit code 100"))
        assertFalse(File(app.filesDir, "xfce4_installed").exists())
    }
}
