package com.weltavik.anubis

import android.content.Intent
import android.os.Process
import com.termux.x11.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BootstrapActivityTest {

    @Before
    fun reset() {
        BootstrapActivity.xServerStarted = false
    }

    private fun startedActivity() = shadowOf(app).nextStartedActivity

    @Test
    fun openDesktopRunsTheSetupAgainOffTheUiThreadThenReopensTheDesktop() {
        installGuest("xfce4_installed", "desktop_customized")
        useNativeLibs(nativeLibsWithout("libXlorie.so"))
        val activity = startScreen()
        val firstFailure = activity.status().text.toString()
        assertTrue(firstFailure, firstFailure.startsWith("Setup failed: libXlorie.so not found"))

        // The second run fails elsewhere, so that its status tells the two runs apart.
        useNativeLibs(nativeLibsWithout("libXlorie.so", "libproot.so"))
        val workers = workersStartedBy { activity.button("Open Desktop").performClick() }
        // Nothing of the setup ran on the UI thread during the click.
        assertEquals(firstFailure, activity.status().text.toString())
        driveUntilEnded(workers)
        assertTrue(activity.status().text.startsWith("Setup failed: Cannot run program"))

        BootstrapActivity.xServerStarted = true
        activity.button("Open Desktop").performClick()
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test
    fun openDesktopWhileTheSetupRunsStartsNoSecondSetup() {
        installGuest("xfce4_installed", "desktop_customized")
        useNativeLibs(stubs("lib"))
        lateinit var activity: BootstrapActivity
        // The first setup still runs at the click: it waits for the UI thread to launch the X server.
        val workers = workersStartedBy {
            activity = Robolectric.buildActivity(BootstrapActivity::class.java).setup().get()
            activity.button("Open Desktop").performClick()
        }
        driveUntilEnded(workers)
        assertEquals(1, bootstrapLog().lines().count { it.startsWith("dpkg-repair:") })
    }

    @Test
    fun restartDesktopRelaunchesInANewClearedTaskAndKillsTheProcess() {
        val activity = startScreen()
        activity.button("Restart Desktop").performClick()

        val restart = startedActivity()
        assertEquals(BootstrapActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertTrue(restart.getBooleanExtra("com.weltavik.anubis.AUTO_OPEN_DESKTOP", false))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun reopeningWhileTheXServerRunsShowsTheDesktop() {
        BootstrapActivity.xServerStarted = true
        lateinit var activity: BootstrapActivity
        val workers = workersStartedBy { activity = Robolectric.buildActivity(BootstrapActivity::class.java).setup().get() }

        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(workers.isEmpty())
        assertFalse(File(app.filesDir, "bootstrap_debug.log").exists())
    }

    @Test
    fun finishedStepsAreNotRunAgain() {
        installGuest("xfce4_installed", "desktop_customized")
        useNativeLibs(nativeLibsWithout("libXlorie.so"))
        startScreen()

        val log = bootstrapLog()
        assertTrue(log, log.contains("Rootfs already installed."))
        assertTrue(log, log.contains("dpkg-repair: dpkg (stand-in): --configure -a"))
        assertFalse(log, log.contains("apt-get"))
        assertFalse(log, log.contains("Setting up desktop..."))
        assertFalse(File(RootfsInstaller.rootfsDir(app), "root/.anubis/setup.sh").exists())
    }

    @Test
    fun desktopSetupWritesTheScriptAndItsAutostartEntry() {
        installGuest("xfce4_installed")
        useNativeLibs(nativeLibsWithout("libXlorie.so"))
        startScreen()

        val rootfs = RootfsInstaller.rootfsDir(app)
        val script = File(rootfs, "root/.anubis/setup.sh")
        assertTrue(script.canExecute())
        assertTrue(script.readText().startsWith("#!/bin/sh\n"))
        val entry = File(rootfs, "root/.config/autostart/anubis-setup.desktop").readText()
        assertTrue(entry, entry.lines().contains("Exec=/root/.anubis/setup.sh"))
        assertTrue(File(app.filesDir, "desktop_customized").exists())
    }
}
