#!/usr/bin/env bash
# Android part of the Maven build, run by antrun in the initialize phase:
# unpacks the AARs that maven-dependency-plugin copied (classes into the class path),
# compiles the resources with Debian's aapt (R classes and the resource APK that Robolectric
# reads), writes Robolectric's test_config.properties, and makes the service stand-in's
# throw-away TLS key.
# Usage: build/android.sh TARGET_DIR KEYSTORE PASSWORD
set -euo pipefail
target=$1 keystore=$2 storepass=$3
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "android.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

# unpack SCOPE CLASSES_DIR: each AAR of target/aar/SCOPE (those of compile scope only once)
unpack() {
  mkdir -p "$2"
  for aar in "$target/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ "$1" = test ] && [ -e "$target/aar/compile/$name.aar" ]; then continue; fi
    dir="$target/aar-x/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF); fi
    done
  done
}
unpack compile "$target/classes"
unpack test "$target/test-classes"

res_args=() packages=()
for aar in "$target/aar/compile"/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  --custom-package com.bellator.android.tmval --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.bellator.android.tmval
EOF

if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias tm -keyalg RSA -keysize 2048 -validity 3650 -dname CN=tm.service.example \
    -ext SAN=dns:tm.service.example,dns:devtm.service.example,dns:stgtm.service.example,dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$keystore" -storepass "$storepass" >/dev/null 2>&1
fi
