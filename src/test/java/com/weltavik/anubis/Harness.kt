package com.weltavik.anubis

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

// Shared by the tests and StartApp: the stand-ins that the build prepares in target/stubs, and the
// host's part of running the app's worker threads under Robolectric.

val app: Application get() = RuntimeEnvironment.getApplication()

fun stubs(name: String) = File(System.getProperty("anubis.stubs"), name)

// The folder that Android hands the app as its native library folder.
fun useNativeLibs(dir: File?) {
    app.applicationInfo.nativeLibraryDir = dir?.absolutePath
}

// A copy of the stand-in native library folder without the named libraries.
fun nativeLibsWithout(vararg names: String): File {
    val dir = Files.createTempDirectory(app.cacheDir.toPath(), "lib").toFile()
    stubs("lib").listFiles()!!.filter { it.name !in names }.forEach { it.copyTo(File(dir, it.name)).setExecutable(true) }
    return dir
}

// Unpacks the stand-in guest and writes the given markers, as an earlier setup would have.
fun installGuest(vararg markers: String) {
    RootfsInstaller.install(app) { _, _ -> }
    markers.forEach { File(app.filesDir, it).writeText("ok") }
}

fun bootstrapLog() = File(app.filesDir, "bootstrap_debug.log").readText()

// Drives the main looper, as Android's UI thread would, until done.
fun driveUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 120_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

// Runs action and returns the app's worker threads that it started and that still run.
fun workersStartedBy(action: () -> Unit): List<Thread> {
    val before = Thread.getAllStackTraces().keys
    action()
    return (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon && it.name.startsWith("Thread-") }
}

// Then runs what they posted last.
fun driveUntilEnded(workers: List<Thread>) {
    driveUntil { workers.none { it.isAlive } }
    shadowOf(Looper.getMainLooper()).idle()
}

// Starts the start screen and waits for its setup to end.
fun startScreen(): BootstrapActivity {
    lateinit var activity: BootstrapActivity
    driveUntilEnded(workersStartedBy { activity = Robolectric.buildActivity(BootstrapActivity::class.java).setup().get() })
    return activity
}

fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

inline fun <reified T : View> Activity.views(): List<T> = allViews(window.decorView).filterIsInstance<T>()

fun Activity.button(text: String) = views<Button>().single { it.text == text }

// The start screen's status line.
fun Activity.status() = views<TextView>().first { it !is Button }
