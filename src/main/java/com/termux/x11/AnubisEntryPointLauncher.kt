package com.termux.x11

import android.content.Context

// Lives in Termux:X11's package so that it can reach CmdEntryPoint's constructor.
object AnubisEntryPointLauncher {

    // Starts the X server with args, such as arrayOf(":0") for display :0.
    @JvmStatic
    fun launch(context: Context, args: Array<String>) {
        CmdEntryPoint(args)
    }
}
