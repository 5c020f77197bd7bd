#!/bin/sh
# Makes R.java and resources.ap_ from src/main/res and the libraries' AARs with Debian's aapt.
set -e
base="$1"
t="$base/target"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/aar-x"
libs=""
pkgs=""
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$t/classes" && jar xf "$dir/classes.jar"); fi
    # aapt v1 refuses android: attributes that are re-declared with a format
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i 's/\(<attr [^>]*name="android:[^"]*"\) format="[^"]*"/\1/g; s/\(<attr \)format="[^"]*" \([^>]*name="android:\)/\1\2/g' "$dir/res/values/values.xml"
    fi
  fi
  if [ -d "$dir/res" ]; then libs="$libs -S $dir/res"; fi
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
# -A: the engine stand-ins of stubs/engine are the app's assets.
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $libs -A "$base/stubs/engine" \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The first commit's com/google/android/material/R$string.java holds material's string class.
sed -i '/^    public static final class string {/,/^    }/d' "$t/generated-sources/r/com/google/android/material/R.java"
