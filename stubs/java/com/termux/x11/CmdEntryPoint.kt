// Stand-in for Termux:X11's CmdEntryPoint, the X server's entry point. Termux:X11 is served by no
// registry; this one starts no server and only records the arguments it was started with, so that
// a run can show which display was started.
package com.termux.x11

class CmdEntryPoint(args: Array<String>) {
    init {
        startedArgs = args.toList()
    }

    companion object {
        // The arguments of the last server started in this process, such as [":0"].
        @Volatile
        var startedArgs: List<String>? = null
    }
}
