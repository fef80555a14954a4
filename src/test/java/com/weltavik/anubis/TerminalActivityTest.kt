package com.weltavik.anubis

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalActivityTest {

    @Test
    fun typedCommandsRunInTheGuest() {
        useNativeLibs(stubs("lib"))
        installGuest()
        val terminal = Robolectric.buildActivity(TerminalActivity::class.java).setup().get()
        val input = terminal.views<EditText>().single()
        val output = terminal.views<TextView>().first { it !is EditText && it.text.isEmpty() }
        fun shown() = output.text.toString()
        fun ended() = Regex("\\[exit code").findAll(shown()).count()

        input.setText("echo hello from \$(uname -s)")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(input.text.isEmpty())
        driveUntil { ended() == 1 }
        input.setText("ls /usr/bin")
        terminal.button("Run").performClick()
        driveUntil { ended() == 2 }
        input.setText("nosuchcommand")
        terminal.button("Run").performClick()
        driveUntil { ended() == 3 }

        val expected = "$ echo hello from \$(uname -s)\nhello from Linux\n[exit code 0]\n" +
            "$ ls /usr/bin\napt-get\ndbus-run-session\ndpkg\ngcc\nstartxfce4\n[exit code 0]\n" +
            "$ nosuchcommand\n/bin/sh: nosuchcommand: not found\n[exit code 127]\n"
        assertEquals(expected, shown())
    }
}
