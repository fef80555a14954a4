package com.termux.x11

import android.content.Context

// The app's own glue to Termux:X11, kept in its package beside CmdEntryPoint.
object AnubisEntryPointLauncher {

    // Starts the X server with args, such as arrayOf(":0") for display :0.
    @JvmStatic
    fun launch(context: Context, args: Array<String>) {
        CmdEntryPoint(args)
    }
}
