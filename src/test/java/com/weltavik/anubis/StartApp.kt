package com.weltavik.anubis

import android.text.Editable
import android.text.TextWatcher
import com.termux.x11.CmdEntryPoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the host's part of starting the app, as Android starts it from its launcher
 * activity, with the stand-ins from target/stubs. Prints what a user would see. The README's start
 * command runs it; its test command does not.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        useNativeLibs(stubs("lib"))
        lateinit var activity: BootstrapActivity
        val workers = workersStartedBy {
            val controller = Robolectric.buildActivity(BootstrapActivity::class.java).create()
            activity = controller.get()
            println("status: ${activity.status().text}")
            activity.status().addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) = println("status: $s")
            })
            controller.start().resume().visible()
        }
        driveUntil {
            generateSequence { shadowOf(app).nextStartedActivity }
                .forEach { println("activity started: ${it.component?.className}") }
            workers.none { it.isAlive }
        }
        println("X server started with arguments: ${CmdEntryPoint.startedArgs}")
        println("--- bootstrap_debug.log ---")
        print(bootstrapLog())
    }
}
