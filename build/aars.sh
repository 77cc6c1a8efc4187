#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/<scope>/, puts their
# classes on the class path (target/classes for compile scope, target/test-classes for test
# scope) and runs aapt once to make every R class and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-x"
resdirs=(); pkgs=()
for aar in "$T"/aars/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  if [ ! -d "$x" ]; then
    mkdir -p "$x"
    (cd "$x" && jar xf "$OLDPWD/$aar")
  fi
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  if [ -f "$x/classes.jar" ]; then
    (cd "$dest" && jar xf "$OLDPWD/$x/classes.jar")
  fi
  if [ "$scope" != test ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    resdirs+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A src/main/assets -I "$FW" --custom-package com.weldabex.ttssetup --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
