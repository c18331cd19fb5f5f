#!/usr/bin/env bash
# Builds the native libraries that the app loads into target/native: OpenCV's Java binding from
# the served org.openpnp:opencv jar, copied under the name the app loads (opencv_java3), and the
# stand-ins in this folder, built with gcc against the JDK's JNI headers.
set -e
cd "$(dirname "$0")/../.."
out=target/native; mkdir -p $out
jar=$(ls ~/.m2/repository/org/openpnp/opencv/*/opencv-*.jar | tail -1)
case $(uname -m) in aarch64|arm64) arch=ARMv8;; *) arch=x86_64;; esac
so=$(unzip -Z1 "$jar" "nu/pattern/opencv/linux/$arch/*.so" | head -1)
[ $out/libopencv_java3.so -nt "$jar" ] || unzip -p "$jar" "$so" > $out/libopencv_java3.so
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cflags="-O2 -shared -fPIC -I$jdk/include -I$jdk/include/linux"
[ ! -f stubs/native/imageproc.c ] || gcc $cflags -o $out/libImageProc-lib.so stubs/native/imageproc.c -lm
[ ! -f stubs/native/securemdc.c ] || gcc $cflags -o $out/libnative-lib.so stubs/native/securemdc.c -lssl -lcrypto -lpthread
