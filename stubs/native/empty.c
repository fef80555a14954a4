/* Stand-in for Termux:X11's X server library libXlorie.so and for PulseAudio's module files: an
 * empty shared library, which loads. */
