#!/bin/sh
# Builds the stand-ins into the folder $1 (the build runs it with target/stubs):
#   download/  the stand-in Debian rootfs tarball, served from a file: address
#   lib/       the native library folder: proot, the X server library, PulseAudio
# The guest is stubs/rootfs with Debian's busybox-static as /bin/sh and a few basic commands.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$1
rm -rf "$out"
mkdir -p "$out/download" "$out/lib"

tree=$out/rootfs
mkdir -p "$tree/bin" "$tree/etc" "$tree/tmp" "$tree/root" "$tree/dev" "$tree/proc" "$tree/sys"
cp -R "$here/rootfs/." "$tree/"
cp /bin/busybox "$tree/bin/busybox"
for applet in sh echo printf cat ls uname; do
    ln -s busybox "$tree/bin/$applet"
done
tar -czf "$out/download/debian-rootfs-armhf.tar.gz" -C "$tree" .
cp "$out/download/debian-rootfs-armhf.tar.gz" "$out/download/debian-rootfs-arm64.tar.gz"

cp "$here/native/libproot.so" "$here/native/libpulseaudio_bin.so" "$out/lib/"
for lib in libXlorie.so libmodule_aaudio_sink.so libmodule_native_protocol_tcp.so; do
    cc -shared -fPIC -o "$out/lib/$lib" "$here/native/empty.c"
done
