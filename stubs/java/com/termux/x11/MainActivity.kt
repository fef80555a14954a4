// Stand-in for Termux:X11's MainActivity, the screen the desktop shows on. Termux:X11 is served
// by no registry; this plain Activity lets the app start it by intent.
package com.termux.x11

import android.app.Activity

class MainActivity : Activity()
