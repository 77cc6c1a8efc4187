#!/usr/bin/env bash
# Builds the project's native library (libWeldabex_avarSmall.so) for this machine into
# target/native, the folder on java.library.path for the tests and the start.
set -euo pipefail
cd "$(dirname "$0")/.."
JH="$1"
mkdir -p target/native
g++ -O2 -shared -fPIC -Wall -I"$JH/include" -I"$JH/include/linux" src/main/cpp/*.cpp \
  -o target/native/libWeldabex_avarSmall.so -lcld2 -luchardet -lxxhash -lpcre2-16
